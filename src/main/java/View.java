/*
 * Holds a shared graphics target and a drawing origin offset set by setOrigin.
 */
import javax.microedition.lcdui.Graphics;

public final class View {
    public Graphics graphics;
    public int offsetX;
    public int offsetY;

    public final void setOrigin(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
}
