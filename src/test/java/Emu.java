import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

// Test host: starts DCWars in MicroEmulator's windowless host, then drives AppMain's frames and keys itself.
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static AppMain app;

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
            app.frame(40);
        }
    }

    static void key(int code) {
        app.keyPressed(code);
        frames(1);
        app.keyReleased(code);
        frames(2);
    }

    static void soft(int cmd) {
        key(Storage.softKeyAt(1) == cmd ? SOFT_LEFT : SOFT_RIGHT);
    }

    // fire on the menu row of option index opt
    static void choose(int opt) {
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
        if (app.screen == 28) {
            soft(1);
            frames(3);
        }
    }

    // runs Child.main(args) in a new JVM whose record store lives under home; returns what it printed
    static String child(File home, String cpFirst, String[] args) throws Exception {
        String cp = System.getProperty("java.class.path");
        if (cpFirst != null) {
            cp = cpFirst + File.pathSeparator + cp;
        }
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
        for (String line; (line = r.readLine()) != null;) {
            if (line.startsWith("> ")) {
                out.append(line.substring(2)).append('\n');
            }
        }
        p.waitFor();
        return out.toString();
    }
}
