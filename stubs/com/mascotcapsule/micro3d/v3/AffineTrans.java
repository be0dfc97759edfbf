/*
 * Stand-in for the phone's Mascot Capsule v3 renderer: no registry serves it. It draws nothing;
 * the fixed-point matrices (4096 = 1.0) are computed for real.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * A 3 x 4 matrix: rotation and scale in m00..m22, translation in m03, m13, m23.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    /** this = a * b; either may be this. */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = (a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20) >> 12;
        int r01 = (a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21) >> 12;
        int r02 = (a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22) >> 12;
        int r03 = ((a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23) >> 12) + a.m03;
        int r10 = (a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20) >> 12;
        int r11 = (a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21) >> 12;
        int r12 = (a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22) >> 12;
        int r13 = ((a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23) >> 12) + a.m13;
        int r20 = (a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20) >> 12;
        int r21 = (a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21) >> 12;
        int r22 = (a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22) >> 12;
        int r23 = ((a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23) >> 12) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /**
     * The rotation by the angle (4096 = a full turn) about the unit axis (4096 = 1.0); the
     * translation is kept.
     */
    public void setRotation(Vector3D axis, int angle) {
        double a = angle * Math.PI * 2.0 / 4096.0;
        double c = Math.cos(a), s = Math.sin(a), t = 1.0 - c;
        double x = axis.x / 4096.0, y = axis.y / 4096.0, z = axis.z / 4096.0;
        m00 = (int) ((t * x * x + c) * 4096.0);
        m01 = (int) ((t * x * y - s * z) * 4096.0);
        m02 = (int) ((t * x * z + s * y) * 4096.0);
        m10 = (int) ((t * x * y + s * z) * 4096.0);
        m11 = (int) ((t * y * y + c) * 4096.0);
        m12 = (int) ((t * y * z - s * x) * 4096.0);
        m20 = (int) ((t * x * z - s * y) * 4096.0);
        m21 = (int) ((t * y * z + s * x) * 4096.0);
        m22 = (int) ((t * z * z + c) * 4096.0);
    }
}
