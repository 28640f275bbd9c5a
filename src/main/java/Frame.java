/**
 * Mutable record of a rectangle's position and size plus an integer kind tag, all set by the
 * constructor.
 */
public final class Frame {
    public int x;
    public int y;
    public int width;
    public int height;
    public int kind;

    public Frame(int x, int y, int width, int height, int kind) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.kind = kind;
    }
}
