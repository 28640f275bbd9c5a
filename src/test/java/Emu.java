import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

// Test host: starts DCWars in MicroEmulator's windowless host, then drives AppMain's frames and keys itself.
public final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static AppMain app;

    /**
     * Waits at most 10 s for the canvas. It then stops the app's own loop, so only the test
     * advances frames.
     */
    static AppMain boot(String rms) throws Exception {
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320",
                "--appclassloader", "system", "--rms", rms, "DCWars" });
        long end = System.currentTimeMillis() + 10000;
        while (AppMain.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        app = AppMain.canvas;
        app.stop();
        Thread.sleep(200);
        return app;
    }

    static void frames(int n) {
        for (int i = 0; i < n; ++i) {
            // Each frame is passed a step of 40.
            app.frame(40);
        }
    }

    /**
     * Frames run between press and release, so the game sees the two edges on separate frames.
     */
    static void key(int code) {
        app.keyPressed(code);
        frames(1);
        app.keyReleased(code);
        frames(2);
    }

    static void soft(int cmd) {
        // Presses the left soft key if slot 1 holds the command, else the right one, so the
        // command must sit on one of the two.
        key(Storage.softKeyAt(1) == cmd ? SOFT_LEFT : SOFT_RIGHT);
    }

    // fire on the menu row of option index opt
    static void choose(int opt) {
        // At most 20 steps are taken, and FIRE is pressed even if the row was not reached.
        for (int i = 0; i < 20 && app.menu.selected != opt; ++i) {
            key(DOWN);
        }
        key(FIRE);
    }

    static void toMainMenu() {
        frames(3);
        key(FIRE);
        frames(3);
        key(FIRE);
        frames(3);
        key(FIRE);
        frames(3);
        // Screen 28, when shown, is left with soft command 1.
        if (app.screen == 28) {
            soft(1);
            frames(3);
        }
    }

    // Play, chapter 1, the highest unlocked level
    static void startLevel() {
        choose(4);
        key(FIRE);
        key(FIRE);
        frames(2);
    }

    // one step: dismiss a dialog, skip text rows, a tutorial note or the opening scroll, else one frame
    static void advance() {
        if (GameController.instance.prevState == 1) {
            soft(14);
        } else if (GameController.messageShown || GameController.inSubMenu && GameController.subPhase == 3 || BoardScreen.state < 3) {
            key(FIRE);
        } else {
            frames(1);
        }
    }

    // a tutorial step waits for the player to open the build bar or to buy
    static boolean tutorial() {
        return GameController.inSubMenu && GameController.subPhase == 7 && !GameController.messageShown
                && GameController.instance.prevState == 0 && (BoardScreen.state == 4 || BoardScreen.state == 6);
    }

    // follows the tutorial (its fourth step marks the lane's left cell), else advance()
    static void play() {
        if (tutorial() && GameController.subIndex != 3) {
            if (GameController.subIndex == 4 && BoardScreen.state == 4) {
                key(LEFT);
            }
            key(FIRE);
        } else {
            advance();
        }
    }

    // frames after which the MIDlet ends: the frame that ends it never returns from its repaint
    static void last() throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                frames(3);
            }
        };
        // A daemon thread, so a frame that never returns cannot keep the JVM alive. The join gives
        // up after 3 s.
        t.setDaemon(true);
        t.start();
        t.join(3000);
    }

    // one start of the game in its own JVM, for the tests that need a restart: file record store, prints "> " lines
    public static void main(String[] args) throws Exception {
        boot("file");
        frames(3);
        // At most three presses to reach screen 28 or the menu, screen 0.
        for (int i = 0; i < 3 && app.screen != 28 && app.screen != 0; ++i) {
            key(FIRE);
            frames(3);
        }
        UpgradeGate gate = Storage.getUpgradeGate();
        System.out.println("> gate " + app.screen + " " + gate.state + " " + Storage.softKeyAt(1) + " " + Storage.softKeyAt(3));
        // Gate state 1 takes the expiry path. Otherwise the menu path runs, and any argument adds
        // a sound toggle check.
        if (gate.state == 1) {
            key(FIRE);
            app.keyPressed(SOFT_RIGHT);
            last();
            System.out.println("> expired " + app.screen + " " + gate.finished);
        } else {
            soft(1);
            System.out.println("> menu " + app.screen + " " + Storage.getSoundState() + " " + GameScreen.unlockedLevel[0]);
            if (args.length > 0) {
                choose(6);
                key(RIGHT);
                soft(5);
                System.out.println("> sound " + app.screen + " " + Storage.getSoundState());
            }
        }
        System.exit(0);
    }

    // runs main(args) of the class named by args[0] in a new JVM whose record store lives under home;
    // returns the "> " lines it printed
    static String child(File home, String cpFirst, String[] args) throws Exception {
        String cp = System.getProperty("java.class.path");
        if (cpFirst != null) {
            cp = cpFirst + File.pathSeparator + cp;
        }
        // Five fixed entries come first: java, user home, the headless flag and the class path.
        // The args follow them.
        String[] cmd = new String[5 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Duser.home=" + home.getAbsolutePath();
        cmd[2] = "-Djava.awt.headless=true";
        cmd[3] = "-cp";
        cmd[4] = cp;
        System.arraycopy(args, 0, cmd, 5, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer out = new StringBuffer();
        // Output is read to its end before waiting, since a full pipe would stall the child.
        // Stderr is merged in, so it cannot fill up either.
        for (String line; (line = r.readLine()) != null;) {
            if (line.startsWith("> ")) {
                out.append(line.substring(2)).append('\n');
            }
        }
        p.waitFor();
        return out.toString();
    }
}
