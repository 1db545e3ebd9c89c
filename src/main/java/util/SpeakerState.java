package util;

/**
 * State of the outgoing screen's speaker button.
 */
public final class SpeakerState {
    /** True while the speaker is off, so the next tap turns it on. */
    public static boolean speakerOff = true;

    private SpeakerState() {
    }
}
