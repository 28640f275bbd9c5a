/*
 * Checks what survives between runs. The first test starts two child processes in one fresh home
 * and compares their full printed output. The second plays the first level in memory and checks
 * that the trial keeps the unlock with no gamedata record. It also checks that the reset entry
 * leaves progress alone when declined with entry 1 and clears it with entry 0.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class SaveTest {
    @Test
    public void soundChoiceSurvivesARestart() throws Exception {
        // nanoTime keeps each run's home directory new, so no saved data is there at start.
        File home = new File("target/save-home-" + System.nanoTime());
        assertEquals("gate 28 0 1 -1\nmenu 0 3 0\nsound 0 0\n", Emu.child(home, null, new String[] { "Emu", "sound" }));
        assertEquals("gate 28 0 1 -1\nmenu 0 0 0\n", Emu.child(home, null, new String[] { "Emu" }));
    }

    @Test
    public void trialKeepsNoProgressAndResetAsksFirst() throws Exception {
        Emu.boot("memory");
        Emu.toMainMenu();
        Emu.startLevel();
        for (int f = 0; f < 2000 && GameController.instance.prevState != 2; ++f) {
            Emu.play();
        }
        Emu.soft(15);
        for (int f = 0; f < 500 && Storage.getKeyType(9) < 0; ++f) {
            Emu.advance();
        }
        Emu.soft(9);
        Emu.choose(6);
        assertEquals(0, Emu.app.screen);
        assertEquals(1, GameScreen.unlockedLevel[0]);
        assertNull("the trial saves no progress", Storage.readRecord("gamedata"));

        Emu.choose(6);
        Emu.choose(5);
        assertEquals(23, Emu.app.screen);
        Emu.choose(1);
        assertEquals(4, Emu.app.screen);
        assertEquals(1, GameScreen.unlockedLevel[0]);
        Emu.choose(5);
        Emu.choose(0);
        assertEquals(4, Emu.app.screen);
        assertEquals(0, GameScreen.unlockedLevel[0]);
    }
}
