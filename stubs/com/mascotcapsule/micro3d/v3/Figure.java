/*
 * Stand-in for the phone's Mascot Capsule v3 renderer: no registry serves it. It draws nothing;
 * the fixed-point matrices (4096 = 1.0) are computed for real.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    private final byte[] data;
    private Texture texture;

    public Figure(String name) throws IOException {
        data = Resource.read(name);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
