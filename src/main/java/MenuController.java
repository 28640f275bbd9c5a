/*
 * Drives two menu screens: a chapter list of four entries and, for each chapter, a list of ten
 * levels, each held in a MenuComponent that build creates. build must run for both kind 1 and kind
 * 0 before setMode, which picks the screen; update, render and onKey then act on the screen that
 * mode selects. A dialog from GameController, while shown, takes input and drawing on top of
 * either screen. onKey forwards input to the active component and records held keys in flags and
 * command keys in pendingKey. update polls the component, acts on those values, clears them, and
 * returns 7 after a level is chosen, 20 after a chapter is chosen, 8 or 6 for the second action of
 * the level or chapter screen, and 0 otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController {
    private MenuComponent menu;
    /**
     * Bit set of held keys built by onKey from key actions (bits 1, 2, 4, 8 and 16); update only
     * reads bit 16, as a confirm.
     */
    private int flags;
    /**
     * Last key delivered with type 3, or -1 when none; update compares it with the action ids 0, 5
     * and 13 it assigns to the menus.
     */
    private int pendingKey = -1;
    private MenuComponent[] levelMenus;
    /**
     * 1 shows the level menu of GameScreen.chapter; any other value shows the chapter menu.
     */
    private byte mode;
    /**
     * Accumulates dt between steps; update only steps once it reaches 16.
     */
    private int tickCounter;
    /**
     * Set whenever soft keys or menu actions must be reassigned on the next update.
     */
    private boolean dirty;

    /**
     * Text ids of the level names, indexed [chapter][level]; build reads all 40.
     */
    private static int[][] levelNameIds = new int[][]{
            {97, 98, 99, 100, 101, 102, 103, 104, 105, 106},
            {107, 108, 109, 110, 111, 112, 113, 114, 115, 116},
            {117, 118, 119, 120, 121, 122, 123, 124, 125, 126},
            {127, 128, 129, 130, 131, 132, 133, 134, 135, 136}
    };

    /**
     * Kind 0 fills levelMenus with four ten-entry menus, and kind 1 fills menu with four chapter
     * entries; any other kind builds nothing.
     */
    public final void build(int kind) {
        if (kind == 0) {
            this.levelMenus = new MenuComponent[4];
            Palette palette = new Palette(Assets.loadFrames(new int[]{589839, 589839}, true), false);

            for (int i = 0; i < 4; i++) {
                this.levelMenus[i] = new MenuComponent();
                this.levelMenus[i].init(0, 10, 0);
                this.levelMenus[i].setKind(3);
                this.levelMenus[i].timeout = 40;
                this.levelMenus[i].setTitle(Storage.getText(92), (Image) null, 3);

                for (int j = 0; j < 10; j++) {
                    String text = Storage.getText(levelNameIds[i][j]);
                    // Levels past the chapter's unlockedLevel get the palette, which are the same
                    // indices update refuses; for example, unlockedLevel 3 marks levels 4 to 9.
                    if (GameScreen.unlockedLevel[i] < j) {
                        this.levelMenus[i].addOption(j, 0, text, palette, 0);
                    } else {
                        this.levelMenus[i].addOption(j, 0, text, (Palette) null, 0);
                    }
                }

                this.levelMenus[i].setSelection(Engine.getFirstIndex(), Engine.getLastIndex(), false);
            }
        } else if (kind == 1) {
            this.menu = new MenuComponent();
            this.menu.init(0, 4, 0);
            this.menu.setKind(3);
            this.menu.timeout = 41;
            this.menu.setTitle(Storage.getText(90), (Image) null, 3);

            for (int i = 0; i < 4; i++) {
                String text = Storage.formatText(Storage.getText(91), new String[]{"" + (i + 1)});
                Palette palette = new Palette(Assets.loadFrames(new int[]{589839, 589839}, true), false);
                // Chapter 0 is always plain; chapter i gets the palette until chapter i-1 reaches
                // unlockedLevel 10, matching the > 9 test in update.
                if (i > 0 && GameScreen.unlockedLevel[i - 1] < 10) {
                    this.menu.addOption(i, 0, text, palette, 0);
                } else {
                    this.menu.addOption(i, 0, text, (Palette) null, 0);
                }
            }

            this.menu.setSelection(Engine.getFirstIndex(), Engine.getLastIndex(), false);
        }
    }

    /**
     * Needs the matching build to have run, because it dereferences levelMenus or menu; it moves
     * the cursor to the stored stage or chapter and marks soft keys for reassignment.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        if (this.mode == 1) {
            this.levelMenus[GameScreen.chapter].setIndex(GameScreen.stage);
        } else {
            this.menu.setIndex(GameScreen.chapter);
        }
        this.dirty = true;
    }

    public final int update(int dt) {
        MenuController self = this;

        // Soft keys are set here so that a dialog opening or closing can switch them. With a
        // dialog only soft key 1 is set; otherwise the menu gets actions 0 and 5 (levels) or 0 and
        // 13 (chapters), which come back through pendingKey.
        if (this.dirty) {
            Storage.clearSoftKeys();
            if (GameController.messageShown) {
                Storage.setSoftKey(1, 0);
            } else if (self.mode == 1) {
                self.levelMenus[GameScreen.chapter].actions[0] = 0;
                self.levelMenus[GameScreen.chapter].actions[1] = 5;
                self.levelMenus[GameScreen.chapter].refresh();
            } else {
                self.menu.actions[0] = 0;
                self.menu.actions[1] = 13;
                self.menu.refresh();
            }
            this.dirty = false;
        }

        // Steps run only after at least 16 units have built up, and one step never exceeds 333.
        // For example, dt 10 then 10 gives one step of 20, while a single dt of 500 gives a step
        // of 333 and the rest is dropped.
        this.tickCounter += dt;
        if (this.tickCounter < 16) {
            return 0;
        }
        int delta = this.tickCounter;
        delta = delta > 333 ? 333 : delta;
        this.tickCounter = 0;

        // The dialog closes when the confirm bit is held or the panel returns any result;
        // clearPending stops that same key from also choosing a menu entry.
        if (GameController.messageShown) {
            int[] result = GameController.panel.update(delta);
            if ((self.flags & 16) != 0 || result != null) {
                GameController.messageShown = false;
                self.clearPending();
                self.dirty = true;
            }
            return 0;
        }

        if (self.mode == 1) {
            int[] result = self.levelMenus[GameScreen.chapter].update(delta);
            // The confirm bit, action 0, or a component result whose first value is 1 each choose
            // the highlighted level.
            if ((self.flags & 16) != 0 || self.pendingKey == 0 || result != null && result[0] == 1) {
                self.clearPending();
                // A level past unlockedLevel opens a dialog instead; dirty makes the next update
                // switch the soft keys to that dialog.
                if (GameScreen.unlockedLevel[GameScreen.chapter] < self.levelMenus[GameScreen.chapter].selected) {
                    GameController.showDialog(Storage.getText(93), Storage.getText(94));
                    GameController.panel.timeout = 3;
                    self.dirty = true;
                    return 0;
                }
                GameScreen.stage = self.levelMenus[GameScreen.chapter].selected;
                // Chapters hold ten levels each, so chapter 2, stage 3 gives selectedLevel 23.
                BoardScreen.selectedLevel = GameScreen.chapter * 10 + GameScreen.stage;
                return 7;
            }
            if (self.pendingKey == 5) {
                self.clearPending();
                return 8;
            }
        } else {
            int[] result = self.menu.update(delta);
            if ((self.flags & 16) != 0 || self.pendingKey == 0 || result != null && result[0] == 1) {
                self.clearPending();
                int sel = self.menu.selected;
                // Chapter 0 is always open; chapter n needs unlockedLevel[n-1] of 10, so a value
                // of 9 still refuses it.
                if (sel == 0 || sel > 0 && GameScreen.unlockedLevel[sel - 1] > 9) {
                    GameScreen.chapter = sel;
                    return 20;
                }
                GameController.showDialog(Storage.getText(95), Storage.getText(96));
                GameController.panel.timeout = 3;
                self.dirty = true;
                return 0;
            }
            if (self.pendingKey == 13) {
                self.clearPending();
                return 6;
            }
        }

        return 0;
    }

    /**
     * Paints the active menu first so that a shown dialog lies on top.
     */
    public final void render(Graphics gfx) {
        if (this.mode == 1) {
            this.levelMenus[GameScreen.chapter].paint(gfx, 0, 0);
        } else {
            this.menu.paint(gfx, 0, 0);
        }
        if (GameController.messageShown) {
            GameController.paintDialog(gfx);
        }
    }

    /**
     * Input always reaches the component on screen; key bookkeeping for update happens afterwards.
     */
    public final void onKey(int key, int type) {
        if (GameController.messageShown) {
            GameController.panel.handleKey(key, type);
        } else if (this.mode == 1) {
            this.levelMenus[GameScreen.chapter].handleKey(key, type);
        } else {
            this.menu.handleKey(key, type);
        }
        int fKey = 0;
        // Type 0 sets a held bit and type 1 clears it, while type 3 only records the key for
        // update.
        if (type == 0 || type == 1) {
            fKey = Storage.getKeyAction(key);
            int bit = 0;
            switch (fKey) {
                case 52:
                    bit = 1;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 50:
                    bit = 4;
                    break;
                case 56:
                    bit = 8;
                    break;
                case 53:
                    bit = 16;
            }
            switch (key) {
                case 42:
                    // With saveDisabled, key 42 pressed on the level menu sets the chapter's
                    // unlockedLevel to the highlighted index, or to 10 at the last index; 10 also
                    // passes the chapter menu's > 9 test for the next chapter.
                    if (GameScreen.saveDisabled && type == 0 && this.mode == 1) {
                        int sel = this.levelMenus[GameScreen.chapter].selected;
                        GameScreen.unlockedLevel[GameScreen.chapter] = sel;
                        if (sel == 9) {
                            GameScreen.unlockedLevel[GameScreen.chapter] = 10;
                        }
                        // setMode resets the cursor to GameScreen.stage and marks soft keys dirty,
                        // so the cursor is then moved back onto the chosen entry.
                        this.setMode(this.mode);
                        this.levelMenus[GameScreen.chapter].setIndex(sel);
                    }
            }
            if (type == 0) {
                this.flags |= bit;
            } else {
                this.flags &= ~bit;
            }
        } else if (type == 3) {
            this.pendingKey = key;
        }
    }

    /**
     * Called after each handled action so that a still-held confirm bit or an old command key is
     * not acted on twice.
     */
    private void clearPending() {
        this.pendingKey = -1;
        this.flags = 0;
    }
}
