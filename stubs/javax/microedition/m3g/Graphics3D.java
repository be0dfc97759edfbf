/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    /** Draws nothing. */
    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
