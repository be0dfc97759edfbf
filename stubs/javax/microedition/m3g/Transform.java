/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

/**
 * A 4 x 4 matrix, stored row by row.
 */
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * transform */
    public void postMultiply(Transform transform) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float s = 0f;
                for (int k = 0; k < 4; k++) {
                    s += m[row * 4 + k] * transform.m[k * 4 + col];
                }
                r[row * 4 + col] = s;
            }
        }
        set(r);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    /** Angle in degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] q = quaternion(angle, ax, ay, az);
        postRotateQuat(q[0], q[1], q[2], q[3]);
    }

    /** The unit quaternion x, y, z, w of a rotation by the angle in degrees about the axis. */
    static float[] quaternion(float angle, float ax, float ay, float az) {
        if (angle == 0f) {
            return new float[] { 0f, 0f, 0f, 1f };
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float half = (float) Math.toRadians(angle) / 2f;
        float s = (float) Math.sin(half) / len;
        return new float[] { ax * s, ay * s, az * s, (float) Math.cos(half) };
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        qx /= len;
        qy /= len;
        qz /= len;
        qw /= len;
        Transform r = new Transform();
        r.m[0] = 1 - 2 * (qy * qy + qz * qz);
        r.m[1] = 2 * (qx * qy - qz * qw);
        r.m[2] = 2 * (qx * qz + qy * qw);
        r.m[4] = 2 * (qx * qy + qz * qw);
        r.m[5] = 1 - 2 * (qx * qx + qz * qz);
        r.m[6] = 2 * (qy * qz - qx * qw);
        r.m[8] = 2 * (qx * qz - qy * qw);
        r.m[9] = 2 * (qy * qz + qx * qw);
        r.m[10] = 1 - 2 * (qx * qx + qy * qy);
        postMultiply(r);
    }

    /** Multiplies each 4-component vector in the array by this matrix. */
    public void transform(float[] vectors) {
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float[] r = new float[4];
            for (int row = 0; row < 4; row++) {
                r[row] = m[row * 4] * vectors[v] + m[row * 4 + 1] * vectors[v + 1]
                        + m[row * 4 + 2] * vectors[v + 2] + m[row * 4 + 3] * vectors[v + 3];
            }
            System.arraycopy(r, 0, vectors, v, 4);
        }
    }
}
