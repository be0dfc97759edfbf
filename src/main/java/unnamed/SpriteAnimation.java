/*
 * Steps a three-frame explosion through its atlas entries, advancing one frame per
 * Config.explosionAnimDelay of accumulated delta and setting finished after the last.
 */
package unnamed;

public class SpriteAnimation {
    // Explosion atlas values, two per frame
    private static final int[] FRAME_COORDS = { 64, 32, 64, 57, 64, 82 };

    public boolean finished;
    private int frameIndex;
    private long elapsed;
    private float posX;
    private float posY;
    private float posZ;

    public SpriteAnimation() {
        frameIndex = 0;
        finished = false;
        elapsed = 0L;
    }

    public static void prepare() {
    }

    public void update(long delta) {
        elapsed += delta;
        if (elapsed >= Config.explosionAnimDelay) {
            // Example: delay 250 and deltas of 100 reach frame 1 at 300 elapsed and reset to 0, so
            // the 50 of overshoot is dropped; the third interval sets finished.
            if (++frameIndex < FRAME_COORDS.length / 2) {
                elapsed = 0L;
            } else {
                finished = true;
            }
        }
    }

    public void setPosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public void dispose() {
    }

    public int getFrameX() {
        // Frame n reads entries 2n and 2n+1.
        return FRAME_COORDS[frameIndex * 2];
    }

    public int getFrameY() {
        return FRAME_COORDS[frameIndex * 2 + 1];
    }

    public int getScreenX() {
        return (int)(posX * Config.mascotScaleFactor);
    }

    public int getScreenY() {
        return (int)(posY * Config.mascotScaleFactor);
    }

    public int getScreenZ() {
        return (int)(posZ * Config.mascotScaleFactor);
    }
}
