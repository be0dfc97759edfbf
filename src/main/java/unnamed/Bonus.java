/*
 * Models one falling pickup: while falling it drops each update until it meets the paddle, then
 * applies its effect through the shared GameEngine and GameController, and timed effects count
 * down before being undone. The type given to the constructor indexes the sprite table and the
 * shared remainingTimes slots, and typePool holds 100 slots filled by type from the Config
 * weights. Stackable effects are counters on the engine: activate raises them and deactivate
 * lowers them, and the paddle gun or colour state is reset only when a counter falls to zero.
 * paddle and typePool are static and shared by every instance, so release on any bonus clears them
 * for all.
 */
package unnamed;

public class Bonus {
    // Bonus sprite atlas values, two per bonus type
    private static final int[] FRAME_COORDS = { 0, 96, 16, 96, 32, 96, 48, 96, 0, 112, 16, 112, 32, 112, 48, 112 };

    /**
     * Time spent in the active state; setState zeroes it, and update compares it with duration.
     */
    private long timer;
    /**
     * Lifetime of a timed effect, taken from Config; types 2, 6 and 7 leave it at 0 because
     * activate never puts them in the active state.
     */
    private long duration;

    /**
     * Shared by all instances, so two active bonuses of one type write the same slot and the one
     * updated last wins.
     */
    public static long[] remainingTimes = new long[8]; // Indexed by bonus type
    
    private GameEngine field;
    private int type;
    private float posX;
    private float posY;
    private float posZ;
    /**
     * Set on pickup or once the bonus falls below the paddle's bottom face.
     */
    public boolean consumed;
    private static int instanceCount = 0;
    /**
     * Static, so each constructor replaces the paddle for every bonus and release clears it for
     * all.
     */
    private static Bite paddle;
    private int state; // 0 = falling, 1 = active
    /**
     * True only while a timed effect is running; instant types set it false.
     */
    public boolean effectActive;
    public static int[] typePool = null;
    private GameController game;

    public Bonus(GameEngine inGame, GameController inController, int inType, Bite inBite) {
        field = inGame;
        game = inController;
        type = inType;
        paddle = inBite;
        consumed = false;
        instanceCount++;
        timer = 0L;

        // Types 2, 6 and 7 have no case here, since their effect is applied at once in activate.
        switch (type) {
            case 0: // Accelerate
                duration = Config.bonusAccelerateLifetime;
                break;
            case 1: // Slow ball
                duration = Config.bonusSlowLifetime;
                break;
            case 3: // Kicker
                duration = Config.bonusKickerLifetime;
                break;
            case 4: // Exploser
                duration = Config.bonusExploserLifetime;
                break;
            case 5: // Rocket
                duration = Config.bonusRocketLifetime;
                break;
        }

        // Starts falling with the timer at zero.
        setState(0);
        effectActive = false;
    }

    /**
     * Builds typePool only while it is null: each type fills a run of slots as long as its Config
     * weight, in the order 0, 1, 2, 3, 4, 5, 7. With the defaults the runs are 0–14, 15–29, 30–44,
     * 45–59, 60–74, 75–84 for type 5 and 85–99 for type 7, so no slot is left over. The weights
     * must sum to at most 100 or the fill runs past the array.
     */
    public static void buildTypePool(int aIndex) {
        int i;
        if (typePool == null) {
            typePool = new int[100];
            int slot = 0;
            for (i = 0; i < Config.bonusAccelerateP; ++i) {
                Bonus.typePool[slot + i] = 0;
            }
            slot += Config.bonusAccelerateP;
            for (i = 0; i < Config.bonusSlowP; ++i) {
                Bonus.typePool[slot + i] = 1;
            }
            slot += Config.bonusSlowP;
            for (i = 0; i < Config.bonusTrioP; ++i) {
                Bonus.typePool[slot + i] = 2;
            }
            slot += Config.bonusTrioP;
            for (i = 0; i < Config.bonusKickerP; ++i) {
                Bonus.typePool[slot + i] = 3;
            }
            slot += Config.bonusKickerP;
            for (i = 0; i < Config.bonusExploserP; ++i) {
                Bonus.typePool[slot + i] = 4;
            }
            slot += Config.bonusExploserP;
            for (i = 0; i < Config.bonusRocketP; ++i) {
                Bonus.typePool[slot + i] = 5;
            }
            slot += Config.bonusRocketP;
            for (i = 0; i < Config.bonusLiveP; ++i) {
                Bonus.typePool[slot + i] = 7;
            }
            slot += Config.bonusLiveP;
            // Slots past the last run hold -1, a value no type uses.
            for (i = slot; i < 100; ++i) {
                Bonus.typePool[i] = -1;
            }
        }
    }

