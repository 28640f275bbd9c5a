/*
 * Checks that the two pause-menu entries act differently on a running first level. The test boots
 * with in-memory storage and plays until the tutorial has placed two defenders and slimes are on
 * the field. It then records the home cell, the slime count and the map step. Soft key 9 then
 * entry 0 must return to screen 31 with all of these unchanged. Soft key 9 then entry 5 must
 * return to the same level with each of them reset to its start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void resumeKeepsTheLevelAndRestartStartsItAgain() throws Exception {
        Emu.boot("memory");
        Emu.toMainMenu();
        Emu.startLevel();
        // the tutorial's two defenders, then slimes on the field
        for (int f = 0; f < 1000 && (TileMap.count < 2 || ActorGrid.countInLayer(0) == 0); ++f) {
            Emu.play();
        }
        int cell = BoardScreen.homeCell, slimes = ActorGrid.countInLayer(0), step = GameMap.currentStep;
        assertTrue("slimes on the field", slimes > 0);
        assertEquals(50, BoardScreen.score);
        Emu.soft(9);
        assertEquals(10, Emu.app.screen);
        Emu.choose(0);
        assertEquals(31, Emu.app.screen);
        assertEquals(0, TileMap.currentLevel);
        assertEquals(50, BoardScreen.score);
        assertEquals(2, TileMap.count);
        assertTrue(TileMap.occupancy[cell] != -1);
        assertEquals(slimes, ActorGrid.countInLayer(0));
        assertEquals(step, GameMap.currentStep);

        Emu.soft(9);
        Emu.choose(5);
        assertEquals(31, Emu.app.screen);
        assertEquals(0, TileMap.currentLevel);
        assertEquals(Geometry.startScores[0], BoardScreen.score);
        assertEquals(0, TileMap.count);
        assertEquals(-1, TileMap.occupancy[cell]);
        assertEquals(0, ActorGrid.countInLayer(0));
        assertEquals(0, GameMap.currentStep);
        assertEquals(-1, ResultScreen.outcome);
    }
}
