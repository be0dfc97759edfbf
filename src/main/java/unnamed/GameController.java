/*
 * Runs the game as a state machine: update advances the scene chosen by state, and render draws
 * it. INIT_MIDLET loads the splash images. The first SHOW_SPLASH tick loads resources, saved data
 * and strings and builds the menu; two 3000 ms stages later the game reaches MENU. startGame,
 * restartLevel and startTrialLevel set transitionFrame to -2 and pick a loading state, which
 * rebuilds the engine and feeds initStage frames before PLAYING. RETURN_TO_MENU frees the engine
 * and may open the name form. Settings, scores and progress persist in one record, written by
 * saveGame and read back by loadGame in the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import ru.lanvetia.magicball.MIDlet;

/**
 * This class manages the current state of the game (splash screens,
 * menus, loading, playing, pause) and the saved settings and high scores.
 */
public final class GameController{
    /**
     * Holds one flag per level, and a level is unlocked when its flag differs from lockedValue. It
     * is sized on the first splash tick, before loadGame reads into it.
     */
    private boolean[] levelUnlocked;
    public static boolean bonusesLoaded = false;
    /**
     * Eight bonus images, loaded on the first splash tick. Any image that fails to load is
     * replaced by a blank 16 by 16 image, so no slot stays null.
     */
    public static Image[] bonusImages;
    public boolean soundEnabled;

    /**
     * The flag value that means locked. isLevelUnlocked, unlockLevel and the initial fill all
     * compare against it rather than against a literal.
     */
    private static boolean lockedValue = false;

    /**
     * Indexed by the language number. Any number outside the table, other than 100, falls back to
     * English in getLanguageCode.
     */
    private static final String[] languageCodes = {
        "en", // 0 - English
        "ru", // 1 - Russian
    };

    private MIDlet midlet;
    private GameCanvas gameCanvas;

    /**
     * 0 or 1 picks a table entry and 100 follows the device locale. It is saved as the first field
     * of the record.
     */
    private int language;

    public SoundPlayer musicPlayer;
    public SoundPlayer jinglePlayer;
    /**
     * Stays -1 until sound is first switched on; after that it is the index of the randomly chosen
     * looping track.
     */
    public int musicTrack;

    public int levelCount;
    public int currentLevel;
    public int score;
    public int lives;
    /**
     * Set only by startTrialLevel, and cleared by startGame, startDemo and checkHighScore. It is
     * saved and restored with the progress fields.
     */
    public static boolean trialMode = false;

    public static final int STATE_MENU = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_RETURN_TO_MENU = 2;
    public static final int STATE_LOAD_LEVEL = 3;
    public static final int STATE_SHOW_SPLASH = 4;
    public static final int STATE_TRANSFORM_TO_TRIAL_MENU = 5;
    public static final int STATE_PLAYING_MENU = 6;
    public static final int STATE_PLAYING_PAUSED = 7;
    public static final int STATE_INIT_MIDLET = 8;

    /**
     * Milliseconds spent in the current splash stage, accumulated from each update's elapsed value
     * and reset to 0 when the stage changes.
     */
    private int splashTimer;
    /**
     * 0 shows the developer, publisher and present images, and 1 shows the logo. When stage 1
     * passes 3000 ms the menu state begins.
     */
    private int splashStage;

    private Image logoImage;
    private GameEngine gameScene;
    private GameMenu mainScene;

    /**
     * Loading counter. At -2 or below, the next tick rebuilds the engine and sets -1; each later
     * tick adds one. Values 0 to 30 go to initStage, and 31 switches to PLAYING. From startGame
     * that means tick 1 rebuilds, ticks 2 to 32 make 31 initStage calls, and tick 33 starts play.
     */
    public int transitionFrame;
    public int state;

    private Display display;
    private NameInputForm nameForm;

    public String playerName;
    /**
     * The table row the current score will take, or -1 when it made no entry. On return to the
     * menu a value of 0 or more opens the name form.
     */
    public int newScoreRank;
    /**
     * Nine scores kept in descending order: resetHighScores fills them that way and submitName
     * inserts at the rank found by checkHighScore.
     */
    public int[] highScores;
    public String[] highScoreNames;

    private Image presentImage;
    private Image publisherImage;
    private Image developerImage;
    private Image splashBackground;

    /**
     * Only records the canvas and the display. Every resource is loaded later, by the
     * STATE_INIT_MIDLET and STATE_SHOW_SPLASH branches of update.
     */
    public GameController(GameCanvas gameCanvas, MIDlet midlet) {
        this.gameCanvas = gameCanvas;
        this.midlet = midlet;

        display = Display.getDisplay(this.midlet);
        state = STATE_INIT_MIDLET;
    }

