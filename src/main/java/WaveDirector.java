/**
 * Schedules and spawns enemy waves for the current level from per-level tables in Geometry.
 * resetWave fills typeCounts from the level's spawn table, and tick then alternates between
 * waiting for the field to thin out or for idle time to run out, and a countdown that releases the
 * next wave. When a wave fires, pickSlots orders the spawn columns, allocateSpawns draws unit
 * types by weighted roll, and spawnUnits splits them into column groups that spawnUnit places one
 * by one. Progress from 0 to 100 rises with each wave and drives wave size, delay, idle limit and
 * which types are unlocked. All state is static, so initialize must run before any tick.
 */
public final class WaveDirector {
    /**
     * Wave style: 1 sizes the wave by progress, 2 sizes it randomly, 4 releases everything left; 0
     * only after reset.
     */
    private static int mode;
    /**
     * Number of wave popups shown so far; tick stops at two.
     */
    private static int announceCount;
    /**
     * Running total of units spawned by waves that count toward the second announcement.
     */
    private static int accumulated;
    private static int threshold;
    /**
     * A negative value means no wave is pending; from zero or above it counts down by elapsed time
     * until the wave fires.
     */
    private static int timer;
    private static int idleTime;
    private static int spawnAmount;
    /**
     * Field population recorded when a wave was scheduled, plus one per unit spawned since; zero
     * means no wave has happened yet.
     */
    private static int lastFieldCount;
    /**
     * Remaining units per type slot, indexed 0..7 for unit type ids 8..15.
     */
    public static int[] typeCounts;
    /**
     * Once unitCount falls below this, the next scheduled wave is the final one.
     */
    private static int budget;
    private static int totalUnits;
    public static int unitCount;
    private static int availableCount;
    private static int distinctCount;
    private static int lowerBound;
    /**
     * Idle time limit that forces a wave; it also earns a faster progress step when waves come
     * sooner.
     */
    private static int reserve;
    private static int delay;
    /**
     * Clamped to 0..100; it interpolates the per-level ranges and unlocks types through
     * spawnTable's odd rows.
     */
    private static int progress;
    private static int slotCount;
    /**
     * Packed tile indices of free cells; only the first slotCount entries are valid.
     */
    private static int[] slots;
    public static boolean active;

    static {
        String[] modeNames = {
            "NONE", "SELECTIVE", "KAMIKAZE", "AIR", "FINAL"
        };
    }

    public static void initialize() {
        typeCounts = new int[8];
        int h = TileMap.rowCount;
        int w = TileMap.width;
        // Sized for rows 5 up to rowCount - 8, the widest range tick scans, so w * (h - 13)
        // entries.
        slots = new int[w * (h - 8 - 5)];
        resetWave();
    }

    /**
     * After this, initialize must run again before a wave that spawns type slot 5, because tick
     * writes into slots.
     */
    public static void clearSlots() {
        slots = null;
    }

