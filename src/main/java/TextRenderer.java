/*
 * Draws strings in one font and colour, with an optional one-pixel outline. The outline comes from
 * drawing the text four times, shifted left, right, up and down, in the outline colour before the
 * main pass. Width and height queries go to the font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private final Font font;
    private final int colour;
    private final int outline;

    public TextRenderer(Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // -1 means no outline; any other value is used as an RGB colour.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