    /**
     * Advances one tick. While paused, both the engine and the menu receive the tick; in the two
     * menu states only the menu does.
     */
    public void update(long elapsed) {
        switch (state) {
            case STATE_PLAYING:
                gameScene.update(elapsed);
                break;
            case STATE_MENU:
                mainScene.update(elapsed);
                break;
            case STATE_PLAYING_MENU:
                mainScene.update(elapsed);
                break;
            case STATE_PLAYING_PAUSED:
                gameScene.update(elapsed);
                mainScene.update(elapsed);
                break;
            // Runs once. It frees the engine, rebuilds the menu layout and, when the last score
            // won a table place, shows the name form, whose OK leads to submitName.
            case STATE_RETURN_TO_MENU:
                releaseGameScene();
                mainScene.loadLayout();
                mainScene.showMainMenu();
                state = STATE_MENU;
                if (newScoreRank >= 0) {
                    nameForm = new NameInputForm(this);
                    nameForm.setName(playerName);
                    display.setCurrent(nameForm);
                }
                break;
            case STATE_LOAD_LEVEL:
                // The rebuild tick releases both scenes and runs garbage collection before
                // creating the new engine, so the old and new engines are not held at once.
                if (transitionFrame <= -2) {
                    releaseGameScene();
                    mainScene.release();
                    System.gc();
                    gameScene = new GameEngine(gameCanvas, this);
                    transitionFrame = -1;
                } else {
                    transitionFrame++;
                    if (transitionFrame < 31) {
                        gameScene.initStage(currentLevel, transitionFrame);
                    } else {
                        state = STATE_PLAYING;
                    }
                }
                break;
            // Follows the same counting as level loading, except that the menu is not released
            // before the engine is rebuilt.
            case STATE_TRANSFORM_TO_TRIAL_MENU:
                if (transitionFrame <= -2) {
                    releaseGameScene();
                    gameScene = new GameEngine(gameCanvas, this);
                    transitionFrame = -1;
                } else {
                    transitionFrame++;
                    if (transitionFrame < 31) {
                        gameScene.initStage(currentLevel, transitionFrame);
                    } else {
                        state = STATE_PLAYING;
                    }
                }
                break;
            case STATE_SHOW_SPLASH:
                splashTimer += elapsed;
                // The timer starts at 0, so on the first stage-0 tick it equals elapsed and this
                // loading block runs. If elapsed is 0 the test also holds on following zero-length
                // ticks.
                if (splashStage == 0 && splashTimer == elapsed) {
                    bonusImages = new Image[8];
                    for (int i = 0; i < bonusImages.length; i++) {
                        try {
                            // Files are numbered from 1, so slot 0 loads the prefix followed by 1
                            // and .png.
                            bonusImages[i] = Image.createImage("/" + Config.bonusImagePrefix + (i + 1) + ".png");
                        } catch (Exception e) {
                            Log.print("Bonus::load - bonus image " + i + " - " + e);
                            bonusImages[i] = Image.createImage(16, 16);
                        }
                    }
                    // levelCount becomes IndexTable.indices.length, and only the first level
                    // starts unlocked.
                    levelCount = IndexTable.indices.length;
                    levelUnlocked = new boolean[levelCount];
                    for (int i = 0; i < levelCount; i++) {
                        levelUnlocked[i] = lockedValue;
                    }
                    levelUnlocked[0] = !lockedValue;
                    // These nine defaults are generated before loadGame, which overwrites them
                    // whenever a saved record exists.
                    highScores = new int[9];
                    highScoreNames = new String[9];
                    resetHighScores();
                    // 100 selects the language from the device locale
                    language = 100;
                    soundEnabled = false;
                    musicTrack = -1;

                    jinglePlayer = new SoundPlayer(IndexTable.jingles, IndexTable.jingleLoops, IndexTable.jingleEnabled);
                    musicPlayer = new SoundPlayer(IndexTable.musicTracks, IndexTable.musicLoops, IndexTable.musicEnabled);

                    // loadGame runs after every array is sized and before the strings load, so a
                    // saved language takes effect at once.
                    loadGame();
                    loadStringResources(language);
                    
                    mainScene = new GameMenu(this, gameCanvas);
                    mainScene.loadLayout();
                    mainScene.openOptions();
                } else if (splashTimer > 3000) {
                    if (splashStage < 1) {
                        splashStage++;
                        splashTimer = 0;

                        presentImage = null;
                        publisherImage = null;
                        developerImage = null;

                        try {
                            logoImage = Image.createImage("/ui/logo.png");
                        } catch (Exception e) {
                            Log.print("Error loading splash " + splashStage);
                        }
                    } else {
                        logoImage = null;
                        splashBackground = null;
                        state = STATE_MENU;
                    }
                }
                break;
            // Loads the four splash images, then hands over to the splash state on the next tick.
            // All four loads share one try, so the first failure skips the rest.
            case STATE_INIT_MIDLET:
                splashStage = 0;
                splashTimer = 0;
                try {
                    splashBackground = Image.createImage("/ui/splashBG.png");
                    presentImage = Image.createImage("/ui/present.png");
                    publisherImage = Image.createImage("/ui/alawar.png");
                    developerImage = Image.createImage("/ui/newedge.png");
                } catch (Exception e) {
                    Log.print("Error loading splash " + splashStage);
                }
                state = STATE_SHOW_SPLASH;
                break;
        }
    }

