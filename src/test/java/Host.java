import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

//Starts GameMIDlet in MicroEmulator's headless host and drives its canvas
//the way the host does: keys, pointer, showNotify/hideNotify
public class Host {

    //Condition polled until it holds
    public interface Check {
        boolean holds() throws Exception;
    }

    public final GameMIDlet midlet;
    public final NemoCanvas canvas;

    public Host() {
        // The system class loader lets the MIDlet share the test's classes, so the casts and
        // reflection below work; the screen is 320 × 240.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "320", "240", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.screen;
    }

    //A field of the canvas, open to the tests
    public static Field field(String name) throws NoSuchFieldException {
        // Only NemoCanvas's own fields are found, not inherited ones.
        Field f = NemoCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    //Reads a field of the canvas
    public Object get(String name) {
        try {
            // For a static field the instance is ignored.
            return field(name).get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int number(String name) {
        // Works only for int fields.
        return ((Integer) get(name)).intValue();
    }

    public int state() {
        return number("state");
    }

    public boolean dead() {
        return ((Boolean) get("playerDead")).booleanValue();
    }

    public PhysicsSprite fish() {
        return (PhysicsSprite) get("playerFish");
    }

    //Polls the check every 10 ms until it holds or the time is up
    public static void waitFor(String what, long millis, Check check) {
        long end = System.currentTimeMillis() + millis;
        try {
            // The check is tried before the deadline, so a check that already holds returns at
            // once; the AssertionError from fail is not caught by the handler below.
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void waitState(final int state, long millis) {
        waitFor("state " + state, millis, () -> state() == state);
    }

    //Waits until the game thread has taken the pending key
    public void keyTaken() {
        // The game thread clears keyPending once it has taken the key.
        waitFor("the key to be taken", 2000, () -> !((Boolean) get("keyPending")).booleanValue());
    }

    public void press(int keyCode) {
        // Waiting before keeps an earlier key from being overwritten; waiting after means the game
        // has acted before the test checks.
        keyTaken();
        canvas.keyPressed(keyCode);
        keyTaken();
    }

    //A full key stroke as the host sends it: pressed, then released
    public void key(int keyCode) {
        press(keyCode);
        canvas.keyReleased(keyCode);
    }

    public void tap(int x, int y) {
        keyTaken();
        canvas.pointerPressed(x, y);
        keyTaken();
        canvas.pointerReleased(x, y);
    }

    //Answers the sound prompt and waits out the two splash screens
    public Host toMainMenu(boolean sound) {
        waitState(-2, 2000);
        // -6 turns sound on, -7 leaves it off; 6 s covers both splash screens.
        key(sound ? -6 : -7);
        waitState(0, 6000);
        return this;
    }

    //Picks a main menu item with DOWN and FIRE (select)
    public void open(int item) {
        for (int i = 0; i < item; i++) {
            // DOWN presses are counted from the first item, so item 0 must be selected.
            key(-2);
        }
        key(-5);
    }

    //Starts play from the main menu and lets the fish sink onto the terrain
    public void dieOnTerrain() {
        open(0);
        waitState(20, 2000);
        waitFor("the fish to die", 5000, () -> dead());
    }

    //Ends the game thread the way the game ends itself, which destroys the MIDlet
    public void stop() throws Exception {
        Thread thread = (Thread) get("gameThread");
        // Clearing running ends the game loop; the join gives up after 5 s without failing.
        field("running").setBoolean(canvas, false);
        thread.join(5000);
    }
}
