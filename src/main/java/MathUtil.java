/*
 * Static random and integer helpers. shuffleRange is an in-place Fisher–Yates shuffle over
 * a[from..to] inclusive, returning the same array.
 */
import java.util.Random;

public final class MathUtil {
    private static final Random random = new Random();

    public static int nextInt(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static int scaleBy(int a, int b, int c) {
        // Multiplies in long so a*c cannot overflow, e.g. 100000*100000/1000 = 10000000; a zero
        // divisor gives 0.
        return b == 0 ? 0 : (int) ((long) a * c / b);
    }

    public static int[] shuffleFirst(int[] a, int n) {
        // Shuffles indexes 0 through n-1.
        return shuffleRange(a, 0, n - 1);
    }

    public static int[] shuffleRange(int[] a, int from, int to) {
        for (int i = to; i > from; i--) {
            int j = from + nextInt(i - from + 1);
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
        return a;
    }
}
