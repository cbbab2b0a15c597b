import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    // Game instance
    public NemoCanvas screen;

    boolean paused = false;

    public static String label = new String();
    public static String title = new String();

    public GameMIDlet() {
        screen = new NemoCanvas(this);
    }

    // Resumes the canvas, if any, and makes it the current display
    public void startApp() {

        if (screen != null && !paused) {
            screen.start();
        }
        paused = false;
        // Display the canvas
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
        paused = true;
        //Pause the game on the display's event thread, as the host hides the canvas
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                screen.hideNotify();
            }
        });
    }

    // Releases the Canvas and ends the MIDlet
    public void destroyApp(boolean unconditional) {
        releaseScreen();
        notifyDestroyed();
    }

    // Releases the Canvas
    public void releaseScreen() {
        if (screen != null) {
            screen = null;
        }
    }
}
