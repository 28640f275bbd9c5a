/**
 * Two static int fields for progress state and level, shared globally.
 */
public final class Progress {
    public static int progressState;
    public static int progressLevel;
}
