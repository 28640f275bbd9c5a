/**
 * Forty byte entries read by index, where -1 means no hint id; only indexes 1, 3 and 4 hold one.
 */
public final class LevelTable {
    public static final byte[] hintIds = {
            -1, 7, -1, 0, 2, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
}
