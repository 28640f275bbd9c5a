/*
 * Runs a scripted session in a child JVM whose classpath puts a modified text table ahead of the
 * shipped one, and compares the "> " lines it prints with the expected transcript. main drives the
 * emulator through the link pages, a keypad code, a level unlock and a quick win, printing one
 * line per check.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

// A carrier build: the shipped text table plus carrier (2), links (5) and the cheat code (16), in a JVM of its own.
public class CarrierTest {
    @Test
    public void linkPagesAndCheatCode() throws Exception {
        // A fresh directory for each run keeps files from earlier runs off the classpath.
        File dir = new File("target/carrier-" + System.nanoTime());
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "texts.txt"));
        InputStream in = CarrierTest.class.getResourceAsStream("/texts.txt");
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        // The leading newline keeps the first added entry off the last line of the shipped file.
        out.write("\n2=test\n5=http://localhost/dcwars?x=1!.!nolink\n16=1\n".getBytes("UTF-8"));
        out.close();
        // Each expected line is one say call in main, in order, with its prefix stripped.
        assertEquals("pages 27 2 0\nnolink -2\nback 1\nmenu 0\nopened 0 http://localhost/dcwars?x=1&aid=4&clk=0&car=test&lng=en\n"
                + "cheat true\nunlocked 2\nmoney 100\nwon 0\n",
                Emu.child(dir, dir.getPath(), new String[] { "CarrierTest" }));
    }

    static void say(String s) {
        System.out.println("> " + s);
    }

    public static void main(String[] args) throws Exception {
        Emu.boot("memory");
        Emu.toMainMenu();
        AppMain app = Emu.app;
        Emu.choose(1);
        Emu.frames(2);
        say("pages " + app.screen + " " + LinkMenu.menuCount + " " + LinkMenu.index);
        Emu.key(Emu.RIGHT);
        Emu.frames(2);
        Emu.soft(34);
        Emu.frames(2);
        say("nolink " + LinkMenu.index);
        Emu.key(Emu.FIRE);
        Emu.frames(2);
        say("back " + LinkMenu.index);
        Emu.soft(5);
        say("menu " + app.screen);
        Emu.choose(7);
        Emu.frames(2);
        Emu.soft(34);
        say("opened " + app.screen + " " + LinkMenu.currentLink);

        // Typed as keypad keys on the menu; the transcript expects saveDisabled to become true.
        int[] code = { '9', '2', '7', '7' };
        for (int i = 0; i < code.length; ++i) {
            Emu.key(code[i]);
        }
        say("cheat " + GameScreen.saveDisabled);
        Emu.choose(4);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key('*');
        say("unlocked " + GameScreen.unlockedLevel[0]);
        Emu.key(Emu.FIRE);
        Emu.frames(2);
        // Steps for at most 500 rounds, until the board is in state 4, the controller's prevState
        // is 0 and no message or sub-menu is open.
        for (int i = 0; i < 500 && (BoardScreen.state != 4 || GameController.instance.prevState != 0
                || GameController.messageShown || GameController.inSubMenu); ++i) {
            Emu.advance();
        }
        int money = BoardScreen.score;
        Emu.key('0');
        say("money " + (BoardScreen.score - money));
        Emu.key('*');
        // Waits for controller prevState 2, at which the transcript expects outcome 0.
        for (int i = 0; i < 500 && GameController.instance.prevState != 2; ++i) {
            Emu.advance();
        }
        say("won " + ResultScreen.outcome);
        System.exit(0);
    }
}
