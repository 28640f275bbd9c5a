/*
 * Gathers the platform services the game uses: a lazily loaded table of numbered texts, key
 * translation, soft-key slots and their labels, one-record persistent stores, bundled resources
 * named by hex id, and MIDI playback. Soft-key state is shared: showMessage stores label overrides
 * that setSoftKey later reads, and getKeyType and softKeyAt look the slots up. Music is remembered
 * apart from the player so that raising the sound level can restart it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Storage {
    private static Hashtable texts;
    private static Hashtable labels = new Hashtable();
    private static int[] softKeys = { -1, -1, -1, -1 };
    static String[] softLabels = new String[4];
    private static int[] softKinds = new int[4];
    private static UpgradeGate gate;
    private static Player player;
    private static int musicId = -1;
    private static int soundLevel;

    public static String getText(int id) {
        // Loaded once, on first use, from lines of the form id=text; CRLF endings are accepted,
        // and lines without a number or with '=' first are skipped. Any failure, a missing file
        // included, leaves the table as filled so far, and it is not read again; unknown ids give
        // null.
        if (texts == null) {
            texts = new Hashtable();
            try {
                String s = new String(readResource("/texts.txt"), "UTF-8");
                int start = 0;
                while (start < s.length()) {
                    int end = s.indexOf('\n', start);
                    if (end < 0) {
                        end = s.length();
                    }
                    String line = s.substring(start, end);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        try {
                            texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                        } catch (NumberFormatException e) {
                        }
                    }
                    start = end + 1;
                }
            } catch (Exception e) {
            }
        }
        return (String) texts.get(new Integer(id));
    }

    public static String formatText(String pattern, String[] args) {
        if (pattern == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < pattern.length(); ++i) {
            char c = pattern.charAt(i);
            // Replaces %d with args[d] for a single digit d within args, so "%1 of %0" with
            // {"a","b"} gives "b of a"; any other '%', including a trailing one, is copied as is.
            if (c == '%' && i + 1 < pattern.length()) {
                int n = pattern.charAt(i + 1) - '0';
                if (n >= 0 && n <= 9 && args != null && n < args.length) {
                    b.append(args[n]);
                    ++i;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    public static int getKeyAction(int keyCode) {
        // Keypad digits, star and pound pass through unchanged; other keys are mapped by game
        // action to the keypad digit in the same direction, e.g. UP to 2, and anything else,
        // including a code the canvas rejects, gives 0.
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        int action;
        try {
            action = AppMain.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            default:
                return 0;
        }
    }

    public static void setSoftKey(int cmd, int kind) {
        int side = kind;
        // Kind 0 takes slot 1 (left) when it is free, else slot 3 (right); kinds other than 0, 1
        // and 3 are ignored.
        if (kind == 0) {
            side = softKeys[1] == -1 ? 1 : 3;
        }
        if (side != 1 && side != 3) {
            return;
        }
        String label = (String) labels.get(new Integer(cmd));
        // A label stored by showMessage wins over the default text 1000 + cmd.
        softLabels[side] = label == null ? getText(1000 + cmd) : label;
        softKeys[side] = cmd;
        // Stores the requested kind, so getKeyType reports 0 for a key placed automatically.
        softKinds[side] = kind;
    }

    public static void clearSoftKeys() {
        for (int i = 0; i < softKeys.length; ++i) {
            // Only the commands are reset; labels and kinds stay until overwritten.
            softKeys[i] = -1;
        }
    }

    public static void showMessage(int cmd, int textId, String[] unused, int unused2) {
        String label = getText(textId);
        if (label != null) {
            // Overrides persist and apply to later setSoftKey calls for cmd; a missing text leaves
            // any earlier override in place.
            labels.put(new Integer(cmd), label);
        }
    }

    public static int getKeyType(int cmd) {
        for (int i = 0; i < softKeys.length; ++i) {
            if (softKeys[i] == cmd) {
                return softKinds[i];
            }
        }
        return -1;
    }

    public static int softKeyAt(int side) {
        return side < 0 || side >= softKeys.length ? -1 : softKeys[side];
    }

    public static int getBottomInset() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public static int getWidth() {
        return AppMain.canvas.getWidth();
    }

    public static int getHeight() {
        return AppMain.canvas.getHeight();
    }

    public static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Only the first record is used; a missing or empty store or any error gives null,
                // and the store is closed either way.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data, int unused) {
        try {
            // Null data deletes the whole store; otherwise record 1 is replaced, or created as the
            // first record of a new store. Errors are ignored.
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static byte[] readResource(String name) {
        InputStream in = Storage.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies in 1 KB chunks up to the end of the stream; a missing resource or a read
            // error gives null.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readBytes(int id) {
        // Names are the lowercase hex id, e.g. 26 reads /1a.bin.
        return readResource("/" + Integer.toHexString(id) + ".bin");
    }

    public static void playSound(int id, int loops) {
        // A negative loop count marks music, remembered so that setSoundLevel can start it later
        // even if it is muted now.
        if (loops < 0) {
            musicId = id;
        }
        if (soundLevel > 0) {
            start(id, loops);
        }
    }

    private static void start(int id, int loops) {
        // Only one player exists at a time; the previous one is closed first, and a missing file
        // leaves none.
        stopPlayer();
        try {
            InputStream in = Storage.class.getResourceAsStream("/" + Integer.toHexString(id) + ".mid");
            if (in != null) {
                player = Manager.createPlayer(in, "audio/midi");
                player.setLoopCount(loops < 0 ? -1 : 1);
                player.start();
            }
        } catch (Throwable e) {
            player = null;
        }
    }

    private static void stopPlayer() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static void stopSound() {
        musicId = -1;
        stopPlayer();
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
        if (level == 0) {
            stopPlayer();
        } else if (musicId != -1) {
            // Restarts the remembered music from its beginning, looping; one-shot sounds are not
            // replayed.
            start(musicId, -1);
        }
    }

    public static int getSoundState() {
        return soundLevel;
    }

    public static String getLanguageName() {
        return getText(1);
    }

    public static void saveLaunchCount() {
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/" + Integer.toHexString(id) + ".png");
        } catch (Exception e) {
            // Falls back to a 1x1 image so callers never get null.
            return Image.createImage(1, 1);
        }
    }

    public static UpgradeGate getUpgradeGate() {
        // Created on first request and shared afterwards.
        if (gate == null) {
            gate = new UpgradeGate();
        }
        return gate;
    }
}
