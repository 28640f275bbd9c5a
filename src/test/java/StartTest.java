import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot("memory");
    }

    @Test
    public void startReachesMainMenuThroughSplashIntroSoundAndTrial() {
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
    }
}
