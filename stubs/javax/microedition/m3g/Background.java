/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    private boolean colorClear = true;
    private Image2D image;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }
}
