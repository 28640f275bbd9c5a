/*
 * Runs the board phase of a level: an intro camera scroll, a bottom panel that slides into view, a
 * cell cursor, and a build menu that buys units from recharging slots with the score. All state is
 * static. update(dt) advances the current state, and paint(g) draws the cursor overlay,
 * incoming-unit markers, floating messages and the panel from the same fields. handleKey records
 * key bits that update reads once per frame. setState runs exit work for the old state before
 * entry work for the new one. loadSprites(0) must come before any other loadSprites call, and
 * before update or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardScreen {

    /**
     * Bits for keys currently held, using the meaning update gives them: 1 column left, 2 column
     * right, 4 row up, 8 row down, 16 select. A press sets a bit and a release clears it.
     */
    private static int keyMask;
    /**
     * Code from the most recent handleKey type 3 event; clearInput resets it to -1, meaning none.
     */
    private static int lastKey = -1;
    /**
     * Board cell under the cursor, encoded as row * TileMap.rowStride + column.
     */
    private static int cursor;
    /**
     * Bits pressed since the last frame. update reads and zeroes them, so a tap that is released
     * before the frame still counts once.
     */
    private static int pendingKeys;
    /**
     * Cell one column left of the cursor's starting cell; the tutorial step with subMenuIndex 0
     * and subIndex 4 highlights it and only accepts a select there.
     */
    public static int homeCell;
    /**
     * Phase set through setState: 1 intro scroll, 2 return scroll, 3 panel sliding in, 4 cursor
     * play, 5 camera settling after a skip, 6 build menu, 7 held with GameController.inSubMenu
     * set.
     */
    public static int state;
    /**
     * Set true only on entry to state 4; gates cursor movement, selection and the target bar in
     * update.
     */
    public static boolean active;
    public static boolean drawOverlay;
    /**
     * Set to 3 or 4 when a tutorial step diverts the flow into state 7, recording which phase was
     * being entered.
     */
    public static int resumeState;
    public static int selectedLevel;
    /**
     * Animation index shown on progressBar: 1 while the cursor rests on an occupied cell that
     * TileMap.isBlocked reports, otherwise 0. It is kept so the animation restarts only when the
     * index changes.
     */
    private static int barState;
    private static Palette progressBar;
    private static Palette[] arrowSprites;
    private static Palette scoreDisplay;
    private static Palette[] itemSprites;
    private static Palette headerSprite;
    public static Palette cursorSprite;
    public static int panelHeight;
    public static int panelY;
    /**
     * Width of the score label frame, which shifts the slot row to its right.
     */
    private static int labelOffset;
    /**
     * Per-slot timers that updateCooldowns raises toward the length of the timer sprite; a slot's
     * entry drops back to 0 when it finishes recharging.
     */
    private static int[] cooldowns;
    public static boolean spinning;
    /**
     * 1 while the removal dialog opened by a select on a blocking object is pending, so that a
     * menuResult of 0 means "remove"; -1 otherwise.
     */
    private static byte confirmState;
    private static Palette selector;
    /**
     * Unit type for each build slot, compacted from the level's lane set with the -1 entries
     * dropped.
     */
    private static int[] slotItems;
    /**
     * Milliseconds recharged per slot; a slot can be bought once this reaches Geometry.durations
     * for its type.
     */
    private static int[] slotProgress;
    /**
     * Build-menu slot currently highlighted in state 6.
     */
    private static int slotIndex;
    private static int[] selectorIds = {
            589868, 589848, 589852, 589863, 589858, 589843, -1, 589840
    };
    /**
     * Frame ids for itemSprites; the last two entries also serve as the empty-slot icon
     * (emptyIndex, 8) and the cooldown timer (timerIndex, 9).
     */
    private final static int[] spriteIds = {589827, 524340, 589824, 589826, 589825, 524338, -1, 524337, 524339, 524341};
    /**
     * Text ids indexed by selectedLevel, used for the level-name popup at the start of the intro.
     */
    private static int[] levelNameIds = {0X0061, 0X0062, 0X0063, 0X0064, 0X0065, 0X0066, 0X0067, 0X0068, 0X0069, 0X006A, 0X006B, 0X006C, 0X006D, 0X006E, 0X006F, 0X0070, 0X0071, 0X0072, 0X0073, 0X0074, 0X0075, 0X0076, 0X0077, 0X0078, 0X0079, 0X007A, 0X007B, 0X007C, 0X007D, 0X007E, 0X007F, 0X0080, 0X0081, 0X0082, 0X0083, 0X0084, 0X0085, 0X0086, 0X0087, 0X0088};
    private static int emptyIndex = spriteIds.length - 2;
    private static int timerIndex = spriteIds.length - 1;
    private static Palette effectSprite;
    private static int headerOffset;
    /**
     * Per column, the milliseconds that column's incoming marker has been shown, used to advance
     * effectSprite when the marker is drawn.
     */
    private static int[] effectTimers;
    public static int score;
    /**
     * While this is below 3000, update adds dt to it and flashes a red screen border. startLevel
     * sets it to 3000, so lowering it from outside starts a flash that lasts until it climbs back.
     */
    public static int cycleTime;
    private static int blinkTimer;
    private static byte blinkPhase;
    private static int elapsedTime;
    private static int startDelay;
    /**
     * Preview units spawned at the start of the intro; clearPlacedItems takes them off the grid
     * and recycles them.
     */
    private static Unit[] placedItems;
    private static boolean targetLocked;
    private static int barFill;
    private static int barColor;
    private static boolean pendingRefresh;
    /**
     * Bar colours, indexed by the unit's getHpLevel() + 1.
     */
    private final static int[] barColors = {0X0032CD32, 0X00FF8C00, 0X00FF0000};
    /**
     * Frames of effectSprite; columnTargetIds selects the animation drawn for each column marker.
     */
    private static int[] headerIds = {0x8000E, 0x8000E, 0x70036, 0x8001A, 0x7003D, -1, 0x70045, 0x70049, -1};
    /**
     * Panel top in 17.15 fixed point while it slides in during state 3.
     */
    private static int panelYFx;
    public static boolean panelVisible;
    private static int arrowTimer;
    private static int holdTimer;
    private static boolean blinkFlag;
    public static boolean dirtyHud;
    public static boolean dirtyScore;
    /**
     * Per column, the unit whose marker is drawn at the top of the view; null when none.
     */
    private static Unit[] columnTargets;
    /**
     * Marker animation per column (unit type minus 8), or -1 for no marker.
     */
    private static int[] columnTargetIds;
    private static int columnCount;
    /**
     * The message arrays form a 20-entry ring buffer of floating texts. An age of 500 or more
     * marks an entry as expired.
     */
    private static int[] messageX;
    private static int[] messageY;
    private static int[] messageFx;
    private static int[] messageAge;
    private static int messageIndex;
    private static String[] messageTexts;


    /**
     * Never less than 1; with the ten ids in spriteIds it returns 10.
     */
    public static int slotCount() {
        return Math.max(1, spriteIds.length);
    }

    /**
     * Loads one slot of sprites per call. Index 0 first allocates the per-item arrays, rebuilds
     * the four arrow sprites, creates any shared sprite that is still null, and resets the Hud.
     * Each index below spriteIds.length then loads that item sprite, so itemSprites must already
     * exist from an earlier call with 0.
     */
    public static void loadSprites(int palIndex) {
        if (palIndex == 0) {
            itemSprites = new Palette[spriteIds.length];
            cooldowns = new int[spriteIds.length];
            arrowSprites = new Palette[4];
            // Arrow indices match their use in update: 0 top edge, 1 left edge, 2 bottom edge, 3
            // right edge.
            arrowSprites[2] = new Palette(Assets.loadFrames(new int[]{0x7002D, 0x7002E}, false), true);
            arrowSprites[1] = new Palette(Assets.loadFrames(new int[]{0x7002F, 0x70030}, false), true);
            arrowSprites[3] = new Palette(Assets.loadFrames(new int[]{0x70031, 0x70032}, false), true);
            arrowSprites[0] = new Palette(Assets.loadFrames(new int[]{0x70033, 0x70034}, false), true);
            // These null guards keep the shared sprites across repeated calls with 0, while the
            // item arrays and arrows are rebuilt on each such call.
            if (progressBar == null) {
                progressBar = new Palette(Assets.loadFrames(new int[]{0x7002C, 0x70035}, false), true);
            }
            if (effectSprite == null) {
                effectSprite = new Palette(Assets.loadFrames(headerIds, false), true);
                // headerOffset reaches its full value (effectSprite anchor plus score frame
                // height) only when both sprites are created in the same call.
                headerOffset = 0 + effectSprite.anchorY();
            }
            if (scoreDisplay == null) {
                scoreDisplay = new Palette(Assets.loadFrames(0x9000B, false), false);
                Frame f = scoreDisplay.getFrame(0);
                labelOffset = f.width;
                headerOffset += f.height;
            }
            if (cursorSprite == null) {
                cursorSprite = new Palette(Assets.loadFrames(0x90005, false), false);
            }
            if (selector == null) {
                selector = new Palette(Assets.loadFrames(selectorIds, false), true);
            }
            if (headerSprite == null) {
                headerSprite = new Palette(Assets.loadFrames(0x90006, true), false);
                // Panel height is the header sprite height plus 4 px of padding; the panel layout
                // and scroll targets all use this value.
                panelHeight = headerSprite.height() + 4;
            }
            Hud.reset();
        }
        if (palIndex < spriteIds.length) {
            itemSprites[palIndex] = new Palette(Assets.loadFrames(spriteIds[palIndex], false), false);
        }
    }

    /**
     * Releases every item sprite and shared sprite without null checks, so loadSprites must have
     * run for index 0 and for every index up to 9. Preview units are cleared before the arrays are
     * dropped. After this, update and paint need a fresh loadSprites sequence.
     */
    public static void releaseSprites() {
        for (int i = spriteIds.length - 1; i > -1; i--) {
            (itemSprites[i]).release();
        }
        itemSprites = null;
        cooldowns = null;

        clearPlacedItems();

        for (int i = 3; i > -1; i--) {
            (arrowSprites[i]).release();
        }
        arrowSprites = null;

        progressBar.release();
        progressBar = null;

        effectSprite.release();
        effectSprite = null;

        scoreDisplay.release();
        scoreDisplay = null;

        cursorSprite.release();
        cursorSprite = null;

        selector.release();
        selector = null;

        headerSprite.release();
        headerSprite = null;

        columnTargets = null;
        columnTargetIds = null;
        effectTimers = null;
    }

    private static void clearPlacedItems() {
        // Units are only detached when the actor grid still exists; the array reference is dropped
        // either way.
        if (placedItems != null && ActorGrid.rowHeads != null) {
            for (int i = 0; i < placedItems.length; i++) {
                if (placedItems[i] != null) {
                    ActorGrid.remove(placedItems[i]);
                    Unit.recycle(placedItems[i]);
                }
            }
        }
        placedItems = null;
    }

    public static void reset() {
        startLevel();
    }

    /**
     * Resets board state for TileMap.currentLevel and enters state 1 directly. No setState exit or
     * entry work runs, so the HUD dirty flags are set at the end instead.
     */
    public static void startLevel() {
        // Picks the cell in row rowCount - 5 at the middle column. With rowCount 20, rowStride 12,
        // offsetX 1 and width 10, this gives 15*12 + 1 + 5 = 186 (row 15, column 6). The cursor
        // starts there, and homeCell becomes 185, column 5.
        homeCell = TileMap.rowCount * TileMap.rowStride - 5 * TileMap.rowStride + TileMap.offsetX + (TileMap.width >> 1);
        cursor = homeCell;
        homeCell--;
        // Starting score comes from the per-level table, plus the per-level bonus when
        // GameScreen.difficulty is 2.
        score = Geometry.startScores[TileMap.currentLevel];
        if (GameScreen.difficulty == 2) {
            score += Geometry.bonusScores[TileMap.currentLevel];
        }
        state = 1;
        elapsedTime = 0;
        drawOverlay = false;
        // The intro holds for 2000 ms before elapsedTime starts counting.
        startDelay = 2000;
        cycleTime = 3000;
        blinkTimer = 0;
        blinkPhase = 0;
        // Message arrays are allocated only once and are reused by later levels.
        if (messageX == null) {
            messageX = new int[20];
            messageY = new int[20];
            messageFx = new int[20];
            messageAge = new int[20];
            messageTexts = new String[20];
        }

        for (int i = 0; i < 20; i++) {
            messageX[i] = 0;
            messageY[i] = 0;
            messageFx[i] = 0;
            // An age of 500 marks the entry as free, so nothing from an earlier level is drawn.
            messageAge[i] = 500;
            messageIndex = 0;
        }
        // One entry per map column, since columns are indexed by cell % rowStride.
        columnTargets = new Unit[TileMap.rowStride];
        columnTargetIds = new int[TileMap.rowStride];
        effectTimers = new int[TileMap.rowStride];
        columnCount = columnTargetIds.length;
        for (int i = 0; i < columnCount; i++) {
            columnTargetIds[i] = -1;
            effectTimers[i] = 0;
        }
        barState = 0;
        if (progressBar != null)
            progressBar.setAnimation(barState, -1, true);
        slotIndex = 0;
        // Counts the non-negative entries of the level's 8-entry lane set, then copies them in
        // order. For example, {2, 4, -1, ...} gives slotItems {2, 4}.
        int typeCount = 0;
        for (int i = 0; i < 8; i++) {
            byte type = Geometry.laneSets[Geometry.laneSetIndex[TileMap.currentLevel]][i];
            if (type > -1) {
                typeCount++;
            }
        }
        slotItems = new int[typeCount];
        slotProgress = new int[typeCount];
        int idx = 0;
        for (int i = 0; i < 8; i++) {
            byte type;
            if ((type = Geometry.laneSets[Geometry.laneSetIndex[TileMap.currentLevel]][i]) > -1) {
                slotItems[idx] = type;
                slotProgress[idx] = 0;
                idx++;
            }
        }
        // If the lane set's first entry is -1, every slot starts fully charged. Otherwise only
        // slot 0 does, and the others recharge from 0 over their durations.
        if (Geometry.laneSets[Geometry.laneSetIndex[TileMap.currentLevel]][0] == -1) {
            for (int i = 0; i < typeCount; i++) {
                slotProgress[i] = Geometry.durations[slotItems[i]];
            }
        } else {
            slotProgress[0] = Geometry.durations[slotItems[0]];
        }
        // The panel starts below the screen until state 3 slides it up.
        panelY = GameController.screenHeight;
        confirmState = -1;
        GameController.inSubMenu = false;
        GameController.subMenuClosed = false;
        dirtyHud = true;
        dirtyScore = true;
    }

    /**
     * The first switch does exit work for the current state, and the second does entry work for s.
     * Exiting state 2 falls through into the state 5 case, so both of them put the cursor back on
     * its starting cell.
     */
    public static void setState(int s) {
        switch (state) {
            case 2:
                // Leaving the return scroll removes the preview units and sets the camera to the
                // current first column.
                clearPlacedItems();
                Viewport.camY = GameMap.firstColumn;
            case 5:
                homeCell = TileMap.rowCount * TileMap.rowStride - 5 * TileMap.rowStride + TileMap.offsetX + (TileMap.width >> 1);
                cursor = homeCell;
                homeCell--;
                break;
            case 3:
                active = false;
                drawOverlay = false;
                GameMap.effectsEnabled = true;
                break;
            case 6:
                slotIndex = 0;

                // Leaving the build menu resets the selection to slot 0 and shows that slot's type
                // on the selector.
                selector.setAnimation(slotItems[slotIndex], 0, false);
                break;
        }
        switch (s) {
            case 1:
                elapsedTime = 0;
                drawOverlay = false;
                startDelay = 2000;
                break;
            case 2:
                break;
            case 4:
                active = true;
                drawOverlay = true;
                GameMap.effectsEnabled = true;
                // During the tutorial, waves run only for sub steps below 2.
                if (GameController.inSubMenu) {
                    WaveDirector.active = GameController.subIndex < 2;
                } else {
                    WaveDirector.active = true;
                }
                if (GameController.subMenuActive) {
                    GameController.inSubMenu = true;
                }
                break;
            case 5:
                if (GameController.subMenuIndex == 0 && GameController.subIndex == 0) {
                    GameController.inSubMenu = true;
                }
                break;
            case 6:
                slotIndex = 0;
                selector.setAnimation(slotItems[slotIndex], 0, false);
                // Opening the build menu completes the tutorial steps that ask for it
                // (subMenuIndex 0, subIndex 1, or subMenuIndex 1, subIndex 0) when the sub phase
                // is 7.
                if (GameController.inSubMenu && GameController.subPhase == 7 && (GameController.subMenuIndex == 0 && GameController.subIndex == 1 || GameController.subMenuIndex == 1 && GameController.subIndex == 0)) {
                    GameController.advanceSubMenu(true);
                }
                active = false;
                drawOverlay = true;
                GameMap.effectsEnabled = false;
                break;
            case 7:
                GameController.inSubMenu = true;
                break;
            // States 3 and any other value not listed turn off the overlay, cursor control and map
            // effects.
            default:
                active = false;
                drawOverlay = false;
                GameMap.effectsEnabled = false;
                break;
        }

        state = s;
        // refreshHud is deferred to the next update. State 7 keeps the current soft keys.
        if (s != 7) {
            pendingRefresh = true;
        }
        // Input is discarded so the key that caused the transition is not handled again in the new
        // state.
        clearInput();
    }

    public static void update(int dt) {
        if (pendingRefresh) {
            refreshHud();
            pendingRefresh = false;
        }
        cursorSprite.update(dt);

        // States 1 and 2 are the intro, where the camera scrolls down the map and back.
        if (state < 3) {
            // Command 14, which refreshHud assigns in states 1 and 2, or a held select key skips
            // the intro. The camera jumps to the play position and state 5 waits for it to settle.
            if (lastKey == 14 || (keyMask & 0x10) != 0) {
                int panelH = GameController.screenHeight - Storage.getBottomInset() - panelHeight;
                // This is the play-position scroll also used in state 3. For example, with
                // rowCount 20, screenHeight 320, no bottom inset and panelHeight 40, panelH is 280
                // and the value is 480 - 48 - 140 - 24 = 268.
                GameMap.setFirstColumn(TileMap.rowCount * 24 - 48 - panelH / 2 - 24 + (Storage.getBottomInset() << 1));
                Viewport.clampScroll(0, GameMap.firstColumn, 0, GameMap.lastColumn);
                if (TileMap.extraColumns == 0) {
                    clearPlacedItems();
                }
                setState(5);
                panelY = GameController.screenHeight - panelHeight - Storage.getBottomInset();
                clearInput();
                GameController.closePopup();
                GameController.showNewDefenderHint();
                arrowSprites[2].setAnimation(1, -1, true);
                return;
            }
            // This branch runs on the first intro frame, before startDelay has been reduced.
            if (elapsedTime == 0 && startDelay == 2000 && state == 1) {
                if (TileMap.extraColumns == 0) {
                    int total = 0;
                    int[] copies = new int[8];
                    for (int t = 0; t < 8; t++) {
                        int want = WaveDirector.typeCounts[t];
                        // Up to two previews per type, so a count of 5 gives 2 and a count of 1
                        // gives 1. Types 5 and 7 get no previews.
                        copies[t] = want > 2 ? 2 : want;
                        if (t == 7 || t == 5) {
                            copies[t] = 0;
                        }
                        total += copies[t];
                    }
                    placedItems = new Unit[total];
                    int[] spawnX = new int[4];
                    int[] spawnY = new int[4];
                    int[] cellX = new int[8];
                    int[] cellY = new int[8];
                    // offsetX << 5 converts the first column into pixels at 32 px per column.
                    // Locked types use these four fixed spots.
                    spawnX[0] = (TileMap.offsetX << 5) + 24;
                    spawnY[0] = 24;
                    spawnX[1] = (TileMap.offsetX << 5) + 24 + 64;
                    spawnY[1] = 24;
                    spawnX[2] = (TileMap.offsetX << 5) + 8 + 32;
                    spawnY[2] = 12;
                    spawnX[3] = (TileMap.offsetX << 5) + 8 + 96;
                    spawnY[3] = 12;
                    // Unlocked types fill a 2 by 4 grid, with columns 32 px apart starting 24 px
                    // in, and rows at y 48 and 66.
                    for (int r = 0; r < 2; r++) {
                        for (int c = 0; c < 4; c++) {
                            cellX[(r << 2) + c] = (TileMap.offsetX << 5) + 24 + (c << 5);
                            cellY[(r << 2) + c] = 48 + r * 18;
                        }
                    }
                    int random = 0;
                    int used = 0;
                    int slot = 0;
                    for (int t = 0; t < 8; t++) {
                        for (int i = 0; i < copies[t]; i++) {
                            if (Geometry.isUnlocked(t + 8)) {
                                placedItems[slot] = Unit.spawn(t + 8, 0, cellX[used], cellY[used]);
                                used++;
                            } else {
                                placedItems[slot] = Unit.spawn(t + 8, 0, spawnX[random], spawnY[random]);
                                random++;
                            }
                            placedItems[slot].setState(16);
                            slot++;
                        }
                    }
                    // The actor grid is rebuilt so the new preview units are linked into their
                    // cells before the next frame.
                    ActorGrid.refresh(0);
                }

                if (TileMap.extraColumns > 0) {
                    GameMap.lastColumn = 0;
                } else {
                    GameMap.lastColumn = 48 - Storage.getBottomInset() - 16 + TileMap.extraColumns * 24;
                }
                GameController.openPopup(Storage.getText(levelNameIds[selectedLevel]), 3);
                GameController.popupHeld = true;
            }
            // Total scroll distance in pixels, at 24 px per row. Both scroll formulas scale it by
            // elapsedTime / 3000.
            int lastCol = (TileMap.rowCount - 5) * 24 + 12;
            if (startDelay <= 0) {
                elapsedTime += dt;
            } else {
                startDelay -= dt;
            }
            if (state == 1) {
                // With lastCol 372 and screenHeight 320, elapsedTime 1500 gives 48 - (186 - 160) =
                // 22. At 3000 it gives 48 - (372 - 160) = -164.
                GameMap.setFirstColumn(48 - (elapsedTime * lastCol / 3000 - GameController.screenHeight / 2));
                Viewport.clampScroll(0, GameMap.firstColumn, 0, 0);
                // elapsedTime is capped at 3000 so the return scroll starts from the exact end
                // point of this one.
                if (elapsedTime > 3000) {
                    elapsedTime = 3000;
                    setState(2);
                    GameController.popupHeld = false;
                    return;
                }
            } else {
                // elapsedTime keeps growing past 3000 in state 2, so (t + 3000) starts at 3000 and
                // falls. The subtracted term shrinks and firstColumn climbs back up until it
                // reaches the play threshold.
                int t = 3000 - elapsedTime;
                GameMap.setFirstColumn(48 - ((t + 3000) * lastCol / 3000 - GameController.screenHeight / 2));
                Viewport.clampScroll(0, GameMap.firstColumn, 0, GameMap.lastColumn);
                if (GameMap.firstColumn >= TileMap.rowCount * 24 - 48 + Storage.getBottomInset()) {
                    // The panel's fixed-point position starts at the bottom of the screen for the
                    // slide in state 3.
                    panelYFx = GameController.screenHeight << 15;
                    if (GameController.subMenuIndex == 0 && GameController.subIndex == 0) {
                        setState(7);
                        resumeState = 3;
                    } else {
                        setState(3);
                    }
                    GameController.showNewDefenderHint();
                    panelY = GameController.screenHeight;
                }
            }
            return;
        }

        if (state == 3 && !GameController.messageShown) {
            int panelH = GameController.screenHeight - Storage.getBottomInset() - panelHeight;
            GameMap.setFirstColumn(TileMap.rowCount * 24 - 48 - panelH / 2 - 24 + (Storage.getBottomInset() << 1));
            // The panel slides up in 17.15 fixed point
            int moveFx = dt * 3276800 / 1000;
            panelYFx = panelYFx - moveFx;
            panelY = panelYFx >> 15;
            int targetY = GameController.screenHeight - panelHeight - Storage.getBottomInset();
            // Once the panel passes its resting height, it snaps to that height and play starts in
            // state 4.
            if (panelY < targetY) {
                GameMap.setFirstColumn(TileMap.rowCount * 24 - 48 - panelH / 2 - 24 + (Storage.getBottomInset() << 1));
                setState(4);
                panelY = GameController.screenHeight - panelHeight - Storage.getBottomInset();
            } else {
                Viewport.clampScroll(0, GameMap.firstColumn, 0, GameMap.lastColumn);
            }
            return;
        } else if (state == 5) {
            // Waits until the viewport camera is centred on the play scroll position set by the
            // skip, then resumes play, or enters state 7 first for the opening tutorial step.
            if (Viewport.camY == GameMap.firstColumn - GameController.screenHeight / 2) {
                if (GameController.subMenuIndex == 0 && GameController.subIndex == 0) {
                    setState(7);
                    resumeState = 4;
                } else {
                    setState(4);
                }
            }
            return;
        } else {
            // When the score display's animation finishes, it returns to animation state 0.
            if (spinning) {
                scoreDisplay.update(dt);
                if (scoreDisplay.isFinished()) {
                    spinning = false;
                    scoreDisplay.setState(0);
                }
            }
            if (active) {
                int input = 0;
                // Presses are consumed once here, so each tap moves the cursor by one cell at most
                // per direction.
                if (pendingKeys != 0) {
                    input = pendingKeys;
                    pendingKeys = 0;
                }
                int col = cursor % TileMap.rowStride;
                int row = cursor / TileMap.rowStride;
                int oldCol = col;
                int oldRow = row;

                // At each board edge the matching arrow switches to its animation 1. Moving away
                // from the opposite edge sets that edge's arrow back to animation 0.
                if (col <= TileMap.offsetX && arrowSprites[1].getState() == 0) {
                    arrowSprites[1].setAnimation(1, -1, true);
                }
                if (col + 1 > TileMap.lastX && arrowSprites[3].getState() == 0) {
                    arrowSprites[3].setAnimation(1, -1, true);
                }
                if (row <= 5 + TileMap.extraColumns && arrowSprites[0].getState() == 0) {
                    arrowSprites[0].setAnimation(1, -1, true);
                }
                if (row + 1 >= TileMap.rowCount - 4 && arrowSprites[2].getState() == 0) {
                    arrowSprites[2].setAnimation(1, -1, true);
                }
                if ((input & 1) != 0) {
                    if (col > TileMap.offsetX) {
                        col--;
                        arrowTimer = 0;
                    } else if (col == TileMap.offsetX) {
                        // Pushing against an edge sets arrowTimer to 1000, so paint shows the
                        // arrows for one second while update counts it down.
                        arrowTimer = 1000;
                    }
                    if (arrowSprites[3].getState() == 1) {
                        arrowSprites[3].setAnimation(0, -1, true);
                    }
                }
                if ((input & 2) != 0) {
                    if (col < TileMap.lastX) {
                        col++;
                        if (arrowSprites[1].getState() == 1) {
                            arrowSprites[1].setAnimation(0, -1, true);
                        }
                        arrowTimer = 0;
                    } else if (col == TileMap.lastX) {
                        arrowTimer = 1000;
                    }
                }
                // Rows are limited to 5 + extraColumns at the top and rowCount - 5 at the bottom.
                // Each row step moves the camera by 18.
                if ((input & 4) != 0) {
                    if (row > 5 + TileMap.extraColumns) {
                        row--;
                        GameMap.setFirstColumn(GameMap.firstColumn - 18);
                        if (arrowSprites[2].getState() == 1) {
                            arrowSprites[2].setAnimation(0, -1, true);
                        }
                        arrowTimer = 0;
                    } else if (row == 5 + TileMap.extraColumns) {
                        arrowTimer = 1000;
                    }
                }
                if ((input & 8) != 0) {
                    if (row < TileMap.rowCount - 5) {
                        row++;
                        GameMap.setFirstColumn(GameMap.firstColumn + 18);
                        if (arrowSprites[0].getState() == 1) {
                            arrowSprites[0].setAnimation(0, -1, true);
                        }
                        arrowTimer = 0;
                    } else if (row == TileMap.rowCount - 5) {
                        arrowTimer = 1000;
                    }
                }
                // The cursor is re-encoded only when it actually moved.
                if (col != oldCol || row != oldRow) {
                    cursor = row * TileMap.rowStride + col;
                }
                // A dialog result arrives here. Result 0 after the removal dialog removes the
                // blocking object, and any result returns the board to state 4.
                if (GameController.menuResult > -1) {
                    if (GameController.menuResult == 0 && confirmState == 1) {
                        if (GameController.inSubMenu && GameController.subMenuIndex == 2) {
                            GameController.advanceSubMenu(true);
                        }
                        // A floating label is placed at the object's horizontal centre. The
                        // subtraction binds tighter than >> 15, so the 17.15 offset from the
                        // scroll is shifted back to pixels. The reward of 15 matches the number
                        // shown in the dialog text.
                        Unit target = Unit.pool[TileMap.occupancy[cursor]];
                        int midX = target.xPos + (Unit.sizeX[0][target.type] >> 1);
                        int scrollFx = Viewport.scrollX << 15;
                        int screenX = GameMap.originX + (midX - scrollFx >> 15);
                        int screenY = 0 + (target.yAt(0) >> 15) - Viewport.scrollY;
                        addMessage(screenX, screenY, Geometry.getLabelText());
                        score += 15;
                        TileMap.setOccupant(-1, cursor);
                    }
                    GameController.menuResult = -1;
                    setState(4);
                    refreshHud();
                    confirmState = -1;
                }
                // Select handling lives in this labelled block so one tutorial case can leave it
                // early.
                handleInput:
                {
                    if ((input & 0x10) != 0) {

                        // A cell with a blocking object opens a removal confirmation. An empty
                        // cell opens the build menu.
                        if (TileMap.hasBlockingObject(cursor)) {
                            GameController.showDialog(Storage.getText(73), Storage.formatText(Storage.getText(63), new String[]{15 + ""}));
                            GameController.messageType = 3;
                            confirmState = 1;
                        }
                        else if (TileMap.occupancy[cursor] == -1) {
                            if (GameController.inSubMenu && GameController.subMenuIndex == 0 && GameController.subIndex == 4 && cursor != homeCell) {
                                // Off the highlighted cell the rest of this frame's input handling is skipped
                                break handleInput;
                            }
                            setState(6);
                        }
                        clearInput();
                    }
                    // The health bar is recomputed each frame and is shown only for an occupied
                    // cell that isBlocked reports with a nonzero stats[0].
                    targetLocked = false;
                    if (TileMap.occupancy[cursor] != -1 && TileMap.isBlocked(2, cursor, -9999)) {
                        if (barState != 1) {
                            barState = 1;
                            progressBar.setAnimation(barState, -1, true);
                        }
                        targetLocked = true;
                        Unit target = Unit.pool[TileMap.occupancy[cursor]];
                        if ((target.stats[0]) == 0) {
                            targetLocked = false;
                        } else {
                            // The fill spans 70% of the sprite minus 2 px of border. For example,
                            // width 40 gives maxW 28, and timers[0] 50 of stats[0] 100 gives 50 *
                            // 26 / 100 = 13 px.
                            int maxW = progressBar.width() * 70 / 100;
                            barFill = target.timers[0] * (maxW - 2) / target.stats[0];
                            // getHpLevel() + 1 indexes the three colours, so the level must lie
                            // between -1 and 1.
                            barColor = (barColors)[target.getHpLevel() + 1];
                        }
                    } else if (barState != 0) {
                        barState = 0;
                        progressBar.setAnimation(barState, -1, true);
                    }
                    for (int i = 0; i < 4; i++) {
                        arrowSprites[i].update(dt);
                    }
                    // In this tutorial step the highlight on homeCell toggles every 500 ms.
                    if (GameController.inSubMenu && GameController.subMenuIndex == 0 && GameController.subIndex == 4) {
                        holdTimer += dt;
                        if (holdTimer >= 500) {
                            holdTimer = 0;
                            blinkFlag = !blinkFlag;
                        }
                    }
                }
            }
            if (GameController.music != null) {
                GameController.music.update(dt);
            }
            // Slot recharge pauses in levels 1 and 3 while the tutorial is active.
            if ((TileMap.currentLevel == 1 || TileMap.currentLevel == 3) && GameController.inSubMenu) {
            } else {
                int sn = slotProgress.length;
                for (int i = 0; i < sn; i++) {
                    if (slotProgress[i] < Geometry.durations[slotItems[i]]) {
                        slotProgress[i] = slotProgress[i] + dt;
                        // Crossing the duration clears that slot's cooldown entry, and in tutorial
                        // step 0/3 it also advances the tutorial.
                        if (slotProgress[i] >= Geometry.durations[slotItems[i]]) {
                            cooldowns[i] = 0;
                            if (GameController.inSubMenu && GameController.subMenuIndex == 0 && GameController.subIndex == 3) {
                                GameController.advanceSubMenu(true);
                            }
                        }
                    }
                }
            }
        }
        // Build menu: left and right move the highlight between slots without wrapping.
        if (state == 6) {
            int input = 0;
            if (pendingKeys != 0) {
                input = pendingKeys;
                pendingKeys = 0;
            }

            if ((input & 2) != 0) {
                if (slotIndex < slotItems.length - 1) {
                    slotIndex++;

                }
            } else if ((input & 1) != 0) {
                if (slotIndex > 0) {
                    slotIndex--;

                }
            }
            // With no select press and any command other than 0 (including -1, meaning none), only
            // command 5 acts, and it cancels back to play. Command 0 or a select press tries to
            // buy.
            if (lastKey != 0 && (input & 0x10) == 0) {
                if (lastKey == 5) {
                    setState(4);
                    if (GameController.inSubMenu && GameController.subPhase == 7 && (GameController.subMenuIndex == 0 && GameController.subIndex == 2 || GameController.subMenuIndex == 1 && GameController.subIndex == 1)) {
                        GameController.advanceSubMenu(false);
                    }
                }
            } else if (Geometry.prices[slotItems[slotIndex]] <= score && slotProgress[slotIndex] >= Geometry.durations[slotItems[slotIndex]]) {
                if (GameController.inSubMenu && GameController.subPhase == 7) {
                    GameController.advanceSubMenu(true);
                }
                int buildCost = Geometry.prices[slotItems[slotIndex]];
                if (buildCost <= score) {
                    score -= buildCost;
                    dirtyScore = true;
                }
                // The bought unit is spawned at the cursor cell's map coordinates. If no unit can
                // be spawned, the price is refunded and the slot keeps its charge.
                Unit placed = Unit.spawn(slotItems[slotIndex], 2, GameMap.indexToX(cursor), GameMap.indexToY(cursor));
                if (placed != null) {
                    TileMap.setOccupant(placed.slot, cursor);
                    slotProgress[slotIndex] = 0;
                } else {
                    score += buildCost;
                }
                setState(4);
                slotIndex = 0;

                selector.setAnimation(slotItems[slotIndex], 0, false);
                if (placed != null) {
                    // TileMap.applyHit is called only when a unit was placed, with the cursor
                    // cell's column.
                    TileMap.applyHit(placed, cursor % TileMap.rowStride);
                }
            } else if (slotProgress[slotIndex] >= Geometry.durations[slotItems[slotIndex]]) {
                if (Geometry.prices[slotItems[slotIndex]] > score) {
                    GameController.showDialog(Storage.getText(81), Storage.getText(65));
                    setState(4);
                    if (GameController.inSubMenu && GameController.subPhase == 7 && GameController.subMenuIndex == 1 && GameController.subIndex == 1) {
                        GameController.advanceSubMenu(false);
                    }
                }
            } else {
                GameController.showDialog(Storage.getText(81), Storage.getText(66));
                setState(4);
                if (GameController.inSubMenu && GameController.subPhase == 7 && GameController.subMenuIndex == 1 && GameController.subIndex == 1) {
                    GameController.advanceSubMenu(false);
                }
            }
            // After any key, input is cleared and the selector shows the newly highlighted slot's
            // type.
            if (input > 0) {
                clearInput();
                selector.setAnimation(slotItems[slotIndex], 0, false);
            }
        }
        Hud.update(dt);
        if (state == 4) {
            progressBar.update(dt);
            // Cooldowns advance only during play.
            updateCooldowns(dt);
        }
        // The border flashes, toggling after every 200 ms or more of accumulated time, until
        // cycleTime climbs back to 3000. Then it is forced off.
        if (cycleTime < 3000) {
            cycleTime += dt;
            blinkTimer += dt;
            if (blinkTimer > 200) {
                blinkTimer = 0;
                if (blinkPhase != 1) {
                    blinkPhase = 1;
                } else {
                    blinkPhase = 0;
                }
            }
        } else {
            blinkPhase = 0;
        }
        // Markers are rebuilt every frame before their timers advance, so a column whose target
        // disappears resets its timer at once.
        updateIncomingMarkers();
        updateEffectTimers(dt);
        updateMessages(dt);
        if (arrowTimer > 0) {
            arrowTimer -= dt;
        }
    }

    public static void paint(Graphics g) {
        if (drawOverlay) {
            // The cursor frame is drawn at the cell's horizontal centre, 16 px into a 32 px
            // column.
            int px = GameMap.indexToScreenX(cursor) + 16;
            int py = GameMap.indexToScreenY(cursor);
            progressBar.draw(g,
                    px,
                    py);
            if (targetLocked) {
                int barY = py + progressBar.height() - progressBar.anchorY();
                // The bar is 70% of the sprite width and centred. For example, width 40 gives barW
                // 28 and barX 6. A 4 px white frame surrounds a 2 px coloured fill barFill long.
                int barW = progressBar.width() * 70 / 100;
                int barX = (progressBar.width() - barW) / 2;
                g.setColor(0xFFFFFF);
                g.fillRect(px - progressBar.anchorX() + barX, barY, barW, 4);
                g.setColor(barColor);
                g.fillRect(px + 1 - progressBar.anchorX() + barX, barY + 1, barFill, 2);
            }
            if (arrowTimer > 0) {
                arrowSprites[0].draw(g,
                        px,
                        py);
                arrowSprites[2].draw(g,
                        px,
                        py);
                // The side arrows are drawn only when they stay on screen.
                if (px - arrowSprites[1].anchorX() > 0) {
                    arrowSprites[1].draw(g,
                            px,
                            py);
                }
                if (px - arrowSprites[3].anchorX() + arrowSprites[3].width() < GameController.screenWidth) {
                    arrowSprites[3].draw(g,
                            px, py);
                }
            }
            // During tutorial step 0/4 the highlight is drawn on homeCell rather than the cursor,
            // with GameController.music drawn below it.
            if (GameController.inSubMenu && GameController.subMenuIndex == 0 && GameController.subIndex == 4) {
                px = GameMap.indexToScreenX(homeCell) + 16;
                py = GameMap.indexToScreenY(homeCell);
                if (blinkFlag) {
                    Hud.fillBar(g, 0x00FF00, px - progressBar.anchorX() + 2, py, 32);
                }
                GameController.music.draw(g, px - GameController.music.width() / 2, py + 12);
            }
        }
        panelVisible = false;
        // Incoming markers run along the top of the view, one 32 px column at a time from the
        // scrolled map origin. Each marker is advanced by its column's accumulated timer.
        if (state > 2 && GameController.instance.prevState == 0) {
            int x0 = GameMap.originX - Viewport.scrollX;
            for (int c = 0; c < columnCount; c++) {
                if (columnTargetIds[c] > -1) {
                    effectSprite.setAnimation(columnTargetIds[c], -1, false);
                    effectSprite.update(effectTimers[c]);
                    effectSprite.draw(g,
                            x0 + 16,
                            effectSprite.anchorY());
                }
                x0 += 1 << 5;
            }
            // The panel and floating messages are drawn only outside the tutorial or in its sub
            // phase 7, and only when no message is shown. panelVisible tells other code that this
            // happened.
            if ((!GameController.inSubMenu || GameController.inSubMenu && GameController.subPhase == 7) && state >= 3 && !GameController.messageShown) {
                panelVisible = true;
                int sx = GameMap.originX;
                Graphics ctx = g;
                for (int i = 0; i < 20; i++) {
                    if (messageAge[i] < 500) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each text is centred on
                        // its x.
                        GameController.font.drawString(ctx, messageTexts[i], messageX[i],
                                messageY[i], 17);
                    }
                }
                if (GameMap.originX < 0) {
                    sx = 0;
                }
                int barY = panelY;
                // The panel is orange while the build menu is open and blue otherwise.
                if (state == 6) {
                    ctx.setColor(0xFF921E);
                } else {
                    ctx.setColor(0x1585CC);
                }
                ctx.fillRect(0, barY, GameController.screenWidth, headerSprite.height() + 4);
                Hud.drawPanel(ctx, 0, barY, GameController.screenWidth, headerSprite.height() + 4);
                // The width left over after the label, one icon and the cursor sprite is split
                // into 9 gaps. For example, screenWidth 240, labelOffset 30 and two 24 px sprites
                // give (240 - 78) / 9 = 18. Every icon is measured with itemSprites[0].
                int usedW = labelOffset + itemSprites[0].width() + cursorSprite.width();
                int slotW = (GameController.screenWidth - usedW) / (10 - 1);
                int slotX0 = sx + slotW;
                int slotIcons = slotItems.length;
                if (dirtyScore) {
                    scoreDisplay.draw(ctx, slotX0 - labelOffset / 2, barY);
                    int scoreX = slotX0 / 2 + (slotW - Hud.textWidth(score, Hud.digitCount(score))) / 2;
                    Hud.drawNumber(ctx, Hud.digits, score, Hud.digitCount(score),
                            scoreX,
                            barY + itemSprites[0].height() + 8 + itemSprites[0].anchorY(), false);
                }
                int slotY0 = barY + 4 + itemSprites[0].anchorY();
                int slotX = slotX0 + (slotW + labelOffset / 2 - itemSprites[0].width() / 2);
                // Six slot positions are always laid out, and any position beyond the level's
                // slots shows the empty-slot icon.
                for (int i = 0; i < 6; i++) {
                    if (i < slotIcons) {
                        int price = Geometry.prices[slotItems[i]];
                        // An unaffordable or recharging slot is drawn in sprite state 2, and a
                        // ready one in state 0.
                        if (price > score || slotProgress[i] < Geometry.durations[slotItems[i]]) {
                            if (GameController.inSubMenu && GameController.subMenuIndex == 0 && GameController.subIndex == 3) {
                                GameController.music.draw(ctx, slotX + GameController.music.width() / 2, slotY0);
                            }
                            itemSprites[slotItems[i]].setState(2);
                            itemSprites[slotItems[i]].draw(ctx,
                                    slotX, slotY0);
                        } else {
                            itemSprites[slotItems[i]].setState(0);
                            itemSprites[slotItems[i]].draw(ctx,
                                    slotX, slotY0);

                        }
                        // While a slot recharges, its uncharged upper part is drawn in state 1
                        // through a clip, with a line at the boundary. For example, with height 24
                        // and 1000 of 4000 ms charged, fillH is 6 and the top 18 px are shaded.
                        if (slotProgress[i] < Geometry.durations[slotItems[i]]) {
                            int clip = itemSprites[0].height();
                            int fillH = slotProgress[i] * clip / (Geometry.durations)[slotItems[i]];
                            ctx.setClip(slotX, slotY0 - itemSprites[0].anchorY(), clip, clip - fillH);
                            itemSprites[slotItems[i]].setState(1);
                            itemSprites[slotItems[i]].draw(ctx,
                                    slotX, slotY0);
                            ctx.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
                            ctx.setColor(0xc5eb7c);
                            ctx.fillRect(slotX - itemSprites[0].anchorX(), slotY0 + (clip - fillH) - itemSprites[0].anchorY(), itemSprites[0].width() - 1, 1);
                        }
                        // The price is centred under the icon.
                        int priceX = slotX +
                                (itemSprites[0].width() - Hud.textWidth(price, Hud.digitCount(price))) / 2 -
                                itemSprites[0].anchorX();
                        Hud.drawNumber(ctx, Hud.digits, price, Hud.digitCount(price),
                                priceX, slotY0 + itemSprites[0].height() + 4, false);
                    } else {
                        itemSprites[emptyIndex].draw(ctx,
                                slotX, slotY0);
                    }
                    slotX += slotW + itemSprites[0].width() / 2;
                }

                // The remaining step count, totalSteps - currentStep, is drawn under the cursor
                // sprite after the sixth slot. The bottom inset is then filled black.
                if (dirtyHud) {
                    cursorSprite.draw(ctx,
                            slotX + cursorSprite.width(),
                            slotY0 + 4 + cursorSprite.anchorY());
                    int steps = GameMap.totalSteps - GameMap.currentStep;
                    int stepX = slotX + (cursorSprite.width() - Hud.textWidth(steps, Hud.digitCount(steps))) / 2 - itemSprites[0].anchorX();
                    Hud.drawNumber(ctx, Hud.digits, steps, Hud.digitCount(steps),
                            stepX, slotY0 + itemSprites[0].height() + 4, false);
                    ctx.setColor(0);
                    ctx.fillRect(0, GameController.screenHeight - Storage.getBottomInset(), GameController.screenWidth, Storage.getBottomInset());
                }

                if (state == 6) {

                    if (Geometry.prices[slotItems[slotIndex]] <= score && slotProgress[slotIndex] >= Geometry.durations[slotItems[slotIndex]]) {
                        // The selector is drawn on the cursor cell at 32 px per column and 24 px
                        // per row, only when the highlighted slot can be bought.
                        int px = GameMap.originX + (cursor % TileMap.rowStride << 5) - Viewport.scrollX;
                        int py = 0 + cursor / TileMap.rowStride * 24 - Viewport.scrollY;
                        selector.draw(ctx,
                                px,
                                py);
                    }
                    // A box marks the highlighted slot. Its x uses the same per-slot step as the
                    // icon loop, counted from the slot index.
                    int selX = (slotW + itemSprites[0].width() / 2) * (slotIndex + 1) +
                            labelOffset - itemSprites[0].width() / 2;
                    Hud.drawBox(ctx, selX + itemSprites[0].anchorX(), slotY0, itemSprites[0].width(),
                            itemSprites[0].height() - itemSprites[0].anchorY());
                }
            }
        }

        // Two nested 1 px rectangles make the red border 2 px thick.
        if (blinkPhase == 1) {
            g.setColor(0xff0000);
            g.drawRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            g.drawRect(1, 1, GameController.screenWidth - 2, GameController.screenHeight - 2);
        }
    }

    /**
     * Advances the first 8 cooldown entries by dt, stopping each once it reaches the timer
     * sprite's length.
     */
    private static void updateCooldowns(int dt) {
        for (int i = 0; i < 8; i++) {
            if ((cooldowns[i] < (itemSprites[timerIndex]).getLength())) {
                cooldowns[i] = (cooldowns[i]) + dt;
            }
        }
    }

    /**
     * Adds to the score with a ceiling of 9999 and marks the score for redraw.
     */
    public static void addScore(int amount) {
        score += amount;
        if (score > 9999) {
            score = 9999;
        }
        dirtyScore = true;
    }

    /**
     * For each column, finds a unit above the visible area to mark at the top of the screen. The
     * first layer takes the first active unit found in that column's cell list. The second layer's
     * cell 0 list is then scanned, and the lower unit (larger yPos) wins the column.
     */
    private static void updateIncomingMarkers() {
        for (int c = 0; c < columnCount; c++) {
            columnTargetIds[c] = -1;
            columnTargets[c] = null;
            for (Unit u = ActorGrid.cellHeads[0][c]; u != null; u = u.nextInCell) {
                // A unit counts as above the view when its bottom edge, in 17.15 fixed point, is
                // above the scroll position.
                if (u.isActive() && u.yAt(0) + Unit.sizeY[0][u.type] < Viewport.scrollY << 15) {
                    columnTargets[c] = u;
                    columnTargetIds[c] = u.type - 8;
                    break;
                }
            }
        }
        for (Unit u = ActorGrid.cellHeads[1][0]; u != null; u = u.nextInCell) {
            if (u.isActive() && u.yAt(0) + Unit.sizeY[0][u.type] < Viewport.scrollY << 15) {
                // 1048576 is 32 << 15, so this turns a fixed-point x into a 32 px column index.
                int col = u.xPos / 1048576;
                if (columnTargets[col] == null || columnTargets[col].yPos < u.yPos) {
                    columnTargets[col] = u;
                }
                columnTargetIds[col] = columnTargets[col].type;
                columnTargetIds[col] -= 8;
            }
        }
    }

    private static void updateEffectTimers(int dt) {
        for (int c = 0; c < columnCount; c++) {
            if (columnTargetIds[c] > -1) {
                effectTimers[c] += dt;
            } else {
                effectTimers[c] = 0;
            }
            // While the build menu is open, all marker timers stay at 0, so markers show their
            // first frame.
            if (state == 6) {
                effectTimers[c] = 0;
            }
        }
    }

    /**
     * Type 0 is a press, type 1 a release and type 3 a command code. Logical actions map to bits
     * 1, 2, 4, 8 and 16. A press sets the bit in both keyMask and pendingKeys, and a release
     * clears it only in keyMask.
     */
    public static void handleKey(int code, int type) {
        switch (type) {
            case 0:
            case 1:
                int logical = Storage.getKeyAction(code);
                int mask = 0;
                if (logical == 52) {
                    mask = 1;
                } else if (logical == 54) {
                    mask = 2;
                } else if (logical == 50) {
                    mask = 4;
                } else if (logical == 56) {
                    mask = 8;
                } else if (logical == 53) {
                    mask = 16;
                }
                if (type == 0) {
                    keyMask |= mask;
                    pendingKeys |= mask;
                    // While GameScreen.saveDisabled is set, a press with code 48 adds 100 points.
                    if (GameScreen.saveDisabled && code == 48) {
                        addScore(100);
                    }
                } else {
                    keyMask &= ~mask;
                }
                // In tutorial step 0/1, holding any direction without select flashes all four
                // arrows for one second and discards the input.
                if (GameController.inSubMenu && GameController.subIndex == 1 && GameController.subMenuIndex == 0 && keyMask > 0 && (keyMask & 0x10) == 0) {
                    arrowSprites[0].setAnimation(1, -1, true);
                    arrowSprites[2].setAnimation(1, -1, true);
                    arrowSprites[1].setAnimation(1, -1, true);
                    arrowSprites[3].setAnimation(1, -1, true);
                    arrowTimer = 1000;
                    clearInput();
                }
                break;
            case 3:
                lastKey = code;
        }
    }

    /**
     * Also clears GameController's key state, so neither side sees keys left over from before.
     */
    private static void clearInput() {
        lastKey = -1;
        keyMask = 0;
        pendingKeys = 0;
        GameController.clearKeyState();
    }

    /**
     * Sets the soft keys for the current state and marks the HUD for redraw. Commands 14, 9, 0 and
     * 5 are the ones update checks in lastKey.
     */
    public static void refreshHud() {

        Storage.clearSoftKeys();
        switch (state) {
            case 2:
            case 1:
                Storage.setSoftKey(14, 3);
                break;
            case 4:
                Storage.setSoftKey(9, 0);
                break;
            case 6:
                Storage.setSoftKey(0, 0);
                Storage.setSoftKey(5, 0);
                break;
        }
        dirtyHud = true;
    }

    /**
     * Writes into the next ring slot and starts its age at 0. The 21st message overwrites the
     * oldest one, at index 0.
     */
    public static void addMessage(int xx, int yy, String s) {

        messageX[messageIndex] = xx;
        messageY[messageIndex] = yy;
        messageFx[messageIndex] = (yy << 15);
        messageAge[messageIndex] = 0;
        messageTexts[messageIndex] = s;
        // The index wraps at 20, so the buffer never grows.
        messageIndex = (messageIndex + 1) % 20;
    }

    private static void updateMessages(int dt) {
        for (int i = 0; i < 20; i++) {
            if (messageAge[i] < 500) {
                // Live messages rise by 983040 / 32768 = 30 px per second. For example, dt 50
                // moves one by 1.5 px, about 15 px over its 500 ms life.
                messageFx[i] -= (dt * 983040 / 1000);
                messageY[i] = (messageFx[i] >> 15);
                messageAge[i] += dt;
            }
        }
    }
}
