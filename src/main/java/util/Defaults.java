package util;

/**
 * Texts shown when a call carries no better value.
 */
public final class Defaults {
    /** The caller text of the outgoing screen when no number is known. */
    public static final String defaultName = "Unknown";

    private Defaults() {
    }
}
