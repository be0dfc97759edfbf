package unnamed;

/**
 * The purchase check behind the demo's code screen.
 */
public final class PinChecker {
    /**
     * True only when a code was given and equals the expected one.
     */
    public static boolean matches(String entered, String expected) {
        return entered != null && entered.length() > 0 && entered.equals(expected);
    }
}
