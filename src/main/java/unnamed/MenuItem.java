package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something a menu lays out and paints: a size and a paint at an anchor point.
 */
public abstract class MenuItem {
    protected int width;
    protected int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public abstract void paint(Graphics g, int x, int y, int anchor);

    /**
     * True when the item, painted with its top at y, overlaps the band from top to top + size.
     */
    public boolean isVisible(int y, int top, int size) {
        return y < top + size && y + height > top;
    }
}
