/*
 * Stand-in for the phone's Mascot Capsule v3 renderer: no registry serves it. It draws nothing;
 * the fixed-point matrices (4096 = 1.0) are computed for real.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affine;
    private int zNear, zFar, width, height;

    public void setAffineTrans(AffineTrans affine) {
        this.affine = affine;
    }

    public void setPerspective(int zNear, int zFar, int width, int height) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.width = width;
        this.height = height;
    }
}
