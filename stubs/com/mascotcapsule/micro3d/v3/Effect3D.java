/*
 * Stand-in for the phone's Mascot Capsule v3 renderer: no registry serves it. It draws nothing;
 * the fixed-point matrices (4096 = 1.0) are computed for real.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D(Object light, int shading, boolean isEnableTrans, Texture texture) {
    }
}
