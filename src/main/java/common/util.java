package common;

/**
 * Values shared between the call screens.
 */
public final class util {
    /** The number of the call the incoming screen shows. */
    public static String incomingNumber;

    private util() {
    }
}
