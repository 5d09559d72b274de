/*
 * MIDlet lifecycle entry point that keeps one static GameCanvas across pause and resume and saves
 * the game when the MIDlet is destroyed. The static app reference lets shutdown() end the MIDlet
 * from any code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AdvMain extends MIDlet {
    public static AdvMain app;
    Display display;
    String version;
    static GameCanvas screen;

    public void startApp() throws MIDletStateChangeException {
        try {
            try {
                // If reading the property throws, the error is swallowed and version stays null.
                version = getAppProperty("MIDlet-Version");
            } catch (Exception e) {
            }
            display = Display.getDisplay(this);
            app = this;
            // The canvas is static, so only the first start builds it and later starts show the
            // existing one.
            if (screen == null) {
                screen = new GameCanvas(this);
            } else {
                screen.hideNotify();
                display.setCurrent(screen);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void pauseApp() {
        screen.hideNotify();
    }

    public void destroyApp(boolean flag) {
        screen.atMainMenu = true;
        screen.saveGame();
        // On unconditional destroy, the display is cleared and the canvas dropped, so a later
        // startApp builds a new one.
        if (flag) {
            Display.getDisplay(this).setCurrent(null);
            screen = null;
        } else {
            GameCanvas.sleep(1000);
        }
    }

    public static void shutdown() {
        // This needs startApp to have run first, since app is set there; the game is saved before
        // notifyDestroyed is called.
        app.destroyApp(true);
        app.notifyDestroyed();
        app = null;
    }
}
