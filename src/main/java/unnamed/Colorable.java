package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A menu item drawn as text in one font and colour.
 */
public abstract class Colorable extends MenuItem {
    protected Font font;
    protected int color;

    public Colorable(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
