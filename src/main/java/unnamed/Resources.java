/*
 * Holds shared constants: a key-code table, fonts, and the paths, loop counts and enabled flags
 * for jingles and music tracks. It also maps key codes to game action values.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class Resources {
	public static final int[] keyMap = { 10, 33, 46, 14, 34, 11, 13, 20, 2, 19, 29, 25, 30, 42, 56, 24, 26, 17, 8, 22 };

	public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * The same Font object as textFont.
	 */
	public static Font softKeyFont = textFont;
	public static Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * The three jingle arrays are parallel with one entry per path, and so are the three music
	 * arrays.
	 */
	public static final String[] jingles = { "/media/win.mid", "/media/loose.mid" };
	public static final int[] jingleLoops = { 1, 1 };
	public static final boolean[] jingleEnabled = { true, true };

	public static final String[] musicTracks = { "/media/track1.mid", "/media/track2.mid", "/media/track3.mid", };
	public static final int[] musicLoops = { 1, 1, 1 };
	public static final boolean[] musicEnabled = { true, true, true };

	/**
	 * Maps device key codes to action values. Pairs such as 56 and -2 give the same result, and
	 * any unlisted code gives 0.
	 */
	public static int toGameAction(int key) {
		switch (key) {
		case -11:
			return 6291458;
		case -10:
			return 1048577;
		case -7:
			return 4718594;
		case -6:
			return 524289;
		case 56:
		case -2:
			return 16;
		case 54:
		case -4:
			return 64;
		case 50:
		case -1:
			return 8;
		case 52:
		case -3:
			return 32;
		case 53:
		case -5:
			return 4;
		default:
			return 0;
		}
	}
}