    /**
     * During loading and return-to-menu only the menu is drawn. The null check covers ticks before
     * the first splash tick has created it.
     */
    public void render(Graphics g) {
        switch (state) {
            case STATE_PLAYING:
                gameScene.render(g);
                break;
            case STATE_PLAYING_MENU:
                // The in-game menu draws the engine's last frame as a still backdrop instead of
                // rendering the scene again. The paused state renders the scene live.
                g.drawImage(gameScene.frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                mainScene.paint(g);
                break;
            case STATE_PLAYING_PAUSED:
                gameScene.render(g);
                mainScene.paint(g);
                break;
            case STATE_MENU:
                mainScene.paint(g);
                break;
            case STATE_RETURN_TO_MENU:
            case STATE_LOAD_LEVEL:
            case STATE_TRANSFORM_TO_TRIAL_MENU:
                if (mainScene != null) {
                    mainScene.paint(g);
                }
                break;
            case STATE_SHOW_SPLASH:
                // The splash is laid out for a 176 by 220 screen, centred on x 88.
                g.setColor(0x1E4E7E);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(splashBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (splashStage == 0) {
                    int OFFSET = 13;
                    int logoShift = 5;
                    // The developer and publisher images sit 39 pixels either side of centre (44
                    // minus the 5-pixel shift), both centred vertically on y 97. The present image
                    // is centred on y 152.
                    g.drawImage(developerImage, 88 + logoShift - 44, 110 - OFFSET - developerImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(publisherImage, 88 - logoShift + 44, 110 - OFFSET - publisherImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(presentImage, 88, 165 - OFFSET - (presentImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                } else if (splashStage == 1) {
                    // Subtraction binds tighter than shift, so y is (220 - height) / 2, which
                    // centres the logo vertically.
                    g.drawImage(logoImage, 88, 220 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }
    }

    /**
     * Starts up a new game from the given level.
     */
    public void startGame(int level) {
        // A new game is saved at once with score 0 and two lives, replacing any stored
        // progress.
        newScoreRank = -1;
        score = 0;
        lives = 2;
        currentLevel = level;
        mainScene.openLoading();
        transitionFrame = -2;
        state = STATE_LOAD_LEVEL;
        trialMode = false;
        saveGame();
    }

    /**
     * Reloads currentLevel and keeps the score, lives and trial flag. Unlike startGame, it does
     * not save.
     */
    public void restartLevel() {
        newScoreRank = -1;
        mainScene.openLoading();
        transitionFrame = -2;
        state = STATE_LOAD_LEVEL;
    }

    /**
     * Starts up the given level in trial mode.
     */
    public void startTrialLevel(int level) {
        // Keeps the current score and lives and does not save. The loading state it picks leaves
        // the menu in memory.
        currentLevel = level;
        mainScene.openLoading();
        transitionFrame = -2;
        state = STATE_TRANSFORM_TO_TRIAL_MENU;
        trialMode = true;
    }

    public void returnToMenu() {
        // Clearing the rank makes the return-to-menu step skip the name form.
        newScoreRank = -1;
        state = STATE_RETURN_TO_MENU;
    }

    /**
     * Needs newScoreRank in 0..8. Rows from newScoreRank to 7 move down one place and row 8 falls
     * off. For example, rank 2 shifts rows 2..7 into 3..8 and writes the new entry to row 2; rank
     * 8 shifts nothing and overwrites row 8. An empty name becomes the default name string.
     */
    public void submitName() {
        playerName = nameForm.getName();
        if ("".equals(playerName)) {
            playerName = StringTable.strings[14];
        }
        for (int i = 7; i >= newScoreRank; i--) {
            highScores[i + 1] = highScores[i];
            highScoreNames[i + 1] = highScoreNames[i];
        }
        highScores[newScoreRank] = score;
        highScoreNames[newScoreRank] = playerName;
        display.setCurrent(gameCanvas);
        nameForm = null;
        System.gc();
        mainScene.openSelector();
    }

    private String getLanguageCode(int lang) {
        String code = "en";
        if (lang >= 0 && lang < languageCodes.length) {
            code = languageCodes[lang];
        }
        return code;
    }

    /**
     * A name that is empty or still equals the old language's default is replaced by the new
     * language's default after loading. A name the player typed is kept.
     */
    private void loadStringResources(int lang) {
        boolean updateName = false;
        if (playerName == null || "".equals(playerName) || playerName.equals(StringTable.strings[14])) {
            updateName = true;
        }
        String code;
        // 100 means follow the device locale, using its first two letters, such as "ru" from
        // "ru-RU"; a device with no locale gets English. If that file cannot load, English is tried.
        if (lang == 100) {
            code = System.getProperty("microedition.locale");
            if (code == null) {
                code = "en";
            } else if (code.length() > 2) {
                code = code.substring(0, 2);
            }
        } else {
            code = getLanguageCode(lang);
        }
        try {
            StringTable.load("/lang/" + code + ".lng");
        } catch (Exception e) {
            Log.print("loadStringResources(" + lang + ")" + e);
            try {
                StringTable.load("/lang/en.lng");
            } catch (Exception ex) {
                Log.print("loadStringResources(" + lang + ")" + ex);
            }
        }
        if (updateName) {
            playerName = StringTable.strings[14];
        }
    }

    /**
     * Changes the strings at once, but the language is only stored by the next saveGame.
     */
    public void setLanguage(int l) {
        language = l;
        loadStringResources(language);
    }

    public void startSound() {
        soundEnabled = true;
        // Releasing the music first leaves only the newly chosen track loaded.
        musicPlayer.releaseAll();
        // A random music track is chosen each time. The jingles are preloaded only when sound is
        // switched on from the in-game menu.
        musicTrack = GameEngine.randomBelow(IndexTable.musicTracks.length);
        if (state == STATE_PLAYING_MENU) {
            jinglePlayer.load(0);
            jinglePlayer.load(1);
        }
        musicPlayer.load(musicTrack);
        musicPlayer.play(musicTrack, -1);
    }

    public void stopSound() {
        soundEnabled = false;
        musicPlayer.releaseAll();
        jinglePlayer.releaseAll();
    }

    /**
     * Unlike startSound, this neither releases earlier music nor preloads jingles. Passing false
     * changes only the flag and leaves the players untouched.
     */
    public void setSoundEnabled(boolean value) {
        soundEnabled = value;
        if (soundEnabled) {
            musicTrack = GameEngine.randomBelow(IndexTable.musicTracks.length);
            musicPlayer.load(musicTrack);
            musicPlayer.play(musicTrack, -1);
        }
        mainScene.showMainMenu();
    }

    /**
     * Saves the settings, high scores and progress into the record store.
     */
    public void saveGame() {
        try {
            // Record layout, which loadGame must read in the same order: language, player name,
            // nine name/score pairs, one flag per level, trialMode, level, score and lives.
            // The single record is id 1, the first one added.
            RecordStore store = RecordStore.openRecordStore("MagicBallStorage", true);
            if (store != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                dos.writeInt(language);
                // This compares references, so only the literal empty string matches. submitName
                // already replaces names that are empty by content.
                if (playerName == "") {
                    playerName = StringTable.strings[14];
                }
                dos.writeUTF(playerName);

                for (int i = 0; i < 9; i++) {
                    dos.writeUTF(highScoreNames[i]);
                    dos.writeInt(highScores[i]);
                }

                for (int i = 0; i < levelUnlocked.length; i++) {
                    dos.writeBoolean(levelUnlocked[i]);
                }
                dos.writeBoolean(trialMode);
                dos.writeInt(currentLevel);
                dos.writeInt(score);
                dos.writeInt(lives);

                byte[] data = bos.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                data = null;
                bos.close();
                dos.close();
                store.closeRecordStore();
                store = null;
                bos = null;
                dos = null;
            }
        } catch (Exception e) {
            Log.print("saveGameData() : " + e);
        }
    }

    /**
     * Reads fields in saveGame's order, so the level count must equal the one saved, or every
     * later field shifts. A read error is logged, and the fields read before it keep their loaded
     * values.
     */
    private void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("MagicBallStorage", true);
            if (store != null && store.getNumRecords() > 0) {
                byte[] buffer = store.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bis);

                language = dis.readInt();
                playerName = dis.readUTF();
                for (int i = 0; i < 9; i++) {
                    highScoreNames[i] = dis.readUTF();
                    highScores[i] = dis.readInt();
                }
                for (int i = 0; i < levelUnlocked.length; i++) {
                    levelUnlocked[i] = dis.readBoolean();
                }
                trialMode = dis.readBoolean();
                currentLevel = dis.readInt();
                score = dis.readInt();
                lives = dis.readInt();

                buffer = null;
                bis = null;

                store.closeRecordStore();
                store = null;
            }
            // Closes the store when it held no record. After a successful read the reference is
            // already null, so the store is not closed twice.
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
            Log.print("loadSettings() : " + e);
        }
    }

    /**
     * Row i gets (9 - i) * 1000 plus GameEngine.randomBelow(999). Row 0 starts from 9000 and row 8
     * from 1000, so the table starts in descending bands.
     */
    public void resetHighScores() {
        for (int i = 0; i < 9; i++) {
            highScores[i] = (9 - i) * 1000 + GameEngine.randomBelow(999);
        }
        highScoreNames[0] = "Ace";
        highScoreNames[1] = "Blaze";
        highScoreNames[2] = "Comet";
        highScoreNames[3] = "Dash";
        highScoreNames[4] = "Echo";
        highScoreNames[5] = "Flash";
        highScoreNames[6] = "Ghost";
        highScoreNames[7] = "Hawk";
        highScoreNames[8] = "Ivy";

        newScoreRank = -1;
    }

    /**
     * Disposes the main game class if it exists.
     */
    private void releaseGameScene() {
        if (gameScene != null) {
            gameScene.dispose();
            gameScene = null;
            System.gc();
        }
    }

    public void showMenu() {
        state = STATE_PLAYING_MENU;
        // Marks the in-game menu first, so render shows the frozen engine frame behind it.
        mainScene.openGameMenu();
    }

    public void showGameScene() {
        state = STATE_PLAYING;
    }

    public void startDemo() {
        Log.print("Game.demo()");
        musicPlayer.stopAll();
        jinglePlayer.stopAll();
        trialMode = false;
        state = STATE_PLAYING_MENU;
        mainScene.startDemo();
    }

    /**
     * Pause turns the camera loose. restoreCameraView later puts back the saved orientation, while
     * keepCameraView leaves the moved camera where it is.
     */
    public void showPause() {
        state = STATE_PLAYING_PAUSED;
        gameScene.startFreeCamera();
    }

    public void restoreCameraView() {
        state = STATE_PLAYING_MENU;
        gameScene.restoreOrientation();
        gameScene.startPlaying();
        gameScene.redrawFrame();
    }

    public void keepCameraView() {
        state = STATE_PLAYING_MENU;
        gameScene.startPlaying();
        gameScene.redrawFrame();
    }

    /**
     * Jingle 0 plays here and jingle 1 in checkHighScore, each only when sound is on, after all
     * music and jingles are stopped.
     */
    public void showResults() {
        musicPlayer.stopAll();
        jinglePlayer.stopAll();
        if (soundEnabled) {
            jinglePlayer.play(0, 0);
        }
        state = STATE_PLAYING_MENU;
        mainScene.openResult();
    }

    /**
     * Checks the high scores.
     */
    public void checkHighScore() {
        // Finds the first row whose score is lower, and setting i to 9 ends the loop. A tie does
        // not qualify: a score equal to row 3 but above row 4 gets rank 4.
        trialMode = false;
        musicPlayer.stopAll();
        jinglePlayer.stopAll();
        if (soundEnabled) {
            jinglePlayer.play(1, 0);
        }
        newScoreRank = -1;
        for (int i = 0; i < 9; i++) {
            if (score > highScores[i]) {
                newScoreRank = i;
                i = 9;
            }
        }
        state = STATE_PLAYING_MENU;
        mainScene.openConfirm();
    }

    public void showScores() {
        state = STATE_RETURN_TO_MENU;
    }

    public void exitGame()
    {
        gameCanvas.exitGame();
    }

    public boolean isLevelUnlocked(int index) {
        // True whenever the flag differs from lockedValue.
        return levelUnlocked[index] != lockedValue;
    }

    /**
     * Unlocks the given level.
     */
    public void unlockLevel(int level) {
        // The change lives only in memory until the next saveGame.
        levelUnlocked[level] = !lockedValue;
    }

}
