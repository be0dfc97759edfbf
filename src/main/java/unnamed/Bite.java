/*
 * Runs the player's paddle. It starts moving left or right when one of two input codes is just
 * pressed, moves at biteSpeed per time unit, and stops at the field edge or when the key for its
 * current direction is released. The Ball reads its position for collisions and calls onHit, which
 * starts a flash that fades in update along with the glow set by fire. Renderers read its figures,
 * integer positions and fade levels, all scaled by mascotScaleFactor.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

public class Bite
{
    private Figure bodyFigure;
    /**
     * Returned by getGunFigure only while gunShown is set through showGun and hideGun.
     */
    private Figure gunFigure; // "выстрел" из пушки
    
    
    private boolean gunShown;

    private GameCanvas input;

    public final static int STOP = 0;
    public final static int MOVE = 1;
    public final static int LEFT = 0;
    public final static int RIGHT = 1;

    private final int leftIndex = 0;
    private final int rightIndex = 1;

    private int state;
    private int direction;
    private float speed;
    private float x, y, z;

    private GameEngine stage;
    /**
     * A fraction from 1 down to 0: set to 1 by onHit and lowered in update.
     */
    private float hitFlash;
    private Figure markerFigure;
    /**
     * A fraction from 1 down to 0: set to 1 by fire and lowered in update.
     */
    private float glowLevel;


    public Bite(GameEngine stage, GameCanvas input)
    {
        this.stage = stage;
        this.input = input;
        gunShown = false;

        try
        {
            Texture texture = stage.getItemsTexture();
            bodyFigure = new Figure("/" + Config.biteFile + ".mbac");
            bodyFigure.setTexture(texture);

            gunFigure = new Figure("/" + Config.gunFile + ".mbac");
            gunFigure.setTexture(texture);
            
            markerFigure = new Figure("/" + Config.bitePlaneFile + ".mbac");
            markerFigure.setTexture(texture);
            
            hitFlash = 0;
            glowLevel = 0;
            
            // Centred along x in the field and placed at the field's near y offset; this is inside
            // the try, after the figures have loaded.
            setPosition(Config.fieldX / 2.0f, Field.offsetY, Config.fieldZ);
        }
        catch (Exception e)
        {
            Log.log("new Bite() : " + e);
        }

        speed = 0;
        setState(STOP, LEFT); 	// стоп, направление влево

    }

    public void update(long dt)
    {
        // Both fades drop by 0.1 per update call regardless of dt, so a full flash lasts ten
        // updates, and values are floored at 0.
        if(glowLevel > 0)
        {
            glowLevel -= 0.1f;
            if(glowLevel < 0)
                glowLevel = 0;
        }
        
        if(hitFlash > 0)
        {
            hitFlash -= 0.1;
            if(hitFlash < 0)
                hitFlash = 0;
        }

        switch (state)
        {
            case STOP:
                if (input.isJustPressed(32))
                {
                    // If both keys are pressed in the same update, the second check runs last, so
                    // the Bite moves right.
                    setState(MOVE, LEFT);
                }
                if (input.isJustPressed(64))
                {
                    setState(MOVE, RIGHT);
                }
                break;

            case MOVE:
                x += speed * dt;

                // At the edge the position is clamped and the Bite stops, so the key must be
                // pressed again to move.
                if ((direction == LEFT) && (x < Field.offsetX + Config.biteHalfWidth))
                {
                    x = Field.offsetX + Config.biteHalfWidth;
                    setState(STOP, direction);
                }
                if ((direction == RIGHT) && (x > Field.offsetX + Config.fieldWidth - Config.biteHalfWidth))
                {
                    x = Field.offsetX + Config.fieldWidth - Config.biteHalfWidth;
                    setState(STOP, direction);
                }

                if (input.isJustReleased(32))
                {
                    // Releasing the key for the other direction is ignored, so the Bite keeps
                    // moving while its own key is held.
                    if (direction == LEFT)
                    {
                        setState(STOP, direction);
                    }
                }

                if (input.isJustReleased(64))
                {
                    if (direction == RIGHT)
                    {
                        setState(STOP, direction);
                    }
                }
        }
    }

    private void setState(int state, int direction)
    {
        // STOP zeros the speed but keeps the direction; MOVE sets the speed's sign from the
        // direction.
        this.state = state;
        this.direction = direction;

        switch (this.state)
        {
            case STOP:
                this.speed = 0;
                break;

            case MOVE:
                if (direction == LEFT)
                {
                    this.speed = -1 * Config.biteSpeed;
                }
                if (direction == RIGHT)
                {
                    this.speed = Config.biteSpeed;
                }
                break;
        }
    }

    public void setPosition(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public float getZ()
    {
        return z;
    }
    
    public void onHit()
    {
        hitFlash = 1;
    }
    
    public void showGun()
    {
        gunShown = true;
    }

    public void hideGun()
    {
        gunShown = false;
    }
    
    /**
     * Fires two bullets a quarter bite width either side of centre, one bite depth ahead,
     * and sets the glow to full.
     */
    public void fire()
    {
        stage.spawnBullet(0, getX() - Config.biteWidth / 4.0f, getY() + Config.biteDepth, Config.bulletVelocity);
        stage.spawnBullet(0, getX() + Config.biteWidth / 4.0f, getY() + Config.biteDepth, Config.bulletVelocity);
        
        glowLevel = 1;
    }

    public void release()
    {
        input = null;
        bodyFigure = null;
        gunFigure = null;
        markerFigure = null;
        stage = null;
    }

    public Figure getBodyFigure()
    {
        return bodyFigure;
    }

    public int getScreenX()
    {
        return (int) (x * Config.mascotScaleFactor);
    }

    public int getScreenY()
    {
        return (int) (y * Config.mascotScaleFactor);
    }

    public int getScreenZ()
    {
        return (int) (z * Config.mascotScaleFactor);
    }

    public Figure getMarkerFigure()
    {
        return markerFigure;
    }

    public int getHitFlash()
    {
        // The 0..1 fraction is scaled to the library's integer units and truncated toward zero.
        return (int) (hitFlash * Config.mascotScaleFactor);
    }

    public Figure getGunFigure()
    {
        // Returns null while the gun is hidden, so the caller can skip drawing it.
        return gunShown ? gunFigure : null;
    }

    public int getGlow()
    {
        return (int) (glowLevel * Config.mascotScaleFactor);
    }
}
