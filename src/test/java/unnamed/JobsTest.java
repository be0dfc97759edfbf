/*
 * Plays the whole MIDlet in MicroEmulator through Phone's helpers, as a player would. Each test
 * presses keys and waits on conditions, and the game runs on its own thread in between. JUnit runs
 * the methods in name order, t01 to t17, so each test starts from the screen and the saved data
 * the previous one left. Screens are checked as a state paired with a menu id through waitForMenu.
 * The last two tests end the MIDlet, start a new one from the same emulator, and compare what it
 * reads back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import ru.lanvetia.magicball.MIDlet;

/**
 * One test a job of ../shared/JOBS.md, played in order on one phone as a player would: each
 * starts where the one before it stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Game state codes for the main menu, play, and the menu shown during play.
     */
    private static final int MENU = 0, PLAYING = 1, PLAYING_MENU = 6;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Starts the MIDlet once. startedAt and game refer to this run for all tests.
        start();
    }

    /** Job 1. */
    @Test
    public void t01_startShowsTwoSplashesThenTheSoundQuestion() throws Exception {
        waitFor("the second splash", new Condition() {
            public boolean holds() throws Exception {
                return game.state == 4 && get(game, "splashStage").equals(new Integer(1));
            }
        });
        waitForMenu(MENU, 8);
        // The sound question comes at least 6000 ms after start, so both splashes together last at
        // least six seconds.
        assertTrue(System.currentTimeMillis() - startedAt >= 6000);
        assertEquals("field", Config.fieldFile);
        assertEquals("Turn the sound on?", StringTable.strings[25]);
        // The score table holds nine entries.
        assertEquals(9, game.highScores.length);
    }

    /** Job 2. */
    @Test
    public void t02_yesTurnsTheSoundOn() throws Exception {
        // The left soft key answers yes.
        press(LEFT_SOFT);
        waitForMenu(MENU, 0);
        assertTrue(game.soundEnabled);
        // Turning sound on also picks a track, whose index must fall within musicTracks.
        assertTrue(game.musicTrack >= 0 && game.musicTrack < IndexTable.musicTracks.length);
    }

    /** Job 3. */
    @Test
    public void t03_newGameListsTheUnlockedLevelAndStartsIt() throws Exception {
        choose(0);
        waitForMenu(MENU, 20);
        // Only the first level is unlocked, so the list holds one entry.
        assertEquals(1, items().size());
        press(LEFT_SOFT);
        waitForMenu(3, 19);
        waitFor("play", new Condition() {
            public boolean holds() {
                return game.state == PLAYING;
            }
        });
        // Play starts in phase 0. waitForPlay then waits for phase 1, after the camera intro.
        assertEquals(new Integer(0), get(engine(), "phase"));
        assertEquals(2, game.lives);
        waitForPlay();
    }

    /** Job 4. */
    @Test
    public void t04_fireLaunchesTheBallThatBreaksABrickAndThePaddleMoves() throws Exception {
        final GameEngine engine = engine();
        final Ball ball = (Ball) engine.balls.elementAt(0);
        final int bricks = bricks().size();
        press(FIRE);
        // The ball is moving as soon as press returns.
        assertEquals(Ball.MOVE, ball.state);
        waitFor("a broken brick", new Condition() {
            public boolean holds() throws Exception {
                return game.score > 0 && bricks().size() < bricks;
            }
        });
        final Bite paddle = paddle();
        final float x = paddle.getX();
        hold(LEFT);
        waitFor("the paddle to move left", new Condition() {
            public boolean holds() {
                return paddle.getX() < x;
            }
        });
        // The paddle stops when LEFT is released. After 200 ms of engine time it must not have
        // moved at all.
        release(LEFT);
        final float stopped = paddle.getX();
        waitForFrames(200);
        assertEquals(stopped, paddle.getX(), 0f);
    }

    /** Job 5. */
    @Test
    public void t05_caughtBonusesSplitTheBallAndArmTheRocket() throws Exception {
        final GameEngine engine = engine();
        final Bite paddle = paddle();
        // The bonus spawns ten units above the paddle and falls onto it. Type 2 splits the ball
        // into three, and type 5 arms the rocket and adds the gun figure.
        engine.spawnBonus(2, paddle.getX(), paddle.getY() + 10);
        waitFor("three balls", new Condition() {
            public boolean holds() {
                return engine.balls.size() >= 3;
            }
        });
        engine.spawnBonus(5, paddle.getX(), paddle.getY() + 10);
        waitFor("the rocket", new Condition() {
            public boolean holds() {
                return engine.rocketCount > 0 && paddle.getGunFigure() != null;
            }
        });
        press(FIRE);
        waitFor("two bullets", new Condition() {
            public boolean holds() throws Exception {
                return ((java.util.Vector) get(engine, "bullets")).size() == 2;
            }
        });
    }

    /** Job 6. */
    @Test
    public void t06_lostBallsCostLivesThenARecordAsksForTheName() throws Exception {
        final GameEngine engine = engine();
        // A score of 50000 makes sure the game that ends here sets a record.
        game.score = 50000;
        while (game.lives > 0) {
            final int lives = game.lives;
            // Each round loses every ball and waits for one life fewer and a single new ball,
            // until no lives remain.
            loseAllBalls(engine);
            waitFor("a life lost", new Condition() {
                public boolean holds() {
                    return game.lives == lives - 1 && engine.balls.size() == 1;
                }
            });
        }
        // Losing the balls with no lives left ends the game. The new score must take rank 0.
        loseAllBalls(engine);
        waitForMenu(PLAYING_MENU, 17);
        assertEquals(0, game.newScoreRank);
        press(LEFT_SOFT);
        waitFor("the name form", new Condition() {
            public boolean holds() throws Exception {
                return get(game, "nameForm") != null;
            }
        });
        // An empty name is saved as the default name, string 14.
        enterName("");
        waitForMenu(MENU, 4);
        assertEquals(StringTable.strings[14], game.highScoreNames[0]);
        assertEquals(50000, game.highScores[0]);
        press(RIGHT_SOFT);
        waitForMenu(MENU, 0);
    }

    /** Job 7: the results, then the next level. */
    @Test
    public void t07_levelCompleteShowsTheScoreAndOpensTheNextLevel() throws Exception {
        // Level 0 starts again, and a type 6 bonus ends it as won. The results screen must show
        // the current score.
        choose(0);
        waitForMenu(MENU, 20);
        press(LEFT_SOFT);
        waitForPlay();
        winLevel();
        waitForMenu(PLAYING_MENU, 15);
        assertTrue(text().indexOf(String.valueOf(game.score)) >= 0);
        press(LEFT_SOFT);
        waitForPlay();
        // Going on moves play to level 1 and unlocks it, while the game stays in trial mode.
        assertEquals(1, game.currentLevel);
        assertTrue(game.isLevelUnlocked(1));
        assertTrue(GameController.trialMode);
    }

    /** Job 8. */
    @Test
    public void t08_inGameMenuTurnsTheCameraAndLeadsToTheMainMenu() throws Exception {
        // Hiding the canvas during play switches to the in-game menu, and showing it again keeps
        // that menu.
        canvas.hideNotify();
        assertEquals(PLAYING_MENU, game.state);
        canvas.showNotify();
        waitForMenu(PLAYING_MENU, 10);
        choose(0);
        waitForPlay();
        press(LEFT_SOFT);
        waitForMenu(PLAYING_MENU, 10);
        final Object camera = get(engine(), "cameraController");
        Object yaw = get(camera, "yaw");
        // After the camera turns, the right soft key brings the old yaw back and the left soft key
        // keeps the new one.
        turnCamera(camera);
        press(RIGHT_SOFT);
        waitForMenu(PLAYING_MENU, 10);
        assertEquals(yaw, get(camera, "yaw"));
        turnCamera(camera);
        yaw = get(camera, "yaw");
        press(LEFT_SOFT);
        waitForMenu(PLAYING_MENU, 10);
        assertEquals(yaw, get(camera, "yaw"));
        // Item 4 of the in-game menu leads back to the main menu.
        choose(4);
        waitForMenu(MENU, 0);
    }

    /** Job 12. */
    @Test
    public void t09_continueOffersTheSavedLevel() throws Exception {
        choose(0);
        waitForMenu(MENU, 22);
        // With a saved level, the list holds two entries, and the first resumes level 1.
        assertEquals(2, items().size());
        choose(0);
        waitForPlay();
        assertEquals(1, game.currentLevel);
    }

    /** Job 7: after the last level. */
    @Test
    public void t10_theLastLevelEndsWithACongratulationAndTheFinalScore() throws Exception {
        // Jumps to the last level. Winning it runs through screens 15, 29 and 17.
        game.currentLevel = game.levelCount - 1;
        winLevel();
        waitForMenu(PLAYING_MENU, 15);
        press(LEFT_SOFT);
        waitForMenu(PLAYING_MENU, 29);
        press(LEFT_SOFT);
        waitForMenu(PLAYING_MENU, 17);
        press(LEFT_SOFT);
        // The main menu comes first or the name form does, depending on whether the final score is
        // a record.
        waitFor("the main menu or the name form", new Condition() {
            public boolean holds() throws Exception {
                return game.state == MENU && (get(game, "nameForm") != null || get(menu(), "menuId").equals(new Integer(0)));
            }
        });
        if (get(game, "nameForm") != null) {
            enterName("Ann");
            waitForMenu(MENU, 4);
            press(RIGHT_SOFT);
        }
        waitForMenu(MENU, 0);
    }

    /** Job 9. */
    @Test
    public void t11_helpShowsRulesAndScrollsTheBonuses() throws Exception {
        choose(1);
        waitForMenu(MENU, 2);
        choose(0);
        waitForMenu(MENU, 23);
        // The rules text is compared across its wrapped lines, joined with spaces by text().
        assertTrue(text().startsWith("Keep the ball in play"));
        press(RIGHT_SOFT);
        waitForMenu(MENU, 2);
        choose(2);
        waitForMenu(MENU, 25);
        // The bonus list holds 16 items. One DOWN press must raise menu 25's stored scroll
        // position.
        assertEquals(16, items().size());
        press(DOWN);
        assertTrue(((int[]) get(menu(), "scrollPositions"))[25] > 0);
        press(RIGHT_SOFT);
        waitForMenu(MENU, 2);
        press(RIGHT_SOFT);
        waitForMenu(MENU, 0);
    }

    /** Job 10. */
    @Test
    public void t12_optionsTurnTheSoundOffAndSwitchToRussian() throws Exception {
        choose(2);
        waitForMenu(MENU, 3);
        choose(0);
        waitForMenu(MENU, 3);
        // The first option turns sound off, which was turned on in t02.
        assertFalse(game.soundEnabled);
        choose(1);
        waitForMenu(MENU, 7);
        // Item 2 of the language menu switches to Russian, and string 2 must change to the Russian
        // text.
        choose(2);
        waitForMenu(MENU, 3);
        assertEquals("Настройки", StringTable.strings[2]);
        press(RIGHT_SOFT);
        waitForMenu(MENU, 0);
    }

    /** Job 11. */
    @Test
    public void t13_highScoresResetAfterConfirmation() throws Exception {
        choose(3);
        waitForMenu(MENU, 4);
        press(LEFT_SOFT);
        waitForMenu(MENU, 9);
        press(LEFT_SOFT);
        waitForMenu(MENU, 4);
        // After confirmation, the top entry is "Ace" again, and the 50000 from t06 is gone.
        assertEquals("Ace", game.highScoreNames[0]);
        assertNotEquals(50000, game.highScores[0]);
        press(RIGHT_SOFT);
        waitForMenu(MENU, 0);
    }

    /** Job 13. */
    @Test
    public void t14_aboutPage() throws Exception {
        choose(4);
        waitForMenu(MENU, 16);
        // The page is in Russian because t12 left the language set to it.
        assertTrue(text().startsWith("Трёхмерный арканоид для телефонов. Версия 1.0"));
        press(RIGHT_SOFT);
        waitForMenu(MENU, 0);
    }

    /** Job 16. */
    @Test
    public void t15_theDemoRefusesAMissingOrWrongCode() throws Exception {
        choose(0);
        waitForMenu(MENU, 20);
        press(LEFT_SOFT);
        waitForPlay();
        // With bonusesLoaded set, winning leads to the code screen (31). The flag is reset even if
        // the wait fails.
        GameController.bonusesLoaded = true;
        try {
            winLevel();
            waitForMenu(PLAYING_MENU, 31);
        } finally {
            GameController.bonusesLoaded = false;
        }
        // The entered code differs from the expected one, so the left soft key leads to screen 33,
        // and the right soft key goes back to the main menu.
        GameMenu.enteredPin = "0000";
        GameMenu.defaultPin = "1234";
        press(LEFT_SOFT);
        waitForMenu(PLAYING_MENU, 33);
        press(RIGHT_SOFT);
        waitForMenu(MENU, 0);
    }

    /** Job 14. */
    @Test
    public void t16_exitAfterConfirmation() throws Exception {
        choose(5);
        waitForMenu(MENU, 6);
        press(LEFT_SOFT);
        // Confirming exit must remove the MIDlet's context from the emulator.
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
        // As MicroEmulator does to the threads of a MIDlet that it loads itself.
        midlet.gameThread.interrupt();
        // GameThread catches the InterruptedException from its sleep or wait and returns from run,
        // so the thread must end.
        waitFor("the game thread to end", new Condition() {
            public boolean holds() {
                return !midlet.gameThread.isAlive();
            }
        });
    }

    /** Job 15. */
    @Test
    public void t17_savedStateSurvivesARestart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // initMIDlet(true) starts a new instance. The test waits until it differs from the old
        // one, then reads its controller by reflection.
        waitFor("a new MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        final GameController restarted = (GameController) get(((MIDlet) MIDletBridge.getCurrentMIDlet()).gameCanvas, "game");
        // mainScene is set only after the saved record has been read, so the checks below wait for
        // it.
        waitFor("the record read", new Condition() {
            public boolean holds() throws Exception {
                return get(restarted, "mainScene") != null;
            }
        });
        // Every saved value must match the controller that ran before the restart, including
        // language 1, chosen in t12.
        assertEquals(new Integer(1), get(restarted, "language"));
        assertEquals(game.playerName, restarted.playerName);
        assertArrayEquals(game.highScores, restarted.highScores);
        assertArrayEquals(game.highScoreNames, restarted.highScoreNames);
        assertTrue(restarted.isLevelUnlocked(1));
        assertEquals(game.currentLevel, restarted.currentLevel);
        assertEquals(game.score, restarted.score);
    }

    private static java.util.Vector bricks() throws Exception {
        return (java.util.Vector) get(engine(), "bricks");
    }

    private static Bite paddle() throws Exception {
        return (Bite) get(engine(), "characterController");
    }

    private static String text() throws Exception {
        // Joins the wrapped lines of the first item, a TextBlock, with spaces, so startsWith and
        // indexOf can match text across line breaks.
        StringBuffer text = new StringBuffer();
        String[] lines = ((TextBlock) items().elementAt(0)).lines;
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append(' ');
        }
        return text.toString();
    }

    /**
     * play alone is not enough, because phase 1 begins only after the camera intro.
     */
    private static void waitForPlay() throws Exception {
        waitFor("play after the camera intro", new Condition() {
            public boolean holds() throws Exception {
                return game.state == PLAYING && get(engine(), "phase").equals(new Integer(1));
            }
        });
    }

    /** Waits until the engine has counted the given milliseconds of play. */
    private static void waitForFrames(long millis) throws Exception {
        final GameEngine engine = engine();
        // Counts the engine's own demoTime instead of wall-clock time, so a slow emulator still
        // gives the full amount of play.
        final long until = ((Long) get(engine, "demoTime")).longValue() + millis;
        waitFor(millis + " ms of play", new Condition() {
            public boolean holds() throws Exception {
                return ((Long) get(engine, "demoTime")).longValue() >= until;
            }
        });
    }

    /** Types the name into the form once it is shown, and presses OK. */
    private static void enterName(String name) throws Exception {
        final NameInputForm form = (NameInputForm) get(game, "nameForm");
        waitFor("the name form on the screen", new Condition() {
            public boolean holds() {
                // The name is set and committed only once the form is on screen. OK is sent by
                // calling commandAction with the form's own okCommand.
                return form.isShown();
            }
        });
        form.setName(name);
        form.commandAction((javax.microedition.lcdui.Command) get(form, "okCommand"), form);
    }

    /**
     * Only marks each ball as lost. Removing the balls and taking a life happen on the game's next
     * frames.
     */
    private static void loseAllBalls(GameEngine engine) {
        for (int i = 0; i < engine.balls.size(); i++) {
            ((Ball) engine.balls.elementAt(i)).lost = true;
        }
    }

    private static void winLevel() throws Exception {
        Bite paddle = paddle();
        // A type 6 bonus spawned ten units above the paddle falls onto it and ends the level.
        engine().spawnBonus(6, paddle.getX(), paddle.getY() + 10);
    }

    /**
     * Opens in-game menu item 1 (state 7, menu 11), holds LEFT until the yaw changes, then
     * releases it.
     */
    private static void turnCamera(final Object camera) throws Exception {
        choose(1);
        waitForMenu(7, 11);
        final Object yaw = get(camera, "yaw");
        hold(LEFT);
        waitFor("the camera to turn", new Condition() {
            public boolean holds() throws Exception {
                return !get(camera, "yaw").equals(yaw);
            }
        });
        release(LEFT);
    }
}
