package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Debug log. While logging is on, every message goes to standard output.
 */
public final class Log {
    private static boolean enabled;

    public static void init(MIDlet midlet, boolean on, int size) {
        enabled = on;
    }

    public static void log(String message) {
        if (enabled) {
            System.out.println(message);
        }
    }

    public static void write(String message) {
        log(message);
    }

    public static void print(String message) {
        log(message);
    }
}
