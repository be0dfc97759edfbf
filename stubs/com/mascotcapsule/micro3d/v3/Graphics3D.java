/*
 * Stand-in for the phone's Mascot Capsule v3 renderer: no registry serves it. It draws nothing;
 * the fixed-point matrices (4096 = 1.0) are computed for real.
 */
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    private Object target;

    public void bind(Object graphics) {
        if (target != null) {
            throw new IllegalStateException("already bound");
        }
        target = graphics;
    }

    public void release(Object graphics) {
        target = null;
    }

    public void flush() {
    }

    /** Draws nothing. */
    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    /** Draws nothing. */
    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords,
            int[] colors) {
    }
}
