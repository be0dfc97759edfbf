/*
 * Moves a shot along y each update and sets finished when it passes the field's far edge or when
 * the brick in its grid cell returns true from tryTrigger.
 */
package unnamed;

public class Bullet {
    private float posX;
    private float posY;
    private float posZ;
    private float velocityY;
    public boolean finished;
    private GameEngine field;

    public Bullet(GameEngine inField) {
        field = inField;
        velocityY = 0.0f;
        posX = posY = posZ = 0.0f;
        finished = false;
    }

    public void update(long delta) {
        int brickX = 0;
        int brickY = 0;
        // velocityY is set by the caller; a positive value moves the shot toward the far edge.
        posY += velocityY * delta;
        setPosition(posX, posY, posZ);
        // The far edge is fieldY + fieldHalfDepth, 25 with the defaults.
        if (posY >= Config.fieldY + Config.fieldHalfDepth) finished = true;
        if (!finished) {
            // Grid cell from position: with offset 0 and brickWidth 6, x 13.5 gives column 2; the
            // int cast truncates toward zero.
            brickX = (int)((posX - Field.offsetX) / Config.brickWidth);
            brickY = (int)((posY - Field.offsetY) / Config.brickDepth);
            Brick brick = field.getBrickAt(brickX, brickY);
            // An empty cell returns null and the shot flies on.
            if (brick != null && brick.tryTrigger()) finished = true;
        }
    }

    public void setVelocityY(float inValue) {
        velocityY = inValue;
    }

    public void setPosition(float inX, float inY, float inZ) {
        posX = inX;
        posY = inY;
        posZ = inZ;
    }

    public void reset() {
    }

    public void release() {
        field = null;
    }

    public int getScreenX() {
        return (int) (posX * Config.mascotScaleFactor);
    }

    public int getScreenY() {
        return (int) (posY * Config.mascotScaleFactor);
    }

    public int getScreenZ() {
        return (int) (posZ * Config.mascotScaleFactor);
    }
}
