package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into lines that fit a width: at each '\n', and between words where the next word
 * would not fit. A single word wider than the width stands on a line of its own.
 */
public final class TextWrapper {
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                pos = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
