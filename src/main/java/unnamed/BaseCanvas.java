package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game's canvas covers the whole 176 x 220 screen, soft-key area included.
 */
public abstract class BaseCanvas extends Canvas {
    public BaseCanvas() {
        setFullScreenMode(true);
    }
}
