/*
 * Loads a sprite from a binary stream as a frame table plus a list of drawing commands, then
 * replays those commands onto the current view's graphics. read fills width, height, frames and
 * commands in stream order; draw shifts the view origin to the given position, paints each command
 * (image blits, filled rectangles, lines) and restores the origin. findFrame looks up entries of
 * the frame table. All sprites share the static empty arrays for zero counts and one scratch
 * buffer used while decoding.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite {
    private int width;
    private int height;
    private Frame[] frames;
    private int[][] commands;

    private static final Frame[] emptyFrames = new Frame[0];
    private static final int[][] emptyCommands = new int[0][];

    /**
     * Shared output buffer for Assets.decodeFrame; read copies both slots into the command right
     * after each call, before the next command reuses it.
     */
    private static int[] scratch = new int[2];

    /**
     * A non-static sprite keeps frames and commands null until read runs, so draw and findFrame
     * need read first.
     */
    public Sprite(boolean isStatic, Context ctx) {
        if (isStatic) {
            this.frames = emptyFrames;
            this.commands = emptyCommands;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Fields must appear in this exact order: width, height, frame count and frames, then a signed
     * short command count and commands. read() gives unsigned bytes, so widths and sizes are
     * 0–255, while readByte offsets are signed, −128–127.
     */
    public final void read(DataInputStream r, boolean mirror) throws IOException {
        this.width = r.read();
        this.height = r.read();

        int numFrames;
        if ((numFrames = r.read()) == 0) {
            this.frames = emptyFrames;
        } else {
            this.frames = new Frame[numFrames];
        }

        for (int i = 0; i < numFrames; i++) {
            int id = r.read();
            byte dx = r.readByte();
            byte dy = r.readByte();
            int w = r.read();
            int h = r.read();
            this.frames[i] = new Frame(dx, dy, w, h, id);
        }

        short numCmds;
        if ((numCmds = r.readShort()) == 0) {
            this.commands = emptyCommands;
        } else {
            this.commands = new int[numCmds][];
        }

        // Type 1 yields {1, dx, dy, decoded0, decoded1}; any other type yields {type, color, a, b,
        // c, d}. The colour is read before the coordinates but stored in slot 1.
        for (int i = 0; i < numCmds; i++) {
            int[] cmd = null;
            int type;

            if ((type = r.read()) == 1) {
                cmd = new int[5];
                cmd[1] = r.readByte();
                cmd[2] = r.readByte();
                int b = r.read();
                // The high nibble plus one and the low nibble are passed separately; for b = 0x23,
                // anchor is 3 and the low nibble is 3.
                int anchor = b >> 4;
                anchor = anchor + 1;
                int id = r.readInt();
                int flags = r.read();
                Assets.decodeFrame(id, flags, b & 0x0F, anchor, mirror, scratch);
                cmd[3] = scratch[0];
                cmd[4] = scratch[1];
            } else {
                int color = r.readInt();
                cmd = new int[6];
                cmd[2] = r.readByte();
                cmd[3] = r.readByte();
                // Only lines (type 4) read signed endpoints; other shapes read unsigned width and
                // height.
                if (type == 4) {
                    cmd[4] = r.readByte();
                    cmd[5] = r.readByte();
                } else {
                    cmd[4] = r.read();
                    cmd[5] = r.read();
                }
                cmd[1] = color;
            }
            cmd[0] = type;
            this.commands[i] = cmd;
        }
    }

    public final void draw(int x, int y) {
        View view = Engine.currentView();
        // The offsets are saved and restored so draw leaves the view origin unchanged for later
        // callers.
        int saveOx = view.offsetX;
        int saveOy = view.offsetY;
        view.setOrigin(x, y);

        for (int i = 0, n = this.commands.length; i < n; i++) {
            int[] c = this.commands[i];
            int type;
            if ((type = c[0]) == 1) {
                int dx = c[1];
                int dy = c[2];
                int id = c[3];
                ImageHolder imgHolder = Assets.loadImage(id);
                Image img = imgHolder.image;

                int px = dx + view.offsetX;
                int py = dy + view.offsetY;
                boolean clip = false;
                int cx = 0;
                int cy = 0;
                int cw = 0;
                int ch = 0;

                if (clip) {
                    cx = view.graphics.getClipX();
                    cy = view.graphics.getClipY();
                    cw = view.graphics.getClipWidth();
                    ch = view.graphics.getClipHeight();
                    if (px > cx && px < cx + cw && py > cy && py < cy + ch) {
                        view.graphics.clipRect(px, py, 0, 0);
                    } else {
                        continue;
                    }
                }

                // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so dx,dy locate the image's top-left
                // corner.
                view.graphics.drawImage(img, px, py, 20);

                if (clip) {
                    view.graphics.setClip(cx, cy, cw, ch);
                }
            } else {
                // The colour is set for every non-image type, but only types 4 and 2 draw
                // anything.
                view.graphics.setColor(c[1]);
                if (type == 4) {
                    int x1 = c[2];
                    int y1 = c[3];
                    int x2 = c[4];
                    int y2 = c[5];
                    view.graphics.drawLine(x1 + view.offsetX, y1 + view.offsetY, x2 + view.offsetX, y2 + view.offsetY);
                } else if (type == 2) {
                    int rx = c[2];
                    int ry = c[3];
                    int w = c[4];
                    int h = c[5];
                    view.graphics.fillRect(rx + view.offsetX, ry + view.offsetY, w, h);
                }
            }
        }

        view.setOrigin(saveOx, saveOy);
    }

    public final Frame[] getFrames() {
        return this.frames;
    }

    public final Frame findFrame(int id) {
        // Scans from the end, so if several frames share an id the last one wins; returns null
        // when none match.
        for (int i = this.frames.length; --i >= 0; ) {
            if (this.frames[i].kind == id) {
                return this.frames[i];
            }
        }
        return null;
    }

    public final int[][] getCommands() {
        return this.commands;
    }

    public final void reset() {
    }
}
