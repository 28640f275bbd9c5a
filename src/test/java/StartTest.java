/*
 * Walks one boot from the splash to quitting. FIRE passes screens 24, 25 and 1, and soft key 1
 * leaves screen 28 for the main menu, screen 0. Entries 9 and 11 open screens 7 and 8, which soft
 * key 5 closes. Entry 6 opens screen 4, where RIGHT turns sound state 3 into 0, and entry 13 ends
 * at AppMain.QUIT.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot("memory");
    }

    @Test
    public void startReachesMainMenuThroughSplashIntroSoundAndTrial() throws Exception {
        AppMain app = Emu.app;
        Emu.frames(3);
        assertEquals(24, app.screen);
        Emu.key(Emu.FIRE);
        assertEquals(25, app.screen);
        Emu.key(Emu.FIRE);
        assertEquals(1, app.screen);
        Emu.key(Emu.FIRE);
        Emu.frames(2);
        assertEquals(28, app.screen);
        assertEquals(1, Storage.softKeyAt(1));
        Emu.soft(1);
        assertEquals(0, app.screen);
        Emu.choose(9);
        assertEquals(7, app.screen);
        Emu.soft(5);
        assertEquals(0, app.screen);
        Emu.choose(11);
        assertEquals(8, app.screen);
        Emu.soft(5);
        Emu.choose(6);
        assertEquals(4, app.screen);
        assertEquals(3, Storage.getSoundState());
        Emu.key(Emu.RIGHT);
        assertEquals(0, Storage.getSoundState());
        Emu.soft(5);
        while (app.menu.selected != 13) {
            Emu.key(Emu.DOWN);
        }
        app.keyPressed(Emu.FIRE);
        Emu.last();
        assertEquals(AppMain.QUIT, app.screen);
    }
}
