/*
 * Checks, from the main menu (screen 0), that locked chapters and levels only raise a dialog, that
 * back commands lead from the level list (40) to the chapter list (41) and on to the menu, and
 * that the first level starts screen 31 at level 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    /**
     * Booted once for the class, so the test starts at the main menu.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot("memory");
        Emu.toMainMenu();
    }

    @Test
    public void chapterAndLevelListsRefuseLockedEntriesAndStartTheFirstLevel() {
        AppMain app = Emu.app;
        assertEquals(0, app.screen);
        Emu.choose(4);
        assertEquals(41, app.screen);

        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(41, app.screen);
        assertTrue("locked chapter dialog", GameController.messageShown);
        Emu.key(Emu.FIRE);
        assertFalse(GameController.messageShown);
        Emu.soft(13);
        assertEquals(0, app.screen);

        Emu.choose(4);
        Emu.key(Emu.FIRE);
        assertEquals(40, app.screen);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(40, app.screen);
        assertTrue("locked level dialog", GameController.messageShown);
        Emu.key(Emu.FIRE);
        Emu.soft(5);
        assertEquals(41, app.screen);

        Emu.key(Emu.FIRE);
        assertEquals(40, app.screen);
        assertEquals(0, GameScreen.stage);
        Emu.key(Emu.FIRE);
        Emu.frames(2);
        assertEquals(31, app.screen);
        assertEquals(0, TileMap.currentLevel);
    }
}
