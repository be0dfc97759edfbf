/*
 * Draws one line of text in the font and colour kept by Colorable. Width and height are measured
 * once from that font when the item is built; setColor changes only the colour of later paints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text.
 */
public class TextItem extends Colorable {
    private String text;

    public TextItem(String text, Font font, int color) {
        super(font, color);
        this.text = text;
        width = font.stringWidth(text);
        height = font.getHeight();
    }

    /**
     * Font and colour are set on every paint because the Graphics may still hold another item's
     * font and colour.
     */
    public void paint(Graphics g, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
