/*
 * Holds a block of text lines drawn in one font and one color, one line per font height. The
 * constructor sets the size kept in Colorable: the height is the line height times the line count,
 * and the width is raised to the widest line. paint draws the lines from top to bottom with the
 * given anchor on each one.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Represents a text block.
 */
public class TextBlock extends Colorable
{
    public String[] lines;


    /*
     * Creates a block from the given lines.
     */
    public TextBlock(String[] lines, Font font, int color)
    {
        super(font, color);
        this.lines = lines;

        if (this.lines != null)
        {
            // A null array leaves the size fields as Colorable set them; for example, three lines
            // in a 12-pixel font give a height of 36.
            this.height = this.font.getHeight() * this.lines.length;

            for (int k = 0; k < this.lines.length; ++k)
            {
                int w = this.font.stringWidth(this.lines[k]);
                
                if(w > width)
                {
                    width = w;
                }
            }
        }
    }
    
    /*
     * Draws the text block in the given alignment.
     */
    public void paint(Graphics graphics, int x, int y, int anchor)
    {
        if(lines != null)
        {
            graphics.setFont(font);
            graphics.setColor(color);
            
            int yy = y;
            int h = font.getHeight();
            
            for(int k = 0; k < lines.length; ++k)
            {
                // Each line uses the same x and anchor, and y moves down by one font height after
                // each line, so the block stacks downward from y.
                graphics.drawString(lines[k], x, yy, anchor);
                yy += h;
            }
        }
    }
}
