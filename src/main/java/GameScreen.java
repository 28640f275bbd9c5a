/*
 * Bridges a screen/menu framework to the game: it persists progress in a "gamedata" record and
 * sound and link state in a "settings" record, routes each screen id to the component that
 * updates, paints and takes keys for it, and picks background music per screen. changeState
 * records the screen being entered and restarts music when needed, handleKeyEvent is then called
 * with the same screen id and an elapsed amount and returns a code, paint draws, and
 * handleEventState forwards key events. Resources are built in numbered steps by initScreen and
 * handleLoad and freed by releaseScreen. The public static progress fields are shared with other
 * screens and are written by saveGame and read back by loadGame in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Stage within the current chapter; changeState clamps it to 0..9, so handleCommand can form a
     * level number as chapter * 10 + stage.
     */
    public static int stage;
    /**
     * Furthest stage reached in each of the four chapters, indexed by chapter and saved in order
     * by saveGame.
     */
    public static int[] unlockedLevel = new int[4];
    public static int chapter;
    public static int coins;
    /**
     * Forty persistent booleans, saved and loaded one after another and cleared by resetGame.
     */
    public static boolean[] flags = new boolean[40];
    /**
     * resetGame sets this to 1; checkFlag(53) tests it for -1.
     */
    public static int difficulty;
    
    private MenuController dialogPanel;
    private GameController actionView;
    
    private TextRenderer font;
    private TextRenderer labelFont;
    private TextRenderer activeFont;
    private TextRenderer baseFont;
    private boolean fontLoaded;
    /**
     * Screen id last entered through changeState; handleKeyEvent asks for a repaint on every tick
     * unless this is 31.
     */
    private static int currentScreen;
    /**
     * Music id currently playing; -1 makes the next updateMusic call start its track even if the
     * id is the same as before.
     */
    private int currentMusic;
    private int previousScreen;
    /**
     * Counts down by the elapsed amount in handleKeyEvent; when it reaches zero the overlay is
     * closed.
     */
    private int overlayTimer;
    private MenuComponent overlay;
    /**
     * Countdown for screen 25, which returns -2 once this drops below zero.
     */
    private int timeLeft;
    private Palette animation;
    private String[] helpLines;
    /**
     * Ring buffer of the last cheatKeys.length key actions on the main menu; keyIndex counts keys
     * and picks the slot to write.
     */
    private int[] keyHistory;
    private int keyIndex;
    private MenuComponent panel;
    /**
     * Set by requestReset and consumed by the next handleKeyEvent call.
     */
    private boolean pendingReset;
    private boolean isSpecialMode;
    /**
     * Set when the skip key is pressed on screens 24, 25 or 39; the next tick of screen 24 or 25
     * then returns -2.
     */
    private boolean skipInput;
    /**
     * True after a link was handed to the platform; while true, music is left unchanged on moves
     * into or out of screen 27.
     */
    private boolean linkPending;
    private boolean hasLinks;
    private boolean hasLanguageOption;
    private boolean extraEnabled;
    /**
     * Makes the next handleKeyEvent call return 0 without doing anything else.
     */
    private boolean skipNext;
    /**
     * Stored in byte 3 of the settings record; it decides whether main-menu option 1 or option 7
     * is shown.
     */
    private boolean linksVisited;
    /**
     * Gate whose link state 4 turns on isSpecialMode and also stops saveGame from writing.
     */
    private UpgradeGate messageBox;
    // key sequence that opens the hidden overlay on the main menu
    private static final int[] cheatKeys = { 57, 50, 55, 55 };
    public static boolean saveDisabled;
    
    /**
     * The order matters: loadGame fills the static progress fields before the settings record
     * restores sound level and linksVisited. If the font cannot be created the exception is
     * ignored and font stays null.
     */
    public GameScreen(final DCWars wars, final TextRenderer labelFont, final TextRenderer secondaryFont, final TextRenderer baseFont) {
        timeLeft = 5000;
        isSpecialMode = false;
        currentMusic = -1;
        actionView = new GameController(baseFont);
        this.baseFont = baseFont;
        this.labelFont = labelFont;
        hasLinks = (Storage.getText(5) != null);
        hasLanguageOption = (Storage.getText(23) != null);
        messageBox = Storage.getUpgradeGate();
        isSpecialMode = (messageBox.getLinkState() == 4);
        extraEnabled = messageBox.handleKey(2);
        try {
            font = new TextRenderer(Font.getFont(32, 0, 8), 0, -1);
        }
        catch (IOException ex) {}
        loadGame();
        currentMusic = -1;
        final byte[] settings;
        if ((settings = Storage.readRecord("settings")) != null) {
            linksVisited = (settings[3] == 1);
            Storage.setSoundLevel(settings[0]);
        }
        // The two-frame palette is shared by all MenuComponents and is only built by the first
        // GameScreen.
        if (MenuComponent.defaultPalette == null) {
            MenuComponent.defaultPalette = new Palette(Assets.loadFrames(new int[] { 589837, 589838 }, true), false);
        }
    }
    
    /**
     * Defers the reset to the next handleKeyEvent call, which can then decide by screen whether to
     * return 9 at once.
     */
    public final void requestReset() {
        pendingReset = true;
        currentMusic = -1;
    }
    
    public final int handleKeyEvent(final int event, int amount) {
        // Keep repainting while the game controller is changing state, a message is shown, or a
        // sub menu is in an early phase.
        if (actionView.prevState != 0 || GameController.messageShown || (GameController.inSubMenu && GameController.subPhase < 7)) {
            AppMain.needsRepaint = true;
        }
        if (currentScreen != 31) {
            AppMain.needsRepaint = true;
        }
        if (skipNext) {
            skipNext = false;
            return 0;
        }
        // On screen 31 with the controller idle and no message, a pending reset ends with 9;
        // otherwise music is cleared and the controller phase set to 1.
        if (pendingReset) {
            pendingReset = false;
            if (event == 31 && actionView.prevState == 0 && !GameController.messageShown) {
                return 9;
            }
            currentMusic = -1;
            GameController.phase = 1;
        }
        // Phase 2 asks for music to be chosen again for this screen; updateMusic sets phase back
        // to 0, so this happens once per request.
        if (GameController.phase == 2) {
            updateMusic(event);
        }
        // Each case returns a result when its screen is done, or breaks to run the overlay timer
        // and return -1, meaning no change.
        switch (event) {
            default: {
                break;
            }
            case 25: {
                if (skipInput) {
                    return -2;
                }
                timeLeft -= amount;
                if (timeLeft < 0) {
                    return -2;
                }
                break;
            }
            case 24: {
                if (skipInput || animation.isFinished()) {
                    skipInput = false;
                    return -2;
                }
                animation.update(amount);
                break;
            }
            case 41:
            case 40: {
                final int update;
                // A nonzero result from the dialog controller is passed up; result 7 also calls
                // getLoadSteps first.
                if ((update = dialogPanel.update(amount)) != 0) {
                    if (update == 7) {
                        actionView.getLoadSteps();
                    }
                    return update;
                }
                break;
            }
            case 26:
            case 27: {
                AppMain.needsRepaint = true;
                // counter drives the arrow bobbing drawn in paint.
                LinkMenu.counter += amount;
                // 0: keep showing, 1: link opened, 2: leave the link screen
                int http = 0;
                // With no links at all the screen is left right away.
                if (LinkMenu.links.length == 0) {
                    http = 2;
                }
                else {
                    MenuComponent menu = null;
                    // index 0 and up selects a link page, -1 the fallback page shown when the
                    // platform refuses a link, and -2 the page for a "nolink" entry.
                    if (LinkMenu.index >= 0) {
                        menu = LinkMenu.menus[LinkMenu.index];
                    }
                    else if (LinkMenu.index == -1) {
                        menu = LinkMenu.fallbackMenu;
                    }
                    else if (LinkMenu.index == -2) {
                        menu = LinkMenu.noLinkMenu;
                    }
                    // If the page shown is not the selected one (first tick, or after left/right
                    // changed index), switch to it first and update it from the next tick.
                    if (LinkMenu.current != null && LinkMenu.current == menu) {
                        final int[] array;
                        if ((array = LinkMenu.current.update(amount)) != null) {
                            // A negative state means the fallback or no-link page is showing: from
                            // the no-link page the user returns to the link page saved in
                            // savedIndex, from the fallback page the screen is left.
                            if (LinkMenu.state < 0) {
                                if (LinkMenu.state == -2) {
                                    LinkMenu.index = LinkMenu.savedIndex;
                                }
                                else {
                                    http = 2;
                                }
                            }
                            else if (array[1] == LinkMenu.openCommand) {
                                // The open command on page state uses the link with the same
                                // index; "nolink" goes to the no-link page, a link the platform
                                // accepts ends the screen as opened, and a refused one goes to the
                                // fallback page.
                                LinkMenu.currentLink = LinkMenu.links[LinkMenu.state];
                                if (LinkMenu.currentLink.equals("nolink")) {
                                    LinkMenu.savedIndex = LinkMenu.state;
                                    LinkMenu.index = -2;
                                }
                                else if (AppMain.platformRequest(LinkMenu.currentLink)) {
                                    http = 1;
                                }
                                else {
                                    LinkMenu.index = -1;
                                }
                            }
                            else {
                                http = 2;
                            }
                        }
                    }
                    else {
                        LinkMenu.state = LinkMenu.index;
                        (LinkMenu.current = menu).refresh();
                    }
                    // On leaving, all LinkMenu pages, arrows and soft keys are cleared so the next
                    // visit starts over from page 0.
                    if (http != 0) {
                        LinkMenu.state = 0;
                        LinkMenu.index = 0;
                        Storage.clearSoftKeys();
                        LinkMenu.current = null;
                        LinkMenu.menus = null;
                        LinkMenu.fallbackMenu = null;
                        LinkMenu.noLinkMenu = null;
                        LinkMenu.leftArrow = null;
                        LinkMenu.rightArrow = null;
                    }
                }
                if (http != 0) {
                    // -3 is returned both ways; linkPending records whether a link was opened so
                    // music is left alone on the way out.
                    linkPending = (http == 1);
                    return -3;
                }
                break;
            }
            case 28:
            case 29:
            case 30:
            case 32:
            case 33: {
                final int handleKeyStatus;
                // A nonzero gate status ends these screens; status 4 turns on special mode, and
                // screen 30 alone returns -3 instead of -2.
                if ((handleKeyStatus = messageBox.update(amount)) != 0) {
                    isSpecialMode = (handleKeyStatus == 4);
                    if (event == 30) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 31: {
                final int handleAction;
                // Result 1 from the game controller is mapped to 9, and results 12 and 13 save
                // progress before being passed up.
                if ((handleAction = actionView.update(amount)) == 1) {
                    return 9;
                }
                if (handleAction != 0) {
                    if (handleAction == 13 || handleAction == 12) {
                        saveGame();
                    }
                    return handleAction;
                }
                break;
            }
        }
        // Runs only for cases that break out of the switch; early returns skip the countdown for
        // that tick.
        if (overlayTimer > 0) {
            overlayTimer -= amount;
            if (overlayTimer <= 0 && overlay != null) {
                overlay.close();
                overlay = null;
            }
        }
        return -1;
    }
    
    /**
     * Draws the given screen; screens with no case here (and 38, 39, 65536) draw nothing.
     */
    public final void paint(final int screen, final Graphics graphics) {
        switch (screen) {
            case 24: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Storage.getWidth(), Storage.getHeight());
                animation.draw(graphics, Storage.getWidth() >> 1, Storage.getHeight() >> 1);
                return;
            }
            case 25: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Storage.getWidth(), Storage.getHeight());
                final int centerX = Storage.getWidth() >> 1;
                final int lineHeight = labelFont.getHeight();
                int i = 0;
                while (i < helpLines.length) {
                    // The block of lines is centred vertically: with height 320, four lines and a
                    // font height of 20, the top is (320 - 80) / 2 = 120 and lines sit at 120,
                    // 141, 162 and 183. Anchor 17 is HCENTER | TOP.
                    labelFont.drawString(graphics, helpLines[i], centerX, (Storage.getHeight() - helpLines.length * lineHeight >> 1) + i * (lineHeight + 1), 17);
                    ++i;
                }
                return;
            }
            case 26:
            case 27: {
                MenuComponent.fillGradient(graphics, 0, 0, Storage.getWidth(), Storage.getHeight(), 1122304, 5595920, 2);
                // The fallback and no-link pages are drawn alone; page arrows appear only on link
                // pages.
                if (LinkMenu.state < 0) {
                    if (LinkMenu.state == -1) {
                        LinkMenu.fallbackMenu.paint(graphics, 0, 0);
                    }
                    if (LinkMenu.state == -2) {
                        LinkMenu.noLinkMenu.paint(graphics, 0, 0);
                    }
                    return;
                }
                if (LinkMenu.current != null) {
                    int paintX = 0;
                    // With more than one page, the page is shifted right by the arrow width plus 5
                    // to leave room for the left arrow.
                    if (LinkMenu.menuCount > 1) {
                        paintX = LinkMenu.rightArrow.getWidth() + 5;
                    }
                    LinkMenu.current.paint(graphics, paintX, 0);
                    if (LinkMenu.state > -1 && LinkMenu.menuCount > 1) {
                        // The arrows move outward 0 to 4 pixels in steps of 120 counter units, so
                        // counter 480 gives shift 4 and 600 gives 0. Anchor 6 is VCENTER | LEFT
                        // and 10 is VCENTER | RIGHT.
                        final int shift = LinkMenu.counter / 120 % 5;
                        graphics.drawImage(LinkMenu.leftArrow, 5 - shift, Storage.getHeight() / 2, 6);
                        graphics.drawImage(LinkMenu.rightArrow, Storage.getWidth() - 5 + shift, Storage.getHeight() / 2, 10);
                    }
                }
                return;
            }
            case 28:
            case 29:
            case 30:
            case 32:
            case 33: {
                clearScreen(graphics);
                if (messageBox.linkAvailable && messageBox.currentMenu != null) {
                    messageBox.currentMenu.paint(graphics, 0, 0);
                }
                return;
            }
            case 31: {
                actionView.paint(graphics);
                return;
            }
            case 34:
            case 35:
            case 36:
            case 37: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Storage.getWidth(), Storage.getHeight());
                break;
            }
            case 38:
            case 39:
            case 65536: {
                return;
            }
            case 40:
            case 41: {
                dialogPanel.render(graphics);
                return;
            }
            default: {}
        }
    }
    
    /**
     * Called when the framework moves from fromScreen to toScreen; it sets up the target, saves
     * when leaving the settings screen, and chooses music before it records the new screen.
     */
    public final void changeState(final int fromScreen, final int toScreen, final MenuComponent panel) {
        skipInput = false;
        switch (toScreen) {
            case 37: {
                saveGame();
                AppMain.canvas.restartRequested = true;
                break;
            }
            case 41: {
                if (fromScreen == 50) {
                    // Entering screen 41 from screen 50 copies coins into chapter.
                    chapter = coins;
                }
                dialogPanel.setMode((byte)0);
                break;
            }
            case 40: {
                // Coming from 41 or 38 the stage picker starts at the chapter's furthest unlocked
                // stage, then clamps to 9 so that chapter * 10 + stage stays inside the chapter.
                if (fromScreen == 41 || fromScreen == 38) {
                    stage = unlockedLevel[chapter];
                }
                if (stage >= 10) {
                    stage = 9;
                }
                dialogPanel.setMode((byte)1);
                break;
            }
            case 4: {
                // Returning to these menus from screens 23 or 27 restores the highlighted option
                // to 5 or 7.
                if (fromScreen == 23) {
                    panel.setIndex(5);
                    break;
                }
                break;
            }
            case 0: {
                if (fromScreen == 27) {
                    panel.setIndex(7);
                    break;
                }
                break;
            }
        }
        switch (fromScreen) {
            case 4: {
                saveSettings();
                break;
            }
        }
        // previousScreen must be set before updateMusic runs, because updateMusic tests it for 27.
        previousScreen = fromScreen;
        // Returning from the link screen after a link was opened leaves the current music
        // untouched.
        if (!(linkPending && fromScreen == 27)) {
            updateMusic(toScreen);
        }
        this.panel = panel;
        currentScreen = toScreen;
    }
    
    /**
     * n is the screen id, n2 the key and n3 the kind of key event.
     */
    public final void handleEventState(final int n, final int n2, final int n3) {
        final int keyAction = Storage.getKeyAction(n2);
        boolean b = false;
        // The skip condition is a type-0 event whose key action is 53, or a type-3 event whose key
        // type is 0.
        if ((n3 == 0 && keyAction == 53) || (n3 == 3 && Storage.getKeyType(n2) == 0)) {
            b = true;
        }
        switch (n) {
            case 24:
            case 25:
            case 39: {
                if (b) {
                    skipInput = true;
                    return;
                }
                break;
            }
            case 8:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33: {
                // Keys go to the gate's current menu only while a link is available and the gate
                // has not finished.
                if (messageBox.linkAvailable && !messageBox.finished) {
                    if (messageBox.currentMenu != null) {
                        messageBox.currentMenu.handleKey(n2, n3);
                    }
                }
                return;
            }
            case 40:
            case 41: {
                dialogPanel.onKey(n2, n3);
                return;
            }
            case 26:
            case 27: {
                if (LinkMenu.current != null) {
                    if (LinkMenu.menus != null) {
                        int keyAction2 = 0;
                        if (n3 == 0) {
                            keyAction2 = Storage.getKeyAction(n2);
                        }
                        // On a link page one key action steps index back and another steps it
                        // forward, both wrapping around the pages; handleKeyEvent switches pages
                        // on its next tick.
                        if (LinkMenu.state >= 0) {
                            if (keyAction2 == 52) {
                                if (--LinkMenu.index < 0) {
                                    LinkMenu.index = LinkMenu.menus.length - 1;
                                }
                            }
                            else if (keyAction2 == 54 && ++LinkMenu.index > LinkMenu.menus.length - 1) {
                                LinkMenu.index = 0;
                            }
                        }
                    }
                    LinkMenu.current.handleKey(n2, n3);
                }
                return;
            }
            case 38: {
                return;
            }
            case 31:
            case 34:
            case 35:
            case 36: {
                actionView.onKeyAction(n2, n3);
                return;
            }
            case 0: {
                if (n3 == 0) {
                    // The hidden sequence is checked only when text 16 exists.
                    if (Storage.getText(16) != null) {
                        if (keyHistory == null) {
                            keyHistory = new int[cheatKeys.length];
                        }
                        // The key is written at keyIndex % length and the compare starts one slot
                        // later, at the oldest entry: with keyIndex 5, the write goes to slot 1
                        // and slots 2, 3, 0 and 1 are checked against cheatKeys in order.
                        keyHistory[keyIndex % cheatKeys.length] = Storage.getKeyAction(n2);
                        int mismatch = 0;
                        for (int j = 0; j < cheatKeys.length; ++j) {
                            if (mismatch == 0) {
                                if (keyHistory[(keyIndex + j + 1) % cheatKeys.length] != cheatKeys[j]) {
                                    mismatch = 1;
                                }
                            }
                        }
                        if (mismatch == 0) {
                            GameController.saveDisabledFlag();
                            // The overlay takes three quarters of the width and of the height
                            // minus the bottom inset and is centred: a 240-pixel screen gives
                            // width 180 and x = 30.
                            final int width = Storage.getWidth() - (Storage.getWidth() >> 2);
                            final int height = Storage.getHeight() - (Storage.getHeight() >> 2) - Storage.getBottomInset();
                            final int x = Storage.getWidth() - width >> 1;
                            final int y = Storage.getHeight() - height >> 1;
                            // paintWith draws it on screen 0 until the 2000 countdown in
                            // handleKeyEvent closes it.
                            overlayTimer = 2000;
                            (overlay = new MenuComponent()).init(1, 1, 3);
                            overlay.addOption(0, 1, Storage.getText(28), (Image[])null, -1);
                            overlay.offsets[0] = 1;
                            overlay.setKind(4);
                            overlay.setBounds(x, y, width, height);
                        }
                        ++keyIndex;
                    }
                }
                break;
            }
            case 65536: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Answers feature queries from the framework; 44 and 49 are always on, and unknown ids are
     * off.
     */
    public final boolean checkFlag(final int n) {
        switch (n) {
            case 43: {
                return extraEnabled;
            }
            case 45: {
                return messageBox.handleKey(3);
            }
            case 46: {
                return messageBox.handleKey(5);
            }
            case 53: {
                return difficulty == -1;
            }
            case 44:
            case 49: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * The overlay from the hidden key sequence is drawn only over screen 0.
     */
    public final void paintWith(final int screen, final Graphics graphics, final MenuComponent menuComponent) {
        clearScreen(graphics);
        menuComponent.paint(graphics, 0, 0);
        if (screen == 0 && overlay != null) {
            overlay.paint(graphics, 0, 0);
        }
    }
    
    private static void clearScreen(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Storage.getWidth(), Storage.getHeight());
    }
    
    /**
     * Runs a menu command id; ids with no case do nothing.
     */
    public final void handleCommand(final int n) {
        switch (n) {
            case 2: {
                linksVisited = true;
                break;
            }
            case 12: {
                saveGame();
                break;
            }
            case 15:
            case 22: {
                // Command 22 reads the toggle from option 0 and command 15 from option 1; a
                // nonzero value turns sound on at level 3.
                final int n2 = (n == 22) ? 0 : 1;
                setSoundMode(panel.optionValues[n2] != 0);
                Storage.playSound(262144, 1);
                saveSettings();
                break;
            }
            case 11: {
                // Starts the chapter at its furthest stage: chapter 2 with stage 3 selects level
                // 23.
                stage = unlockedLevel[chapter];
                saveGame();
                BoardScreen.selectedLevel = chapter * 10 + stage;
                break;
            }
            case 21: {
                // resetGame writes a null gamedata record, and saveGame then writes the defaults
                // unless saving is blocked.
                resetGame();
                saveGame();
                break;
            }
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
            case 27: {
                resetGame();
                break;
            }
            case 14: {
                GameController.refreshScreen();
                break;
            }
            case 29: {
                setSoundMode(false);
                break;
            }
            case 19: {
                actionView.restartLevel();
                Storage.stopSound();
                // Setting currentMusic to -1 makes the next updateMusic restart the track for the
                // level.
                currentMusic = -1;
                break;
            }
            case 4: {
                difficulty = panel.selectedValue;
                saveGame();
                break;
            }
            case 26:
            case 28:
            case 30: {
                setSoundMode(true);
                break;
            }
        }
    }
    
    /**
     * Returns the text for text id n2 in menu n at option n3, with per-menu overrides; an empty
     * text comes back as null.
     */
    public final String getLabel(final int n, int n2, final int n3) {
        if (n == 3) {
            // In special mode, option 0 of menu 3 uses text 27.
            if (n3 == 0 && isSpecialMode) {
                n2 = 27;
            }
        }
        else if (n == 0) {
            // On the main menu option 0 shows the gate's link text and option 4 shows text 32.
            if (n3 == 0) {
                return messageBox.getLink();
            }
            if (n3 == 4) {
                return Storage.getText(32);
            }
        }
        else if (n2 != -2 || ((n != 4 || n3 != 3) && (n != 10 || n3 != 3))) {
            if (n2 == 59) {
                // Text 59 gets the language name inserted only when the language option exists.
                if (hasLanguageOption) {
                    return Storage.formatText(Storage.getText(n2), new String[] { Storage.getLanguageName() });
                }
            }
            else if (n2 == -2) {
                return Storage.formatText(Storage.getText(n2), new String[] { n3 + "" });
            }
        }
        String s;
        if ((s = Storage.getText(n2)) != null && s.length() == 0) {
            return null;
        }
        return s;
    }
    
    /**
     * Phase 1 sets fonts for menus 7 and 8; phase 2 syncs the sound toggles with the current sound
     * state.
     */
    public final void prepareMenu(final int n, final MenuComponent menuComponent, final int n2) {
        if (n2 == 1) {
            switch (n) {
                case 7:
                case 8: {
                    menuComponent.setFonts(null, font, font);
                    break;
                }
            }
            return;
        }
        if (n2 == 2) {
            final int value = (Storage.getSoundState() == 0) ? 0 : 1;
            switch (n) {
                case 4: {
                    // The toggle is 1 for any nonzero sound state, matching setSoundMode's levels
                    // 0 and 3.
                    menuComponent.optionValues[0] = value;
                    break;
                }
                case 10: {
                    menuComponent.optionValues[1] = value;
                    break;
                }
            }
        }
    }
    
    public static boolean isNotCancel(final int n) {
        return n != 9;
    }
    
    public static boolean matchesEither(final int n, final int n2) {
        return n2 == 1 || n == 1;
    }
    
    /**
     * Fixed values the framework asks for; 0 reports 0 once the menu font from initScreen is ready
     * and 1 before.
     */
    public final int getValue(final int n) {
        switch (n) {
            case 2: {
                return GameController.getInitSteps();
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 20;
            }
            case 5: {
                return 2;
            }
            case 0: {
                return fontLoaded ? 0 : 1;
            }
            case 7: {
                return 100;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Builds screen group n in steps: n2 is the step index, so each group relies on step 0 running
     * first.
     */
    public final void initScreen(final int n, final int n2) {
        switch (n) {
            case 5: {
                if (n2 == 0) {
                    dialogPanel = new MenuController();
                }
                // Step 0 creates the dialog controller; every step, step 0 included, then builds
                // part of it.
                dialogPanel.build(n2);
                break;
            }
            case 0: {
                if (n2 == 0) {
                    // baseFont stays as the active font if the bold font cannot be created, and
                    // fontLoaded is set either way.
                    activeFont = baseFont;
                    final Font font = Font.getFont(32, 1, 8);
                    try {
                        activeFont = new TextRenderer(font, 16777215, 16711680);
                    }
                    catch (IOException ex) {}
                    fontLoaded = true;
                    break;
                }
                break;
            }
            case 4: {
                if (n2 == 0) {
                    animation = new Palette(Assets.loadFrames(458758, false), false);
                    break;
                }
                if (n2 == 1) {
                    // Help text is wrapped to the screen width minus 8 before paint centres it.
                    helpLines = MenuComponent.wrapText(Storage.getText(60), labelFont, Storage.getWidth() - 8);
                    break;
                }
                if (n2 == 2 || n2 == 4) {
                    break;
                }
                if (n2 == 3) {
                    Storage.stopSound();
                    break;
                }
                break;
            }
            case 2: {
                actionView.initStep(n2);
                break;
            }
            case 3: {
                // The gate menus are built only when the gate allowed the extra feature at
                // construction.
                if (n2 == 0 && extraEnabled) {
                    messageBox.buildMenus();
                }
                break;
            }
        }
    }
    
    /**
     * Frees what initScreen built for group n.
     */
    public final void releaseScreen(final int n) {
        switch (n) {
            case 4: {
                animation.release();
                animation = null;
                helpLines = null;
                break;
            }
            case 0: {
                activeFont = null;
                fontLoaded = false;
                break;
            }
            case 2: {
                GameController.releaseResources();
                break;
            }
        }
    }
    
    /**
     * Values by screen id; 31 asks the game controller, four screens report 100, and the rest 0.
     */
    public static int getBaseValue(final int n) {
        switch (n) {
            case 31: {
                return GameController.getLoadSteps();
            }
            case 26:
            case 27:
            case 30:
            case 36: {
                return 100;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Hiding stops sound and sets currentMusic to -1 so the next updateMusic starts its track
     * again.
     */
    public final void setHidden(final boolean hidden) {
        if (hidden) {
            Storage.stopSound();
            currentMusic = -1;
            return;
        }
        AppMain.canvas.clearState();
    }
    
    public final void handleLoad(final int n, final int n2) {
        switch (n) {
            case 27:
            case 26: {
                if (n2 == 1) {
                    // The record starts with a byte count c, then c groups of four ints that are
                    // stored column by column: with c = 2, the ints fill linkData[0..3][0] and
                    // then linkData[0..3][1]. An IOException leaves the rest of the table zero.
                    final byte[] bytes = Storage.readBytes(458756);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    try {
                        final int byte1 = dataInputStream.readByte();
                        LinkMenu.linkData = new int[4][byte1];
                        for (int i = 0; i < byte1; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                LinkMenu.linkData[j][i] = dataInputStream.readInt();
                            }
                        }
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    }
                    catch (IOException ex) {}
                    Storage.showMessage(34, 131083, null, 0);
                    final String string;
                    String[] array;
                    // the link list is one string with entries separated by "!.!"
                    if ((string = Storage.getText(5)) != null) {
                        // First pass counts entries as separators plus one, but a separator at the
                        // very end adds none: "a!.!b" gives 2 and "a!.!" gives 1.
                        int k = 0;
                        String[] array2 = null;
                        int n3 = 0;
                        while (k < string.length()) {
                            ++n3;
                            if ((k = string.indexOf("!.!", k)) == -1) {
                                break;
                            }
                            k += "!.!".length();
                        }
                        array2 = new String[n3];
                        n3 = 0;
                        k = 0;
                        final String text = Storage.getText(131084);
                        while (n3 < array2.length) {
                            int indexOf;
                            if ((indexOf = string.indexOf("!.!", k)) == -1) {
                                indexOf = string.length();
                            }
                            // "none" becomes null, "nolink" is kept, an empty segment between two
                            // separators becomes "nolink", and any other entry gets each missing
                            // parameter appended: segment "q" becomes "q&aid=4&clk=0&car=" plus
                            // text 2 plus "&lng=" plus text 131084.
                            if (k < indexOf) {
                                final String substring = string.substring(k, indexOf);
                                if ("none".equals(substring)) {
                                    array2[n3] = null;
                                }
                                else if ("nolink".equals(substring)) {
                                    array2[n3] = "nolink";
                                }
                                else {
                                    String string2 = substring;
                                    if (string2.indexOf("aid=") == -1) {
                                        string2 = string2 + "&aid=4";
                                    }
                                    if (string2.indexOf("clk=") == -1) {
                                        string2 = string2 + "&clk=0";
                                    }
                                    if (string2.indexOf("car=") == -1) {
                                        string2 = string2 + "&car=" + Storage.getText(2);
                                    }
                                    if (string2.indexOf("lng") == -1) {
                                        string2 = string2 + "&lng=" + text;
                                    }
                                    array2[n3] = string2;
                                }
                            }
                            else {
                                array2[n3] = "nolink";
                            }
                            k = indexOf + "!.!".length();
                            ++n3;
                        }
                        array = array2;
                    }
                    else {
                        // Without text 5 the single entry is the literal string "none", not the
                        // null the split gives for it.
                        array = new String[] { "none" };
                    }
                    // The four linkData rows are handed over in the order 1, 3, 0, 2.
                    LinkMenu.start(LinkMenu.linkData[1], LinkMenu.linkData[3], LinkMenu.linkData[0], LinkMenu.linkData[2], array, 34, 5);
                    return;
                }
                if (n2 == 2) {
                    saveSettings();
                    return;
                }
                break;
            }
            case 30: {
                if (n2 == 1) {
                    messageBox.handleKey(4);
                    messageBox.buildMenus();
                    return;
                }
                break;
            }
            case 31:
            case 36: {
                actionView.loadStep(n2);
                break;
            }
            default: {}
        }
    }
    
    public static int getLanguageCode() {
        Storage.getText(1).compareTo("fr");
        return -1;
    }
    
    /**
     * On is level 3 and off is level 0; prepareMenu reads any nonzero state as on.
     */
    private static void setSoundMode(final boolean b) {
        final int level;
        if (b) {
            level = 3;
        }
        else {
            level = 0;
        }
        Storage.setSoundLevel(level);
    }
    
    /**
     * Decides whether option n2 of menu n is added at all; only menus 4, 10, 2 and 0 hide
     * anything.
     */
    private boolean isAllowed(final int n, final int n2) {
        switch (n) {
            case 4: {
                return n2 != 1 && n2 != 2 && n2 != 4 && n2 != 3;
            }
            case 10: {
                return n2 != 2 && n2 != 4 && n2 != 3;
            }
            case 2: {
                return n2 != 4 && n2 != 6;
            }
            case 0: {
                final int n3 = n2;
                if (n3 == 8) {
                    return false;
                }
                if (n3 == 1) {
                    // Options 1 and 7 are mutually exclusive: both need links, and linksVisited
                    // picks which one shows.
                    return hasLinks && !linksVisited;
                }
                if (n3 == 7) {
                    return hasLinks && linksVisited;
                }
                if (n3 == 0) {
                    // Option 0 shows only while the gate has link text; options 2, 3, 5, 8 and 12
                    // are always hidden, and any option not listed is shown.
                    return messageBox.getLink() != null;
                }
                if (n3 == 12) {
                    return false;
                }
                if (n3 == 5) {
                    return false;
                }
                if (n3 == 10) {
                    return hasLanguageOption;
                }
                if (n3 == 3) {
                    return false;
                }
                if (n3 == 4) {
                    return true;
                }
                if (n3 == 2) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    public static void setLabel(final MenuComponent menuComponent, final int n, final int n2, final int n3) {
        menuComponent.init(n, n2, n3);
    }
    
    /**
     * A palette, when given, is used for the title in place of the text.
     */
    public static void setLabel(final MenuComponent menuComponent, final String s, final Palette palette, final int n) {
        String s2 = s;
        if (palette != null) {
            s2 = null;
        }
        menuComponent.setTitle(s2, palette, n);
    }
    
    /**
     * An image, when given, is used for the title in place of the text.
     */
    public static void setLabel(final MenuComponent menuComponent, final String s, final Image image, final int n) {
        String s2 = s;
        if (image != null) {
            s2 = null;
        }
        menuComponent.setTitle(s2, image, n);
    }
    
    public final void setOffset(final MenuComponent menuComponent, final int n, final int n2) {
        menuComponent.offsets[n2] = n;
    }
    
    /**
     * Adds an allowed option with a palette or images; on the main menu it may also mark it with
     * timings and activeFont.
     */
    public final void addOption(final int n, final MenuComponent menuComponent, final int n2, final int n3, final String s, final Palette palette, final Image[] array, final int n4) {
        if (this.isAllowed(n, n2)) {
            if (palette != null) {
                menuComponent.addOption(n2, n3, s, palette, n4);
            }
            else {
                menuComponent.addOption(n2, n3, s, array, n4);
            }
            if (n == 0) {
                boolean b = false;
                if (n2 == 1) {
                    // Having passed isAllowed, option 1 is marked whenever special mode is off,
                    // and option 0 is marked only in special mode.
                    b = (!this.isAllowed(0, 1) || !isSpecialMode);
                }
                else if (n2 == 0 && isSpecialMode) {
                    b = true;
                }
                if (b) {
                    // The per-option arrays are created lazily at optionCount entries, so options
                    // must be declared before this runs.
                    if (menuComponent.optionTimings == null) {
                        menuComponent.optionTimings = new int[menuComponent.optionCount][];
                    }
                    // Six fixed durations for the marked option's animation.
                    menuComponent.optionTimings[n2] = new int[] { 300, 300, 300, 300, 1000, 300 };
                    if (menuComponent.optionFonts == null) {
                        menuComponent.optionFonts = new TextRenderer[menuComponent.optionCount];
                    }
                    menuComponent.optionFonts[n2] = activeFont;
                }
            }
        }
    }
    
    public final void addOption(final int n, final MenuComponent menuComponent, final int n2, final String x, final Palette labelPalette, final Image[] array, final String[] y, final Palette valuePalette, final Image[] array2, final int n3) {
        if (this.isAllowed(n, n2)) {
            // With either palette set, the option is added without images and the value column is
            // widened to the value palette's width.
            if (labelPalette != null || valuePalette != null) {
                menuComponent.addOptionRich(n2, x, null, y, null, n3);
                menuComponent.optionWidths[n2] = Math.max(menuComponent.optionWidths[n2], (valuePalette != null) ? valuePalette.width() : 0);
                menuComponent.labelPalettes[n2] = labelPalette;
                menuComponent.valuePalettes[n2] = valuePalette;
            }
            else {
                menuComponent.addOptionRich(n2, x, array, y, array2, n3);
            }
        }
    }
    
    /**
     * Only sets the menu's kind; n is the kind id.
     */
    public static void addOption(final MenuComponent menuComponent, final int n) {
        menuComponent.setKind(n);
    }
    
    /**
     * Kinds 4 and 5 are sized to their content and centred above the bottom inset; every other
     * kind fills the screen.
     */
    public final void layoutDialog(final MenuComponent menuComponent) {
        int width = Storage.getWidth();
        int height = Storage.getHeight();
        int x = 0;
        int y = 0;
        if (menuComponent.kind == 4 || menuComponent.kind == 5) {
            final int screenWidth = Storage.getWidth();
            final int availableHeight = Storage.getHeight() - Storage.getBottomInset();
            // Measure with unlimited height so rows come out at their natural sizes.
            menuComponent.setSize(screenWidth, Integer.MAX_VALUE, true);
            int max = 0;
            if (!menuComponent.titleHidden) {
                max = Math.max(0, menuComponent.titleWidth + menuComponent.titlePadding);
            }
            int i = 0;
            int n = 0;
            while (i < menuComponent.optionCount) {
                // Each option takes four rowData entries, and the third is read as that row's
                // content width.
                n = Math.max(n, menuComponent.rowData[(i << 2) + 2]);
                ++i;
            }
            // The width drops the unused part of the inner area but never goes below the title:
            // outer 240, inner 220 and widest row 150 give 170, plus 8 for a shadow makes 178, so
            // x = (240 - 178) / 2 = 31.
            width = Math.max(max, menuComponent.outerWidth - (menuComponent.innerWidth - n));
            if (menuComponent.hasShadow) {
                width += 8;
            }
            height = menuComponent.fitHeight(width, availableHeight);
            x = (screenWidth - width >> 1);
            y = (availableHeight - height >> 1);
        }
        menuComponent.setBounds(x, y, width, height);
    }
    
    /**
     * Returns false only for screens 7, 8, 24, 25 and 39.
     */
    public static boolean isNonRepeating(final int n) {
        switch (n) {
            case 7:
            case 8:
            case 24:
            case 25:
            case 39: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Draws a centred loading bar at n percent; setting currentMusic to -1 makes music start again
     * after loading.
     */
    public final void paintProgressBar(final Graphics graphics, final int n) {
        final int width = Storage.getWidth();
        final int height = Storage.getHeight();
        currentMusic = -1;
        MenuComponent.fillGradient(graphics, 0, 0, width, height, 1122304, 5595920, 1);
        final int n2 = width >> 1;
        // The bar is half the screen wide and at least 10 pixels tall: on a 240 by 320 screen it
        // is 120 by 10 at (60, 155), and n = 50 fills (120 - 4) * 50 / 100 = 58 pixels inside a
        // 2-pixel margin.
        final int max = Math.max(height >> 6, 10);
        final int n3 = width - n2 >> 1;
        final int n4 = height - max >> 1;
        final int n5 = (n2 - 4) * n / 100;
        graphics.setColor(16776960);
        graphics.drawRect(n3, n4, n2 - 1, max - 1);
        graphics.setColor(13395456);
        graphics.fillRect(n3 + 2, n4 + 2, n5, max - 4);
    }
    
    private void updateMusic(final int screen) {
        GameController.phase = 0;
        // While a link is pending, music is not touched on moves into or out of screen 27.
        if (linkPending && (screen == 27 || previousScreen == 27)) {
            return;
        }
        int music = -1;
        int loops = -1;
        switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 25:
            case 38:
            case 39:
            case 40:
            case 41: {
                music = 196608;
                break;
            }
            case 31: {
                // After a game ends (prevState 2), progress state 5 returns to the menu track, and
                // outcome 0 or 1 plays a track with loops 0; any other outcome leaves music at -1
                // and so stops sound.
                if (actionView.prevState == 2) {
                    if (Progress.progressState == 5) {
                        music = 196608;
                        break;
                    }
                    if (ResultScreen.outcome == 0) {
                        music = 458752;
                        loops = 0;
                        break;
                    }
                    if (ResultScreen.outcome == 1) {
                        music = 458753;
                        loops = 0;
                    }
                    break;
                }
                // During play, stages 4, 5, 7 and 9 use one track and all other stages another.
                if (stage == 4 || stage == 5 || stage == 7 || stage == 9) {
                    music = 393216;
                    break;
                }
                music = 327680;
                break;
            }
        }
        // The same id as currentMusic is not restarted, so staying on screens that share a track
        // keeps it playing.
        if (music == -1) {
            Storage.stopSound();
        }
        else if (music != currentMusic) {
            Storage.playSound(music, loops);
        }
        currentMusic = music;
    }
    
    /**
     * Byte 0 holds the sound state and byte 3 linksVisited, the two bytes the constructor reads
     * back; bytes 1 and 2 stay zero.
     */
    private void saveSettings() {
        final byte[] data = new byte[4];
        data[0] = (byte)Storage.getSoundState();
        data[3] = (byte)(linksVisited ? 1 : 0);
        Storage.writeRecord("settings", data, 1);
    }
    
    /**
     * Sets every saved value to its default and writes a null gamedata record.
     */
    private static void resetGame() {
        for (int i = 0; i < 4; ++i) {
            unlockedLevel[i] = 0;
        }
        chapter = 0;
        coins = 0;
        stage = 0;
        GameController.initUnlocks();
        for (int j = 0; j < 40; ++j) {
            flags[j] = false;
        }
        difficulty = 1;
        GameController.paused = false;
        GameController.musicOn = false;
        Progress.progressLevel = 2;
        Storage.writeRecord("gamedata", null, 1);
    }
    
    /**
     * Skipped when the gate's link state is 4 or saving is disabled. The layout is a leading 0
     * byte, four unlock ints, chapter, stage, the game controller's unlock data, 40 flags,
     * difficulty, two booleans and progressLevel, and loadGame must read it in the same order.
     */
    private static void saveGame() {
        if (Storage.getUpgradeGate().getLinkState() == 4) {
            return;
        }
        if (saveDisabled) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.write(0);
            for (int i = 0; i < 4; ++i) {
                dataOutputStream.writeInt(unlockedLevel[i]);
            }
            dataOutputStream.writeInt(chapter);
            dataOutputStream.writeInt(stage);
            GameController.saveUnlocks(dataOutputStream);
            for (int j = 0; j < 40; ++j) {
                dataOutputStream.writeBoolean(flags[j]);
            }
            dataOutputStream.writeInt(difficulty);
            dataOutputStream.writeBoolean(GameController.paused);
            dataOutputStream.writeBoolean(GameController.musicOn);
            dataOutputStream.writeInt(Progress.progressLevel);
            dataOutputStream.close();
            Storage.writeRecord("gamedata", byteArrayOutputStream.toByteArray(), 0);
        }
        catch (IOException ex) {}
    }
    
    private void loadGame() {
        final byte[] record;
        if ((record = Storage.readRecord("gamedata")) != null) {
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream;
                (dataInputStream = new DataInputStream(byteArrayInputStream)).read();
                for (int i = 0; i < 4; ++i) {
                    unlockedLevel[i] = dataInputStream.readInt();
                }
                chapter = dataInputStream.readInt();
                stage = dataInputStream.readInt();
                GameController.loadUnlocks(dataInputStream);
                for (int j = 0; j < 40; ++j) {
                    flags[j] = dataInputStream.readBoolean();
                }
                difficulty = dataInputStream.readInt();
                GameController.paused = dataInputStream.readBoolean();
                GameController.musicOn = dataInputStream.readBoolean();
                Progress.progressLevel = dataInputStream.readInt();
                return;
            }
            catch (Exception ex) {}
            resetGame();
            return;
        }
        resetGame();
    }
    
    /**
     * Causes the next handleKeyEvent call to return 0 at once.
     */
    public final void requestSkip() {
        skipNext = true;
    }
}
