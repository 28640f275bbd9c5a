/*
 * Holds static level and unit tables, plus small rule helpers keyed by unit type. init fills
 * per-level tables for 40 levels, grouped as 4 chapters of 10 stages, and initialize and release
 * allocate and drop the per-type slot tables. place resets a unit's position, heading, flags and
 * state. The remaining helpers map type numbers to stats, scores and yes/no rules, and several
 * return a fixed value whatever their arguments.
 */
import javax.microedition.lcdui.Graphics;

public final class Geometry {
    public static int[][] spawnTable;
    public static int[][] unlockLevels = {{10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}};
    public static int[][] spawnTableAlt = {{}, {}, {}, {}, {}, {}, {}, {}};
    public static int[] bonusPercent;
    public static int[][] countRanges;
    public static int[] delayTable;
    public static int[] fallDelay;
    public static int[][] reserveRanges;
    public static int[][] typeRanges;
    public static int[] rareThreshold;
    public static int[] rareChance;
    public static int[][] distinctRanges;
    public static int[] startScores;
    public static int[] bonusScores;
    /**
     * Rows of 8 lane entries, with -1 marking an empty entry; laneSetIndex picks one row per
     * level.
     */
    public static byte[][] laneSets = {{1, 7, -1, -1, -1, -1, -1, -1}, {1, 7, 0, 2, 3, -1, -1, -1},
            {-1, 1, 7, -1, -1, -1, -1, -1}, {-1, 1, 7, 0, 2, 3, -1, -1}};
    public static byte[] laneSetIndex;
    public static int[] prices = {40, 50, 25, 80, 70, 60, 0, 50};
    public static int[] durations = {8000, 4000, 10000, 6000, 6000, 6000, 0, 6000};
    public static int[] healthThresholds = {50, 25};
    public static int headingRight = 0;
    public static int headingDown = 16384;
    public static int headingLeft = 32768;
    public static int minWideType = 20;
    public static int maxWideType = 37;
    public static byte[][] slotTypes;
    public static byte[][] slotTypeCounts;
    public static byte[][] firstSlot;
    public static byte[][] slotOffsets;
    public static byte[] typeTotals;
    public static byte[] slotTotal;

    /**
     * Gives the enemy type for each chapter; the fifth entry serves only as the next chapter's
     * enemy for chapter 3.
     */
    private static final int[] chapterEnemies = {0, 1, 2, 3, 6};
    /**
     * Indexed by types 0–7; the row for type 6 is empty.
     */
    private static final int[][] baseStats = {
            {0, 300},
            {0, 80, 3, 1200, 4, 25, 5, 21, 6, 6 * 786432},
            {0, 20, 4, 200, 5, 32},
            {0, 80, 3, 2000, 4, 50, 5, 22, 6, 8 * 786432},
            {0, 100, 3, 800, 4, 15, 5, 23, 6, 3 * 786432},
            {0, 60, 3, 3000, 4, 80, 5, 24, 6, 10 * 786432},
            {},
            {0, 60, 3, 5000, 4, 25}
    };
    private static final int[] levelUp = {0, 25};
    private static final int[] blowStats = {2, 120};
    private static final int[] shotStats = {2, 200};

    public static void init() {
        spawnTable = new int[80][8];
        bonusPercent = new int[40];
        countRanges = new int[40][];
        delayTable = new int[40];
        fallDelay = new int[40];
        reserveRanges = new int[40][];
        typeRanges = new int[40][];
        rareThreshold = new int[40];
        rareChance = new int[40];
        distinctRanges = new int[40][];
        startScores = new int[40];
        bonusScores = new int[40];
        laneSetIndex = new byte[40];
        for (int l = 0; l < 40; l++) {
            int chapter = l / 10;
            int stage = l % 10;
            // Each level owns two spawnTable rows, 2l and 2l+1, with one column per enemy type.
            // For level 13 (chapter 1, stage 3), row 26 gets 8 of type 1 and 3 of type 2, and row
            // 27 gets 30 of type 2.
            spawnTable[l << 1][chapterEnemies[chapter]] = 5 + stage;
            // Levels 0–2 get only their own chapter's enemy.
            if (l >= 3) {
                spawnTable[l << 1][chapterEnemies[chapter + 1]] = 2 + stage / 2;
                spawnTable[(l << 1) + 1][chapterEnemies[chapter + 1]] = 30;
            }
            bonusPercent[l] = 25;
            countRanges[l] = new int[]{25, 50};
            delayTable[l] = 3000;
            fallDelay[l] = 3000;
            reserveRanges[l] = new int[]{8000, 20000};
            typeRanges[l] = new int[]{2, 5};
            rareThreshold[l] = 50;
            rareChance[l] = 50;
            distinctRanges[l] = new int[]{1, 3};
            startScores[l] = 150;
            bonusScores[l] = 50;
            // Levels 0 and 2 use set 0, level 1 uses set 2, level 3 uses set 3, and every later
            // level uses set 1.
            laneSetIndex[l] = (byte) ((l < 3 ? 0 : 1) + (l == 1 || l == 3 ? 2 : 0));
        }
    }

