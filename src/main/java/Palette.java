/*
 * Plays frame animations from a table of sprite sequences, each frame lasting 100 units of a clock
 * that update advances. Every query resolves the current sprite from the selected sequence and
 * that clock, and returns zero, null or an empty array when there is no sprite, such as after
 * release or with a bad index.
 */
import javax.microedition.lcdui.Graphics;

public final class Palette {
    public static int globalTick;
    private static final Frame[] noFrames = new Frame[0];
    private Sprite[][] anims;
    private int anim;
    private int time;
    private int loops;

    public Palette(Sprite[][] anims, boolean loop) {
        this.anims = anims;
        // A negative count repeats forever; 1 plays the sequence once and then holds its last
        // frame.
        loops = loop ? -1 : 1;
    }

    private Sprite[] frames() {
        if (anims == null || anim < 0 || anim >= anims.length) {
            return null;
        }
        return anims[anim];
    }

    private Sprite sprite() {
        Sprite[] f = frames();
        if (f == null || f.length == 0) {
            return null;
        }
        // With three frames and loops 1, time 350 gives index 3, which is not below 1*3, so it
        // holds on frame 2; with loops -1 the same time wraps to 3 % 3 = 0.
        int i = time / 100;
        if (loops < 0 || i < loops * f.length) {
            i %= f.length;
        } else if (i >= f.length) {
            i = f.length - 1;
        }
        return f[i < 0 ? 0 : i];
    }

    public final void setAnimation(int a, int loops, boolean restart) {
        // Re-selecting the running animation without restart keeps its clock, so only the loop
        // count changes.
        if (restart || a != anim) {
            time = 0;
        }
        anim = a;
        this.loops = loops;
    }

    public final void setState(int a) {
        anim = a;
        time = 0;
    }

    public final int getState() {
        return anim;
    }

    public final void setFrame(int f) {
        time = f * 100;
    }

    public final void setAnimTime(int t) {
        time = t;
    }

    public final void setTick(int t) {
    }

    public final void update(int dt) {
        time += dt;
    }

    public final int getLength() {
        Sprite[] f = frames();
        return f == null ? 0 : f.length * 100;
    }

    public final boolean isFinished() {
        // Never true for an endless (negative) count; with three frames and loops 2 it turns true
        // at time 600.
        return loops > 0 && time >= loops * getLength();
    }

    public final int width() {
        Sprite s = sprite();
        return s == null ? 0 : s.getWidth();
    }

    public final int height() {
        Sprite s = sprite();
        return s == null ? 0 : s.getHeight();
    }

    public final int anchorX() {
        return 0;
    }

    public final int anchorY() {
        return 0;
    }

    public final Frame getFrame(int kind) {
        Sprite s = sprite();
        return s == null ? null : s.findFrame(kind);
    }

    public final Frame[] getFrames() {
        Sprite s = sprite();
        return s == null ? noFrames : s.getFrames();
    }

    public final void draw(Graphics g, int x, int y) {
        Sprite s = sprite();
        if (s != null) {
            // The sprite draws through the current view's graphics, so that must be set before
            // draw.
            Engine.currentView().graphics = g;
            s.draw(x, y);
        }
    }

    public final void release() {
        anims = null;
    }
}