    /**
     * Even row level*2 of spawnTable holds per-type counts; the odd row after it holds the
     * progress needed to unlock each type.
     */
    public static void resetWave() {
        unitCount = 0;
        for (int i = 0; i < 8; i++) {
            typeCounts[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            if (Geometry.spawnTable[TileMap.currentLevel << 1][i] > 0) {
                int id = i + 8;
                // When mapType sends a type to another slot, its count is multiplied by countFor
                // and added to that slot; otherwise the raw count is used as is.
                int slot = Geometry.mapType(id) - 8;
                if (slot != i) {
                    int n = Geometry.spawnTable[TileMap.currentLevel << 1][i] * Geometry.countFor(id);
                    typeCounts[slot] += n;
                    unitCount += n;
                } else {
                    typeCounts[i] = Geometry.spawnTable[TileMap.currentLevel << 1][i];
                    unitCount += typeCounts[i];
                }
            }
        }
        // The bonus type id is 16 plus level/10, so levels 0..9 use id 16; the added amount is
        // halved on levels that are not easy.
        if (Geometry.hasBonus(TileMap.currentLevel)) {
            int id = 16 + TileMap.currentLevel / 10;
            int slot = Geometry.mapType(id) - 8;
            int n = Geometry.countFor(id);
            if (!Geometry.isEasy(TileMap.currentLevel)) {
                n >>= 1;
            }
            typeCounts[slot] += n;
            unitCount += n;
        }
        // For example, with 40 units and a bonusPercent of 25, budget is 10.
        budget = unitCount * Geometry.bonusPercent[TileMap.currentLevel] / 100;
        totalUnits = unitCount;
        lowerBound = Geometry.countRanges[TileMap.currentLevel][0];
        delay = Geometry.delayTable[TileMap.currentLevel];
        reserve = Geometry.reserveRanges[TileMap.currentLevel][0];
        mode = 0;
        progress = 0;
        lastFieldCount = 0;
        spawnAmount = 0;
        timer = -1;
        announceCount = 0;
        accumulated = 0;
        // Subtraction binds tighter than the shift, so 40 units with a budget of 10 gives (40 -
        // 10) >> 1 = 15.
        int half = totalUnits - budget >> 1;
        threshold = half;
        // A threshold of 0 turns off the second announcement and the warning before the final
        // wave.
        if (half < 5
                || Geometry.laneSets[Geometry.laneSetIndex[TileMap.currentLevel]][0] == -1
                || TileMap.currentLevel < 2) {
            threshold = 0;
        }
        slotCount = 0;
        active = true;
    }

    public static void tick(int elapsed) {
        // Nothing advances unless the board is in state 4.
        if (!active || BoardScreen.state != 4) {
            return;
        }
        if (timer >= 0) {
            timer -= elapsed;
            if (timer > 0) {
                return;
            }
            // Free cells are gathered again only when type slot 5 can still spawn; allocateSpawns
            // caps that type at slotCount.
            if (canSpawn(5)) {
                int w = TileMap.width;
                int h = TileMap.rowCount - 8;
                if (TileMap.currentLevel < Geometry.unlockLevels[5][0]) {
                    // Below the level in unlockLevels[5][0], the bottom row of the scan is
                    // skipped.
                    h--;
                }
                slotCount = 0;
                for (int row = 5; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int idx = row * TileMap.rowStride + col + TileMap.offsetX;
                        if (TileMap.isFree(idx)) {
                            slots[slotCount] = idx;
                            slotCount++;
                        }
                    }
                }
                // Shuffling the gathered cells lets spawnUnit take them from the end in random
                // order.
                MathUtil.shuffleFirst(slots, slotCount);
            }
            int n;
            // Mode 1 adds range*progress/100 to the base count; with a base of 4, a range of 6 and
            // progress 50, n is 7.
            if (mode == 4) {
                n = unitCount;
            } else {
                int count = Geometry.typeRanges[TileMap.currentLevel][0];
                int range = Geometry.typeRanges[TileMap.currentLevel][1]
                        - Geometry.typeRanges[TileMap.currentLevel][0];
                if (mode == 1) {
                    count += range * progress / 100;
                } else if (mode == 2) {
                    count += MathUtil.nextInt(range);
                }
                n = count;
            }
            availableCount = 0;
            // Only types unlocked at the current progress count toward what can spawn, and n is
            // capped by that and by the units left.
            for (int i = 0; i < 8; i++) {
                if (progress >= Geometry.spawnTable[(TileMap.currentLevel << 1) + 1][i]) {
                    availableCount += typeCounts[i];
                }
            }
            if (n > availableCount) {
                n = availableCount;
            }
            if (n > unitCount) {
                n = unitCount;
            }
            spawnAmount = n;
            // The first wave always announces; a later one announces once the accumulated total
            // reaches threshold. The final wave is left out except on level 0.
            if ((mode != 4 || TileMap.currentLevel == 0) && announceCount < 2) {
                accumulated += spawnAmount;
                if (announceCount == 0 || threshold > 0 && accumulated >= threshold) {
                    announceCount++;
                    String msg;
                    if (threshold == 0) {
                        msg = Storage.getText(84);
                    } else {
                        msg = Storage.formatText(Storage.getText(83),
                                new String[]{"" + announceCount});
                    }
                    GameController.openPopup(msg, 0);
                }
            }
            if (spawnAmount > 0) {
                spawnUnits(pickSlots(), allocateSpawns());
            }
            if (mode == 4) {
                progress = 100;
            }
            // The step starts at 8 and adds 4 for each condition met, so with all three it is 20
            // and progress hits 100 after five waves.
            if (progress < 100) {
                int step = 8;
                if (BoardScreen.score > 200) {
                    step += 4;
                }
                if (TileMap.count > 10) {
                    step += 4;
                }
                if (idleTime < reserve) {
                    step += 4;
                }
                progress += step;
                if (progress > 100) {
                    progress = 100;
                }
            }
            idleTime = 0;
            lowerBound = Geometry.countRanges[TileMap.currentLevel][0]
                    + (Geometry.countRanges[TileMap.currentLevel][1]
                    - Geometry.countRanges[TileMap.currentLevel][0]) * progress / 100;
            // Delay shrinks linearly to 0 when progress reaches 100.
            delay = Geometry.fallDelay[TileMap.currentLevel] * (100 - progress) / 100;
            // Reserve moves from its upper bound toward its lower bound as progress grows; for a
            // range of 2000..6000 at progress 50 it is 4000.
            reserve = Geometry.reserveRanges[TileMap.currentLevel][1]
                    - (Geometry.reserveRanges[TileMap.currentLevel][1]
                    - Geometry.reserveRanges[TileMap.currentLevel][0]) * progress / 100;
        } else if (mode != 4) {
            idleTime += elapsed;
            int fieldCount = ActorGrid.countInLayer(0) + ActorGrid.countInLayer(1);
            // With no earlier wave the next one is due at once; otherwise it is due when the
            // scaled field count drops to lowerBound or idle time reaches reserve.
            boolean due = lastFieldCount != 0
                    ? MathUtil.scaleBy(fieldCount, lastFieldCount, 100) <= lowerBound || idleTime >= reserve
                    : true;
            if (due) {
                if (unitCount < budget) {
                    mode = 4;
                    // With a threshold, the final wave waits 4500 behind a warning popup; without
                    // one it fires on the next tick.
                    if (threshold > 0) {
                        timer = 4500;
                        GameController.openPopup(Storage.getText(62), 4);
                    } else {
                        timer = 0;
                    }
                } else {
                    lastFieldCount = fieldCount;
                    // Level 0 always uses mode 4; elsewhere mode 1 is used until progress reaches
                    // rareThreshold, after which a roll above rareChance picks mode 2.
                    mode = TileMap.currentLevel == 0 ? 4
                            : (progress >= Geometry.rareThreshold[TileMap.currentLevel]
                                    ? (MathUtil.nextInt(100)
                                    > Geometry.rareChance[TileMap.currentLevel] ? 2 : 1) : 1);
                    timer = delay;
                }
            }
        }
    }

