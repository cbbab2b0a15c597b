/*
 * Exercises each game feature end to end through Host, which starts the MIDlet headless in
 * MicroEmulator before every test and ends its game thread after. Tests send key codes and taps to
 * the canvas, then read the canvas's private fields by name through reflection to check the state
 * number, selections, scores and sprites. The game thread applies input and moves sprites on its
 * own, so each check that depends on time polls with Host.waitFor rather than reading once. As
 * Host shows, -6 and -7 answer the sound prompt yes and no, -2 moves down and -5 selects; most
 * tests first call toMainMenu to reach state 0.
 */
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

//One test for each job the game offers, run in MicroEmulator as a player runs it
public class GameJobsTest {

    /**
     * A fresh host for each test, so fields set by one test do not carry into the next, apart from
     * static fields such as linesPerPage.
     */
    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        // Clears the game's running flag and waits up to 5 s for its thread, so the next test
        // starts after this MIDlet's loop has ended.
        host.stop();
    }

    private int musicState() {
        // The first entry of soundPlayers is the player these tests treat as the menu music; its
        // state shows whether the music is playing.
        return ((Player[]) host.get("soundPlayers"))[0].getState();
    }

    @Test
    public void startAsksForSound() {
        // State -2 is the sound prompt, the first screen the tests wait for after launch.
        host.waitState(-2, 2000);
        String[] lines = (String[]) host.get("wrappedLines");
        // The question is wrapped over two lines, so they are joined, a double space where they
        // meet is collapsed, and the ends are trimmed before comparing.
        assertEquals("DO YOU WANT SOUND IN THE GAME?", (lines[0] + " " + lines[1]).replace("  ", " ").trim());
        Host.waitFor("the canvas to show", 2000, () -> host.canvas.isShown());
    }

    @Test
    public void soundPromptYesTurnsSoundOnNoLeavesItOff() throws Exception {
        host.waitState(-2, 2000);
        // -6 answers yes, which stores 1 in savedSelection.
        host.key(-6);
        assertEquals(1, host.number("savedSelection"));
        // After yes, a second splash screen (state -1 with splashIndex 1) comes before the menu,
        // where the music then starts.
        Host.waitFor("the second splash screen", 3000, () -> host.state() == -1 && host.number("splashIndex") == 1);
        host.waitState(0, 3000);
        Host.waitFor("the menu music", 1000, () -> musicState() == Player.STARTED);

        // A new MIDlet answers no; the 200 ms sleep gives the music time to start, so the check
        // that it has not means something.
        host.stop();
        host = new Host();
        host.toMainMenu(false);
        assertEquals(0, host.number("savedSelection"));
        Thread.sleep(200);
        assertNotEquals(Player.STARTED, musicState());
    }

    @Test
    public void mainMenuMovesWrapsAndOpens() {
        host.toMainMenu(false);
        // UP from the first of the six items wraps to the last, index 5; DOWN from there wraps
        // back to 0.
        host.key(-1);
        assertEquals(5, host.number("selectedItem"));
        host.key(-2);
        assertEquals(0, host.number("selectedItem"));
        host.key(-2);
        // Item 1 opens state 13, the high score list, and -7 returns to the menu.
        host.key(-5);
        assertEquals(13, host.state());
        host.key(-7);
        assertEquals(0, host.state());
        //Tap HELP, the fourth item
        host.tap(160, host.number("menuTop") + 3 * 20 + 8);
        assertEquals(10, host.state());
    }

    @Test
    public void playSinksRisesScrollsAndDies() {
        host.toMainMenu(false);
        // Item 0 starts play, state 20.
        host.open(0);
        assertEquals(20, host.state());
        final PhysicsSprite fish = host.fish();
        final int top = fish.getY();
        // With no input the fish sinks, here by more than 20 px.
        Host.waitFor("the fish to sink", 2000, () -> fish.getY() > top + 20);

        //A touch in play swims up while it is held
        host.keyTaken();
        // The wait just before makes sure the game thread has taken earlier input, as Host.tap
        // does, before the touch is sent.
        host.canvas.pointerPressed(160, 100);
        // The +10 and -20 ask for a rise of 30 px from where the fish was just after the touch.
        final int low = fish.getY() + 10;
        Host.waitFor("the fish to rise", 2000, () -> fish.getY() < low - 20);
        final TiledLayer first = (TiledLayer) host.get("terrainA");
        // Waits until terrainA has been placed at x 640, which comes from the view scrolling
        // forward; viewX must then have passed 320.
        Host.waitFor("new terrain ahead", 8000, () -> first.getX() == 640);
        assertTrue(host.number("viewX") >= 320);
        assertFalse(host.dead());
        // Distance is the fish's reference x divided by 6, and no bonus has been paid since
        // nothing was eaten.
        assertEquals(fish.getRefPixelX() / 6, host.number("distance"));
        assertEquals(0, host.number("bonusScore"));

        //Releasing it lets the fish sink again
        host.canvas.pointerReleased(160, 100);
        final int risen = fish.getY();
        Host.waitFor("the fish to sink again", 2000, () -> fish.getY() > risen + 5);

        //A jellyfish that touches the fish kills it
        PhysicsSprite jelly = ((PhysicsSprite[]) host.get("jellyfish"))[3];
        // Zero speed keeps the jellyfish where it is put, so it still overlaps the fish when the
        // game next checks for a hit.
        jelly.setVelocityY(0);
        jelly.setPosition(fish.getX(), fish.getY());
        jelly.setVisible(true);
        Host.waitFor("the fish to die", 1000, () -> host.dead());
        //Above row 7, the highest the lower terrain reaches
        assertTrue(fish.getY() + fish.getHeight() < 7 * 16);
        // Frame 10 is the frame the fish shows once dead.
        assertEquals(10, fish.getFrame());
    }

    @Test
    public void eatingTheBugPaysRisingBonuses() throws Exception {
        host.toMainMenu(false);
        host.open(0);
        //Hold a key to keep the fish swimming near the surface
        host.press(-1);
        PhysicsSprite fish = host.fish();
        PhysicsSprite bug = (PhysicsSprite) host.get("bugSprite");
        Sprite points = (Sprite) host.get("pointsSprite");
        // Expected bonus for each bug in turn; from the fourth on it stays at 2000, so the totals
        // run 250, 750, 1750, 3750, 5750.
        int[] steps = {250, 500, 1000, 2000, 2000};
        String[] sprites = {"pointsAnimB", "pointsAnimC", "pointsAnimD", "pointsAnimA", "pointsAnimA"};
        //A bug the fish has passed keeps pace with it for 3 to 5 seconds
        bug.setRefPixelPosition(fish.getRefPixelX() - 30, fish.getRefPixelY());
        bug.setVisible(true);
        // Time the bug was placed, so bugPaceEndTime minus it gives how long the bug keeps pace.
        int passed = (int) System.currentTimeMillis();
        Host.waitFor("the bug's timer", 1000, () -> host.number("bugPaceEndTime") != 0);
        int span = host.number("bugPaceEndTime") - passed;
        // Three to five seconds, with 100 ms allowed past five for the game thread to notice the
        // bug after it was placed.
        assertTrue(span + " ms", span >= 3000 && span <= 5100);
        Thread.sleep(500);
        // Half a second in, the bug moves at the fish's horizontal speed.
        assertEquals(fish.getVelocityX(), bug.getVelocityX());
        int bonus = 0;
        for (int i = 0; i < steps.length; i++) {
            // Each pass puts the bug on the fish; the game hides it once eaten, which ends the
            // wait.
            bug.setRefPixelPosition(fish.getRefPixelX(), fish.getRefPixelY());
            bug.setVisible(true);
            Host.waitFor("the bug to be eaten", 1000, () -> !bug.isVisible());
            bonus += steps[i];
            assertEquals(bonus, host.number("bonusScore"));
            assertTrue(points.isVisible());
            assertSame(host.get(sprites[i]), host.get("activePointsAnim"));
        }
        assertFalse(host.dead());
    }

    @Test
    public void continueAfterDeathRestartsOrEntersName() {
        host.toMainMenu(false);
        host.dieOnTerrain();
        // The run's score is distance plus bonus, set against the lowest entry, table[4].
        int score = host.number("distance") + host.number("bonusScore");
        int[] table = (int[]) host.get("highScores");
        //Without a high score: a new run, and the best run is kept
        table[4] = score + 1;
        // With the lowest entry one above the score, -6 starts a new run at once, and bestRun
        // keeps the score of the run just ended.
        host.key(-6);
        assertFalse(host.dead());
        assertEquals(20, host.state());
        assertEquals(score, host.number("bestRun"));

        Host.waitFor("the fish to die again", 5000, () -> host.dead());
        //A score equal to the lowest in the table counts as a high score
        table[4] = host.number("distance") + host.number("bonusScore");
        // An equal score opens name entry, state 12.
        host.key(-6);
        assertEquals(12, host.state());
    }

    //Reads the saved table: records of score, then name
    private int[] storedScores(String[] names) throws Exception {
        // Opened without create, so this throws if the game has saved no store yet.
        RecordStore store = RecordStore.openRecordStore("NemoHighScore", false);
        // One slot per record; a names array passed in needs at least as many entries.
        int[] scores = new int[store.getNumRecords()];
        // With no comparator the enumeration's order is not defined, so the scores come back
        // unsorted.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        for (int i = 0; records.hasNextElement(); i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            scores[i] = in.readInt();
            if (names != null) {
                names[i] = in.readUTF();
            }
        }
        store.closeRecordStore();
        return scores;
    }

    @Test
    public void nameEntryTypesClearsAndSaves() throws Exception {
        host.toMainMenu(false);
        host.dieOnTerrain();
        int score = host.number("distance") + host.number("bonusScore");
        host.key(-6);
        assertEquals(12, host.state());
        //NEXT with no name does nothing
        host.key(-7);
        assertEquals(12, host.state());
        // Seven letters typed into a six-character name; the seventh is dropped.
        for (char c : "NEMOFIS".toCharArray()) {
            host.key(c);
        }
        assertEquals("NEMOFI", new String((char[]) host.get("nameChars")));
        // -6 here erases the last letter, leaving a space in its place.
        host.key(-6);
        assertEquals("NEMOF ", new String((char[]) host.get("nameChars")));
        // -7 saves the name with the score and opens the high score list, state 13.
        host.key(-7);
        assertEquals(13, host.state());
        String[] names = new String[5];
        int[] scores = storedScores(names);
        // The entry is found by name, since the order of stored records is not defined.
        assertTrue(Arrays.asList(names).contains("NEMOF "));
        assertEquals(score, scores[Arrays.asList(names).indexOf("NEMOF ")]);
        host.key(-7);
        assertEquals(0, host.state());
    }

    @Test
    public void highScoresListTheFiveBestFromTheStore() throws Exception {
        host.toMainMenu(false);
        //Scores held in no order; the run's score takes the last place
        int[] table = (int[]) host.get("highScores");
        // The table is written in place as 40, 900, 1, 7000, 2; after the run and sorting, 7000
        // comes first and 1 last.
        System.arraycopy(new int[]{40, 900, 1, 7000, 2}, 0, table, 0, 5);
        host.dieOnTerrain();
        // -6 opens name entry, 'A' gives a one-letter name, -7 saves, and a second -7 returns to
        // the menu before the list is reopened.
        host.key(-6);
        host.key('A');
        host.key(-7);
        host.key(-7);
        host.open(1);
        assertEquals(13, host.state());
        // The field is read again after the list opens, then compared in descending order with the
        // sorted stored scores.
        table = (int[]) host.get("highScores");
        int[] stored = storedScores(null);
        Arrays.sort(stored);
        for (int i = 0; i < 5; i++) {
            assertEquals(stored[4 - i], table[i]);
        }
        assertEquals(7000, table[0]);
        assertEquals(1, table[4]);
        host.key(-7);
        assertEquals(0, host.state());
    }

    @Test
    public void pauseResumesOrQuitsAfterConfirming() {
        host.toMainMenu(false);
        host.open(0);
        host.press(-1);
        // -7 in play opens the pause menu, state 1, while UP is held.
        host.key(-7);
        assertEquals(1, host.state());
        //A tap beside RESUME does nothing; on it, play goes on
        int resumeY = host.number("menuTop") + 8;
        // x 270 lies right of the RESUME item, so the tap misses it.
        host.tap(270, resumeY);
        assertEquals(1, host.state());
        host.tap(160, resumeY);
        assertEquals(20, host.state());
        host.key(-7);
        // DOWN twice and select pick the third pause item, which opens state 22.
        host.key(-2);
        host.key(-2);
        host.key(-5);
        assertEquals(22, host.state());
        // -7 backs out of state 22 to the pause menu.
        host.key(-7);
        assertEquals(1, host.state());
        host.key(-2);
        host.key(-2);
        host.key(-5);
        // The same item again, then -6 in state 22 quits to the main menu.
        host.key(-6);
        assertEquals(0, host.state());
    }

    @Test
    public void soundMenuSetsVolumeAndMusic() {
        host.toMainMenu(false);
        host.open(2);
        assertEquals(2, host.state());
        // From the main menu the highlight starts on item 0.
        assertEquals(0, host.number("selectedItem"));
        host.key(-2);
        host.key(-2);
        // Moving the highlight sets the volume at once: item 2 is volume 2, and the music starts.
        assertEquals(2, host.number("volumeLevel"));
        Host.waitFor("the menu music", 1000, () -> musicState() == Player.STARTED);
        host.key(-1);
        host.key(-1);
        // Back on item 0 the sound is off: savedSelection becomes 0 and the music stops.
        assertEquals(0, host.number("savedSelection"));
        Host.waitFor("the music to stop", 1000, () -> musicState() != Player.STARTED);
        host.key(-1);
        // UP from item 0 wraps to the last item, volume 3.
        assertEquals(3, host.number("volumeLevel"));
        host.key(-7);
        assertEquals(0, host.state());
        // Back in the main menu at volume 3 the music plays again.
        Host.waitFor("the menu music", 1000, () -> musicState() == Player.STARTED);

        //In play the music stops; the pause menu's sound menu returns to it
        host.open(0);
        host.press(-1);
        Host.waitFor("the music to stop", 1000, () -> musicState() != Player.STARTED);
        host.key(-7);
        host.key(-2);
        // The second pause item opens the sound menu, whose highlight follows the current volume,
        // 3.
        host.key(-5);
        assertEquals(2, host.state());
        assertEquals(3, host.number("selectedItem"));

        //A tap on an item sets the music's volume as the keys do
        final Player[] players = (Player[]) host.get("soundPlayers");
        final Player music = players[0];
        final Object control = music.getControl("VolumeControl");
        final int[] level = {-1};
        // Wraps the real volume control in a proxy that records each setLevel value and passes
        // every call through.
        final VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{VolumeControl.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setLevel")) {
                        level[0] = (Integer) args[0];
                    }
                    return method.invoke(control, args);
                });
        // Swaps the music player in the array for a proxy that hands out the wrapped control; the
        // level check works only if the game asks the player for its control when it sets the
        // volume.
        players[0] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Player.class},
                (proxy, method, args) -> method.getName().equals("getControl") ? volume : method.invoke(music, args));
        //LOW, the second item, drawn below the title
        host.tap(160, host.number("menuTop") + 21 + 20 + 8);
        assertEquals(1, host.number("volumeLevel"));
        // Volume 1 sets the music's level to 30.
        assertEquals(30, level[0]);
        host.key(-7);
        // -7 returns to the pause menu the sound menu was opened from.
        assertEquals(1, host.state());
    }

    //Opens a text page from the main menu and scrolls it to both ends
    private void scrollsText(int item, int state, String text) throws Exception {
        host.toMainMenu(false);
        //linesPerPage is static: clear an earlier MIDlet's value, so the wait below sees this page's
        Host.field("linesPerPage").setInt(null, 0);
        host.open(item);
        assertEquals(state, host.state());
        // The first pageCount entries of wrappedLines belong to this page.
        String[] lines = (String[]) host.get("wrappedLines");
        int count = host.number("pageCount");
        //Every character but the line breaks (~) is kept, in lines that fit the 310 px
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each trimmed line at 12 px a character must fit in 310 px, so 25 characters (300 px)
            // pass and 26 (312 px) fail.
            assertTrue(lines[i], lines[i].trim().length() * 12 <= 310);
            joined.append(lines[i]);
        }
        // Lines are joined untrimmed, so spaces at the breaks must be kept for the text to match.
        assertEquals(((String) host.get(text)).replace("~", ""), joined.toString());
        Host.waitFor("the page to be drawn", 1000, () -> host.number("linesPerPage") > 0);
        // last is the highest scroll page; with 20 lines and 8 shown it is 12.
        int last = count - host.number("linesPerPage");
        assertTrue(last > 0);
        // One DOWN past last checks that scrolling stops there.
        for (int i = 1; i <= last + 1; i++) {
            host.key(-2);
            assertEquals(Math.min(i, last), host.number("scrollPage"));
        }
        // UP down to -1 checks that scrolling stops at page 0.
        for (int i = last - 1; i >= -1; i--) {
            host.key(-1);
            assertEquals(Math.max(i, 0), host.number("scrollPage"));
        }
        host.key(-7);
        assertEquals(0, host.state());
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        scrollsText(3, 10, "helpTextEng");
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        scrollsText(4, 11, "aboutTextEng");
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        host.toMainMenu(false);
        host.open(5);
        // Item 5 asks first, state 23; -7 cancels back to the menu.
        assertEquals(23, host.state());
        host.key(-7);
        assertEquals(0, host.state());
        host.open(5);
        // -6 confirms; once the game thread ends, screen is cleared and the emulator holds no
        // context for the MIDlet.
        host.key(-6);
        ((Thread) host.get("gameThread")).join(2000);
        assertNull(host.midlet.screen);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(host.midlet));
    }

    @Test
    public void interruptionPausesPlayOrWaitsForSelect() throws Exception {
        //The host pauses and resumes the MIDlet around a call; making the canvas current again shows it, then hides it
        MIDletAccess access = MIDletBridge.getMIDletAccess(host.midlet);
        Thread thread = (Thread) host.get("gameThread");
        host.toMainMenu(false);
        // Paused from the main menu, the game goes to state 30 and stays there after startApp
        // until -6 returns to the menu.
        access.pauseApp();
        host.waitState(30, 1000);
        access.startApp();
        Thread.sleep(300);
        host.key(-6);
        assertEquals(0, host.state());

        //Paused in play, the pause menu shows whole and the fish holds still
        host.open(0);
        host.press(-1);
        // Paused while UP is held, the game opens the three-item pause menu, state 1.
        access.pauseApp();
        host.waitState(1, 1000);
        assertEquals(3, host.number("menuCount"));
        Thread.sleep(100);
        int y = host.fish().getY();
        Thread.sleep(400);
        // The fish's y must not change over 400 ms while paused.
        assertEquals(y, host.fish().getY());
        access.startApp();
        Thread.sleep(300);
        // startApp leaves the game paused with RESUME highlighted; select goes back to play.
        assertEquals(1, host.state());
        assertEquals(3, host.number("menuCount"));
        assertEquals(0, host.number("selectedItem"));
        host.key(-5);
        assertEquals(20, host.state());

        //The game from the menu goes on, on the one game thread, until the fish sinks onto the terrain
        host.canvas.keyReleased(-1);
        // With UP released the fish sinks onto the terrain and dies.
        Host.waitFor("the fish to die", 5000, () -> host.dead());
        // The game thread is the same object as before the pause and still alive, so pausing
        // started no second thread.
        assertSame(thread, host.get("gameThread"));
        assertTrue(thread.isAlive());
    }
}
