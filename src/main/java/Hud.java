/*
 * Draws HUD numbers and simple outlines in white. reset must run before textWidth, which reads the
 * shared bold small system font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Hud {
    public static Font digits;

    public static void reset() {
        digits = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static void update(int dt) {
    }

    /**
     * Starts at 1 so zero gives 1, then divides by 10 until zero, e.g. 1234 -> 123, 12, 1, 0 gives
     * 4; a negative value counts its digits without the sign.
     */
    public static int digitCount(int value) {
        int n = 1;
        while ((value /= 10) != 0) {
            n++;
        }
        return n;
    }

    /**
     * Assumes fixed-width digits: count times the width of '0', whatever value is.
     */
    public static int textWidth(int value, int count) {
        return count * digits.charWidth('0');
    }

    public static void drawNumber(Graphics g, Font font, int value, int count, int x, int y, boolean flag) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        g.drawLine(x, y, x + w - 1, y);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
    }

    public static void fillBar(Graphics g, int color, int x, int y, int w) {
        g.setColor(color);
        // drawRect covers width+1 by height+1 pixels, so this outline is exactly w wide and 24
        // tall.
        g.drawRect(x, y, w - 1, 23);
    }
}
