/*
 * Loads and caches game graphics. loadFrames reads a byte blob from Storage and parses it as
 * animations, each holding Sprites read in turn from one stream. The array overload joins several
 * such sets into one list. loadImage keeps one ImageHolder per id in a shared table, so repeated
 * calls for an id return the same holder.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

public final class Assets {
    private static final Hashtable images = new Hashtable();

    public static Sprite[][] loadFrames(int id, boolean mirror) {
        byte[] data = id == -1 ? null : Storage.readBytes(id);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Each count is one unsigned byte; a truncated stream makes read() return -1, and
                // the negative array size throws into the catch below.
                Sprite[][] set = new Sprite[in.read()][];
                for (int a = 0; a < set.length; ++a) {
                    set[a] = new Sprite[in.read()];
                    for (int f = 0; f < set[a].length; ++f) {
                        (set[a][f] = new Sprite(false, null)).read(in, mirror);
                    }
                }
                return set;
            } catch (Exception e) {
            }
        }
        // An id of -1, absent data or any parse failure all yield one empty animation instead of
        // null, so callers can still index [0].
        return new Sprite[][] { new Sprite[0] };
    }

    public static Sprite[][] loadFrames(int[] ids, boolean mirror) {
        Sprite[][][] sets = new Sprite[ids.length][][];
        int n = 0;
        for (int i = 0; i < ids.length; ++i) {
            n += (sets[i] = loadFrames(ids[i], mirror)).length;
        }
        Sprite[][] all = new Sprite[n][];
        n = 0;
        for (int i = 0; i < sets.length; ++i) {
            System.arraycopy(sets[i], 0, all, n, sets[i].length);
            n += sets[i].length;
        }
        return all;
    }

    public static ImageHolder loadImage(int id) {
        Integer key = new Integer(id);
        ImageHolder h = (ImageHolder) images.get(key);
        if (h == null) {
            h = new ImageHolder(id);
            images.put(key, h);
        }
        return h;
    }

    public static void decodeFrame(int id, int flags, int variant, int anchor, boolean mirror, int[] out) {
        out[0] = id;
        out[1] = flags;
    }
}
