/*
 * Tests GameEngine and its parts directly, without the game loop. Each test loads a test level
 * through load, then calls update on the engine or on a part with chosen milliseconds and checks
 * the result. Positions come from Field offsets and Config sizes, so the tests do not depend on
 * the values the config file sets. Tests that change Config limits or Bonus.typePool put them back
 * in finally, because Config and the phone are shared with the other test classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;
import static unnamed.Phone.input;
import static unnamed.Phone.player;

import java.util.Vector;

import javax.microedition.m3g.World;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * The rules of play, on an engine of its own that loads the test levels: 900 has a header of
 * another version; 901 holds glass at (5,12), a brick at (4,8), glass at (4,10) and two bricks
 * stacked at (3,15); 902 holds three bricks stacked at (3,15), closed in by bricks at (3,14),
 * (2,15) and (4,15).
 */
public class EngineRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithOwnCanvas();
    }

    private static GameEngine load(int level) {
        // The engine reads the level number from slot 0 of IndexTable.indices. initStage runs for
        // steps 0..30 in order, then startPlaying begins play.
        IndexTable.indices[0] = level;
        GameEngine engine = new GameEngine(input, player);
        for (int step = 0; step < 31; step++) {
            engine.initStage(0, step);
        }
        engine.startPlaying();
        return engine;
    }

    private static Vector bricks(GameEngine engine) throws Exception {
        // Reads the engine's private field by reflection, through Phone.get.
        return (Vector) get(engine, "bricks");
    }

    private static Bite paddle(GameEngine engine) throws Exception {
        return (Bite) get(engine, "characterController");
    }

    private static float tileX(int x) {
        // Centre of tile column x. For example, column 4 is offsetX + 4 * brickWidth +
        // brickHalfWidth, which is 4.5 bricks from the left edge.
        return Field.offsetX + x * Config.brickWidth + Config.brickHalfWidth;
    }

    @Test
    public void levelLoadingChecksTheVersionMirrorsTilesAndKeepsGlassUpToTheLimit() throws Exception {
        // A header of another version gives a level with no bricks.
        assertEquals(0, bricks(load(900)).size());
        GameEngine engine = load(901);
        assertEquals(5, bricks(engine).size());
        assertNotNull(engine.getBrickAt(4, 8));
        // getPrev on the bottom brick of the (3,15) stack returns the brick stacked on it.
        assertNotNull(engine.getBrickAt(3, 15).getPrev());
        int limit = Config.brickMaxCount;
        // With a limit of 1, the first glass (5,12) is kept and the second (4,10) is dropped. That
        // leaves 4 of the 5 bricks, and the plain bricks are not affected.
        Config.brickMaxCount = 1;
        try {
            engine = load(901);
            assertEquals(4, bricks(engine).size());
            assertNotNull(engine.getBrickAt(5, 12));
            assertNull(engine.getBrickAt(4, 10));
        } finally {
            Config.brickMaxCount = limit;
        }
    }

    @Test
    public void theWinBonusComesOnceAfterTheDelayWhenFewBricksRemain() throws Exception {
        int count = Config.brickWinCount;
        int delay = Config.spawnWinBonusDelay;
        // Level 901's five bricks already meet the count of 5, so only the delay of 100 ms decides
        // when the bonus comes.
        Config.brickWinCount = 5;
        Config.spawnWinBonusDelay = 100;
        try {
            GameEngine engine = load(901);
            // At 99 ms no bonus has come. The next 1 ms reaches 100, and a further 100 ms still
            // shows exactly one bonus.
            engine.update(99);
            assertEquals(0, engine.getBonusCount());
            engine.update(1);
            engine.update(100);
            assertEquals(1, engine.getBonusCount());
            // The bonus is of type 6, the type that JobsTest's winLevel spawns.
            assertEquals(6, ((Bonus) ((Vector) get(engine, "bonuses")).elementAt(0)).getType());
        } finally {
            Config.brickWinCount = count;
            Config.spawnWinBonusDelay = delay;
        }
    }

    @Test
    public void theBallBouncesOffWallsBricksAndThePaddleAndIsLostPastIt() throws Exception {
        GameEngine engine = load(901);
        Ball ball = (Ball) engine.balls.elementAt(0);
        ball.state = Ball.MOVE;

        // The ball starts at the left wall moving left, so one step must turn its X velocity
        // positive.
        ball.setPosition(Field.offsetX, 0, 0);
        ball.velocityX = -0.02f;
        ball.velocityY = 0.01f;
        ball.update(1);
        assertTrue(ball.velocityX > 0);

        Brick brick = engine.getBrickAt(4, 8);
        // The ball starts 0.6 below row 8 of column 4, moving up onto brick (4,8). The brick shows
        // as done only after the engine's next update.
        ball.setPosition(tileX(4), Field.offsetY + 8 * Config.brickDepth - 0.6f, 0);
        ball.velocityX = 0;
        ball.velocityY = 0.02f;
        ball.update(10);
        assertTrue(ball.velocityY < 0);
        engine.update(0);
        assertTrue(brick.isDone());

        Bite paddle = paddle(engine);
        // The ball hits at a quarter of the paddle width right of the centre, so the offset ratio
        // is 0.5. The X velocity becomes 0.02 * 0.5 * biteBallSpeedCoef, and Y takes the rest of
        // 0.02. For example, with a coef of 1 both become 0.01.
        ball.setPosition(paddle.getX() + Config.biteHalfWidth / 2, paddle.getY() + Config.biteHalfDepth, 0);
        ball.velocityY = -0.02f;
        ball.update(1);
        assertEquals(0.02f * 0.5f * Config.biteBallSpeedCoef, ball.velocityX, 1e-6f);
        assertEquals(0.02f - ball.velocityX, ball.velocityY, 1e-6f);

        // One unit below the paddle's lower edge, the ball is past the paddle and marked lost.
        ball.setPosition(paddle.getX(), paddle.getY() - Config.biteHalfDepth - 1, 0);
        ball.velocityY = -0.02f;
        ball.update(1);
        assertTrue(ball.lost);
    }

    @Test
    public void theSpeedBonusesDoubleAndHalveTheStepAndCancelEachOther() throws Exception {
        GameEngine engine = load(901);
        Ball ball = (Ball) engine.balls.elementAt(0);
        ball.state = Ball.MOVE;
        ball.setPosition(tileX(6), 0, 0);
        ball.velocityX = 0;
        ball.velocityY = 0.01f;
        float[] position = new float[3];

        // The base step is 0.01 * 100 = 1. Accelerate alone doubles it, giving y 2. Accelerate
        // with slow cancel out, giving 2 + 1 = 3. Slow alone halves it, giving 3 + 0.5 = 3.5.
        engine.accelerateCount = 1;
        ball.update(100);
        ball.getPosition(position);
        assertEquals(2f, position[1], 1e-4f);
        engine.slowCount = 1;
        ball.update(100);
        ball.getPosition(position);
        assertEquals(3f, position[1], 1e-4f);
        engine.accelerateCount = 0;
        ball.update(100);
        ball.getPosition(position);
        assertEquals(3.5f, position[1], 1e-4f);
    }

    @Test
    public void glassTakesTwoHitsAndAStackDropsOntoTheTileWhenTheBrickBelowGoes() throws Exception {
        GameEngine engine = load(901);
        Brick glass = engine.getBrickAt(5, 12);
        // The first hit on glass succeeds but leaves it standing. The second hit removes it from
        // (5,12).
        assertTrue(glass.tryTrigger());
        engine.update(0);
        assertFalse(glass.isDone());
        assertTrue(glass.tryTrigger());
        engine.update(0);
        assertNull(engine.getBrickAt(5, 12));

        Brick bottom = engine.getBrickAt(3, 15);
        Brick top = bottom.getPrev();
        bottom.tryTrigger();
        engine.update(0);
        // Once the bottom brick goes, the brick above takes over tile (3,15). It cannot be hit
        // while it falls.
        assertSame(top, engine.getBrickAt(3, 15));
        assertFalse(top.tryTrigger());
        // Updates in 20 ms steps until the brick can be hit again, at most 100 times. By then it
        // rests on the field, with its Z at fieldZ + brickHalfHeight scaled by mascotScaleFactor.
        for (int i = 0; i < 100 && !top.tryTrigger(); i++) {
            engine.update(20);
        }
        assertEquals((int) ((Config.fieldZ + Config.brickHalfHeight) * Config.mascotScaleFactor), top.getScreenZ());

        engine = load(902);
        bottom = engine.getBrickAt(3, 15);
        top = bottom.getPrev().getPrev();
        // In level 902 the middle brick of three is hit. The bottom brick's registered flag is
        // true after that update and false again once the top brick's moveState is back to 0.
        bottom.getPrev().tryTrigger();
        engine.update(0);
        assertEquals(Boolean.TRUE, get(bottom, "registered"));
        for (int i = 0; i < 100 && !get(top, "moveState").equals(new Integer(0)); i++) {
            engine.update(20);
        }
        assertEquals(Boolean.FALSE, get(bottom, "registered"));
    }

    @Test
    public void theBonusPoolFollowsTheWeights() {
        int live = Config.bonusLiveP;
        Config.bonusLiveP = 5;
        // The pool is cleared before and after the test, so neither this test nor later ones use a
        // pool built from other weights.
        Bonus.typePool = null;
        try {
            Bonus.buildTypePool(0);
            // With bonusLiveP at 5, type 0 fills entries up to 14 and type 1 starts at 15. Type 5
            // reaches entry 84, type 7 is at 89, and entry 90 is -1.
            assertEquals(0, Bonus.typePool[14]);
            assertEquals(1, Bonus.typePool[15]);
            assertEquals(5, Bonus.typePool[84]);
            assertEquals(7, Bonus.typePool[89]);
            assertEquals(-1, Bonus.typePool[90]);
        } finally {
            Config.bonusLiveP = live;
            Bonus.typePool = null;
        }
    }

    @Test
    public void timedBonusesCountUpAndDownAndTheLifeBonusStopsAtThree() throws Exception {
        GameEngine engine = load(901);
        Bite paddle = paddle(engine);
        Bonus first = new Bonus(engine, player, 0, paddle);
        Bonus second = new Bonus(engine, player, 0, paddle);
        // Two accelerate bonuses (type 0) both count. Deactivating one leaves 1, and the other
        // runs out after bonusAccelerateLifetime, which brings the count to 0.
        first.activate();
        second.activate();
        first.deactivate();
        assertEquals(1, engine.accelerateCount);
        second.update(Config.bonusAccelerateLifetime);
        assertEquals(0, engine.accelerateCount);
        assertFalse(second.effectActive);

        player.lives = 3;
        Bonus life = new Bonus(engine, player, 7, paddle);
        // The life bonus (type 7) starts one unit above the paddle. With 3 lives it is caught and
        // consumed within 500 ms, but lives stay at 3.
        life.setPosition(paddle.getX(), paddle.getY() + 1, 0);
        life.update(100);
        life.update(400);
        assertTrue(life.consumed);
        assertEquals(3, player.lives);
        player.lives = 2;
        life = new Bonus(engine, player, 7, paddle);
        life.setPosition(paddle.getX(), paddle.getY() + 1, 0);
        // With 2 lives, 100 ms is enough to catch it and raise lives to 3.
        life.update(100);
        assertEquals(3, player.lives);
    }

    @Test
    public void theRocketFiresBulletsThatBreakTheFirstBrickInTheirColumnOrEndAtTheFarEdge() throws Exception {
        GameEngine engine = load(901);
        Ball ball = (Ball) engine.balls.elementAt(0);
        ball.state = Ball.MOVE;
        // With the rocket armed and the ball moving, one FIRE press and one engine update put two
        // bullets on the field.
        engine.rocketCount = 1;
        input.keyPressed(Phone.FIRE);
        input.update(0);
        engine.update(0);
        input.keyReleased(Phone.FIRE);
        input.update(0);
        Vector bullets = (Vector) get(engine, "bullets");
        assertEquals(2, bullets.size());
        Brick first = engine.getBrickAt(4, 8);
        // Runs in 20 ms steps until no bullet remains, at most 200 times. Brick (4,8) breaks, and
        // the glass behind it at (4,10) stays.
        for (int i = 0; i < 200 && bullets.size() > 0; i++) {
            engine.update(20);
        }
        assertTrue(first.isDone());
        assertNotNull(engine.getBrickAt(4, 10));

        Bullet bullet = new Bullet(engine);
        // Column 0 holds no brick in level 901, so this bullet flies until it finishes at or past
        // the far edge, fieldY + fieldHalfDepth scaled.
        bullet.setPosition(tileX(0), 0, 0);
        bullet.setVelocityY(Config.bulletVelocity);
        for (int i = 0; i < 200 && !bullet.finished; i++) {
            bullet.update(20);
        }
        assertTrue(bullet.getScreenY() >= (int) ((Config.fieldY + Config.fieldHalfDepth) * Config.mascotScaleFactor));
    }

    @Test
    public void theCameraDropsAStepPastItsLimitsAndRestoresTheSavedView() throws Exception {
        CameraRig rig = new CameraRig(new World());
        rig.setAngles(Config.cameraAngleMaxX - 1, 0);
        // From max - 1, a step of 2 would pass the limit, so the whole step is dropped and the
        // pitch stays at max - 1 instead of stopping at max.
        rig.rotate(2, 0);
        assertEquals(new Float(Config.cameraAngleMaxX - 1), get(rig, "pitch"));
        rig.rotate(0, 2);
        assertEquals(new Float(2), get(rig, "yaw"));

        rig.saveOrientation();
        AffineTrans view = rig.getViewTransform();
        int[] saved = { view.m00, view.m02, view.m11, view.m20, view.m23 };
        rig.rotate(-10, 20);
        assertTrue(rig.getViewTransform().m02 != saved[1]);
        rig.restoreOrientation();
        view = rig.getViewTransform();
        int[] restored = { view.m00, view.m02, view.m11, view.m20, view.m23 };
        for (int i = 0; i < saved.length; i++) {
            // The view matrix holds integers, so restored entries may differ from the saved ones
            // by up to 2.
            assertEquals(saved[i], restored[i], 2);
        }
    }
}
