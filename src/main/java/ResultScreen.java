/*
 * Shows the win or loss banner after a level, on a win unlocking the next level of the chapter,
 * and on the confirm command picks the next level or leaves.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultScreen {
    public static int outcome = -1;
    public static int progressed;
    private static int lastCommand = -1;

    public static void load(int step) {
        outcome = -1;
    }

    public static void release() {
    }

    public static void open() {
        lastCommand = -1;
        // Unlocks only while the chapter has fewer than 10 open levels, and only when progressed
        // is 1.
        if (outcome == 0 && progressed == 1 && GameScreen.unlockedLevel[GameScreen.chapter] < 10) {
            GameScreen.unlockedLevel[GameScreen.chapter]++;
        }
    }

    public static void handleKey(int code, int type) {
        if (type == 3) {
            lastCommand = code;
        }
    }

    public static int update(int step) {
        if (lastCommand != 15) {
            return 0;
        }
        lastCommand = -1;
        // Example: after a win on level 19 it selects level 20, chapter 2, stage 0, and returns
        // 12; a loss or level 39 returns 13.
        if (outcome == 0 && TileMap.currentLevel < 39) {
            BoardScreen.selectedLevel = TileMap.currentLevel + 1;
            GameScreen.chapter = BoardScreen.selectedLevel / 10;
            GameScreen.stage = BoardScreen.selectedLevel % 10;
            return 12;
        }
        return 13;
    }

    public static void refreshSoftKeys() {
        Storage.setSoftKey(15, 1);
    }

    public static void paint(Graphics g) {
        int h = GameController.font.getHeight();
        // Centres a band three font rows high; the text sits on its middle row.
        int y = (GameController.screenHeight - 3 * h) / 2;
        g.setColor(outcome == 0 ? 0x0C2E67 : 0x790606);
        g.fillRect(0, y, GameController.screenWidth, 3 * h);
        GameController.font.drawString(g, Storage.getText(outcome == 0 ? 74 : 75), GameController.screenWidth / 2, y + h, Graphics.TOP | Graphics.HCENTER);
    }
}
