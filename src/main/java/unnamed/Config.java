/*
 * Holds every game tunable as a public static field with a built-in default, and loadConfig
 * overwrites them from key=value lines of the classpath resource /game.cfg. Other classes read the
 * fields directly, and the half-size fields are derived only at the end of loadConfig, so it has
 * to run before any code that uses them. Any exception thrown while reading or parsing is logged
 * and ends the reading, so later keys keep their defaults while the half sizes are still computed.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static holder for game tunables. Each field keeps its initializer value unless loadConfig finds
 * a matching key in /game.cfg. The half-size fields stay 0 until loadConfig has run.
 */
public class Config {
    /**
     * Private so the class is used only through its static members.
     */
    private Config() {
    }

    /**
     * Reads one character at a time into a line buffer until '\n' or end of stream, then matches
     * the text before the first '=' against the known keys case-insensitively and parses the rest
     * into the matching field. Lines with no '=', with '=' first, or whose key starts with ';' are
     * ignored, as are unknown keys.
     */
    public static void loadConfig() {
        try {
            // A path starting with '/' is resolved from the classpath root, so any class object
            // serves; String's is used here.
            Class cls = "game.cfg".getClass();
            InputStream resource = cls.getResourceAsStream("/game.cfg");
            InputStreamReader inputStreamReader = new InputStreamReader(resource);
            if (inputStreamReader != null) {
                StringBuffer bufferByLine = new StringBuffer();
                // Skip the first character of the file
                inputStreamReader.read();
                boolean isEOF = false;
                while (!isEOF) {
                    int symbol = inputStreamReader.read();
                    boolean isNewLine = (char) symbol == '\n';
                    // End of stream also flushes the buffer, so a last line without '\n' is still
                    // applied.
                    if (isNewLine || (symbol < 0)) {
                        if (symbol < 0)
                            isEOF = true;
                        String line = bufferByLine.toString();
                        bufferByLine.setLength(0);
                        // Only the first '=' splits the line: "a=b=c" gives key "a" and value
                        // "b=c".
                        int eqindex = line.indexOf('=');
                        if (eqindex > 0) {
                            // The key is not trimmed, so " brickwidth=6" matches nothing.
                            String name = line.substring(0, eqindex);
                            if (name.length() > 0) {
                                if (name.charAt(0) != ';') // comment
                                {
                                    // The value stops before a trailing '\r', so CRLF and LF
                                    // files read alike. Example: "brickwidth=6.0\r" gives "6.0".
                                    String value = line.substring(eqindex + 1, line.length() - (line.endsWith("\r") ? 1 : 0));
                                    // Integer.parseInt and Float.parseFloat throw on a malformed
                                    // value, which ends the whole loop through the outer catch.
                                    if (name.equalsIgnoreCase("bgimagefileprefix"))
                                        backgroundImagePrefix = value;
                                    else if (name.equalsIgnoreCase("bgimagefilecount"))
                                        backgroundImageCount = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("brickfileprefix"))
                                        brickFilePrefix = value;
                                    else if (name.equalsIgnoreCase("brickstonefileprefix"))
                                        brickStonePrefix = value;
                                    else if (name.equalsIgnoreCase("bricktexturefileprefix"))
                                        brickTexturePrefix = value;
                                    else if (name.equalsIgnoreCase("brickwidth"))
                                        brickWidth = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("brickdepth"))
                                        brickDepth = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("brickheight"))
                                        brickHeight = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("brickfallspeed"))
                                        brickFallSpeed = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("brickDefaultScore")) {
                                        brickDefaultScore = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("brickNormalScore")) {
                                        brickNormalScore = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("brickGlassScore")) {
                                        brickGlassScore = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("brickStoneScore")) {
                                        brickStoneScore = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("brickVibraDuration")) {
                                        brickVibraDuration = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("brickMaxCount")) {
                                        brickMaxCount = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("ballfile"))
                                        ballFile = value;
                                    else if (name.equalsIgnoreCase("ballspeed"))
                                        ballSpeed = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("ballwidth"))
                                        ballWidth = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("balldepth"))
                                        ballDepth = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("ballheight"))
                                        ballHeight = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("fieldfile"))
                                        fieldFile = value;
                                    else if (name.equalsIgnoreCase("fieldx"))
                                        fieldX = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("fieldy"))
                                        fieldY = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("fieldz"))
                                        fieldZ = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("fieldwidth"))
                                        fieldWidth = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("fielddepth"))
                                        fieldDepth =  Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("bitefile"))
                                        biteFile = value;
                                    else if (name.equalsIgnoreCase("gunFile"))
                                        gunFile = value;
                                    else if (name.equalsIgnoreCase("bitePlaneFile"))
                                        bitePlaneFile = value;
                                    else if (name.equalsIgnoreCase("biteTexture"))
                                        biteTexture = value;
                                    else if (name.equalsIgnoreCase("bitewidth"))
                                        biteWidth = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("bitedepth"))
                                        biteDepth = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("biteheight"))
                                        biteHeight =  Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("bitespeed"))
                                        biteSpeed = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("biteballspeedcoef"))
                                        biteBallSpeedCoef = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("biteVibraDuration")) {
                                        biteVibraDuration = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("explosionfileprefix")) {
                                        explosionFilePrefix = value;
                                    } else if (name.equalsIgnoreCase("explosionanimdelay")) {
                                        explosionAnimDelay = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("explosionPreloadCount")) {
                                        explosionPreloadCount = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusacceleratecoef"))
                                        bonusAccelerateCoef = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("bonusacceleratelifetime"))
                                        bonusAccelerateLifetime = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("bonusslowcoef"))
                                        bonusSlowCoef = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("bonusslowlifetime"))
                                        bonusSlowLifetime = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("bonuskickerlifetime"))
                                        bonusKickerLifetime = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("bonusexploserlifetime"))
                                        bonusExploserLifetime = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("bonusrocketlifetime"))
                                        bonusRocketLifetime = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("bonusrocketbricklimit"))
                                        bonusRocketBrickLimit = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("bonusfallspeed"))
                                        bonusFallSpeed = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("bonusfileprefix"))
                                        bonusFilePrefix = value;
                                    else if (name.equalsIgnoreCase("bonusImagePrefix"))
                                        bonusImagePrefix = value;
                                    else if (name.equalsIgnoreCase("bonusPercentage")) {
                                        bonusPercentage = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusAccelerateP")) {
                                        bonusAccelerateP = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusSlowP")) {
                                        bonusSlowP = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusTrioP")) {
                                        bonusTrioP = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusKickerP")) {
                                        bonusKickerP = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusExploserP")) {
                                        bonusExploserP = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusRocketP")) {
                                        bonusRocketP = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusLiveP")) {
                                        bonusLiveP = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bonusScore")) {
                                        bonusScore = Integer.parseInt(value);
                                    } else if (name.equalsIgnoreCase("bulletFile"))
                                        bulletFile = value;
                                    else if (name.equalsIgnoreCase("camerabegintime"))
                                        cameraBeginTime = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("camerar"))
                                        cameraRadius = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("cameraanglex"))
                                        cameraAngleX=Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("cameraangley"))
                                        cameraAngleY=Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("cameraanglemaxx"))
                                        cameraAngleMaxX =  Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("cameraangleminx"))
                                        cameraAngleMinX = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("cameraanglemaxy"))
                                        cameraAngleMaxY =  Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("cameraangleminy"))
                                        cameraAngleMinY = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("camerafovy"))
                                        cameraFovY = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("cameranear"))
                                        cameraNear = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("camerafar"))
                                        cameraFar = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("brickglassfile"))
                                        brickGlassFile = value;
                                    if (name.equalsIgnoreCase("brickGlassTextureFile"))
                                        brickGlassTexture = value;
                                    if (name.equalsIgnoreCase("brickStoneTextureFile"))
                                        brickStoneTexture = value;
                                    else if (name.equalsIgnoreCase("mapwidth"))
                                        mapWidth = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("mapdepth"))
                                        mapDepth = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("mapheight"))
                                        mapHeight = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("bulletVelocity"))
                                        bulletVelocity = Float.parseFloat(value);
                                    else if (name.equalsIgnoreCase("brickWinCount"))
                                        brickWinCount = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("spawnWinBonusDelay"))
                                        spawnWinBonusDelay = Integer.parseInt(value);
                                    else if (name.equalsIgnoreCase("levelfile"))
                                        levelFile = value;
                                    else if (name.equalsIgnoreCase("mascotscalefactor"))
                                        mascotScaleFactor = Float.parseFloat(value);
                                }
                            }
                        }
                    } else {
                        // Each value read is cast to char as it comes from the reader's decoding.
                        bufferByLine.append((char) symbol);
                    }
                }
                // Reached only when the loop ends at end of stream.
                inputStreamReader.close();
            }
        } catch (Exception x) {
            // Logs and falls through: the half sizes below are still computed, from defaults or
            // from whatever keys were read before the failure.
            Log.write("Config::loadConfig() : " + x);
        }
        // The halves feed the collision and bound tests in Bonus and Bullet; brickWidth 6 gives
        // brickHalfWidth 3.
        brickHalfWidth = brickWidth / 2.0f;
        brickHalfHeight = brickHeight / 2.0f;
        brickHalfDepth = brickDepth / 2.0f;

        biteHalfWidth = biteWidth / 2.0f;
        biteHalfHeight = biteHeight / 2.0f;
        biteHalfDepth = biteDepth / 2.0f;

        ballHalfWidth = ballWidth / 2.0f;
        ballHalfDepth = ballDepth / 2.0f;

        // The default depth 50 gives 25, the limit past which Bullet sets finished.
        fieldHalfDepth = fieldDepth / 2.0f;
    }

    /**
     * Set by key bgimagefileprefix.
     */
    public static String backgroundImagePrefix = "";
    /**
     * Set by key bgimagefilecount.
     */
    public static int backgroundImageCount = 0;

    public static String brickFilePrefix = "";
    /**
     * Set by key brickglassfile.
     */
    public static String brickGlassFile = "";
    public static String brickTexturePrefix = "";
    /**
     * Set by key brickGlassTextureFile, not brickGlassTexture.
     */
    public static String brickGlassTexture = "";
    /**
     * Set by key brickStoneTextureFile.
     */
    public static String brickStoneTexture = "";
    /**
     * Bullet divides x by this to find a grid column, and loadConfig halves it into
     * brickHalfWidth.
     */
    public static float brickWidth = 6.0f;
    /**
     * Bullet's grid row divisor; halved into brickHalfDepth, which sizes a bonus in Bonus's catch
     * test.
     */
    public static float brickDepth = 3.0f;
    /**
     * Halved into brickHalfHeight.
     */
    public static float brickHeight = 3.0f;
    public static float brickFallSpeed = 0.1f;
    /**
     * Set by key brickstonefileprefix.
     */
    public static String brickStonePrefix = "";
    public static int brickDefaultScore = 100;
    public static int brickNormalScore = -1;
    public static int brickGlassScore = -1;
    public static int brickStoneScore = -1;
    public static int brickVibraDuration = 0;
    public static int brickMaxCount = 1;

    public static String ballFile = "";
    public static float ballSpeed = 2.0f;
    /**
     * Halved into ballHalfWidth; ballHeight has no derived half.
     */
    public static float ballWidth = 0.97999996f;
    public static float ballDepth = 0.97999996f;
    public static float ballHeight = 0.97999996f;

    public static String fieldFile = "";
    public static float fieldX = 0.0f;
    /**
     * Added to fieldHalfDepth to give Bullet's far limit.
     */
    public static float fieldY = 0.0f;
    public static float fieldZ = 0.0f;
    public static float fieldWidth = 50.0f;
    /**
     * Halved into fieldHalfDepth.
     */
    public static float fieldDepth = 50.0f;

    public static String biteFile = "";
    public static String gunFile = "";
    public static String bitePlaneFile = "";
    public static String biteTexture = "";
    /**
     * Halved into biteHalfWidth, which Bonus adds to brickHalfWidth for its catch width; 14 gives
     * ±10 with the default brick.
     */
    public static float biteWidth = 14.0f;
    /**
     * Halved into biteHalfDepth, which sets the heights at which a bonus is caught and at which it
     * is retired.
     */
    public static float biteDepth = 8.0f;
    public static float biteHeight = 3.0f;
    public static float biteSpeed = 1.5f;
    public static float biteBallSpeedCoef = 0.5f;
    public static int biteVibraDuration = 0;

    public static String explosionFilePrefix = "";
    /**
     * Per-frame delay for SpriteAnimation, in the units of its update delta; 250 with three frames
     * sets finished after 750.
     */
    public static long explosionAnimDelay = 250;
    public static long explosionPreloadCount = 12;

    public static float bonusAccelerateCoef = 1.5f;
    /**
     * How long an accelerate effect lasts, in the units of Bonus.update's delta; the other
     * lifetimes below work the same way for their types.
     */
    public static long bonusAccelerateLifetime = 3000;
    public static float bonusSlowCoef = 0.5f;
    public static long bonusSlowLifetime = 3000;
    public static long bonusRocketLifetime = 3000;
    public static long bonusRocketBrickLimit = 30;
    /**
     * Distance a falling bonus drops per unit of delta.
     */
    public static float bonusFallSpeed = 1.0f;
    public static long bonusKickerLifetime = 3000;
    public static long bonusExploserLifetime = 3000;
    public static String bonusFilePrefix = "";
    public static String bonusImagePrefix = "";
    public static int bonusPercentage = 7;
    /**
     * The seven weights ending in P are slot counts in Bonus.typePool's 100 entries, not
     * fractions; the defaults sum to exactly 100, and a sum above 100 overruns the array.
     */
    public static int bonusAccelerateP = 15;
    public static int bonusSlowP = 15;
    public static int bonusTrioP = 15;
    public static int bonusKickerP = 15;
    public static int bonusExploserP = 15;
    /**
     * Rocket gets 10 slots, fewer than the 15 of each other type.
     */
    public static int bonusRocketP = 10;
    /**
     * Weight for type 7, which activate handles as a life increase.
     */
    public static int bonusLiveP = 15;
    /**
     * Added to the score on every activate call, whatever the type.
     */
    public static int bonusScore = 500;

    public static String bulletFile = "";

    public static int cameraBeginTime = 600;
    /**
     * Set by key camerar.
     */
    public static float cameraRadius = 80.0f;
    public static float cameraAngleX = 0.0f;
    public static float cameraAngleMaxX = 160.0f;
    public static float cameraAngleMinX = 20.0f;
    public static float cameraAngleMaxY = 160.0f;
    public static float cameraAngleMinY = 20.0f;
    public static float cameraAngleY = 0.0f;
    public static float cameraFovY = 50.0f;
    public static float cameraNear = 1.0f;
    public static float cameraFar = 500.0f;

    /**
     * Set by key levelfile.
     */
    public static String levelFile = "test.3dl";

    public static int mapWidth = 20;
    public static int mapDepth = 20;
    public static int mapHeight = 10;

    /**
     * Set by key bulletVelocity.
     */
    public static float bulletVelocity = 1.5f;

    public static int brickWinCount = 3;

    public static int spawnWinBonusDelay = 5000;

    /**
     * Derived by loadConfig from the full sizes; they are 0 until it runs.
     */
    public static float brickHalfDepth = 0.0f;
    public static float brickHalfWidth = 0.0f;
    public static float brickHalfHeight = 0.0f;
    public static float biteHalfHeight = 0.0f;
    public static float biteHalfDepth = 0.0f;
    public static float biteHalfWidth = 0.0f;
    public static float ballHalfWidth = 0.0f;
    public static float ballHalfDepth = 0.0f;
    public static float fieldHalfDepth = 0.0f;

    /**
     * Multiplier from world units to the integers returned by the getScreen methods of Bonus,
     * Bullet and SpriteAnimation; the cast truncates, so 0.019 gives 1.
     */
    public static float mascotScaleFactor = 100.0f;
}
