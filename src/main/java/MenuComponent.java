/*
 * Lays out and draws a list or text dialog, and turns key events into one-shot results. Each row
 * holds text, an icon and an optional list of choices. layout measures the rows into rowData and
 * sizes the scroll viewport, and setIndex keeps the selection on a non-empty row in view.
 * handleKey moves the selection, scrolls or cycles a choice and stores a result, which update
 * hands out once. Type 0 is a selectable list, while in type 1 up and down scroll instead. Layout
 * is redone lazily whenever a setter clears laidOut.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuComponent {
    public static Palette defaultPalette;

    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Kinds 3–5 get a gradient background in paint, and kinds 4 and 5 also get a white border.
     */
    public int kind;
    public int optionCount;
    public int selected;
    public int selectedValue;
    public int textColor = 0xA2B842;
    public int timeout;
    public int headerHeight;
    public boolean titleHidden = true;
    public int titleWidth;
    public int titlePadding;
    public int outerWidth;
    public int innerWidth;
    public boolean hasShadow;
    /**
     * Soft-key commands: index 0 goes on the left key (position 1) and index 1 on the right
     * (position 3); -1 leaves a key unbound.
     */
    public int[] actions = { -1, -1 };
    public int[] offsets;
    public int[] optionValues;
    public int[] optionWidths;
    /**
     * Four ints per row: top within the content, height, and laid-out width. A height of 0 hides
     * the row, and navigation skips it.
     */
    public int[] rowData;
    public Palette[] labelPalettes;
    public Palette[] valuePalettes;
    /**
     * Per-row phase durations read by rowFont against clock.
     */
    public int[][] optionTimings;
    public TextRenderer[] optionFonts;

    private int type;
    private int align;
    private int padding = 4;
    /**
     * Pixels of content hidden above the viewport, kept within 0..totalHeight - visible.
     */
    private int scroll;
    private int bodyTop;
    private int visible;
    private int markerHeight;
    private int totalHeight;
    private int clock;
    private boolean laidOut;
    private String title;
    private Object titleIcon;
    private String[] texts;
    private int[] rowTypes;
    private Object[] icons;
    private Object[] valueIcons;
    private String[][] values;
    private String[][] lines;
    private TextRenderer titleFont;
    private TextRenderer itemFont;
    private TextRenderer selectedFont;
    /**
     * The result waiting for update: {0, command} for a soft key, or {1, actions[0]} for a
     * confirmed or changed row.
     */
    private int[] pending;

    public final void init(int type, int count, int align) {
        this.type = type;
        this.align = align;
        optionCount = count;
        offsets = new int[count];
        optionValues = new int[count];
        optionWidths = new int[count];
        labelPalettes = new Palette[count];
        valuePalettes = new Palette[count];
        rowData = new int[count * 4];
        texts = new String[count];
        rowTypes = new int[count];
        icons = new Object[count];
        valueIcons = new Object[count];
        values = new String[count][];
        lines = new String[count][];
        selected = 0;
        // Defaults to the full screen size until setSize or setBounds is called.
        width = Storage.getWidth();
        height = Storage.getHeight();
        laidOut = false;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setTitle(String text, Palette icon, int align) {
        title = text;
        titleIcon = icon;
        laidOut = false;
    }

    public final void setTitle(String text, Image icon, int align) {
        title = text;
        titleIcon = icon;
        laidOut = false;
    }

    public final void addOption(int index, int rowType, String text, Palette icon, int unused) {
        setRow(index, rowType, text, icon);
    }

    public final void addOption(int index, int rowType, String text, Image[] icon, int unused) {
        setRow(index, rowType, text, icon);
    }

    private void setRow(int i, int rowType, String text, Object icon) {
        rowTypes[i] = rowType;
        texts[i] = text;
        icons[i] = icon;
        values[i] = null;
        // Changing a row resets scroll to the top.
        scroll = 0;
        laidOut = false;
    }

    public final void addOptionRich(int index, String label, Image[] labelIcons, String[] choices, Image[] choiceIcons, int unused) {
        setRow(index, 0, label, labelIcons);
        values[index] = choices;
        valueIcons[index] = choiceIcons;
        // The value column fits the widest choice string or the first choice icon. Widths are
        // measured with the item font set at this call, so setFonts should come first.
        int w = iconSize(choiceIcons, true);
        for (int j = 0; choices != null && j < choices.length; j++) {
            w = Math.max(w, font(itemFont).stringWidth(choices[j]));
        }
        optionWidths[index] = w;
    }

    public final void setFonts(TextRenderer title, TextRenderer item, TextRenderer selected) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (selected != null) {
            selectedFont = selected;
        }
        laidOut = false;
    }

    public final void setPadding(int padding) {
        this.padding = padding;
        laidOut = false;
    }

    public final void setSelection(int first, int last, boolean unused) {
        actions[0] = first;
        actions[1] = last;
    }

    public final void setSize(int w, int h, boolean unused) {
        width = w;
        height = h;
        layout();
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        setSize(w, h, false);
    }

    /**
     * Lays out at the given width and returns the content height, capped at max; bodyTop 20, rows
     * totalling 60 and padding 4 give 88.
     */
    public final int fitHeight(int w, int max) {
        setSize(w, max, false);
        return Math.min(bodyTop + totalHeight + 2 * padding, max);
    }

    private static TextRenderer font(TextRenderer f) {
        return f != null ? f : GameController.font;
    }

    private Object rowIcon(int i) {
        // A label palette replaces the row's icon.
        return labelPalettes[i] != null ? labelPalettes[i] : icons[i];
    }

    private void layout() {
        TextRenderer tf = font(titleFont);
        TextRenderer f = font(itemFont);
        int fh = f.getHeight();
        titlePadding = 2 * padding;
        titleHidden = title == null && titleIcon == null;
        titleWidth = title != null ? tf.stringWidth(title) : iconSize(titleIcon, true);
        // The header is the title text or icon height plus 2 * padding. bodyTop leaves 2 more
        // pixels below it, or is 0 with no title.
        headerHeight = titleHidden ? 0 : (title != null ? tf.getHeight() : iconSize(titleIcon, false)) + titlePadding;
        bodyTop = headerHeight > 0 ? headerHeight + 2 : 0;
        outerWidth = width;
        innerWidth = width - 2 * padding;
        totalHeight = 0;
        for (int i = 0; i < optionCount; i++) {
            Object icon = rowIcon(i);
            int w = iconSize(icon, true);
            int h = iconSize(icon, false);
            // An icon and text are separated by one padding.
            if (w > 0 && texts[i] != null) {
                w += padding;
            }
            lines[i] = null;
            if (values[i] != null) {
                // Choice rows keep the label on one line and reserve the value column on the
                // right.
                w += (texts[i] != null ? f.stringWidth(texts[i]) : 0) + 2 * padding + Math.max(optionWidths[i], iconSize(valueIcon(i), true));
                h = Math.max(h, Math.max(fh, iconSize(valueIcon(i), false)));
            } else if (texts[i] != null) {
                // Plain text wraps to the inner width left over after the icon.
                lines[i] = wrapText(texts[i], f, innerWidth - w);
                int lw = 0;
                for (int j = 0; j < lines[i].length; j++) {
                    lw = Math.max(lw, f.stringWidth(lines[i][j]));
                }
                w += lw;
                h = Math.max(h, lines[i].length * fh);
            }
            // Non-empty rows get 4 extra pixels, while rows without text, icon or choices stay at
            // height 0.
            if (h > 0) {
                h += 4;
            }
            rowData[i * 4] = totalHeight;
            rowData[i * 4 + 1] = h;
            rowData[i * 4 + 2] = w;
            totalHeight += h;
        }
        // Viewport height. When content overflows and a marker palette exists, room for an arrow
        // is taken above and below: height 100, bodyTop 20 and padding 4 give 72, or 56 with
        // 8-pixel markers.
        visible = height - bodyTop - 2 * padding;
        markerHeight = 0;
        if (totalHeight > visible && defaultPalette != null) {
            markerHeight = defaultPalette.height();
            visible -= 2 * markerHeight;
        }
        laidOut = true;
        // Re-applies the selection so scroll is clamped to the new sizes.
        setIndex(selected);
    }

    private Object valueIcon(int i) {
        return valuePalettes[i] != null ? valuePalettes[i] : valueIcons[i];
    }

    public final void setIndex(int index) {
        // With no options this yields 0.
        selected = Math.max(0, Math.min(index, optionCount - 1));
        if (!laidOut) {
            return;
        }
        if (type == 0 && optionCount > 0) {
            // Steps forward past zero-height rows, wrapping around, and gives up after optionCount
            // tries if every row is empty.
            for (int i = 0; i < optionCount && rowData[selected * 4 + 1] == 0; i++) {
                selected = (selected + 1) % optionCount;
            }
            // Scrolls just enough to show the whole selected row, placing it at the top if it was
            // above the viewport and at the bottom if below.
            int top = rowData[selected * 4];
            if (top < scroll) {
                scroll = top;
            } else if (top + rowData[selected * 4 + 1] > scroll + visible) {
                scroll = top + rowData[selected * 4 + 1] - visible;
            }
        }
        scrollBy(0);
    }

    private void scrollBy(int d) {
        // When the content fits, totalHeight - visible is negative, so scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll + d, totalHeight - visible));
    }

    public final void refresh() {
        pending = null;
        Storage.clearSoftKeys();
        // Drops any unread result, then binds the soft keys again from actions.
        if (actions[0] != -1) {
            Storage.setSoftKey(actions[0], 1);
        }
        if (actions[1] != -1) {
            Storage.setSoftKey(actions[1], 3);
        }
    }

    public final void close() {
        pending = null;
    }

    public final int[] update(int dt) {
        // clock drives the alternating fonts in rowFont.
        clock += dt;
        int[] result = pending;
        pending = null;
        return result;
    }

    public final void handleKey(int key, int eventType) {
        // Type 3 events are soft-key commands posted by AppMain, and they produce a result even
        // when there are no options.
        if (eventType == 3) {
            pending = new int[] { 0, key };
            return;
        }
        // Only type 0 (press or repeat) and type 2 events navigate.
        if ((eventType != 0 && eventType != 2) || optionCount == 0) {
            return;
        }
        if (!laidOut) {
            layout();
        }
        int action = Storage.getKeyAction(key);
        // Up and left step by -1, while down, right and 5 step by +1.
        int dir = action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM4 ? -1 : 1;
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
            if (this.type == 1) {
                scrollBy(dir * font(itemFont).getHeight());
                return;
            }
            for (int i = 1; i < optionCount; i++) {
                // Searches from the next row in the direction of travel, wrapping around; with 5
                // rows, moving up from row 0 tries row 4 first.
                int row = (selected + dir * i + optionCount) % optionCount;
                if (rowData[row * 4 + 1] > 0) {
                    setIndex(row);
                    return;
                }
            }
        } else if (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6 || action == Canvas.KEY_NUM5) {
            String[] choices = values[selected];
            if (choices != null && choices.length > 0) {
                // Cycles with wrap: with 3 choices at index 0, moving left gives 2.
                optionValues[selected] = (optionValues[selected] + dir + choices.length) % choices.length;
            } else if (action != Canvas.KEY_NUM5) {
                return;
            }
            // selectedValue is the chosen index for choice rows, and the row's offsets entry
            // otherwise.
            selectedValue = choices != null ? optionValues[selected] : offsets[selected];
            pending = new int[] { 1, actions[0] };
        }
    }

    public final void paint(Graphics g, int dx, int dy) {
        if (!laidOut) {
            layout();
        }
        int px = x + dx;
        int py = y + dy;
        if (kind >= 3 && kind <= 5) {
            if (headerHeight > 0) {
                fillGradient(g, px, py, width, headerHeight, 0xA2B842, 0x6C7D1F, 1);
            }
            fillGradient(g, px, py + headerHeight, width, height - headerHeight, 0x112000, 0x556310, 1);
            if (kind != 3) {
                g.setColor(0xFFFFFF);
                g.drawRect(px, py, width - 1, height - 1);
            }
        }
        TextRenderer f = font(itemFont);
        if (title != null) {
            font(titleFont).drawString(g, title, px + (width - titleWidth) / 2, py + padding, Graphics.TOP | Graphics.LEFT);
        } else {
            drawIcon(g, titleIcon, -1, px + (width - titleWidth) / 2, py + padding);
        }
        // The body starts below the header, the padding and the top marker's space.
        int top = py + bodyTop + padding + markerHeight;
        if (markerHeight > 0) {
            if (scroll > 0) {
                defaultPalette.setState(0);
                defaultPalette.draw(g, px + (width - defaultPalette.width()) / 2, top - markerHeight);
            }
            if (scroll < totalHeight - visible) {
                defaultPalette.setState(1);
                defaultPalette.draw(g, px + (width - defaultPalette.width()) / 2, top + visible);
            }
        }
        // Saves the clip and restores it at the end, so the viewport clip does not affect later
        // drawing. clipRect intersects the viewport with the caller's clip.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(px, top, width, visible);
        for (int i = 0; i < optionCount; i++) {
            int h = rowData[i * 4 + 1];
            int ry = top + rowData[i * 4] - scroll;
            // Skips hidden rows and rows lying wholly outside the viewport.
            if (h == 0 || ry + h < top || ry > top + visible) {
                continue;
            }
            TextRenderer rf = f;
            if (type == 0 && i == selected) {
                g.setColor(textColor);
                g.fillRect(px + padding / 2, ry, width - padding, h);
                rf = font(selectedFont);
            }
            rf = rowFont(i, rf);
            // Align bit 0 centres the row by its laid-out width; otherwise the row starts at
            // padding.
            int rx = (align & 1) != 0 ? px + (width - rowData[i * 4 + 2]) / 2 : px + padding;
            Object icon = rowIcon(i);
            int iw = iconSize(icon, true);
            drawIcon(g, icon, -1, rx, ry + (h - iconSize(icon, false)) / 2);
            if (iw > 0 && texts[i] != null) {
                iw += padding;
            }
            // In a list, text sits 2 pixels down, half of the 4 pixels that layout adds to each
            // row.
            ry += type == 0 ? 2 : 0;
            if (values[i] != null) {
                if (texts[i] != null) {
                    rf.drawString(g, texts[i], rx + iw, ry, Graphics.TOP | Graphics.LEFT);
                }
                // The value column is right-aligned to the width measured in addOptionRich.
                int vx = px + width - padding - optionWidths[i];
                if (valueIcon(i) != null) {
                    drawIcon(g, valueIcon(i), optionValues[i], vx, ry);
                } else if (optionValues[i] < values[i].length) {
                    rf.drawString(g, values[i][optionValues[i]], vx, ry, Graphics.TOP | Graphics.LEFT);
                }
            } else if (lines[i] != null) {
                for (int j = 0; j < lines[i].length; j++) {
                    // Centred text centres each line separately, and only when the row has no
                    // icon.
                    int lx = (align & 1) != 0 && iw == 0 ? px + (width - rf.stringWidth(lines[i][j])) / 2 : rx + iw;
                    rf.drawString(g, lines[i][j], lx, ry + j * f.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    private TextRenderer rowFont(int i, TextRenderer f) {
        if (optionFonts == null || optionFonts[i] == null) {
            return f;
        }
        // Without timings, the row always uses its own font.
        int[] d = optionTimings != null ? optionTimings[i] : null;
        if (d == null) {
            return optionFonts[i];
        }
        int sum = 0;
        for (int k = 0; k < d.length; k++) {
            sum += d[k];
        }
        // Finds which phase the clock falls in: even phases use the row's font, odd ones the
        // normal font. With timings 300 and 200, clock 650 gives t = 150, phase 0 and the row
        // font; clock 920 gives t = 420, phase 1 and the normal font.
        int t = sum > 0 ? clock % sum : 0;
        int k = 0;
        while (k < d.length - 1 && t >= d[k]) {
            t -= d[k++];
        }
        return (k & 1) == 0 ? optionFonts[i] : f;
    }

    private static int iconSize(Object icon, boolean w) {
        if (icon instanceof Image[]) {
            Image[] a = (Image[]) icon;
            // A frame array is measured by its first image; null and other objects measure 0.
            icon = a.length > 0 ? a[0] : null;
        }
        if (icon instanceof Palette) {
            return w ? ((Palette) icon).width() : ((Palette) icon).height();
        }
        if (icon instanceof Image) {
            return w ? ((Image) icon).getWidth() : ((Image) icon).getHeight();
        }
        return 0;
    }

    private static void drawIcon(Graphics g, Object icon, int frame, int x, int y) {
        if (icon instanceof Image[]) {
            Image[] a = (Image[]) icon;
            // The frame index is clamped, so -1 shows the first image, and a palette keeps its
            // current frame when frame is -1.
            icon = a.length > 0 ? a[Math.max(0, Math.min(frame, a.length - 1))] : null;
        }
        if (icon instanceof Palette) {
            if (frame >= 0) {
                ((Palette) icon).setFrame(frame);
            }
            ((Palette) icon).draw(g, x, y);
        } else if (icon instanceof Image) {
            g.drawImage((Image) icon, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int band) {
        for (int i = 0; i < h; i += band) {
            // Each 8-bit channel is interpolated on its own. Band rows share one colour, and the
            // last band is cut to fit. With h of 0 nothing is drawn, so mix never divides by zero.
            g.setColor(mix(c1, c2, 16, i, h) | mix(c1, c2, 8, i, h) | mix(c1, c2, 0, i, h));
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
    }

    private static int mix(int c1, int c2, int shift, int i, int h) {
        int a = c1 >> shift & 255;
        // The shift binds looser than +, so the channel is interpolated first and then moved into
        // place. A channel going from 160 to 100 gives 130 halfway. i stays below h, so c2 itself
        // is never reached.
        return a + ((c2 >> shift & 255) - a) * i / h << shift;
    }

    public static String[] wrapText(String s, TextRenderer font, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        while (s != null) {
            int a = s.indexOf('\n', start);
            int b = s.indexOf("\\n", start);
            // A paragraph ends at a real newline or at a backslash followed by n, whichever comes
            // first.
            int end = a < 0 ? b : b < 0 ? a : Math.min(a, b);
            String para = s.substring(start, end < 0 ? s.length() : end);
            String line = "";
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                if (sp < 0) {
                    sp = para.length();
                }
                String word = para.substring(i, sp);
                // Greedy word wrap: a word that does not fit on the current line starts a new one.
                if (line.length() > 0 && font.stringWidth(line + " " + word) > maxWidth) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
                // A line still too wide is cut at the longest prefix that fits, and each piece
                // keeps at least one character.
                while (line.length() > 1 && font.stringWidth(line) > maxWidth) {
                    int k = line.length() - 1;
                    while (k > 1 && font.stringWidth(line.substring(0, k)) > maxWidth) {
                        k--;
                    }
                    out.addElement(line.substring(0, k));
                    line = line.substring(k);
                }
                i = sp + 1;
            }
            // Each paragraph adds at least one line, so empty paragraphs and a trailing newline
            // give empty lines, and a null string gives an empty array.
            out.addElement(line);
            if (end < 0) {
                break;
            }
            // Skips one character for a newline, or two for the backslash form.
            start = end + (s.charAt(end) == '\n' ? 1 : 2);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
