/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

/**
 * A node's own transform is its translation followed by its orientation, kept as a unit
 * quaternion.
 */
public abstract class Node extends Object3D {
    Group parent;
    private boolean renderingEnabled = true;
    private float tx, ty, tz;
    private float qx, qy, qz, qw = 1f;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        qx = qy = qz = 0f;
        qw = 1f;
        postRotate(angle, ax, ay, az);
    }

    /** Angle in degrees, then the unit axis; all zero when there is no rotation. */
    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1f, Math.min(1f, qw));
        float s = (float) Math.sqrt(1f - w * w);
        if (s < 1e-6f) {
            angleAxis[0] = angleAxis[1] = angleAxis[2] = angleAxis[3] = 0f;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
        angleAxis[1] = qx / s;
        angleAxis[2] = qy / s;
        angleAxis[3] = qz / s;
    }

    /** Turns the node further by the angle in degrees about the axis. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] b = Transform.quaternion(angle, ax, ay, az);
        float bx = b[0], by = b[1], bz = b[2], bw = b[3];
        float nx = qw * bx + qx * bw + qy * bz - qz * by;
        float ny = qw * by - qx * bz + qy * bw + qz * bx;
        float nz = qw * bz + qx * by - qy * bx + qz * bw;
        float nw = qw * bw - qx * bx - qy * by - qz * bz;
        float n = (float) Math.sqrt(nx * nx + ny * ny + nz * nz + nw * nw);
        qx = nx / n;
        qy = ny / n;
        qz = nz / n;
        qw = nw / n;
    }

    /** From this node's coordinates to the target's, through their common root. */
    public boolean getTransformTo(Node target, Transform transform) {
        Transform result = new Transform();
        // Undo the target's transforms from the root down, then apply this node's from it up.
        Node n = target;
        while (n != null) {
            Transform step = new Transform();
            step.postRotateQuat(-n.qx, -n.qy, -n.qz, n.qw);
            step.postTranslate(-n.tx, -n.ty, -n.tz);
            result.postMultiply(step);
            n = n.parent;
        }
        Transform up = new Transform();
        for (n = this; n != null; n = n.parent) {
            Transform local = new Transform();
            local.postTranslate(n.tx, n.ty, n.tz);
            local.postRotateQuat(n.qx, n.qy, n.qz, n.qw);
            local.postMultiply(up);
            up = local;
        }
        result.postMultiply(up);
        float[] m = new float[16];
        result.get(m);
        transform.set(m);
        return true;
    }
}
