/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    private final int format;
    private final Image image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = (Image) image;
    }
}
