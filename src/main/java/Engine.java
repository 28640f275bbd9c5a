/**
 * Hands out one shared View and fixed index bounds, first 0 and last 5.
 */
public final class Engine {
    private static final View view = new View();

    public static View currentView() {
        return view;
    }

    public static int getFirstIndex() {
        return 0;
    }

    public static int getLastIndex() {
        return 5;
    }
}
