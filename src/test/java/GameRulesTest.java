/*
 * Checks the rules the game builds on, apart from any screen: NemoCanvas's fixed point helpers,
 * where toFixed(1) is 8192, PhysicsSprite's speed and position update, SpriteAnimator's play modes
 * and speed floor, and the canvas's record comparator for high scores. One Host is started for the
 * whole class, used only for a canvas to call compare on, and stopped at the end. Sprites built
 * here are plain objects, moved by direct update calls with a time step in fixed point.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordComparator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

//The rules the jobs rest on: fixed point maths, sprite physics and animation, high score order
public class GameRulesTest {

    private static Host host;

    //A quarter of a second in fixed point
    private static final int QUARTER = NemoCanvas.toFixed(1) / 4;

    @BeforeClass
    public static void start() {
        host = new Host();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Test
    public void fixedPointKeepsSignsAndFractions() {
        int half = NemoCanvas.toFixed(1) / 2;
        assertEquals(-3 * 8192, NemoCanvas.toFixed(-3));
        //Whole parts are cut toward zero on both sides
        assertEquals(1, NemoCanvas.fromFixed(NemoCanvas.toFixed(1) + half));
        // -1.5 gives -1, not -2, so fromFixed is not a floor.
        assertEquals(-1, NemoCanvas.fromFixed(-NemoCanvas.toFixed(1) - half));

        // 0.5 × 0.5 = 0.25, which is 2048; signs combine as in ordinary multiplication.
        assertEquals(NemoCanvas.toFixed(1) / 4, NemoCanvas.fixedMultiply(half, half));
        assertEquals(NemoCanvas.toFixed(-3), NemoCanvas.fixedMultiply(NemoCanvas.toFixed(1) + half, NemoCanvas.toFixed(-2)));
        assertEquals(NemoCanvas.toFixed(6), NemoCanvas.fixedMultiply(NemoCanvas.toFixed(-2), NemoCanvas.toFixed(-3)));
        assertEquals(0, NemoCanvas.fixedMultiply(0, NemoCanvas.toFixed(5)));

        assertEquals(NemoCanvas.toFixed(1) + half, NemoCanvas.fixedDivide(NemoCanvas.toFixed(3), NemoCanvas.toFixed(2)));
        assertEquals(-NemoCanvas.toFixed(1) - half, NemoCanvas.fixedDivide(NemoCanvas.toFixed(-3), NemoCanvas.toFixed(2)));
        // One third comes out as 2730, with the fraction cut off.
        assertEquals(8192 / 3, NemoCanvas.fixedDivide(NemoCanvas.toFixed(1), NemoCanvas.toFixed(3)));
        // Division by zero gives 0 for a zero dividend, otherwise the largest int with the
        // dividend's sign.
        assertEquals(0, NemoCanvas.fixedDivide(0, 0));
        assertEquals(Integer.MAX_VALUE, NemoCanvas.fixedDivide(NemoCanvas.toFixed(2), 0));
        assertEquals(-Integer.MAX_VALUE, NemoCanvas.fixedDivide(NemoCanvas.toFixed(-2), 0));
    }

    private static PhysicsSprite sprite() {
        return new PhysicsSprite(Image.createImage(32, 32), 32, 32);
    }

    @Test
    public void physicsSpriteUpdate() {
        //An inactive sprite neither moves nor speeds up
        PhysicsSprite idle = sprite();
        idle.setActive(false);
        idle.setGravity(100);
        idle.setVelocityX(40);
        idle.update(QUARTER);
        assertEquals(0, idle.getX());
        assertEquals(0, idle.getVelocityY());

        //Gravity speeds it up, then it moves at the new speed
        PhysicsSprite falling = sprite();
        falling.setGravity(100);
        // 100 × 0.25 = 25 is added to the speed first, then 25 × 0.25 = 6.25 px is moved, shown as
        // 6.
        falling.update(QUARTER);
        assertEquals(25, falling.getVelocityY());
        assertEquals(6, falling.getY());

        //Without a limit the speed is kept; with one it is held to 175 both ways
        PhysicsSprite fast = sprite();
        fast.setVelocityY(500);
        fast.update(QUARTER);
        assertEquals(500, fast.getVelocityY());
        // The limit takes effect on the next update, taking the speed from 500 to 175.
        fast.setSpeedLimit(10);
        fast.update(QUARTER);
        assertEquals(175, fast.getVelocityY());
        fast.setVelocityY(-500);
        fast.update(QUARTER);
        assertEquals(-175, fast.getVelocityY());

        //Sub-pixel movement is carried over: 2.5 pixels a step, both ways
        PhysicsSprite slow = sprite();
        slow.setVelocityX(10);
        // 10 × 0.25 = 2.5 px: 2 after one step, 5 after two; two steps back return exactly to 0.
        slow.update(QUARTER);
        assertEquals(2, slow.getX());
        slow.update(QUARTER);
        assertEquals(5, slow.getX());
        slow.setVelocityX(-10);
        slow.update(QUARTER);
        slow.update(QUARTER);
        assertEquals(0, slow.getX());
    }

    //Frames shown after each of the given number of steps of 1/10 s
    private static String frames(Sprite sprite, SpriteAnimator animator, int steps) {
        String shown = "";
        for (int i = 0; i < steps; i++) {
            // fixedDivide(8192, 81920) gives 819, just under a tenth of a second.
            animator.update(NemoCanvas.fixedDivide(NemoCanvas.toFixed(1), NemoCanvas.toFixed(10)));
            shown += sprite.getFrame();
        }
        return shown;
    }

    @Test
    public void spriteAnimatorModesAndSpeedFloor() {
        Sprite sprite = new Sprite(Image.createImage(96, 32), 32, 32);
        // Mode 0 with frames 0, 1, 2 at speed 10 moves one frame for each step of a tenth, once
        // play is called.
        SpriteAnimator once = new SpriteAnimator(sprite, new int[]{0, 1, 2}, 0, 10);
        // Before play nothing advances.
        assertEquals("000", frames(sprite, once, 3));
        once.play();
        // Mode 0 stops on the last frame; playing again restarts at the first.
        assertEquals("12222", frames(sprite, once, 5));
        once.play();
        assertEquals(0, sprite.getFrame());

        // With a null sequence the sprite's own three frames (96 px / 32) are used; mode 1 loops.
        SpriteAnimator loop = new SpriteAnimator(sprite, null, 1, 10);
        loop.play();
        assertEquals("12012", frames(sprite, loop, 5));

        // Mode 2 runs back and forth: 1, 2, 1, 0, 1, 2.
        SpriteAnimator pingPong = new SpriteAnimator(sprite, null, 2, 10);
        pingPong.stop();
        sprite.setFrame(0);
        pingPong.play();
        assertEquals("121012", frames(sprite, pingPong, 6));

        //A speed of zero or less means one frame a second
        sprite.setFrame(0);
        SpriteAnimator slowest = new SpriteAnimator(sprite, null, 1, 0);
        slowest.play();
        // At one frame a second, ten steps of 819 add to 8190, just short of 8192, so the frame
        // changes only on the eleventh step.
        assertEquals("00000000001", frames(sprite, slowest, 11));
        slowest.setSpeed(-4);
        // A negative speed set later is also raised to 1.
        assertEquals(1, slowest.getSpeed());
    }

    /**
     * Same layout the game's records are read with: an int score, then a UTF name.
     */
    private static byte[] record(int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        out.writeUTF("XXX");
        return bytes.toByteArray();
    }

    @Test
    public void highScoreRecordsCompareByScore() throws Exception {
        // The lower score PRECEDES, so records sorted with this comparator run lowest first.
        assertEquals(RecordComparator.PRECEDES, host.canvas.compare(record(5), record(900)));
        assertEquals(RecordComparator.FOLLOWS, host.canvas.compare(record(900), record(5)));
        assertEquals(RecordComparator.EQUIVALENT, host.canvas.compare(record(77), record(77)));
    }
}
