/*
 * Keeps the units in play in doubly linked lists sorted by depthKey, one list per layer and lane,
 * and uses them to update and draw every placed unit. insert picks the layer from the unit's mode
 * and, for layers 0 and 2, the lane from its x position. where records each pool slot's list, or
 * -1 when the unit is not placed, which lets remove and relocate find a unit without searching.
 * initialize must run after Unit.pool and TileMap.rowStride are set, and must run again after
 * release.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorGrid {
    /**
     * Holds the lowest-depthKey unit of each layer and lane, while cellHeads holds the highest.
     * Along a list, prevInRow and nextInCell point to the same neighbour, and so do nextInRow and
     * prevInCell, so the cell links walk the same list backwards.
     */
    public static Unit[][] rowHeads;
    public static Unit[][] cellHeads;
    public static int laneCount;
    /**
     * Stores layer * laneCount + lane for each pool slot, or -1; with 12 lanes, layer 2 lane 5 is
     * stored as 29.
     */
    private static int[] where;
    private static Unit[] order;

    public static void initialize() {
        laneCount = TileMap.rowStride;
        rowHeads = new Unit[4][laneCount];
        cellHeads = new Unit[4][laneCount];
        where = new int[Unit.pool.length];
        order = new Unit[Unit.pool.length];
        reset();
    }

    public static void reset() {
        for (int l = 0; l < 4; l++) {
            for (int c = 0; c < laneCount; c++) {
                rowHeads[l][c] = null;
                cellHeads[l][c] = null;
            }
        }
        for (int i = 0; i < where.length; i++) {
            where[i] = -1;
        }
    }

    public static void release() {
        rowHeads = null;
        cellHeads = null;
        where = null;
        order = null;
    }

    private static int laneOf(int x) {
        // x is fixed point with 1 << 20 units per lane. The shift floors, so a negative x gives a
        // negative lane, which is clamped to 0.
        int c = x >> 20;
        return c < 0 ? 0 : c >= laneCount ? laneCount - 1 : c;
    }

    public static void insert(Unit u) {
        // Modes 3 and above share layer 3, and layers 1 and 3 always use lane 0. The unit must not
        // already be linked; relocate moves a unit that is already placed.
        int l = u.mode < 3 ? u.mode : 3;
        int c = l == 0 || l == 2 ? laneOf(u.xPos) : 0;
        Unit prev = null;
        Unit next = rowHeads[l][c];
        // Stops at the first unit whose key is not smaller, so a new unit goes before existing
        // equal keys: inserting 5 into 3,5,9 gives 3, new 5, 5, 9.
        while (next != null && next.depthKey < u.depthKey) {
            prev = next;
            next = next.nextInRow;
        }
        u.prevInRow = u.nextInCell = prev;
        u.nextInRow = u.prevInCell = next;
        if (prev == null) {
            rowHeads[l][c] = u;
        } else {
            prev.nextInRow = prev.prevInCell = u;
        }
        if (next == null) {
            cellHeads[l][c] = u;
        } else {
            next.prevInRow = next.nextInCell = u;
        }
        where[u.slot] = l * laneCount + c;
    }

    public static void remove(Unit u) {
        int w = where[u.slot];
        // Units that were never inserted, or were already removed, are ignored.
        if (w < 0) {
            return;
        }
        Unit prev = u.prevInRow;
        Unit next = u.nextInRow;
        if (prev == null) {
            rowHeads[w / laneCount][w % laneCount] = next;
        } else {
            prev.nextInRow = prev.prevInCell = next;
        }
        if (next == null) {
            cellHeads[w / laneCount][w % laneCount] = prev;
        } else {
            next.prevInRow = next.nextInCell = prev;
        }
        u.prevInRow = u.nextInRow = u.prevInCell = u.nextInCell = null;
        where[u.slot] = -1;
    }

    public static void relocate(Unit u) {
        // Re-reads mode, xPos and depthKey, so a placed unit moves to its current layer, lane and
        // sorted position; units not in the grid stay out.
        if (where[u.slot] >= 0) {
            remove(u);
            insert(u);
        }
    }

    public static void refresh(int layer) {
        for (int i = 0; i < where.length; i++) {
            if (where[i] >= 0 && where[i] / laneCount == layer) {
                relocate(Unit.pool[i]);
            }
        }
    }

    public static int countInLayer(int layer) {
        int n = 0;
        for (int c = 0; c < laneCount; c++) {
            for (Unit u = rowHeads[layer][c]; u != null; u = u.nextInRow) {
                n++;
            }
        }
        return n;
    }

    public static int columnAt(int x) {
        // Division truncates toward zero, unlike the shift in laneOf, and the result is clamped to
        // TileMap.offsetX..TileMap.lastX.
        int c = x / 1048576;
        return c < TileMap.offsetX ? TileMap.offsetX : c > TileMap.lastX ? TileMap.lastX : c;
    }

    public static void advance(int dt) {
        for (int i = 0; i < where.length; i++) {
            if (where[i] >= 0) {
                Unit u = Unit.pool[i];
                // Passes the lane recomputed from the current xPos, not the lane the unit is
                // listed under.
                u.update(dt, laneOf(u.xPos));
            }
        }
    }

    public static void draw(Graphics g) {
        int n = 0;
        // Insertion sort of all placed units by depthKey across every layer. The strict comparison
        // keeps equal keys in slot order: keys 7,3,7 in slots 0..2 draw as slot 1, slot 0, slot 2.
        for (int i = 0; i < where.length; i++) {
            if (where[i] >= 0) {
                Unit u = Unit.pool[i];
                int j = n++;
                while (j > 0 && order[j - 1].depthKey > u.depthKey) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = u;
            }
        }
        for (int i = 0; i < n; i++) {
            order[i].draw(g);
        }
        // A second pass draws health bars and countdowns over every unit body.
        for (int i = 0; i < n; i++) {
            order[i].drawHealthBar(g);
            order[i].drawCountdown(g);
        }
    }
}
