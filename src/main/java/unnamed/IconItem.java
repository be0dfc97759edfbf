/*
 * Wraps one image as a menu item whose size is the image's own, and draws it at the caller's point
 * and anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image.
 */
public class IconItem extends MenuItem {
    private Image image;

    public IconItem(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