    /**
     * Returns absolute column indices; spawnUnits uses entry i for group i.
     */
    private static int[] pickSlots() {
        int w = TileMap.width;
        int[] cols;
        // Mode 1 sorts columns by the summed timers[0] + stats[4] of active air units in layer 2,
        // lowest first, with an insertion sort.
        if (mode == 1) {
            int[] air = new int[w];
            int[] order = new int[w];
            for (int i = 0; i < w; i++) {
                air[i] = 9999;
            }
            for (int i = 0; i < w; i++) {
                int col = i + TileMap.offsetX;
                int val = 0;
                for (Unit tu = ActorGrid.rowHeads[2][col]; tu != null; tu = tu.nextInRow) {
                    if (!tu.isActive() || !Geometry.isAirType(tu.type)) {
                        continue;
                    }
                    val += tu.timers[0] + tu.stats[4];
                }
                if (i == 0) {
                    air[i] = val;
                    order[i] = i;
                } else {
                    int p;
                    // Stops at the first entry greater than val, so equal values keep their order
                    // and ties are shuffled afterwards.
                    for (p = 0; p < i && air[p] <= val; p++) {
                    }
                    if (p != i) {
                        for (int k = i - 1; k >= p; k--) {
                            air[k + 1] = air[k];
                            order[k + 1] = order[k];
                        }
                    }
                    air[p] = val;
                    order[p] = i;
                }
            }
            cols = new int[w];
            for (int i = 0; i < w; i++) {
                cols[i] = order[i] + TileMap.offsetX;
            }
            // shuffle each run of columns with equal values
            for (int i = 0; i < w; ) {
                int j;
                // For air values {3, 3, 5}, the runs are indices 0..1 and then 2..2.
                for (j = i; j < w && air[j] == air[i]; j++) {
                }
                if (j > i) {
                    j--;
                }
                cols = MathUtil.shuffleRange(cols, i, j);
                i = j + 1;
            }
        } else if (TileMap.currentLevel == 0) {
            // Level 0 uses the columns in order, leaving out the last one.
            cols = new int[w - 1];
            for (int i = 0; i < w - 1; i++) {
                cols[i] = i + TileMap.offsetX;
            }
        } else {
            int[] all = new int[w];
            for (int i = 0; i < w; i++) {
                all[i] = i + TileMap.offsetX;
            }
            cols = MathUtil.shuffleFirst(all, w);
        }
        return cols;
    }

