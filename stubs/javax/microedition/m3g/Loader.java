/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the named resource: a .png becomes an Image2D, anything else an empty Group, since no
 * renderer here needs the model's content.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + ": not found");
        }
        try {
            if (name.endsWith(".png")) {
                return new Object3D[] { new Image2D(Image2D.RGB, Image.createImage(in)) };
            }
            while (in.read() >= 0) {
            }
            return new Object3D[] { new Group() };
        } finally {
            in.close();
        }
    }
}
