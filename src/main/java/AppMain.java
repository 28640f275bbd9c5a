/*
 * Runs the game loop on its own thread: the canvas key callbacks queue events, and each frame
 * hands them to the current menu and to GameScreen. It then picks the next screen from the menu's
 * result or from the FLOW table, and repaints. Every screen change goes through go, which releases
 * and loads the resource groups listed in GROUPS while showing progress, then builds the screen's
 * menu from MENUS. Soft-key labels are painted in a bar along the bottom.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AppMain extends Canvas implements Runnable {
    static DCWars midlet;
    static AppMain canvas;
    static boolean needsRepaint;
    static final int QUIT = 65536;

    // {screen, option (-1 title, -2 the Back soft key), text id, command or -1, next screen or -1}
    static final int[][] MENUS = {
        { 1, -1, 240, -1, -1 }, { 1, 0, 1002, 26, 28 }, { 1, 1, 1007, 29, 28 },
        { 0, -1, 241, -1, -1 }, { 0, 0, 53, -1, 30 }, { 0, 1, 242, 2, 27 }, { 0, 4, 32, -1, 41 },
        { 0, 6, 243, -1, 4 }, { 0, 7, 242, 2, 27 }, { 0, 9, 244, -1, 7 }, { 0, 10, 59, -1, -1 },
        { 0, 11, 245, -1, 8 }, { 0, 13, 246, -1, 26 },
        { 4, -1, 243, -1, -1 }, { 4, 0, 247, 22, -1 }, { 4, 5, 250, -1, 23 }, { 4, -2, 0, -1, 0 },
        { 23, -1, 252, -1, -1 }, { 23, 0, 1002, 23, 4 }, { 23, 1, 1007, -1, 4 }, { 23, -2, 0, -1, 4 },
        { 7, -1, 244, -1, -1 }, { 7, 0, 255, -1, -1 }, { 7, -2, 0, -1, 0 },
        { 8, -1, 245, -1, -1 }, { 8, 0, 256, -1, -1 }, { 8, -2, 0, -1, 0 },
        { 10, -1, 251, -1, -1 }, { 10, 0, 257, 14, 31 }, { 10, 1, 247, 15, -1 }, { 10, 5, 258, 19, 31 },
        { 10, 6, 259, -1, 37 }, { 10, -2, 0, 14, 31 }
    };

    // {screen, code returned by handleKeyEvent, next screen}
    static final int[][] FLOW = {
        { 24, -2, 25 }, { 25, -2, 1 }, { 28, -2, 0 }, { 29, -2, 0 }, { 32, -2, 0 }, { 33, -2, 0 },
        { 30, -3, 0 }, { 27, -3, 0 }, { 26, -3, QUIT },
        { 41, 20, 40 }, { 41, 6, 0 }, { 40, 7, 36 }, { 40, 8, 41 },
        { 31, 9, 10 }, { 31, 12, 36 }, { 31, 13, 40 }
    };

    // {screen, resource group}
    static final int[][] GROUPS = {
        { 24, 4 }, { 25, 4 }, { 0, 0 }, { 28, 3 }, { 29, 3 }, { 30, 3 }, { 32, 3 }, { 33, 3 },
        { 40, 5 }, { 41, 5 }, { 31, 2 }, { 36, 2 }, { 10, 2 }, { 37, 2 }
    };

    /**
     * Checked once per frame; when set, the next frame goes to screen 0 before anything else.
     */
    boolean restartRequested;
    GameScreen game;
    int screen = -1;
    MenuComponent menu;
    /**
     * Resource group currently loaded, or -1 for none.
     */
    private int group = -1;
    private boolean loading;
    private int percent;
    /**
     * Holds pairs of (key or command, event type) posted by the UI thread and drained by frame;
     * 128 ints hold 64 events.
     */
    private final int[] keys = new int[128];
    private int keyCount;
    private volatile boolean running;

    AppMain(DCWars m) {
        midlet = m;
        canvas = this;
        setFullScreenMode(true);
        TextRenderer label = null;
        TextRenderer base = null;
        // If the renderers cannot be built, the ones not yet built stay null and are passed to
        // GameScreen as null.
        try {
            label = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0x000000, -1);
            base = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0x000000);
        } catch (IOException e) {
        }
        game = new GameScreen(m, label, label, base);
    }

    void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    void stop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            // Aims at one frame every 40 ms, and a frame that overruns starts the next one at
            // once. dt runs from one frame start to the next, so it includes the sleep.
            long rest = 40 - (System.currentTimeMillis() - now);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    void frame(int dt) {
        if (screen < 0) {
            // The first frame, with no screen yet, goes to screen 24.
            go(24);
        }
        Palette.globalTick += dt;
        int[] events;
        int count;
        // Events are copied and cleared under the lock, so events posted during the frame wait for
        // the next one and the handlers run without holding the lock.
        synchronized (keys) {
            count = keyCount;
            events = new int[count];
            System.arraycopy(keys, 0, events, 0, count);
            keyCount = 0;
        }
        // Each event goes to the menu first, then to GameScreen.
        for (int i = 0; i < count; i += 2) {
            if (menu != null) {
                menu.handleKey(events[i], events[i + 1]);
            }
            game.handleEventState(screen, events[i], events[i + 1]);
        }
        int code = game.handleKeyEvent(screen, dt);
        int[] result = menu == null ? null : menu.update(dt);
        // Checks run in order: a restart, then screen 36, which always leads to 31, then the
        // menu's result. Only when the menu reported nothing is the first FLOW row matching the
        // screen and the code from handleKeyEvent used.
        if (restartRequested) {
            restartRequested = false;
            go(0);
        } else if (screen == 36) {
            go(31);
        } else if (result != null) {
            // result[0] == 1 means a row was confirmed or changed, and result[1] is the soft-key
            // command. Command 0 comes from the left key set in buildMenu, and 5 comes from the
            // Back key, which picks the -2 row.
            if (result[0] == 1 || result[1] == 0) {
                choose(menu.selected);
            } else if (result[1] == 5) {
                choose(-2);
            }
        } else {
            for (int i = 0; i < FLOW.length; ++i) {
                if (FLOW[i][0] == screen && FLOW[i][1] == code) {
                    go(FLOW[i][2]);
                    break;
                }
            }
        }
        if (isShown()) {
            repaint();
            serviceRepaints();
        }
        needsRepaint = false;
    }

    private void choose(int option) {
        for (int i = 0; i < MENUS.length; ++i) {
            int[] row = MENUS[i];
            // Only the first matching row is used. Its command runs before the screen change, and
            // a row with neither a command nor a next screen leaves the screen as it is.
            if (row[0] == screen && row[1] == option) {
                if (row[3] >= 0) {
                    game.handleCommand(row[3]);
                }
                if (row[4] >= 0) {
                    go(row[4]);
                }
                return;
            }
        }
    }

    void go(int to) {
        // Redirects chain: 1 becomes 28 when a settings record exists, and 28 then falls back to 0
        // unless flag 43 is set.
        if (to == 1 && Storage.readRecord("settings") != null) {
            to = 28;
        }
        if (to == 28 && !game.checkFlag(43)) {
            to = 0;
        }
        if (to == QUIT) {
            screen = QUIT;
            menu = null;
            Storage.clearSoftKeys();
            if (midlet != null) {
                midlet.destroyApp(false);
            }
            return;
        }
        int old = screen;
        // A target with no row in GROUPS gets group -1, so any loaded group is released and
        // nothing new is loaded.
        int newGroup = -1;
        for (int i = 0; i < GROUPS.length; ++i) {
            if (GROUPS[i][0] == to) {
                newGroup = GROUPS[i][1];
            }
        }
        // Group steps count only when the group changes, and total adds the screen's own steps so
        // progress spans both. With 3 group steps and 5 screen steps, progress reports 12, 25, 37
        // and so on up to 100.
        int steps = newGroup == group || newGroup < 0 ? 0 : game.getValue(newGroup);
        int total = steps + GameScreen.getBaseValue(to);
        int done = 0;
        // While loading is true, paint shows only the progress bar.
        loading = true;
        if (newGroup != group) {
            if (group >= 0) {
                game.releaseScreen(group);
            }
            group = newGroup;
            for (int i = 0; i < steps; ++i) {
                game.initScreen(newGroup, i);
                progress(++done, total);
            }
        }
        int base = GameScreen.getBaseValue(to);
        for (int i = 0; i < base; ++i) {
            game.handleLoad(to, i);
            progress(++done, total);
        }
        MenuComponent m = buildMenu(to);
        // Old soft keys are cleared before the new menu's refresh installs its own, so a screen
        // without a menu gets no soft keys from here.
        Storage.clearSoftKeys();
        screen = to;
        menu = m;
        loading = false;
        if (m != null) {
            m.refresh();
        }
        game.changeState(old, to, m);
        game.requestSkip();
    }

    private void progress(int done, int total) {
        // Once done reaches total the result is 100; 3 of 8 gives 37.
        percent = done < total ? done * 100 / total : 100;
        if (isShown()) {
            repaint();
            serviceRepaints();
        }
    }

    private MenuComponent buildMenu(int id) {
        // Screens 7 and 8 get text-style setLabel arguments and no left soft-key command.
        boolean text = id == 7 || id == 8;
        int count = -1;
        int back = -1;
        for (int i = 0; i < MENUS.length; ++i) {
            if (MENUS[i][0] == id) {
                // count becomes one past the highest option index for the screen. A screen with
                // only a title row gets 0, and a screen with no rows keeps -1 and gets no menu.
                // Screen 4, with options 0 and 5 and a Back row, gets count 6 and back 5.
                count = Math.max(count, MENUS[i][1] + 1);
                if (MENUS[i][1] == -2) {
                    back = 5;
                }
            }
        }
        if (count < 0) {
            return null;
        }
        MenuComponent m = new MenuComponent();
        GameScreen.setLabel(m, text ? 1 : 0, count, text ? 0 : 3);
        game.prepareMenu(id, m, 1);
        for (int i = 0; i < MENUS.length; ++i) {
            int[] row = MENUS[i];
            if (row[0] != id) {
                continue;
            }
            if (row[1] == -1) {
                GameScreen.setLabel(m, Storage.getText(row[2]), (Palette) null, 0);
            } else if (row[1] >= 0 && row[2] == 247) {
                game.addOption(id, m, row[1], game.getLabel(id, row[2], row[1]), null, null,
                        new String[] { Storage.getText(248), Storage.getText(249) }, null, null, 0);
            } else if (row[1] >= 0) {
                game.addOption(id, m, row[1], text ? 1 : 0, game.getLabel(id, row[2], row[1]), null, null, 0);
            }
        }
        game.prepareMenu(id, m, 2);
        // Command 0 on the left soft key makes frame choose the selected row, and 5 on the right
        // key picks the -2 row.
        m.actions[0] = text ? -1 : 0;
        m.actions[1] = back;
        game.layoutDialog(m);
        return m;
    }

    private void post(int key, int type) {
        synchronized (keys) {
            // keyCount is always even, so a free slot means there is room for the whole pair; when
            // the queue is full, new events are dropped.
            if (keyCount < keys.length) {
                keys[keyCount++] = key;
                keys[keyCount++] = type;
            }
        }
    }

    void clearState() {
        synchronized (keys) {
            keyCount = 0;
        }
    }

    void invalidate() {
        needsRepaint = true;
    }

    static boolean platformRequest(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void keyPressed(int key) {
        // Codes -6 and -7 are soft keys mapped to positions 1 and 3. They post the bound command
        // as event type 3, which MenuComponent turns into a result, and post nothing when the key
        // is unbound.
        if (key == -6 || key == -7) {
            int cmd = Storage.softKeyAt(key == -6 ? 1 : 3);
            if (cmd != -1) {
                post(cmd, 3);
            }
            return;
        }
        post(key, 0);
    }

    protected void keyReleased(int key) {
        post(key, 1);
    }

    protected void keyRepeated(int key) {
        // Repeats are posted as presses, except on screens GameScreen marks as non-repeating.
        if (!GameScreen.isNonRepeating(screen)) {
            post(key, 0);
        }
    }

    protected void showNotify() {
        game.setHidden(false);
        game.requestReset();
    }

    protected void hideNotify() {
        game.setHidden(true);
    }

    protected void paint(Graphics g) {
        if (loading) {
            game.paintProgressBar(g, percent);
        } else if (menu != null) {
            game.paintWith(screen, g, menu);
        } else if (screen >= 0) {
            game.paint(screen, g);
        }
        if (!loading) {
            int w = getWidth();
            int h = Storage.getBottomInset();
            int y = getHeight() - h;
            // Resets the clip to the whole canvas, since painting the screen may have narrowed it.
            // It then draws a black bar getBottomInset pixels high, with each label shown only
            // when its key is bound.
            g.setClip(0, 0, w, getHeight());
            g.setColor(0);
            g.fillRect(0, y, w, h);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getDefaultFont());
            if (Storage.softKeyAt(1) != -1 && Storage.softLabels[1] != null) {
                g.drawString(Storage.softLabels[1], 2, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            if (Storage.softKeyAt(3) != -1 && Storage.softLabels[3] != null) {
                g.drawString(Storage.softLabels[3], w - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