    private static int[] allocateSpawns() {
        int[] result = new int[8];
        int[] avail = new int[8];
        int weight = 0;
        // Each unlocked type's weight comes from scaleBy on its remaining count and
        // availableCount.
        if (availableCount > 0) {
            for (int t = 0; t < 8; t++) {
                if (progress >= Geometry.spawnTable[(TileMap.currentLevel << 1) + 1][t]) {
                    avail[t] = MathUtil.scaleBy(typeCounts[t], availableCount, 100);
                    weight += avail[t];
                }
            }
        }
        int earthSlots = 0;
        distinctCount = 0;
        int done = 0;
        while (done < spawnAmount) {
            // The shares are summed until they exceed the roll, and t ends one past the chosen
            // type.
            int roll = 1 + MathUtil.nextInt(99);
            int t = 0;
            // With shares {30, 0, 70} and a roll of 50, s goes 30, 30, 100, so t stops at 3 and
            // spawn is 2. A roll past every share gives t = 8, which picks type 7.
            for (int s = 0; t < 8 && s <= roll; s += avail[t], t++) {
            }
            int spawn = t - 1;
            boolean ok = canSpawn(spawn);
            if (ok && mode != 4) {
                // Type slot 5 needs a free cell, so it is capped at slotCount per wave.
                if (spawn == 5) {
                    if (earthSlots < slotCount) {
                        earthSlots++;
                    } else {
                        ok = false;
                    }
                } else if (spawn == 7) {
                    ok = true;
                }
            }
            if (ok) {
                if (result[spawn] == 0) {
                    distinctCount++;
                }
                result[spawn]++;
                done++;
                unitCount--;
                typeCounts[spawn]--;
                lastFieldCount++;
            } else {
                // A type that can't spawn loses its share, so later rolls skip it or fall through
                // to type 7.
                weight -= avail[t - 1];
                avail[t - 1] = 0;
                // the roll starts at 1, so a lone share of 1 is never picked either
                if (weight <= 1 && spawn == 7) {
                    break;
                }
            }
        }
        return result;
    }

    private static boolean canSpawn(int type) {
        return typeCounts[type] > 0
                && progress >= Geometry.spawnTable[(TileMap.currentLevel << 1) + 1][type];
    }

