/*
 * Tiles a palette image along a vertical strip len pixels long, running up or down from y. It
 * clips drawing to that strip and restores the caller's clip afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer {
    public static void drawSprite(Graphics g, Palette p, int x, int y, int w, int len, int tileH, boolean up, boolean mirror) {
        if (tileH <= 0 || len <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, up ? y - len : y, w, len);
        for (int d = 0; d < len; d += tileH) {
            // Going up, tile d spans y-d-tileH to y-d; a final tile past the strip end is cut by
            // the clip.
            p.draw(g, x, up ? y - d - tileH : y + d);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
