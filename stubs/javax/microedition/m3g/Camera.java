/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int PERSPECTIVE = 50;

    private float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** fovy, aspect ratio, near and far. */
    public int getProjection(float[] params) {
        params[0] = fovy;
        params[1] = aspect;
        params[2] = near;
        params[3] = far;
        return PERSPECTIVE;
    }

    /** The perspective projection matrix of JSR 184. */
    public int getProjection(Transform transform) {
        float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
        float[] m = new float[16];
        m[0] = h / aspect;
        m[5] = h;
        m[10] = -(near + far) / (far - near);
        m[11] = -2f * near * far / (far - near);
        m[14] = -1f;
        transform.set(m);
        return PERSPECTIVE;
    }
}
