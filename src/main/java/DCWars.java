/*
 * MIDlet entry point: startApp builds AppMain only while AppMain.canvas is null, then shows and
 * starts that canvas. destroyApp stops the canvas and sound before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DCWars extends MIDlet {
    protected void startApp() {
        if (AppMain.canvas == null) {
            new AppMain(this);
        }
        Display.getDisplay(this).setCurrent(AppMain.canvas);
        AppMain.canvas.start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (AppMain.canvas != null) {
            AppMain.canvas.stop();
        }
        Storage.stopSound();
        notifyDestroyed();
    }
}