    public static void initialize() {
        slotTypes = new byte[39][5];
        slotTypeCounts = new byte[39][3];
        firstSlot = new byte[39][3];
        slotOffsets = new byte[39][3];
        typeTotals = new byte[39];
        slotTotal = new byte[39];
        for (int t = 0; t < 39; t++) {
            for (int i = 0; i < 3; i++) {
                // -1 marks a type with no first slot assigned.
                firstSlot[t][i] = -1;
            }
        }
    }

    public static void release() {
        slotTypes = null;
        slotTypeCounts = null;
        firstSlot = null;
        slotOffsets = null;
        typeTotals = null;
        slotTotal = null;
    }

    public static int[] levelModifiers(int type, int level) {
        // For level above 0, types below 8 and types 16 and up, the result is a shared static
        // array, so callers must not write to it. Types 8–15 get a new array on each call, scaled
        // by k = type - 8; type 10 gives 100 at index 1 and 12 at index 7.
        if (level > 0) {
            return levelUp;
        }
        if (type < 8) {
            return baseStats[type];
        }
        if (type < 16) {
            int k = type - 8;
            return new int[]{0, 60 + 20 * k, 2, 20, 3, 1000, 4, 10 + k, 5, 20, 6, 262144};
        }
        // Type 20 uses blowStats, and every other type from 16 up uses shotStats.
        return type == 20 ? blowStats : shotStats;
    }

    public static int scoreFor(int type, int level) {
        // Only types 8–15 score; at level 2 they score 20.
        return type >= 8 && type < 16 ? 10 + 5 * level : 0;
    }

    public static int damageBonus(int attacker, int target) {
        return 0;
    }

    public static int mapType(int type) {
        // Every type from 16 up maps to 8 and counts as 4 units.
        return type < 16 ? type : 8;
    }

    public static int countFor(int type) {
        return type < 16 ? 1 : 4;
    }

    public static boolean hasBonus(int level) {
        return false;
    }

    public static boolean isEasy(int level) {
        return true;
    }

    public static void place(Unit u, int x, int y) {
        // Tile coordinates become fixed point by << 15, and y also seeds prevYPos and baseX.
        u.xPos = x << 15;
        u.yPos = u.prevYPos = u.baseX = y << 15;
        u.altitude = 0;
        u.wasOnScreen = u.turnedBack = false;
        // Mode 4 faces 49152, one 16384 step past headingLeft; type 15 faces left, and all others
        // face down.
        u.homeHeading = u.heading = u.mode == 4 ? 49152 : u.type == 15 ? headingLeft : headingDown;
        for (int i = 1; i < 7; i++) {
            u.flags[i] = true;
        }
        // Flags 1–6 always start true; flag 0 is set only for modes 0–2, and never for type 38.
        u.flags[0] = u.mode <= 2 && u.type != 38;
        u.actionCodes[0] = (byte) (u.mode < 2 ? 2 : u.type == 7 ? 4 : 0);
        u.ammo[0] = 1;
        u.setState(0);
    }

    public static int slotKind(int type, int code) {
        return 0;
    }

    public static int ammoOf(int type, int slot) {
        return 1;
    }

    public static int reloadTime(int type) {
        return 0;
    }

    public static int slotOffset(int type, int stat) {
        return 0;
    }

    public static boolean isFixedUnit(int type) {
        return false;
    }

    public static boolean isShooter(int type) {
        return false;
    }

    public static boolean isChaser(int type) {
        return false;
    }

    public static boolean isStationary(int type) {
        // False only for types 8–15.
        return type < 8 || type > 15;
    }

    public static boolean isRetreater(int type) {
        return type >= 32 && type <= 34;
    }

    public static boolean isGoal(int type) {
        return type >= 20 && type != 38;
    }

    public static boolean isTargetable(int type) {
        return type < 8;
    }

    public static boolean isAirType(int type) {
        return type < 8 && type != 7;
    }

    public static boolean isAirborne(int type) {
        return false;
    }

    public static boolean canMelee(int type) {
        return type < 16;
    }

    public static boolean canBlock(int shooter, int target) {
        return shooter != 7;
    }

    public static boolean ownsTarget(int type) {
        return false;
    }

    public static boolean isUnlocked(int type) {
        return true;
    }

    public static boolean isEnemyOf(Unit a, Unit b) {
        // Compares two conditions: true when a is in mode 3 or 6 and b is in mode 2, and also when
        // neither holds. Mode 3 against mode 0 gives false.
        return (a.mode == 3 || a.mode == 6) == (b.mode == 2);
    }

    public static String getLabelText() {
        return "+$";
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Draws two nested one-pixel white rectangles, matching the frameSize of 2.
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public static int frameSize() {
        return 2;
    }
}
