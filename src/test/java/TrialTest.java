/*
 * Runs the app eleven times as child processes in one fresh home: the first ten still reach the
 * menu, and the eleventh prints a changed gate line and expired.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class TrialTest {
    static final String[] START = { "Emu" };

    @Test
    public void eachStartCountsDownAndPastTheLimitOnlyExitIsOffered() throws Exception {
        File home = new File("target/trial-home-" + System.nanoTime());
        assertEquals("gate 28 0 1 -1\nmenu 0 3 0\n", Emu.child(home, null, START));
        for (int i = 2; i <= 10; ++i) {
            assertTrue(Emu.child(home, null, START).startsWith("gate 28 0 1 -1\nmenu 0"));
        }
        assertEquals("gate 28 1 -1 6\nexpired 28 true\n", Emu.child(home, null, START));
    }
}
