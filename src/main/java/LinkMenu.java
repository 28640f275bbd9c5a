/*
 * Builds one single-row page for each usable URL, plus two full-width pages with no open command,
 * and resets the paging state. start counts the URLs that are neither null nor "none", sizes links
 * and menus to that count, and fills both in URL order.
 */
import javax.microedition.lcdui.Image;

public final class LinkMenu {
    public static int[][] linkData;
    public static String[] links;
    public static MenuComponent[] menus;
    public static int menuCount;
    public static int index;
    public static int state;
    public static int savedIndex;
    public static int openCommand;
    public static int counter;
    public static String currentLink;
    public static MenuComponent current;
    public static MenuComponent fallbackMenu;
    public static MenuComponent noLinkMenu;
    public static Image leftArrow;
    public static Image rightArrow;

    public static void start(int[] titleIds, int[] textIds, int[] unused, int[] unused2, String[] urls, int openCommand, int backCommand) {
        LinkMenu.openCommand = openCommand;
        leftArrow = Image.createImage(8, 8);
        rightArrow = Image.createImage(8, 8);
        int n = 0;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null && !"none".equals(urls[i])) {
                n++;
            }
        }
        links = new String[n];
        menus = new MenuComponent[n];
        menuCount = n;
        int w = Storage.getWidth();
        int h = Storage.getHeight();
        // With more than one page, the width leaves room for an arrow plus 5 pixels on each side;
        // an 8-pixel arrow on a 240-pixel screen gives 214.
        int pageWidth = n > 1 ? w - 2 * (rightArrow.getWidth() + 5) : w;
        n = 0;
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null && !"none".equals(urls[i])) {
                links[n] = urls[i];
                // Titles and texts are looked up by the URL's position in urls, not in the
                // filtered list. When there is no text id, the URL itself is shown.
                menus[n++] = page(i < titleIds.length ? Storage.getText(titleIds[i]) : null,
                        i < textIds.length ? Storage.getText(textIds[i]) : urls[i], openCommand, backCommand, pageWidth, h);
            }
        }
        // With -1 as the open command, these pages bind only the Back soft key.
        fallbackMenu = page(null, Storage.getText(131085), -1, backCommand, w, h);
        noLinkMenu = page(null, Storage.getText(131092), -1, backCommand, w, h);
        index = 0;
        state = 0;
        savedIndex = 0;
        counter = 0;
        current = null;
    }

    private static MenuComponent page(String title, String text, int openCommand, int backCommand, int w, int h) {
        MenuComponent menu = new MenuComponent();
        // Type 1 makes up and down scroll the text, and align 1 centres it.
        menu.init(1, 1, 1);
        menu.setTitle(title, (Image) null, 1);
        menu.addOption(0, 1, text, (Image[]) null, 0);
        menu.actions[0] = openCommand;
        menu.actions[1] = backCommand;
        menu.setSize(w, h, false);
        return menu;
    }
}
