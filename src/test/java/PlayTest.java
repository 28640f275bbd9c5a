/*
 * Drives the game through the Emu harness as a player would, with one shared boot, so each test
 * starts from the screen and level the one before left. Helpers wrap key presses: buy opens the
 * build bar and buys a slot, and dialog checks and closes a message by reading the panel's private
 * text rows. fillPool exhausts the unit pool so play can be checked when no entry is free.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// in name order: the win opens level 2, the loss ends in the level list, the rules replay level 1, then a full unit pool
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot("memory");
        Emu.toMainMenu();
    }

    static boolean result() {
        // True once the controller's previous state is 2, which every play loop here treats as the
        // result screen.
        return GameController.instance.prevState == 2;
    }

    // opens the build bar on the cursor's cell and buys from slot
    static void buy(int slot) {
        Emu.key(Emu.FIRE);
        for (int i = 0; i < slot; ++i) {
            Emu.key(Emu.RIGHT);
        }
        Emu.key(Emu.FIRE);
    }

    static String row(int i) throws Exception {
        // Reads MenuComponent's declared texts field by reflection; row 0 is compared in test a
        // and row 2 in dialog.
        java.lang.reflect.Field f = MenuComponent.class.getDeclaredField("texts");
        f.setAccessible(true);
        return ((String[]) f.get(GameController.panel))[i];
    }

    static void dialog(int text) throws Exception {
        // Fails unless a message is up and its third row matches the stored text; FIRE then closes
        // it so play resumes.
        assertTrue(GameController.messageShown);
        assertEquals(Storage.getText(text), row(2));
        Emu.key(Emu.FIRE);
    }

    @Test
    public void a_firstLevelIsWonByFollowingTheTutorial() throws Exception {
        Emu.startLevel();
        assertEquals(0, TileMap.currentLevel);
        // Advances up to 300 frames until the sub-menu reaches phase 3, the point at which row 0
        // is compared below.
        for (int f = 0; f < 300 && !(GameController.inSubMenu && GameController.subPhase == 3); ++f) {
            Emu.advance();
        }
        assertEquals("the tutorial opens with its first message", Storage.getText(65577), row(0));
        // Emu.play gets up to 2000 frames to reach the result screen.
        for (int f = 0; f < 2000 && !result(); ++f) {
            Emu.play();
        }
        assertTrue("result screen", result());
        assertEquals(0, ResultScreen.outcome);
        assertEquals(2, TileMap.count);
        assertTrue("level 2 unlocked", GameScreen.unlockedLevel[0] >= 1);
    }

    @Test
    public void b_levelLeftWithTheTutorialsOneDefenderIsLost() {
        // Soft key 15 on the result screen moves to the next level, asserted as level index 1
        // after three frames.
        Emu.soft(15);
        Emu.frames(3);
        assertEquals(31, Emu.app.screen);
        assertEquals(1, TileMap.currentLevel);
        // Stops only on a result with outcome 1, so the level index may keep rising before the
        // loss.
        for (int f = 0; f < 6000 && !(result() && ResultScreen.outcome == 1); ++f) {
            if (result()) {
                Emu.soft(15); // the lanes' last guards alone may win a level: then the next one
            } else {
                Emu.play();
            }
        }
        assertTrue("result screen", result());
        assertEquals(1, ResultScreen.outcome);
        Emu.soft(15);
        Emu.frames(3);
        assertEquals(40, Emu.app.screen);
    }

    @Test
    public void c_buyingSellingAndShootingFollowTheRules() throws Exception {
        // Pressing UP once per stage index brings the level list's cursor to the top entry, so
        // FIRE opens level 0.
        for (int i = GameScreen.stage; i > 0; --i) {
            Emu.key(Emu.UP);
        }
        Emu.key(Emu.FIRE);
        Emu.frames(2);
        assertEquals(0, TileMap.currentLevel);
        for (int f = 0; f < 300 && !Emu.tutorial(); ++f) {
            Emu.advance();
        }
        // s is the row stride, so home + 1 is the cell right of home and home - s the one above
        // it; the cursor starts on home + 1.
        int s = TileMap.rowStride, home = BoardScreen.homeCell;
        buy(0);
        assertEquals(100, BoardScreen.score);
        assertTrue(TileMap.occupancy[home + 1] != -1);
        Emu.key(Emu.LEFT);
        // Buying on the home cell itself is refused with text 66, with no charge and nothing
        // placed.
        buy(0);
        dialog(66);
        assertEquals(100, BoardScreen.score);
        assertEquals(-1, TileMap.occupancy[home]);
        // After 150 frames the same slot costs 50 (100 to 50), and slot 1 on the cell above costs
        // 50 more, leaving 0 points with three units.
        Emu.frames(150);
        buy(0);
        assertEquals(50, BoardScreen.score);
        Emu.key(Emu.UP);
        buy(1);
        assertEquals(0, BoardScreen.score);
        assertEquals(3, TileMap.count);
        // FIRE on an occupied cell asks to sell; soft key 2 accepts, refunding 15 (0 to 15) and
        // clearing the cell.
        Emu.key(Emu.FIRE);
        assertTrue("sell confirmation", GameController.messageShown && GameController.messageType == 3);
        Emu.soft(2);
        assertEquals(15, BoardScreen.score);
        assertEquals(-1, TileMap.occupancy[home - s]);
        Emu.frames(100);
        // The next buy on the emptied cell shows text 65 and places nothing, so two units remain.
        buy(0);
        dialog(65);
        assertEquals(-1, TileMap.occupancy[home - s]);
        assertEquals(2, TileMap.count);
        // the first level sends its slimes down the two lanes that the tutorial's shooters stand in
        boolean hit = false;
        for (int f = 0; f < 1000 && !hit; ++f) {
            Emu.frames(1);
            // home % s is home's column; both it and the next column are scanned, walking each row
            // list from rowHeads[0][c] along nextInRow.
            for (int c = home % s; c <= home % s + 1; ++c) {
                for (Unit u = ActorGrid.rowHeads[0][c]; u != null; u = u.nextInRow) {
                    // A slime counts as hit once timers[0] has dropped below stats[0].
                    hit |= u.timers[0] < u.stats[0];
                }
            }
        }
        assertTrue("a slime in a defended lane lost health", hit);
    }

    // takes every free entry of the unit pool with a short effect
    static void fillPool() {
        // Spawn returns null once no entry is free; the empty body just repeats the call until
        // then.
        while (Unit.spawn(34, 5, 0, 0) != null) {
        }
    }

    @Test
    public void d_shootersGoOnWithEveryPoolEntryInUse() {
        // Entries free up as their short effects end, so the pool is refilled before each of 300
        // frames while the two defenders must stay standing.
        for (int f = 0; f < 300; ++f) {
            fillPool();
            Emu.frames(1);
        }
        assertEquals(2, TileMap.count);
    }

    // level 4 sells mines; a slime that steps on one sets it off
    @Test
    public void e_aFullPoolRefundsABuyAndAMineStillGoesOff() {
        Emu.soft(9);
        Emu.choose(6);
        Emu.frames(3);
        // Setting the unlock index to 3 makes startLevel open level index 3, as asserted next.
        GameScreen.unlockedLevel[0] = 3;
        Emu.startLevel();
        assertEquals(3, TileMap.currentLevel);
        int col = -1;
        // Advances until a slime appears; col ends as the rightmost column whose row-0 list is
        // non-empty in that frame.
        for (int f = 0; f < 2000 && col < 0; ++f) {
            Emu.advance();
            for (int c = 0; c < TileMap.rowStride; ++c) {
                if (ActorGrid.rowHeads[0][c] != null) {
                    col = c;
                }
            }
        }
        // The cursor starts one column right of home and each LEFT or RIGHT moves it one column
        // toward col; for example, going from column 3 to col 1 takes two LEFTs.
        for (int c = (BoardScreen.homeCell + 1) % TileMap.rowStride; c != col; c += c > col ? -1 : 1) {
            Emu.key(c > col ? Emu.LEFT : Emu.RIGHT);
        }
        fillPool();
        // With the pool full, the mine buy places nothing and the score stays 150.
        buy(3);
        assertEquals(0, TileMap.count);
        assertEquals(150, BoardScreen.score);
        Emu.frames(30);
        // Thirty frames later the mine is placed for 25 points, taking the score from 150 to 125.
        buy(3);
        assertEquals(1, TileMap.count);
        assertEquals(125, BoardScreen.score);
        // The pool is refilled every frame, so the mine must go off with no free entry; the count
        // falls to 0 when it does.
        for (int f = 0; f < 2000 && TileMap.count > 0; ++f) {
            fillPool();
            Emu.frames(1);
        }
        assertEquals("the mine went off", 0, TileMap.count);
    }
}
