/*
 * Runs one level's session: staged loading, the per-frame update and paint, and the overlays drawn
 * over the board. These overlays are a timed result popup, animated story banners, a scripted
 * tutorial sequence, modal dialogs and one-time hint dialogs. prevState selects the mode (0 board
 * play, 1 story banner, 2 result screen); changes are requested through pendingState and committed
 * by applyPendingState, which also rebuilds the soft keys. Key events from onKeyAction become
 * keyState bits and lastKey, which update reads once at least 16 ms have gathered and then clears.
 * Most state is static and shared with BoardScreen, GameMap, ResultScreen and Storage. The
 * constructor must run first, since it sets instance, font, the screen size and the shared panel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameController {
    /**
     * Bitmask of held keys built by onKeyAction; bit 0x10 is the confirm bit that dialogs, banners
     * and the tutorial wait for.
     */
    public static int keyState;
    /**
     * Code from the last eventType 3 key event, or -1 when none; update compares it with command
     * ids 2, 7, 9, 14 and 15.
     */
    private static int lastKey = -1;
    /**
     * Current mode: 0 board play, 1 story banner, 2 result screen; paint, onKeyAction and
     * refreshSoftKeys all switch on it.
     */
    public int prevState;
    /**
     * Mode waiting for applyPendingState, or -1 when none; update commits it before doing anything
     * else.
     */
    private int pendingState;
    /**
     * Milliseconds gathered across update calls until at least 16 have passed.
     */
    private int frameAccumulator;
    /**
     * One MenuComponent reused by every dialog, banner and tutorial text; showMessage and
     * showDialog rewrite its contents and size each time.
     */
    public static MenuComponent panel;
    public static boolean messageShown;
    public static int messageType;
    /**
     * Answer of a messageType 3 dialog (0 or 1); set back to -1 when a level loads.
     */
    public static int menuResult;
    private static int dialogX;
    private static int dialogY;
    /**
     * Indexed by the hint index from LevelTable.hintIds, parallel to textIds and images;
     * showNewDefenderHint never shows a dialog for index 6.
     */
    private static int[] levelIds = new int[]{524336, 524328, 524330, 524334, 524332, 524326, -1, 524324};
    /**
     * Filled during initStep, one per levelIds entry, and passed as the image of each hint dialog.
     */
    private static Palette[] images = new Palette[levelIds.length];
    private static boolean needsRepaint;
    public static GameController instance = null;
    public static int screenWidth;
    public static int screenHeight;
    public static TextRenderer font;
    /**
     * One flag per hint index, set once that hint has been handled so it is not shown again;
     * persisted by saveUnlocks and loadUnlocks.
     */
    private static boolean[] unlockedFlags;
    private static boolean dirty;
    private static final int[] textIds = new int[]{138, 146, 150, 154, 65539, 142, -2, 65543};
    /**
     * Levels that run the scripted tutorial; the position found becomes subMenuIndex.
     */
    private static final int[] tutorialLevels = new int[]{0, 1};
    /**
     * A phase of 1 moves to 2 whenever a dialog, banner or tutorial dialog is dismissed or
     * skipped.
     */
    public static int phase = 0;
    public static boolean paused = false;
    public static boolean musicOn = false;
    private static String[] wrappedLines;
    /**
     * -1 when no popup is up, 2 while the result popup shows.
     */
    private static int popupState;
    /**
     * Milliseconds the popup has been up; its text is painted only above 100, and it closes at
     * 2500 unless popupHeld is set.
     */
    private static int popupTimer;
    private static int popupHeight;
    private static int popupWidth;
    private static int popupX;
    private static int popupY;
    /**
     * 1 after a win, 2 after a loss, which decides where update goes once the popup closes; paint
     * gives kind 4 its own gradient.
     */
    private static int popupKind;
    public static boolean popupHeld;
    /**
     * One row per storyLevels entry, each element a banner kind. Kinds 0 and 1 differ in caption
     * prefix, band colour and slideOffset direction; kind 2 gets text only for rows above 9.
     */
    private static int[][] rowKinds = new int[][]{{1, 0}, {1}, {1, 0}, {0, 1}, {1}, {0, 1}, {0, 1}, {1}, {0, 1}, {0, 1}, {1}, {0, 1, 0, 2}};
    /**
     * Text ids matching rowKinds element by element.
     */
    private static int[][] rowTextIds = new int[][]{{65559, 65560}, {85}, {65561, 65562}, {65563, 65564}, {85}, {65565, 65566}, {65567, 65568}, {85}, {65569, 65570}, {65571, 65572}, {85}, {65573, 65574, 65575, 65576}};
    /**
     * Row chosen by canEnterSubMenuFor from the storyLevels position.
     */
    private static int rowIndex;
    private int textRow;
    private int textPhase;
    /**
     * textY, scrollY, slideHeight and slideOffset are fixed point (pixels << 15); each animation
     * phase moves them 24576 per millisecond, which is 0.75 px/ms.
     */
    private int textY;
    private int scrollY;
    private int slideHeight;
    private int slideOffset;
    /**
     * Mode last passed to canEnterSubMenuFor: 0 after chooseStartState, 1 or 2 after a win.
     * returnToMenu reads it to choose between play and the result screen.
     */
    private static int menuMode;
    private String[] rowTexts;
    /**
     * Counts banner frames up to 15 while menuMode is 1; reset to 0 on each load and restart.
     */
    private int frameCounter;
    /**
     * Levels that have a story banner; position i here is the rowKinds row. Positions 0, 3, 6 and
     * 9 apply at level start, positions 2, 5, 8 and 11 after a win.
     */
    private static int[] storyLevels = new int[]{0, 4, 9, 10, 14, 19, 20, 24, 29, 30, 34, 39};
    /**
     * Per tutorial, the text ids of its steps; subMenuModes gives the subPhase each step starts
     * in, 0 for the animated dialog and 7 for a scrolling caption.
     */
    private static final int[][] subMenuTextIds = new int[][]{{65577, 65578, 65579, 65582, 65580}, {65578, 65581}};
    private static final int[][] subMenuModes = new int[][]{{0, 7, 7, 7, 7}, {7, 7}};
    public static boolean inSubMenu;
    public static boolean subMenuClosed;
    public static int subPhase;
    public static int subIndex;
    public static int subMenuIndex;
    public static boolean subMenuActive;
    /**
     * Same fixed-point layout and speeds as the banner fields, driving the tutorial dialog
     * animation.
     */
    private int subY;
    private int subX;
    private int subHeight;
    private int subOffset;
    private static String[] subMenuTexts;
    /**
     * Caption width in pixels; subTextX is its fixed-point x and subTimer the milliseconds left
     * before a too-wide caption starts to scroll.
     */
    private static int subTextWidth;
    private static int subTextX;
    private static int subTimer;
    public static Palette music;

    /**
     * Publishes instance, stores the font, reads the screen size from Storage and configures the
     * shared panel; the other members rely on all of this.
     */
    public GameController(TextRenderer gameFont) {
        instance = this;
        font = gameFont;
        Geometry.init();
        screenWidth = Storage.getWidth();
        screenHeight = Storage.getHeight();
        GameMap.computeLayout();
        panel = new MenuComponent();
        panel.init(1, 3, 3);
        panel.setPadding(5);
        panel.setFonts(font, font, font);
        panel.textColor = 659854;
        dirty = true;
    }

    /**
     * Counts initStep calls: 3 ResultScreen stages, one per BoardScreen slot, 39 unit types, one
     * per levelIds image, then 8 trailing steps. With 4 slots that is 3+4+39+8+8 = 62. Setting
     * currentLevel to -1 marks no level as loaded until initStep 0 records one.
     */
    public static int getInitSteps() {
        TileMap.currentLevel = -1;
        dirty = true;
        return 3 + BoardScreen.slotCount() + 39 + levelIds.length + 8;
    }

    /**
     * Returns 0 when the selected level is already loaded and the result screen is not up, so no
     * loadStep calls are needed; otherwise it returns 5, for actions 0 to 4.
     */
    public static int getLoadSteps() {
        dirty = true;
        return TileMap.currentLevel == BoardScreen.selectedLevel && instance.prevState != 2 ? 0 : 5;
    }

    /**
     * Expects actions 0 to 4 in order: 0 records the level and resets units and tutorial flags, 1
     * loads the tile map, 2 resets the board, 3 closes any popup, and 4 places the camera and
     * commits the start mode.
     */
    public final void loadStep(int action) {
        if (action == 0) {
            menuResult = -1;
            TileMap.currentLevel = BoardScreen.selectedLevel;
            Unit.initAll();
            inSubMenu = false;
            subMenuClosed = true;
            subMenuActive = false;
        } else if (action == 1) {
            TileMap.loadLevel(BoardScreen.selectedLevel);
        } else if (action == 2) {
            BoardScreen.reset();
        } else if (action == 3) {
            closePopup();
        } else if (action == 4) {
            // Same camera placement as the last trailing initStep step; restartLevel and the
            // banner use other offsets.
            GameMap.setFirstColumn((TileMap.rowCount - TileMap.extraColumns) * 24 - 48);
            if (TileMap.extraColumns == 0) {
                Viewport.centerOn(GameMap.firstColumn, 48);
            } else {
                Viewport.centerOn(GameMap.firstColumn, 0);
            }
            needsRepaint = true;
            // chooseStartState picks pendingState and setState(1) prepares the board;
            // applyPendingState then commits the mode at once instead of on the next update.
            chooseStartState();
            BoardScreen.setState(1);
            applyPendingState();
            Storage.clearSoftKeys();
            ResultScreen.outcome = -1;
            frameCounter = 0;
        }
    }

    /**
     * Maps a flat index onto consecutive ranges by subtracting each range's length. With 4 slots,
     * index 10 becomes 10-3 = 7, then 7-4 = 3, which calls Unit.loadTypeData(3).
     */
    public final void initStep(int index) {
        // Index 0 also closes the tutorial (subMenuClosed true), so canEnterSubMenu will not start
        // it after a fresh load.
        if (index == 0) {
            TileMap.currentLevel = BoardScreen.selectedLevel;
            inSubMenu = false;
            subMenuClosed = true;
            subMenuActive = false;
            frameCounter = 0;
        }

        if (index < 3) {
            ResultScreen.load(index);
            return;
        }
        index -= 3;
        int slotCount = BoardScreen.slotCount();
        if (index < slotCount) {
            BoardScreen.loadSprites(index);
            return;
        }
        index -= slotCount;
        if (index < 39) {
            Unit.loadTypeData(index);
            return;
        }
        index -= 39;
        if (index < levelIds.length) {
            images[index] = new Palette(Assets.loadFrames(levelIds[index], false), false);
            return;
        }

        // Of the 8 trailing offsets, 1 to 5 redo the work of loadStep actions 0 to 4 without
        // committing a start mode; offsets 0, 6 and 7 do nothing.
        index -= levelIds.length;

        switch (index) {
            case 1:
                menuResult = -1;
                Unit.initAll();
                break;
            case 2:
                TileMap.loadLevel(BoardScreen.selectedLevel);
                break;
            case 3:
                BoardScreen.reset();
                break;
            case 4:
                closePopup();
                break;
            case 5:
                GameMap.setFirstColumn((TileMap.rowCount - TileMap.extraColumns) * 24 - 48);
                if (TileMap.extraColumns == 0) {
                    Viewport.centerOn(GameMap.firstColumn, 48);
                } else {
                    Viewport.centerOn(GameMap.firstColumn, 0);
                }
                break;
        }

    }

    public static void releaseResources() {
        TileMap.unload();
        BoardScreen.releaseSprites();
        Unit.releaseTables();
        Unit.releasePool();
        ResultScreen.release();
    }

    /**
     * Commits pendingState: 0 may start the tutorial, 1 builds and shows the first banner row, and
     * 2 opens the result screen with a sound chosen by outcome 0 or 1. Then prevState takes the
     * new mode, keys are cleared and soft keys rebuilt.
     */
    private void applyPendingState() {
        switch (pendingState) {
            case 0:
                if (canEnterSubMenu()) {
                    startSubMenu();
                }
                break;
            case 1:
                frameCounter = 0;
                textRow = 0;
                textPhase = 0;
                // All captions are built up front. Kind 0 uses a fixed prefix; kind 1 picks its
                // prefix by rowIndex band (0-2, 3-5, 6-8, 9-11), so rowIndex 4 uses text 65556.
                rowTexts = new String[rowKinds[rowIndex].length];

                for (int i = 0; i < rowKinds[rowIndex].length; ++i) {
                    switch (rowKinds[rowIndex][i]) {
                        case 0:
                            rowTexts[i] = Storage.getText(65554) + ": " + Storage.getText(rowTextIds[rowIndex][i]);
                            break;
                        case 1:
                            if (rowIndex < 3) {
                                rowTexts[i] = Storage.getText(65555) + ": " + Storage.getText(rowTextIds[rowIndex][i]);
                            } else if (rowIndex < 6) {
                                rowTexts[i] = Storage.getText(65556) + ": " + Storage.getText(rowTextIds[rowIndex][i]);
                            } else if (rowIndex < 9) {
                                rowTexts[i] = Storage.getText(65557) + ": " + Storage.getText(rowTextIds[rowIndex][i]);
                            } else {
                                rowTexts[i] = Storage.getText(65558) + ": " + Storage.getText(rowTextIds[rowIndex][i]);
                            }
                            break;
                        case 2:
                            if (rowIndex > 9) {
                                rowTexts[i] = Storage.getText(rowTextIds[rowIndex][i]);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // showMessage must run first because it sets dialogY and panel.height, which the
                // band's start position below uses.
                showMessage(rowTexts[textRow], rowKinds[rowIndex][textRow]);
                // The frame starts a full screen width to the left: a 240 px screen gives
                // -7864320. The band starts with zero height at the dialog's vertical centre.
                textY = -screenWidth << 15;
                scrollY = dialogY + panel.height / 2 << 15;
                slideHeight = 0;

                // slideOffset starts at -width for kind 0 and at twice the width for kind 1; phase
                // 2 counts it to 0 or to width respectively.
                if (rowKinds[rowIndex][textRow] == 0) {
                    slideOffset = textY;
                } else {
                    slideOffset = -textY << 1;
                }
                pendingState = 1;

                // Banner camera target uses rowCount - 5 and subtracts half the screen height,
                // unlike the load and restart targets.
                GameMap.setFirstColumn((TileMap.rowCount - 5 - TileMap.extraColumns) * 24 + 12 + 48 - screenHeight / 2);
                if (TileMap.extraColumns == 0) {
                    Viewport.centerOn(GameMap.firstColumn, 48);
                } else {
                    Viewport.centerOn(GameMap.firstColumn, 0);
                }
                break;

            case 2:
                ResultScreen.open();
                Storage.stopSound();
                if (ResultScreen.outcome == 0) {
                    Storage.playSound(458752, 1);
                } else if (ResultScreen.outcome == 1) {
                    Storage.playSound(458753, 1);
                }
                break;
        }

        // prevState must hold the new mode before refreshSoftKeys runs, because that method
        // switches on it.
        prevState = pendingState;
        pendingState = -1;
        clearKeyState();
        refreshSoftKeys();
    }


    /**
     * Returns 0 normally, or a non-zero code for the caller: 1 when lastKey is 9 outside banner
     * mode, or whatever ResultScreen.update returns.
     */
    public final int update(int deltaMillis) {
        // A pending mode is committed on a call of its own, and no animation advances in that
        // call.
        if (pendingState != -1) {
            applyPendingState();
            return 0;
        }
        if (needsRepaint) {
            refreshSoftKeys();
            needsRepaint = false;
        }
        // Steps only after 16 ms have gathered; a long stall is capped at 333 ms, so one step
        // moves an animation about 250 px at most (333 × 0.75).
        frameAccumulator += deltaMillis;
        if (frameAccumulator < 16) {
            return 0;
        }

        int step = frameAccumulator;
        if (step > 333) {
            step = 333;
        }
        frameAccumulator = 0;

        // ResultScreen owns the frame while it is up; its non-zero result goes straight back to
        // the caller without clearing keys.
        if (prevState == 2) {
            int result = ResultScreen.update(step);
            if (result != 0) {
                return result;
            }
            clearKeyState();
        }

        // A modal dialog blocks everything else, and any confirm bit or recorded lastKey closes
        // it. For messageType 3, lastKey 2 or confirm gives menuResult 0 and lastKey 7 gives 1;
        // any other key closes it without an answer.
        if (messageShown) {
            panel.update(step);
            boolean handled = (keyState & 0x10) != 0 || lastKey > -1;
            if (handled) {
                if ((messageType == 3) && ((lastKey == 2) || ((keyState & 0x10) != 0))) {
                    menuResult = 0;
                } else if ((messageType == 3) && (lastKey == 7)) {
                    menuResult = 1;
                }
                messageShown = false;
                needsRepaint = true;
                if (phase == 1) {
                    phase = 2;
                }
                clearKeyState();
            }
            return 0;
        }


        if (prevState == 1) {

            // lastKey 14 skips the whole banner sequence.
            if (lastKey == 14) {
                returnToMenu();
                if (phase == 1) {
                    phase = 2;
                }
            }

            // On the last row, once it has started to leave, soft keys still shown in slots 1 or 3
            // are cleared.
            if ((rowKinds[rowIndex].length - 1 == textRow) && (textPhase >= 4) && (
                    (Storage.softKeyAt(1) != -1) ||
                            (Storage.softKeyAt(3) != -1))) {
                Storage.clearSoftKeys();
            }

            // Phase 0 slides the frame in. Phase 1 grows the band while its top rises at half
            // speed to dialogY. Phase 2 counts slideOffset to rest, and phase 3 waits for confirm
            // or lastKey 15. Phases 4 and 5 reverse 2 and 1, and phase 6 slides the frame out.
            switch (textPhase) {
                case 0:
                    // With step 16 each call adds 393216 (12 px), so a 240 px frame arrives in 20
                    // steps.
                    textY += 24576 * step;
                    if (textY > 0) {
                        textY = 0;
                        textPhase = 1;
                    }
                    break;
                case 1:
                    scrollY -= 24576 * step / 2;
                    slideHeight += 24576 * step;
                    int limit = dialogY << 15;
                    if (scrollY < limit) {
                        scrollY = limit;
                        // Snapped to the exact panel height, since the last growth step
                        // overshoots.
                        slideHeight = panel.height << 15;
                        textPhase = 2;
                    }
                    break;
                case 2:
                    if (rowKinds[rowIndex][textRow] == 0) {
                        slideOffset += 24576 * step;
                        if (slideOffset > 0) {
                            slideOffset = 0;
                            textPhase = 3;
                            refreshSoftKeys();
                        }
                    } else {
                        slideOffset -= 24576 * step;
                        if (slideOffset < (screenWidth << 15)) {
                            slideOffset = screenWidth << 15;
                            textPhase = 3;
                            refreshSoftKeys();
                        }
                    }
                    break;
                case 3:
                    panel.update(step);
                    if (((keyState & 0x10) != 0) || ((lastKey == 15))) {
                        textPhase = 4;
                        if (phase == 1) {
                            phase = 2;
                        }
                        refreshSoftKeys();
                    }
                    break;
                case 4:
                    if (rowKinds[rowIndex][textRow] == 0) {
                        slideOffset -= 24576 * step;
                        if (slideOffset < -(screenWidth << 15)) {
                            textPhase = 5;
                        }
                    } else {
                        slideOffset += 24576 * step;
                        if (slideOffset > (screenWidth << 15) * 2) {
                            textPhase = 5;
                        }
                    }
                    break;

                case 5:
                    scrollY += 24576 * step / 2;
                    slideHeight -= 24576 * step;
                    if (slideHeight <= 0) {
                        slideHeight = 0;
                        scrollY = dialogY + panel.height / 2 << 15;
                        // Each further row reuses phases 1 to 5 with a collapsed band and a new
                        // caption; after the last row, phase 6 removes the frame.
                        if (textRow < rowKinds[rowIndex].length - 1) {
                            ++textRow;
                            showMessage(rowTexts[textRow], rowKinds[rowIndex][textRow]);
                            if (rowKinds[rowIndex][textRow] == 0) {
                                slideOffset = -screenWidth << 15;
                            } else {
                                slideOffset = (screenWidth << 15) * 2;
                            }
                            textPhase = 1;
                        } else {
                            textPhase = 6;
                        }
                    }
                    break;
                case 6:
                    textY -= 24576 * step;
                    // returnToMenu sets pendingState and applies it at once, so banner mode ends
                    // in this same call.
                    if (textY < -screenWidth << 15) {
                        returnToMenu();
                    }
                    break;
            }

            if (menuMode == 1 && frameCounter < 15) {
                ++frameCounter;
            }


        }
        else {
            // lastKey 9 returns 1 to the caller before any play update runs.
            if (lastKey == 9) {
                clearKeyState();
                return 1;
            }
            if (inSubMenu) {
                // During the first step of tutorial 0, a board in state 4 is held inactive;
                // advanceSubMenu turns it back on at later steps.
                if (subMenuIndex == 0 && subIndex == 0 && BoardScreen.state == 4) {
                    BoardScreen.active = false;
                    BoardScreen.drawOverlay = false;
                }

                // lastKey 14 aborts the tutorial and releases its music Palette.
                if (lastKey == 14) {
                    endSubMenu();
                }
                // The first two tutorial steps keep waves stopped.
                if (subIndex < 2) {
                    WaveDirector.active = false;
                }

                // Same phases and speeds as the banner but with one dialog per step. Phase 3 also
                // restores BoardScreen.resumeState, and phase 6 ends in 7 and moves to the next
                // step.
                switch (subPhase) {
                    case 0:
                        subY += 24576 * step;
                        if (subY > 0) {
                            subY = 0;
                            subPhase = 1;
                        }
                        break;
                    case 1:
                        subX -= 24576 * step / 2;
                        subHeight += 24576 * step;
                        int limit = dialogY << 15;
                        if (subX < limit) {
                            subX = limit;
                            subHeight = panel.height << 15;
                            subPhase = 2;
                        }
                        break;
                    case 2:
                        subOffset += 24576 * step;
                        if (subOffset > 0) {
                            subOffset = 0;
                            subPhase = 3;
                            refreshSoftKeys();
                        }
                        break;
                    case 3:
                        panel.update(step);
                        if (((keyState & 0x10) != 0) || ((lastKey == 15))) {
                            subPhase = 4;
                            BoardScreen.setState(BoardScreen.resumeState);
                            clearKeyState();
                            refreshSoftKeys();
                            if (phase == 1) {
                                phase = 2;
                            }
                        }
                        break;
                    case 4:
                        subOffset -= 24576 * step;
                        if (subOffset < -(screenWidth << 15)) {
                            subPhase = 5;
                        }
                        break;
                    case 5:
                        subX += 24576 * step / 2;
                        subHeight -= 24576 * step;
                        if (subHeight <= 0) {
                            subHeight = 0;
                            subX = dialogY + panel.height / 2 << 15;
                            subPhase = 6;
                        }
                        break;
                    case 6:
                        subY -= 24576 * step;
                        if (subY < -screenWidth << 15) {
                            subPhase = 7;
                            refreshSoftKeys();
                            advanceSubMenu(true);
                        }
                        break;
                    // Captions that fit stay centred. A wider one holds 2500 ms at x 0, then moves
                    // left 1638400/1000 fixed-point units per ms (50 px/s). It wraps to the right
                    // edge once it is fully off-screen.
                    case 7:
                        if (subTextWidth <= Storage.getWidth()) {
                            break;
                        }
                        if (subTimer > 0) {
                            subTimer -= step;
                            break;
                        }

                        // With step 20 this moves 32768, which is one pixel.
                        subTextX -= step * 1638400 / 1000;
                        if ((subTextX >> 15) + subTextWidth <= 0) {
                            subTextX = screenWidth << 15;
                        }

                        break;
                }
            }
            // Map and board advance in play mode. The loss check comes before the win check, so a
            // level that is both lost and done counts as lost.
            if (prevState < 2) {
                GameMap.update(step);
                BoardScreen.update(step);
                if (!(popupState == -1 && ResultScreen.outcome == -1)) {
                } else {
                    if (GameMap.isLost()) {
                        openPopup(Storage.getText(75), 2);
                        ResultScreen.outcome = 1;
                        GameMap.effectsEnabled = false;
                        BoardScreen.active = false;
                        BoardScreen.drawOverlay = false;

                    } else if (GameMap.isDone()) {
                        openPopup(Storage.getText(74), 1);
                        ResultScreen.progressed = 1;

                        // progressed stays 1 only when this is the chapter's latest unlocked
                        // level: chapter 1 with unlockedLevel[1] = 3 needs level 13.
                        if (TileMap.currentLevel != GameScreen.unlockedLevel[GameScreen.chapter] + GameScreen.chapter * 10) {
                            ResultScreen.progressed = 0;
                        }

                        GameMap.effectsEnabled = false;
                        BoardScreen.active = false;
                        BoardScreen.drawOverlay = false;
                        ResultScreen.outcome = 0;
                    }
                    if (ResultScreen.outcome != -1) {
                        needsRepaint = true;
                    }
                }

                // popupHeld pins the timer at 101 so the text keeps painting; otherwise the popup
                // closes after 2500 ms.
                if (!(popupState > -1)) {
                } else {
                    if (!(popupState == 2)) {
                    } else {
                        if (!(!popupHeld)) {
                            popupTimer = 101;
                        } else {
                            popupTimer += step;
                            if (!(popupTimer >= 2500)) {
                            } else {
                                popupTimer = 0;
                                popupState = -1;
                            }
                        }
                    }
                    // Once the popup closes, a loss goes straight to the result screen. A win
                    // first checks canEnterSubMenuFor(1) for an ending banner; that call also sets
                    // menuMode, so returnToMenu later opens the result screen.
                    if (!(popupState == -1)) {
                    } else {
                        if (!(popupKind == 1)) {
                            if (!(popupKind == 2)) {
                            } else {
                                pendingState = 2;
                                BoardScreen.drawOverlay = false;
                                applyPendingState();
                            }
                        } else {
                            if (!canEnterSubMenuFor(1)) {
                                if (!canEnterSubMenuFor(2)) {
                                    pendingState = 2;
                                    BoardScreen.drawOverlay = false;
                                    applyPendingState();
                                } else {
                                    pendingState = 1;
                                }
                            } else {
                                pendingState = 1;
                            }
                        }
                    }
                }


            }
        }

        // Keys are consumed on every stepped frame, whether or not anything used them.
        clearKeyState();

        return 0;
    }

    /**
     * Draws back to front: board and result popup first, then the banner or result screen, then
     * the tutorial overlay, and any modal dialog on top.
     */
    public final void paint(Graphics graphics) {

        // draw white background
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // draw the page
        if (!messageShown || dirty) {
            GameMap.paint(graphics);
            BoardScreen.paint(graphics);

            if (!(popupState == 2)) {
            } else if (!(prevState != 1)) {
            } else {
                if (popupKind == 4) {
                    MenuComponent.fillGradient(graphics, popupX, popupY, popupWidth, popupHeight, 0x0C2E67, 0x3D65A9, 1);
                } else {
                    MenuComponent.fillGradient(graphics, popupX, popupY, popupWidth, popupHeight, 0x03354B, 0x068BB0, 1);
                }
                Geometry.drawFrame(graphics, popupX, popupY, popupWidth, popupHeight);
                // Text waits until the popup has been up over 100 ms; each wrapped line is centred
                // on its own.
                if (popupState == 2 && popupTimer > 100) {
                    int linesCount = wrappedLines.length;
                    int y = popupY + 3;
                    for (int i = 0; i < linesCount; ++i) {
                        int x = (screenWidth - font.stringWidth(wrappedLines[i])) / 2;
                        font.drawString(graphics, wrappedLines[i], x, y, 0x14);
                        y += font.getHeight();
                    }
                }
            }
        }

        if (prevState == 1) {

            int slideH = slideHeight >> 15;
            int scrollOff = scrollY >> 15;
            int textOff = textY >> 15;

            if (slideH > 1) {
                if (messageType == 0) {
                    MenuComponent.fillGradient(graphics, 0, scrollOff, screenWidth, slideH, 0x0C2E67, 0x3D65A9, 1);
                } else {
                    MenuComponent.fillGradient(graphics, 0, scrollOff, screenWidth, slideH, 0x790606, 0xCA0000, 1);
                }
            }

            // The frame is 40 px wider than the screen and starts 20 px left of textOff, so at
            // textOff 0 its side edges lie off-screen.
            Geometry.drawFrame(graphics, textOff - 20, scrollOff, screenWidth + 40, slideH);

            // Panel text appears only while the banner waits for input.
            if (textPhase == 3) {
                panel.paint(graphics, dialogX, dialogY);
            }

        } else {
            if (prevState == 2) {
                ResultScreen.paint(graphics);
            }
        }

        if (inSubMenu) {
            if (subPhase == 7 && subTextWidth > -1) {

                // The caption band is centred above the bottom panel and raised to end 4 px above
                // the home cell's limit. With height 320, panel 40 and font 16, y = 132; a limit
                // of 140 moves it up by 12 to 120.
                int h = font.getHeight();
                int y = Storage.getHeight() - BoardScreen.panelHeight - h >> 1;
                int lim = GameMap.indexToScreenY(BoardScreen.homeCell) - 12;
                if (y + h >= lim) {
                    y -= y + h - lim + 4;
                }

                Geometry.drawFrame(graphics, -20, y, screenWidth + 40, h);
                MenuComponent.fillGradient(graphics, 0, y, screenWidth, h, 0x0C2E67, 0x3D65A9, 1);
                font.drawString(graphics, subMenuTexts[subIndex], subTextX >> 15, y, 0x14);

            } else {

                int h = subHeight >> 15;
                int scrollOff = subX >> 15;
                int textOff = subY >> 15;

                if (h > 1) {
                    if (messageType == 0) {
                        MenuComponent.fillGradient(graphics, 0, scrollOff, screenWidth, h, 0x0C2E67, 0x3D65A9, 1);
                    } else {
                        MenuComponent.fillGradient(graphics, 0, scrollOff, screenWidth, h, 0x790606, 0xCA0000, 1);
                    }
                }

                Geometry.drawFrame(graphics, textOff - 20, scrollOff, screenWidth + 40, h);

                if (subPhase == 3) {
                    panel.paint(graphics, dialogX, dialogY);
                }
            }
        }

        if (messageShown) {
            paintDialog(graphics);
        }
    }

    /**
     * Shows the selected level's hint once per hint index. Nothing happens when the level has none
     * (negative index) or the flag is already set; index 6 is only marked.
     */
    public static void showNewDefenderHint() {
        byte index;
        if (((index = LevelTable.hintIds[BoardScreen.selectedLevel]) <= -1) || unlockedFlags[index]) {

        } else {
            if (index == 6) {
            } else {
                showDialog(Storage.getText(64), Storage.getText(textIds[index]), images[index]);
            }
            unlockedFlags[index] = true;
        }
    }

    /**
     * Lays the shared panel out as a caption-only dialog and stores the type as messageType. It
     * leaves messageShown unchanged, so banner and tutorial text never enter the modal branch of
     * update.
     */
    private static void showMessage(String s, int type) {
        panel.setTitle(null, (Palette) null, 3);
        panel.addOption(0, 1, s, (Palette) null, 0);
        panel.addOption(1, 1, null, (Palette) null, 0);
        panel.addOption(2, 1, null, (Palette) null, 0);
        // On a 240×320 screen the width is 216 and x is 12. The height is the larger of a quarter
        // screen or two palette rows plus two font lines, then fitted to the text.
        int dialogW = screenWidth * 9 / 10;
        panel.setSize(dialogW, screenHeight, false);
        int desiredH = Math.max(screenHeight / 4, (MenuComponent.defaultPalette.height() << 1) + (font.getHeight() << 1));
        int dialogH = panel.fitHeight(dialogW, desiredH);
        dialogX = (screenWidth - dialogW) / 2;
        dialogY = screenHeight - dialogH >> 1;
        // If the bottom would fall below the bottom inset, the dialog shifts up so it ends exactly
        // at the inset.
        if (dialogY + dialogH > screenHeight - Storage.getBottomInset()) {
            dialogY -= dialogY + dialogH - (screenHeight - Storage.getBottomInset());
        }

        panel.setSize(dialogW, dialogH, false);
        AppMain.canvas.invalidate();
        needsRepaint = true;
        messageType = type;
        clearKeyState();
    }

    public static void showDialog(String title, String body) {
        showDialog(title, body, null);
    }

    /**
     * Full-screen modal: the panel is sized with a frame margin top and bottom, but bounded to the
     * whole screen at 0,0. messageType -1 makes refreshSoftKeys offer a single dismiss key.
     */
    private static void showDialog(String title, String subtitle, Palette image) {
        panel.setTitle(title, (Palette) null, 3);
        if (image != null) {
            panel.addOption(0, 1, " ", (Palette) null, 0);
        } else {
            panel.addOption(0, 1, null, (Palette) null, 0);
        }
        panel.addOption(1, 1, null, image, 0);
        panel.addOption(2, 1, subtitle, (Palette) null, 0);

        int dialogW = screenWidth;
        int dialogH = screenHeight - (Geometry.frameSize() << 1);

        panel.setSize(dialogW, dialogH, false);

        dialogW = screenWidth;
        dialogH = screenHeight;

        dialogX = (screenWidth - dialogW) / 2;
        dialogY = (screenHeight - dialogH) / 2;

        panel.setBounds(dialogX, dialogY, dialogW, dialogH);
        AppMain.canvas.invalidate();
        needsRepaint = true;
        messageShown = true;
        messageType = -1;
    }

    /**
     * The result screen takes all keys while it is up. The panel receives keys during a dialog, a
     * banner or tutorial phase 3, and the board during play when no dialog is up and the tutorial
     * is absent or in caption phase 7.
     */
    public final void onKeyAction(int keyCode, int eventType) {
        if(prevState == 2 ) {
            ResultScreen.handleKey(keyCode, eventType);
            return;
        }
        if (messageShown || (prevState == 1) || (inSubMenu && subPhase == 3)) {
            panel.handleKey(keyCode, eventType);
        }
        if (!messageShown && (prevState == 0) && (!inSubMenu || (inSubMenu && subPhase == 7))) {
            BoardScreen.handleKey(keyCode, eventType);
        }
        // eventType 0 sets and 1 clears the bit mapped from the key's action; unmapped actions
        // have mask 0 and change nothing. eventType 3 only records lastKey.
        if (eventType == 0 || eventType == 1) {
            int actionId = Storage.getKeyAction(keyCode);
            int mask = 0;
            switch (actionId) {
                case 50:
                    mask = 4;
                    break;
                case 52:
                    mask = 1;
                    break;
                case 53:
                    mask = 16;
                    break;
                case 54:
                    mask = 2;
                    break;
                case 56:
                    mask = 8;
                    break;
                case 42:
                    mask = 64;
                    break;
            }

            if (eventType == 0) {
                keyState |= mask;
            } else {
                keyState &= ~mask;
            }
        } else if (eventType == 3) {
            lastKey = keyCode;
        }
    }

    public static void saveDisabledFlag() {
        GameScreen.saveDisabled = true;
    }

    /**
     * Forces a full redraw and marks both board HUD areas dirty, dropping any pending key input.
     */
    public static void refreshScreen() {
        clearKeyState();
        needsRepaint = true;
        AppMain.canvas.invalidate();
        BoardScreen.dirtyHud = true;
        BoardScreen.dirtyScore = true;
    }

    /**
     * Resets the level in place without reloading the map. The order matters: pools and occupancy
     * go first, then board, waves and map, before the camera and start mode.
     */
    public final void restartLevel() {
        Unit.linkPool();
        TileMap.resetOccupancy();
        BoardScreen.startLevel();
        WaveDirector.resetWave();
        GameMap.reset();
        // Unlike loadStep, the restart target adds 48 plus half the screen height instead of
        // subtracting 48.
        GameMap.setFirstColumn((TileMap.rowCount - TileMap.extraColumns) * 24 + 48 + screenHeight / 2);
        if (TileMap.extraColumns == 0) {
            Viewport.centerOn(GameMap.firstColumn, 48);
        } else {
            Viewport.centerOn(GameMap.firstColumn, 0);
        }
        inSubMenu = false;
        // Clearing subMenuClosed lets canEnterSubMenu start the tutorial again on restart, while
        // loading sets it to true.
        subMenuClosed = false;
        subMenuActive = false;
        closePopup();
        ResultScreen.outcome = -1;
        chooseStartState();
        BoardScreen.setState(1);
        applyPendingState();
        Storage.clearSoftKeys();
        frameCounter = 0;
    }

    /**
     * Starts with the opening banner when the level has one for mode 0, otherwise with play; the
     * call also leaves menuMode at 0.
     */
    public final void chooseStartState() {
        if (canEnterSubMenuFor(0)) {
            pendingState = 1;
        } else {
            pendingState = 0;
        }
        BoardScreen.dirtyHud = true;
        BoardScreen.dirtyScore = true;
    }

    public static void clearKeyState() {
        lastKey = -1;
        keyState = 0;
    }

    /**
     * Soft keys follow the current mode. In play they come from the board HUD unless a dialog or
     * tutorial dialog is up; messageType 3 gets ids 2 and 7, matching the answers update checks.
     * Banners offer skip (14) when there are several rows and confirm (15) in phase 3.
     */
    private void refreshSoftKeys() {
        Storage.clearSoftKeys();
        switch (prevState) {
            case 0:
                if (!messageShown && (!inSubMenu || subPhase >= 7)) {
                    BoardScreen.refreshHud();
                } else {
                    if (messageType == 3) {
                        Storage.setSoftKey(2, 1);
                        Storage.setSoftKey(7, 3);
                    } else if (messageType == -1) {
                        Storage.setSoftKey(1, 1);
                    } else {
                        Storage.setSoftKey(15, 1);
                    }
                }
                break;
            case 1:
                if (rowKinds[rowIndex].length > 1) {
                    Storage.setSoftKey(14, 3);
                }
                if (textPhase == 3) {
                    Storage.setSoftKey(15, 1);
                }
                break;
            case 2:
                ResultScreen.refreshSoftKeys();
                break;
        }
    }

    /**
     * Ignored while a popup is already up. The popup is full width and as tall as its wrapped
     * lines plus 6 px. It is centred above the bottom panel, which counts only when panelY is
     * on-screen, then raised 24 px. Two 16 px lines on a 320 screen with a 40 px panel give height
     * 38 and y 97.
     */
    public static void openPopup(String s, int idx) {
        if (popupState != -1) {
            return;
        }

        popupWidth = screenWidth;
        wrappedLines = MenuComponent.wrapText(s, font, popupWidth);
        popupState = 2;
        popupHeight = wrappedLines.length * font.getHeight() + 6;
        popupX = (screenWidth - popupWidth) / 2;

        int panelBottom = BoardScreen.panelHeight;
        if (BoardScreen.panelY >= screenHeight) {
            panelBottom = 0;
        }
        popupY = ((screenHeight - panelBottom - popupHeight) / 2);
        popupY -= 24;
        popupKind = idx;
    }

    public static void closePopup() {
        popupState = -1;
        popupHeld = false;
    }

    /**
     * From an opening banner (menuMode 0) play starts; after a win banner (menuMode 1 or 2) the
     * result screen opens. The choice is applied at once.
     */
    private void returnToMenu() {
        pendingState = 0;
        if (menuMode == 2 || menuMode == 1) {
            pendingState = 2;
            BoardScreen.drawOverlay = false;
        }
        applyPendingState();
    }

    /**
     * Always stores mode in menuMode, even when it returns false. It returns true only when the
     * selected level is a storyLevels entry at a position tied to the mode, and sets rowIndex.
     * Level 19 is position 5, true for mode 1; mode 2 matches no position.
     */
    private static boolean canEnterSubMenuFor(int mode) {
        menuMode = mode;
        for (int i = 0; i < storyLevels.length; ++i) {
            if (BoardScreen.selectedLevel == storyLevels[i]) {
                if ((mode == 0) && (i == 0 || i == 3 || i == 6 || i == 9)
                    || (mode == 1) && (i == 2 || i == 5 || i == 8 || i == 11)
                ) {
                    rowIndex = i;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Builds all caption texts of the current tutorial, loads its music Palette for tutorial 0 if
     * it is not yet loaded, and enters step 0.
     */
    private void startSubMenu() {
        subIndex = -1;
        int textCount = subMenuTextIds[subMenuIndex].length;
        if (subMenuIndex == 0 && music == null) {
            music = new Palette(Assets.loadFrames(589828, true), true);
        }
        subMenuTexts = new String[textCount];
        for (int i = 0; i < textCount; ++i) {
            if (subMenuModes[subMenuIndex][i] == 0) {
                subMenuTexts[i] = Storage.getText(65554) + ": " + Storage.getText(subMenuTextIds[subMenuIndex][i]);
            } else {
                subMenuTexts[i] = Storage.getText(subMenuTextIds[subMenuIndex][i]);
            }
        }
        // advanceSubMenu must run before the start values, because its showMessage call sets the
        // dialogY and panel.height that subX uses.
        advanceSubMenu(true);
        subY = -screenWidth << 15;
        subX = dialogY + panel.height / 2 << 15;
        subHeight = 0;
        subOffset = subY;
        WaveDirector.active = false;
        subMenuActive = true;
    }

    /**
     * Moves to the next or previous step and sets subPhase from subMenuModes; past the last step
     * the tutorial ends. Mode 0 steps lay out an animated dialog, the other steps a caption.
     */
    public static void advanceSubMenu(boolean forward) {
        
        if (forward) {
            ++subIndex;
        } else {
            --subIndex;
        }
        
        if ((subMenuIndex != 0 || subIndex != 0) && BoardScreen.state == 4) {
            BoardScreen.active = true;
            BoardScreen.drawOverlay = true;
        }

        if (subIndex < subMenuModes[subMenuIndex].length) {
            subPhase = subMenuModes[subMenuIndex][subIndex];
            if (subPhase == 0) {
                showMessage(Storage.getText(subMenuTextIds[subMenuIndex][subIndex]), 0);
            } else {
                if (subPhase == -1) {
                    subTextWidth = -1;
                } else {
                    subTextWidth = font.stringWidth(subMenuTexts[subIndex]);
                }
                // A too-wide caption starts at x 0 after a 2500 ms wait. Otherwise it is centred:
                // a 100 px caption on a 240 px screen sits at x 70.
                if (subTextWidth > Storage.getWidth()) {
                    subTextX = 0;
                    subTimer = 2500;
                } else {
                    subTextX = screenWidth / 2 - subTextWidth / 2 << 15;
                    subTimer = 0;
                }
            }
        } else {
            endSubMenu();
        }
    }

    /**
     * Releases the tutorial music and clears all three tutorial flags.
     */
    private static void endSubMenu() {
        if (music != null) {
            music.release();
            music = null;
        }
        inSubMenu = false;
        subMenuClosed = true;
        subMenuActive = false;
    }

    /**
     * Clears inSubMenu and subMenuIndex. It returns true when the selected level is a tutorial
     * level and the tutorial has not been closed, and then stops waves for the first two steps.
     */
    private static boolean canEnterSubMenu() {
        inSubMenu = false;
        subMenuIndex = -1;

        for (int i = 0; i < tutorialLevels.length; ++i) {
            if (tutorialLevels[i] == BoardScreen.selectedLevel && !subMenuClosed) {
                subMenuIndex = i;
                if (subIndex < 2) {
                    WaveDirector.active = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The header gradient is drawn only when the panel has a header; under it go a 2 px white line
     * and a 1 px black line on its lower half. The body gradient fills the rest, then the frame
     * and the panel contents are drawn.
     */
    public static void paintDialog(Graphics graphics) {
        int x = dialogX;
        int y = dialogY;
        int width = panel.width;
        int height = panel.height;
        int headerH = panel.headerHeight;

        if (headerH > 0) {
            MenuComponent.fillGradient(graphics, x, y, width, headerH, 0xA2B842, 0x6C7D1F, 1);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x, y + headerH, width, 2);
            graphics.setColor(0);
            graphics.fillRect(x, y + headerH + 1, width, 1);
        }
        MenuComponent.fillGradient(graphics, x, y + headerH + 2, width, height - headerH - 2, 0x112000, 0x556310, 1);
        Geometry.drawFrame(graphics, x, y, width, height);
        panel.paint(graphics, dialogX, dialogY);
    }

    /**
     * Resets the hint flags for a new save; the length of 8 must match saveUnlocks and
     * loadUnlocks.
     */
    public static void initUnlocks() {
        unlockedFlags = new boolean[8];
        for (int i = 0; i < 8; ++i) {
            unlockedFlags[i] = false;
        }
        unlockedFlags[3] = true; // hint 3 counts as already shown
    }

    /**
     * Writes the 8 flags in index order; loadUnlocks reads the same count and order, so the two
     * must change together.
     */
    public static void saveUnlocks(DataOutputStream out)
            throws IOException {
        for (int i = 0; i < 8; ++i) {
            out.writeBoolean(unlockedFlags[i]);
        }
    }

    /**
     * Allocates a new array before reading, so it works whether or not initUnlocks ran first.
     */
    public static void loadUnlocks(DataInputStream in)
            throws IOException {
        unlockedFlags = new boolean[8];
        for (int i = 0; i < 8; ++i) {
            unlockedFlags[i] = in.readBoolean();
        }
    }
}
