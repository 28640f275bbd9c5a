/*
 * Loads a level's tile grid from a stored byte block, pads it so it fills the screen, and keeps a
 * per-cell record of which pooled unit occupies each cell. loadLevel must run before the other
 * methods: it sets the shared static sizes, builds tiles and occupancy, initializes WaveDirector,
 * GameMap and ActorGrid, resets occupancy and hands the grid to Viewport, while unload drops the
 * arrays again. Cells are indexed row by row as column + row * rowStride. The collision queries
 * walk ActorGrid's per-column unit lists for layer 0 and its single list for layer 1.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
    /**
     * Columns per row after widening, and the multiplier used in every cell index.
     */
    public static int rowStride;
    public static int rowCount;
    /**
     * Columns added on each side by loadLevel; 0 when the map was already wide enough.
     */
    private static int edgeOffset;
    /**
     * Number of rows, not columns, that loadLevel repeats above the map.
     */
    public static int extraColumns;
    private static byte[] tiles;
    /**
     * For each cell, a Unit.pool index, or -1 when empty.
     */
    public static short[] occupancy;
    public static int currentLevel;
    /**
     * Running count kept by setOccupant and reset to 0 by resetOccupancy.
     */
    public static int count;
    /**
     * offsetX, lastX and width give the playable column range, set at the end of loadLevel.
     */
    public static int offsetX;
    public static int lastX;
    public static int width;

    /**
     * Storage ids of the level byte blocks, indexed by level.
     */
    private static final int[] TILE_IDS = new int[]{
            65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546,
            65547, 65548, 65549, 65550, 65551, 65552, 65553, 65554, 65555, 65556,
            65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566,
            65567, 65568, 65569, 65570, 65571, 65572, 131072, 131073, 131074, 131075
    };

    public static void loadLevel(int level) {
        currentLevel = level;
        byte[] data = Storage.readBytes(TILE_IDS[level]);
        // Bytes 0 and 1 hold width and row count, read unsigned (0 to 255); tile bytes follow from
        // offset 2, one row after another.
        rowStride = data[0] & 0xFF;
        rowCount = data[1] & 0xFF;
        int sub = rowCount - 4;
        // Rows count as 24 pixels each, and four rows are left out when comparing the map's height
        // with the screen.
        int pixel = sub * 24;
        extraColumns = 0;
        // Repeat the first row on top until the map covers the screen height.
        if (pixel < GameController.screenHeight) {
            // The count is rounded up: 12 rows on a 250-pixel screen give 192 pixels and 58
            // missing, so 3 rows are added.
            int missing = GameController.screenHeight - pixel;
            extraColumns = missing / 24;
            if (missing % 24 != 0) {
                extraColumns++;
            }

            int needed = data.length;
            needed = needed + extraColumns * rowStride;
            byte[] expanded = new byte[needed];

            // Bytes 0 and 1 of expanded stay zero, since the sizes already sit in rowStride and
            // rowCount and later reads start at offset 2.
            int dstOffset = 2;
            for (int i = 0; i < extraColumns; i++) {
                System.arraycopy(data, 2, expanded, dstOffset, rowStride);
                dstOffset += rowStride;
            }

            System.arraycopy(data, 2, expanded, dstOffset, rowStride * rowCount);

            rowCount = rowCount + extraColumns;
            // Copying exactly 2 + rowStride * rowCount bytes drops anything stored past the grid.
            needed = 2 + rowStride * rowCount;
            data = new byte[needed];
            System.arraycopy(expanded, 0, data, 0, needed);
        }

        boolean wideMap = false;
        int sourceWidth = rowStride;
        int desiredWidth = rowStride;
        sub = rowStride << 5;
        pixel = GameController.screenWidth;
        edgeOffset = 0;
        // Widen narrow maps by repeating their edge columns on both sides.
        if (sub < pixel) {
            // Columns are 32 pixels wide, so a 6-column map on a 240-pixel screen lacks 48 pixels;
            // edgeOffset becomes 2 and each row grows to 10 columns.
            int missing = pixel - sub;
            edgeOffset = missing / 32;
            if (missing % 32 != 0) {
                edgeOffset++;
            }
            wideMap = true;
            desiredWidth = rowStride + (edgeOffset << 1);
            rowStride = desiredWidth;
        }

        int totalTiles = desiredWidth * rowCount;
        tiles = new byte[totalTiles];

        if (wideMap) {
            for (int row = 0; row < rowCount; row++) {
                int dstStart = desiredWidth * row;
                int srcStart = 2 + sourceWidth * row;
                System.arraycopy(data, srcStart, tiles, dstStart, sourceWidth);

                // Column c receives source column c - edgeOffset, clamped to 0..sourceWidth-1, so
                // 6 source columns with padding 2 give s0 s0 s0 s1 s2 s3 s4 s5 s5 s5. The loop
                // runs downward because each middle cell reads a column to its left that must not
                // yet be overwritten; column 0 is never written and keeps s0.
                for (int col = desiredWidth - 1; col > 0; col--) {
                    if (col >= desiredWidth - edgeOffset) {
                        tiles[dstStart + col] = tiles[dstStart + sourceWidth - 1];
                    } else if (col <= edgeOffset) {
                        tiles[dstStart + col] = tiles[dstStart];
                    } else {
                        int srcCol = desiredWidth - edgeOffset - 1 - col;
                        tiles[dstStart + col] = tiles[dstStart + (sourceWidth - 1) - srcCol];
                    }
                }
            }
        } else {
            System.arraycopy(data, 2, tiles, 0, totalTiles);
        }

        occupancy = new short[totalTiles];

        // Levels 0 to 2 allow only 3 centred columns, so 10 columns give offsetX 3 and lastX 5.
        // Later levels exclude the padding plus one more column on each side, so 10 columns with
        // edgeOffset 2 give width 4, offsetX 3 and lastX 6.
        if (level < 3) {
            width = 3;
            offsetX = (desiredWidth - width) / 2;
            lastX = offsetX + width - 1;
        } else {
            int extra = 2 + (edgeOffset << 1);
            width = desiredWidth - extra;
            offsetX = extra / 2;
            lastX = offsetX + width - 1;
        }

        // These are set up before resetOccupancy, which calls into ActorGrid and GameMap.
        WaveDirector.initialize();
        GameMap.initialize();
        ActorGrid.initialize();
        resetOccupancy();
        Viewport.setViewport(GameMap.originX, 0, GameController.screenWidth - GameMap.originX, GameController.screenHeight);
        Viewport.init(tiles, desiredWidth, rowCount);
    }

    /**
     * occupancy is null afterwards, so loadLevel must run before any cell query.
     */
    public static void unload() {
        tiles = null;
        occupancy = null;
        WaveDirector.clearSlots();
        GameMap.release();
        ActorGrid.release();
    }

    /**
     * Empties every cell, sets count to 0 and spawns a type 38 unit at column 0, 24 above
     * GameMap.layerTopY once its 15 fractional bits are shifted off.
     */
    public static void resetOccupancy() {
        ActorGrid.reset();
        for (int i = 0; i < rowStride; i++) {
            for (int j = 0; j < rowCount; j++) {
                occupancy[i + j * rowStride] = -1;
            }
        }
        Viewport.reset();
        count = 0;
        int spawnX = GameMap.columnToX(0);
        int startY = (GameMap.layerTopY >> 15) - 24;
        Unit.spawn(38, 2, spawnX, startY);
    }

    /**
     * Sets countdown 1500 on each solid unit colliding with u in the cell's layer 0 column list,
     * and on layer 1 units that also are not airborne and not type 15. Nothing happens when that
     * column list is empty or starts with a type 38 unit.
     */
    public static void applyHit(Unit u, int index) {
        int col = index % rowStride;
        Unit fst = ActorGrid.rowHeads[0][col];
        if (fst != null && fst.type != 38) {
            Unit cur = fst;
            do {
                if (cur.isSolid() && Unit.collides(u, cur, 0)) {
                    cur.countdown = 1500;
                }
                cur = cur.nextInRow;
            } while (cur != null);

            cur = ActorGrid.rowHeads[1][0];
            while (cur != null) {
                if (cur.isSolid() && !Geometry.isAirborne(cur.type) && cur.type != 15 && Unit.collides(u, cur, 0)) {
                    cur.countdown = 1500;
                }
                cur = cur.nextInRow;
            }
        }
    }

    /**
     * Tests the cell rectangle, in the same << 15 fixed point as unit positions, against solid or
     * type 13 units of one layer. The rectangle is 32 by 24 pixels, because 1048576 = 32 << 15 and
     * 786432 = 24 << 15. The walk ends at the first overlap or at the first unit whose y lies past
     * the cell's bottom.
     */
    public static boolean isBlocked(int layer, int index, int override) {
        boolean result = false;
        int col = index % rowStride;
        int x = GameMap.indexToX(index) << 15;
        int y = GameMap.indexToY(index) << 15;
        int w = 1048576;
        int h = 786432;
        int bottom = y + h;

        Unit cur;
        if (layer == 1) {
            cur = ActorGrid.rowHeads[layer][0];
        } else {
            cur = ActorGrid.rowHeads[layer][col];
        }

        while (!result && cur != null && bottom >= cur.yAt(0)) {
            if (cur.isSolid() || cur.type == 13) {
                result = Unit.rectsOverlap(x, y, w, h, cur.xAt(0), cur.yAt(0),
                        Unit.sizeX[0][cur.type], Unit.sizeY[0][cur.type]);
            }
            cur = cur.nextInRow;
        }
        return result;
    }

    public static boolean isFree(int index) {
        boolean blockedHead = false;
        // Layer 1 is only queried when layer 0 does not block.
        if (!(blockedHead = isBlocked(0, index, -9999))) {
            blockedHead = isBlocked(1, index, -9999);
        }
        return occupancy[index] == -1 && !blockedHead;
    }

    public static boolean hasBlockingObject(int index) {
        // True only for an occupied cell whose pool unit is still active.
        return occupancy[index] > -1 && Unit.pool[occupancy[index]].isActive();
    }

    public static void draw(Graphics g) {
        Viewport.render(g);
    }

    /**
     * Writes a pool index, or -1 to clear the cell and retire its unit. count rises by one on each
     * non -1 write and falls by one on each -1 write that finds a non-null unit, whatever the cell
     * held before.
     */
    public static void setOccupant(int val, int index) {
        short old = occupancy[index];
        // The cell is cleared before the type 7 search below, so the unit being removed cannot
        // find itself.
        occupancy[index] = (short) val;

        if (val == -1) {
            Unit toRemove = Unit.pool[old];
            if (toRemove == null) {
                return;
            }

            if (toRemove.isActive()) {
                Unit child = toRemove;
                // The unit's targetUnit leaves the grid and returns to the pool along with it.
                if (toRemove.targetUnit != null) {
                    ActorGrid.remove(child.targetUnit);
                    Unit.recycle(child.targetUnit);
                    child.targetUnit = null;
                }

                // A type 7 unit holding exactly 4000 in stats[3] and 20 in stats[4] passes those
                // values, plus a fresh timers[3], to the first other type 7 unit found in cell
                // order; if none remains, Unit.dirty is cleared.
                if (child.type == 7 && child.stats[3] == 4000 && child.stats[4] == 20) {
                    int total = rowStride * rowCount;
                    Unit other = null;
                    boolean done = false;
                    for (int i = 0; i < total && !done; i++) {
                        if (occupancy[i] != -1) {
                            Unit candidate = Unit.pool[occupancy[i]];
                            if (candidate.type == 7) {
                                done = true;
                                other = candidate;
                            }
                        }
                    }
                    if (other != null) {
                        other.stats[4] = 20;
                        other.stats[3] = 4000;
                        other.timers[3] = other.stats[3];
                    } else {
                        Unit.dirty = false;
                    }
                }

                ActorGrid.remove(child);
                Unit.recycle(child);
            }
            count--;
        } else {
            count++;
        }
    }
}
