/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

public class World extends Group {
    private Background background;
    private Camera activeCamera;

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }
}