    public void update(long delta) {
        switch (state) {
            case 0: {
                // Falling moves toward smaller y; with bonusFallSpeed 1.0 and delta 20 the bonus
                // drops 20 units.
                posY -= Config.bonusFallSpeed * delta;
                
                // The catch zone begins when the bonus, sized as a brick, reaches the paddle's top
                // face: paddle y plus biteHalfDepth plus brickHalfDepth, 4 + 1.5 = 5.5 above it
                // with the defaults.
                if (posY <= (paddle.getY() + Config.biteHalfDepth + Config.brickHalfDepth)) {
                    // Horizontal overlap widened by both half widths: with the defaults x must lie
                    // within 7 + 3 = 10 of the paddle's x.
                    if (posX >= (paddle.getX() - Config.biteHalfWidth - Config.brickHalfWidth)
                            && posX <= (paddle.getX() + Config.biteHalfWidth + Config.brickHalfWidth)) {
                        // A life bonus is not taken at 3 lives or more. It keeps falling and
                        // is marked consumed once it passes the paddle's bottom face.
                        if ((this.type != 7) || (this.game.lives < 3)) {
                            activate();
                        }
                    }
                    // A missed or refused bonus is retired only after it drops the same 5.5 below
                    // the paddle's y.
                    if (posY <= (paddle.getY() - Config.biteHalfDepth - Config.brickHalfDepth)) {
                        consumed = true;
                    }
                }
                break;
            }
            case 1: {
                // Only the five types with a lifetime count down here.
                switch (type) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5: {
                        timer += delta;
                        
                        // Example: duration 3000, timer 2950 and delta 60 give 3010, so the effect
                        // ends; with delta 40 the slot gets 10 instead.
                        if (timer >= duration) {
                            deactivate();
                            return;
                        }
                        
                        remainingTimes[type] = (duration - timer);
                        return;
                    }
                }
                
                return;
            }
        }
    }

    public void setPosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    /**
     * Marks the bonus consumed and adds bonusScore, 500 by default, for every type, then either
     * starts a timed state or acts at once.
     */
    public void activate() {
        consumed = true;
        game.score += Config.bonusScore;
        switch (type) {
            case 0: { // Accelerate
                setState(1);
                effectActive = true;
                ++field.accelerateCount;
                break;
            }
            case 1: { // Slow
                setState(1);
                effectActive = true;
                ++field.slowCount;
                break;
            }
            case 2: { // Trio
                field.splitBall();
                effectActive = false;
                break;
            }
            case 3: { // Kicker
                ++field.kickerCount;
                setState(1);
                effectActive = true;
                field.setBonusColor(3);
                break;
            }
            case 4: { // Exploser
                ++field.exploserCount;
                setState(1);
                effectActive = true;
                field.setBonusColor(4);
                break;
            }
            case 5: { // Rocket
                ++field.rocketCount;
                // The gun shows only for the first active rocket; later ones just raise the
                // count.
                if (field.rocketCount == 1L) {
                    paddle.showGun();
                }
                setState(1);
                effectActive = true;
                break;
            }
            case 6: { // Instant win
                field.finishLevel();
                effectActive = false;
                break;
            }
            case 7: { // Life increase
                // The 3-life cap holds even when activate is called directly rather than through
                // update's check.
                if (this.game.lives < 3) {
                    game.lives++;
                }
                effectActive = false;
                break;
            }
        }
    }

    /**
     * Lowers the engine counter for a timed type; the gun or colour state is reset only when the
     * counter reaches zero or below, so overlapping bonuses of one type keep the effect until the
     * last ends.
     */
    public void deactivate() {
        effectActive = false;
        switch (type) {
            case 0: { // Accelerate
                --field.accelerateCount;
                break;
            }
            case 1: { // Slow
                --field.slowCount;
                break;
            }
            case 5: { // Rocket
                --field.rocketCount;
                if (field.rocketCount <= 0L) {
                    paddle.hideGun();
                    break;
                }
                break;
            }
            case 3: { // Kicker
                --field.kickerCount;
                if (field.kickerCount <= 0L) {
                    field.cycleColorState();
                    break;
                }
                break;
            }
            case 4: { // Exploser
                --field.exploserCount;
                if (field.exploserCount <= 0L) {
                    field.cycleColorState();
                    break;
                }
                break;
            }
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Each state change restarts the timer, so a new timed effect gets its full duration.
     */
    private void setState(int value) {
        state = value;
        timer = 0L;
    }

    /**
     * Clears statics shared by all bonuses as well as this one's references; the next
     * buildTypePool then rebuilds the pool from the current Config weights.
     */
    public void release() {
        field = null;
        paddle = null;
        Bonus.typePool = null;
        game = null;
    }

    public void markConsumed() {
        consumed = true;
    }

    public int getFrameX() {
        // Type 5, for example, reads entries 10 and 11.
        return FRAME_COORDS[type * 2];
    }

    public int getFrameY() {
        return FRAME_COORDS[type * 2 + 1];
    }

    public int getScreenX() {
        // World units are scaled by mascotScaleFactor and truncated: x 1.234 with the default 100
        // gives 123.
        return (int)(posX * Config.mascotScaleFactor);
    }

    public int getScreenY() {
        return (int)(posY * Config.mascotScaleFactor);
    }

    public int getScreenZ() {
        return (int)(posZ * Config.mascotScaleFactor);
    }
}
