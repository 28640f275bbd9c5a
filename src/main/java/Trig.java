/**
 * Fixed-point sine: 65536 angle units per turn, result scaled so 1.0 is 32768; sin(16384) = 32768.
 */
public final class Trig {
    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 32768.0) * 32768.0);
    }
}