    private static void spawnUnit(int type, int col) {
        int spawnMode = 0;
        if (type == 12 || type == 15) {
            spawnMode = 1;
        }
        // Shifts bind looser than subtraction, so a 16-wide sprite gives ((32 - 16) >> 1) - 1 = 7
        // for the random x offset.
        int slack = (32 - (Unit.sizeX[1][type] >> 15) >> 1) - 1;
        int dx = type < 11 ? MathUtil.nextInt(slack) : 0;
        // positions are fixed point, shifted left by 15
        int spawnX = 0;
        int spawnY = 0;
        boolean place = true;
        // Type 13 takes a prepared free cell from the end of slots and falls back to type 8 placed
        // by column once slots run out.
        if (type == 13) {
            if (slotCount > 0) {
                slotCount--;
                col = slots[slotCount] % TileMap.rowStride;
                int row = slots[slotCount] / TileMap.rowStride;
                spawnX = GameMap.columnToX(col) << 15;
                spawnY = 0 + (GameMap.rowToY(row) << 15);
                place = false;
            } else {
                type = 8;
            }
        } else if (type == 15) {
            spawnY = 0 + (GameMap.rowToY(7) << 15);
            col = TileMap.rowStride;
            spawnX = GameMap.columnToX(col) << 15;
            place = false;
        }
        if (place) {
            // The shift binds last, so the column x plus dx is shifted as a whole.
            spawnX = GameMap.columnToX(col) + dx << 15;
            spawnY = (Unit.boxY[type] + 48 << 15) - Unit.offsetY[0][type];
            Unit head = ActorGrid.rowHeads[0][col];
            int hy;
            // A new unit is lifted to sit above the first unit in its column's layer 0 list if it
            // would overlap it; type 12 is not lifted.
            if (type != 12 && head != null && (hy = head.yAt(0)) <= spawnY + Unit.sizeY[0][type]) {
                spawnY = hy - Unit.sizeY[0][type] - Unit.offsetY[0][type];
            }
            // A unit in layer 1's first column list that overlaps the spawn box pushes the spawn
            // above it as well.
            Unit top = ActorGrid.rowHeads[1][0];
            if (top != null) {
                hy = top.yPos;
                if (Unit.rectsOverlap(top.xPos, hy, Unit.sizeX[0][top.type], Unit.sizeY[0][top.type],
                        spawnX, spawnY, Unit.sizeX[0][type], Unit.sizeY[0][type])) {
                    spawnY = hy - Unit.sizeY[0][type] - Unit.offsetY[0][type];
                }
            }
        }
        Unit.spawn(type, spawnMode, spawnX >> 15, spawnY >> 15);
    }

    private static void spawnUnits(int[] cols, int[] counts) {
        int n = counts.length;
        int range = cols.length;
        // Mode 1 picks a random group count from distinctRanges but never fewer than the distinct
        // types drawn.
        if (mode == 1) {
            range = Geometry.distinctRanges[TileMap.currentLevel][0]
                    + MathUtil.nextInt(Geometry.distinctRanges[TileMap.currentLevel][1]
                    - Geometry.distinctRanges[TileMap.currentLevel][0]);
            if (range < distinctCount) {
                range = distinctCount;
            }
        }
        int[] typeAmounts = new int[distinctCount];
        int[] typeIds = new int[distinctCount];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (counts[i] > 0) {
                typeIds[k] = i;
                typeAmounts[k] = counts[i];
                k++;
            }
        }
        int[] groupSizes = new int[range];
        int[] groupTypes = new int[range];
        // The first distinctCount groups hold one type each; each further group takes half of the
        // largest one, for example 7 becomes 4 and 3.
        for (int i = 0; i < range; i++) {
            if (i < distinctCount) {
                groupSizes[i] = typeAmounts[i];
                groupTypes[i] = typeIds[i];
            } else {
                // split the largest group in half
                int largest = 0;
                for (int j = 1; j < i; j++) {
                    if (groupSizes[j] > groupSizes[largest]) {
                        largest = j;
                    }
                }
                // A group of 1 can't be split, so the new group keeps size 0 and spawns nothing.
                if (groupSizes[largest] > 1) {
                    groupTypes[i] = groupTypes[largest];
                    groupSizes[i] = groupSizes[largest] / 2;
                    groupSizes[largest] -= groupSizes[i];
                }
            }
        }
        for (int i = 0; i < range; i++) {
            int tt = groupTypes[i] + 8;
            for (int j = 0; j < groupSizes[i]; j++) {
                spawnUnit(tt, cols[i]);
            }
        }
        // When there are more types than columns, the rest are placed from the first column on.
        if (range < distinctCount) {
            int left = distinctCount - range;
            for (int i = 0; i < left; i++) {
                int tt = typeIds[range + i] + 8;
                for (int j = 0; j < typeAmounts[range + i]; j++) {
                    spawnUnit(tt, cols[i]);
                }
            }
        }
    }

    public static void handleEvent(int event) {
        // Event 1 resets BoardScreen.cycleTime; any other event is ignored.
        switch (event) {
            case 1:
                BoardScreen.cycleTime = 0;
                break;
            default:
                break;
        }
    }
}
