/*
 * Runs an underwater side-scrolling game on a MIDP GameCanvas. A single game thread started by
 * start() wakes every 40 ms, turns the one key event left by keyPressed or pointerPressed into a
 * change of the integer state field, advances whatever that state animates, then repaints so that
 * paint() draws the same state. Play builds a LayerManager scene in resetGame and keeps it endless
 * by leapfrogging two 320x240 TiledLayers and two background sprites, and each time a chunk leaves
 * the left edge it regenerates terrain, jellyfish, seaweed and the bug. Scores live in a
 * five-record RMS store that is read back sorted through this class's own compare method. Font
 * sizes are static shared fields set by setFontSize, so every layout helper depends on the size
 * the previous call left behind, and frame timing uses the 13-bit fixed-point helpers at the end.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

//the main thread class to execute the game logic and
//rendering
public final class NemoCanvas extends GameCanvas implements Runnable, RecordComparator {

    //The Application Manager
    private GameMIDlet midlet;

    //Thread to execute the game logic
    private boolean running;
    /**
     * Only start() creates this thread, and it runs this object's run(). The loop there checks
     * running once per frame, so clearing it (exit confirmed, or the right soft key on the expired
     * screen) lets the thread finish the current frame, unload the gameplay images and destroy the
     * MIDlet.
     */
    private Thread gameThread;

    //Game states
    //-2 = SOUND PROMPT
    //-1 = SPLASH SCREENS
    //0 = MAIN MENU
    //1 = PAUSED
    //2 = SOUND OPTIONS
    //3 = LANGUAGE OPTION
    //  = 10 = HELP
    //  = 11 = ABOUT
    //  = 12 = HIGH SCORE ENTRY
    //  = 13 = HIGH SCORE
    //  = 20 = GAME PLAY
    //  = 21 = GAME OVER
    //  = 22 = CONFIRM QUIT
    //  = 23 = CONFIRM EXIT
    //  = 30 = 'MIDLET Paused'
    //  = 50 = 'GAME EXPIRED'
    private int state;
    /**
     * 0 picks the ...Trad string tables, 1 the ...Simp tables and any other value the English
     * ones. Every language-dependent draw and wrap repeats this three-way test, and the default of
     * 2 makes English the starting choice.
     */
    private int language = 2;
    /**
     * Soft-key label anchors: the left label is drawn left-aligned from this x, the right label
     * right-aligned at softRightX.
     */
    private int softLeftX;
    private int softRightX;
    /**
     * Set in the constructor as 240 - fontHeight - 10 with the 16-pixel font, which gives 214.
     * resetGame also uses it as the height of the gameplay view window.
     */
    private int softKeyY;
    
    //splash images
    private int splashIndex;
    /**
     * Two splash pictures, loaded by loadImages(1) and nulled by unloadImages(1) once state -1 has
     * shown both.
     */
    private Image[] splashImages;
    /**
     * Start time of the current timed screen. Both state -1 (each splash) and state 21 (game over)
     * wait 2000 ms from it.
     */
    private long stateStartTime;
    private boolean debugFlag = false;

    //Key Events
    private int pendingKey;
    /**
     * A one-slot key buffer. keyPressed fills it from the event thread and run() clears it after
     * handling, so a second press that arrives before the next frame replaces the first one.
     */
    private boolean keyPending;

    //vars for scrolling text pages
    private static int linesPerPage;
    /**
     * Static layout state shared between paint and run. drawWrappedText recomputes linesPerPage
     * from the drawing rectangle on every paint, and run() reads it to decide whether the DOWN key
     * may scroll further.
     */
    private static int pageCount;
    /**
     * Filled by wrapText, and read by drawWrappedText starting at scrollPage. pageCount holds the
     * number of lines wrapText produced.
     */
    private static String[] wrappedLines;
    /**
     * Current glyph size in pixels, written only by setFontSize. Cursor placement, menu spacing
     * and pointer hit boxes all read whatever value was last set.
     */
    private static int fontWidth;
    private static int fontHeight;
    /**
     * Index of the first wrapped line shown. It moves by one line per UP or DOWN press in the help
     * and about screens.
     */
    private static int scrollPage;
    /**
     * Row index equals the menu state (0 main, 1 pause, 2 sound, 3 language), with one more row
     * after them; the column is the item index. updateMenuCount and paint both index as
     * [state][item], so the rows must stay in state order.
     */
    private String[][] menuLabelsTrad = new String[][]{
        {"\u958b\u59cb", "\u5206\u6578", "\u8072\u97f3", "\u5e6b\u52a9", "\u95dc\u65bc", "\u9000\u51fa"},
        {"\u91cd\u65b0\u958b\u59cb", "\u8072\u97f3", "\u96e2\u958b"},
        {"\u95dc", "\u4f4e", "\u4e2d", "\u9ad8"},
        {"\u7e41\u9ad4\u4e2d\u6587", "\u7c21\u9ad4\u4e2d\u6587", "\u82f1\u6587"},
        {"\u7e7c\u7e8c", "\u65b0\u904a\u6232"}
    };
    /**
     * Same row and column layout as menuLabelsTrad, so one selectedItem index fits all three
     * tables.
     */
    private String[][] menuLabelsSimp = new String[][]{
        {"\u5f00\u59cb", "\u5206\u6570", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"},
        {"\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3", "\u79bb\u5f00"},
        {"\u5173", "\u4f4e", "\u4e2d", "\u9ad8"},
        {"\u7e41\u4f53\u4e2d\u6587", "\u7b80\u4f53\u4e2d\u6587", "\u82f1\u6587"},
        {"\u7ee7\u7eed", "\u65b0\u6e38\u620f"}
    };
    /**
     * pointerPressed measures menu hit boxes with these English label lengths whatever language is
     * active.
     */
    private String[][] menuLabelsEng = new String[][]{
        {"PLAY GAME", "HIGHSCORES", "SOUND", "HELP", "ABOUT", "EXIT"},
        {"RESUME", "SOUND", "QUIT"},
        {"OFF", "LOW", "MEDIUM", "HIGH"},
        {"TRADITIONAL CHINESE", "SIMPLIFIED CHINESE", "ENGLISH"},
        {"CONTINUE GAME", "NEW GAME"}
    };
    /**
     * In every text block wrapped by wrapText, each '~' forces a line break, and '~ ~' produces an
     * empty line between paragraphs.
     */
    private String aboutTextTrad = " \u6d77\u5e95\u7e3d\u52d5\u54e1\u4e4b\u5947\u5e7b\u6b77\u96aa 1.0\u00A9 2009~ "
            + "~\u7248\u6b0a\u6240\u6709.~ ~\u904a\u6232\u958b\u767c\u548c\u767c\u884c: SEAFOAM STUDIO~";
    private String aboutTextSimp = " \u6d77\u5e95\u603b\u52a8\u5458\u4e4b\u5947\u5e7b\u5386\u9669 1.0\u00A9 2009 ~ "
            + "~\u7248\u6743\u6240\u6709.~ ~\u6e38\u620f\u5f00\u53d1\u548c\u53d1\u884c :SEAFOAM STUDIO~";
    private String aboutTextEng = "NEMO\'S GREAT ADVENTURE VERSION~1.0~ \u00A9 2011 ALL RIGHTS RESERVED.~ ~" + "GAME DEVELOPED AND PUBLISHED BY~SEAFOAM STUDIO.~ ~[CREDITS]~ ~GAME DESIGN : ~ALEX MORGAN~ ~"
            + "PROGRAMMERS : ~ALEX MORGAN~JAMIE ROWE~ ~ARTISTS : ~SAM ELLIS~ ~TESTER :~CHRIS DALE";
    private String helpTextTrad = "\u5118\u53ef\u80fd\u6e38\u5f97\u8d8a\u9060\u8d8a\u597d.~ \u6d77\u8349\u662f\u4e0d\u6703\u50b7\u5bb3\u4f60, "
            + "~\u5343\u842c\u5225\u6389\u5230\u5ca9\u77f3\u6216~\u78b0\u5230\u523a\u4eba\u7684\u6c34\u6bcd.~"
            + "\u6309\u4efb\u4e00\u9375\u5c31\u53ef\u5f80~\u6c34\u9762\u4e0a\u6e38. ~\u5047\u5982\u770b\u5230\u87f2\u5b50, "
            + "~\u628a\u5b83\u5403\u6389\u5c31\u53ef\u6703~\u5f97\u5206\u6578.~\u6309\u5de6\u53f3\u8edf\u9375\u53ef\u66ab~\u505c\u904a\u6232";
    private String helpTextSimp = "\u5c3d\u53ef\u80fd\u6e38\u5f97\u8d8a\u8fdc\u8d8a\u597d. ~\u6d77\u8349\u662f\u4e0d\u4f1a\u4f24\u5bb3\u4f60, "
            + "~\u5343\u4e07\u522b\u6389\u5230\u5ca9\u77f3\u6216~\u78b0\u5230\u523a\u4eba\u7684\u6c34\u6bcd.~"
            + "\u6309\u4efb\u4e00\u952e\u5c31\u53ef\u5f80\u6c34~\u9762\u4e0a\u6e38. ~\u5047\u5982\u770b\u5230\u866b\u5b50, "
            + "~\u628a\u5b83\u5403\u6389\u5c31\u53ef\u4f1a\u5f97\u5206\u6570.~\u6309\u5de6\u53f3\u8f6f\u952e\u53ef\u6682~\u505c\u6e38\u620f";
    /**
     * Wrapped at 310 pixels with the 12-pixel font, so wrapText breaks a line after at most 25
     * characters, at the last space or punctuation mark before that point.
     */
    private String helpTextEng = "SWIM AS FAR AS YOU CAN. SEAWEED WONT HURT YOU, BUT DONT FALL INTO THE FLOOR OR HIT THE STINGING JELLYFISH." +
            "~PRESS ANY KEY TO SWIM UP TOWARDS THE SURFACE. IF YOU SEE A BUG, TRY TO EAT IT FOR A BONUS." +
            "~PRESS RSK TO PAUSE THE GAME.";
    /**
     * Body text of the state 22 confirmation, reached from the pause menu's third item.
     */
    private String quitConfirmTrad = "\u78ba\u8a8d\u96e2\u958b\u904a\u6232?";
    private String quitConfirmSimp = "\u786e\u8ba4\u79bb\u5f00\u6e38\u620f?";
    private String quitConfirmEng = "ARE YOU SURE YOU WANT TO QUIT THE GAME?";
    /**
     * Body text of the state 23 confirmation, reached from the main menu's last item.
     */
    private String exitConfirmTrad = "\u78ba\u8a8d\u9000\u51fa\u904a\u6232?";
    private String exitConfirmSimp = "\u786e\u8ba4\u9000\u51fa\u6e38\u620f?";
    private String exitConfirmEng = "ARE YOU SURE YOU WANT TO EXIT THE GAME?";
    /**
     * Wrapped in the constructor because the program opens in state -2, and paint draws this
     * prompt from wrappedLines.
     */
    private String soundPromptTrad = "\u904a\u6232\u9032\u884c\u4e2d\u958b\u8072\u97f3?";
    private String soundPromptSimp = "\u6e38\u620f\u8fdb\u884c\u4e2d\u5f00\u58f0\u97f3?";
    private String soundPromptEng = "DO YOU WANT SOUND IN THE GAME?";
    /**
     * Number of items in the current menu row, copied from the label table by updateMenuCount. The
     * UP and DOWN keys wrap selectedItem within 0..menuCount-1.
     */
    private int menuCount;
    /**
     * Y of the first menu row. paint pushes it down temporarily while drawing the sound menu's
     * title and restores it before returning.
     */
    private int menuTop;
    private int selectedItem;
    /**
     * Parallel arrays of five entries. After loadHighScores, index 0 holds the best score and
     * index 4 the lowest, which is the one isHighScore compares against and saveScore overwrites.
     */
    private String[] highScoreNames;
    private int[] highScores;
    /**
     * loadHighScores and resetHighScores both close this store when they finish, so saveScore
     * opens it again before reloading.
     */
    private RecordStore recordStore;
    private Image skyImage;
    private Image fishImage;
    private Image titleImage;
    private Image arrowImage;
    /**
     * Doubles as the sound switch and as the sound-menu choice: 0 means sound off, and any value
     * above zero lets music and effects play. The sound prompt sets 1 or 0, and the sound menu
     * stores the highlighted index here.
     */
    private int savedSelection;
    /**
     * Indexed like soundFiles. Player 0 is the looping menu music controlled by the run loop;
     * playSound(2) is used when the bug is eaten and playSound(3) when the fish dies.
     */
    private Player[] soundPlayers;
    /**
     * Set to 1 when the sound menu is opened from the pause menu, or when a name has just been
     * saved. Back from the sound menu then returns to pause instead of the main menu, and the
     * high-score screen labels its right key NEXT instead of BACK.
     */
    private int fromPauseFlag;

    //Timing vars
    private long lastFrameTime;

    //Other flags
    private int savedState;

    //Vars for High Score name entry
    private Sprite fishCursor;
    /**
     * Must match the length of nameChars. New letters are appended only while nameLength is below
     * this limit.
     */
    private static int nameLimit = 6;
    /**
     * keyReleased treats keys as name characters only while this is true. The select key clears it
     * once at least one character exists.
     */
    private boolean nameEntryActive;
    /**
     * Always six characters, padded with spaces. saveScore stores new String(nameChars) with the
     * padding included.
     */
    private char[] nameChars = new char[]{' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * Count of characters entered, which is also the index where the next one goes. The clear key
     * steps it back and blanks that slot.
     */
    private int nameLength;
    private int sameKeyRepeat;
    private int lastNameKey = -1;
    private long nameKeyDeadline;
    private static long unusedLong = 0;

    //Vars for Game Play
    private boolean holdingFire;
    /**
     * Rebuilt from scratch by resetGame for each new game, so a restart leaves no sprite or layer
     * state from the previous run.
     */
    private LayerManager layerManager;
    /**
     * Number of terrain chunks generated since the last reset. resetGame makes two, so the ceiling
     * and the bug only appear from the fifth chunk on (screenCount > 3).
     */
    private int screenCount;
    /**
     * Elapsed frame time in seconds, in fixed point with 13 fraction bits. A 40 ms frame gives 327
     * and the 100 ms cap gives 819; every PhysicsSprite and SpriteAnimator update receives this
     * value.
     */
    private int frameDelta;

    //Player Sprites
    private Image fishSourceImage;
    /**
     * Its reference x is the fish's world position, so it drives the score (x / 6) and the
     * horizontal scrolling.
     */
    private PhysicsSprite playerFish;
    /**
     * Pixels the fish moved forward this frame. The view and both background sprites move by it,
     * and it is forced to 0 on death so the scene stops scrolling.
     */
    private int playerDeltaX;
    private SpriteAnimator playerFishAnimator;
    private boolean playerDead;
    private boolean upHeld;

    //Bug Sprites
    private Image bugImage;
    private PhysicsSprite bugSprite;
    /**
     * Deadline in milliseconds, cast to int, until which the bug matches the fish's speed. 0 means
     * no deadline has been set since the bug last appeared.
     */
    private int bugPaceEndTime;
    private SpriteAnimator bugAnimator;

    //Points Sprites
    private Image pointsImage;
    private Sprite pointsSprite;
    /**
     * Four animators drive the same pointsSprite, each over its own four-frame range. Only the one
     * held in activePointsAnim is updated.
     */
    private SpriteAnimator pointsAnimA;
    private SpriteAnimator pointsAnimB;
    private SpriteAnimator pointsAnimC;
    private SpriteAnimator pointsAnimD;
    private SpriteAnimator activePointsAnim;

    //Bubble Sprites
    private Image bubbleImage;
    /**
     * A ring of 16 bubbles. bubbleIndex is the next slot to reuse, so after 16 frames of emitting,
     * the oldest bubble is moved back to the fish.
     */
    private Sprite[] bubbleSprites;
    private int bubbleIndex;

    //Jellyfish Sprites
    private Image jellyImage;
    /**
     * A pool of four jellyfish. Hidden ones are free for the placement loop, and a jelly is hidden
     * again once it scrolls off the left edge.
     */
    private PhysicsSprite[] jellyfish;
    private SpriteAnimator[] jellyAnimators;
    /**
     * Records, for each pool slot, which placement branch last positioned that jelly.
     */
    private boolean[] jellyFlags;
    /**
     * Toggled after every jelly is placed, so successive jellies alternate between the lower start
     * position and the upper one.
     */
    private boolean jellyAtTop;
    /**
     * World x of the most recently placed jelly. Later placements must be at least three to five
     * fish widths to its right.
     */
    private int lastJellyX;

    //Background Sprites
    private Image backgroundImage;
    private Sprite bgSpriteA;
    private Sprite bgSpriteB;
    /**
     * The background sprite that is further left and will be moved next. It is swapped with the
     * other one after each leapfrog.
     */
    private Sprite bgCurrent;

    //Terrain Tiles
    private Image tilesImage;
    private TiledLayer terrainA;
    private TiledLayer terrainB;
    /**
     * The terrain layer that is further left and will be moved and regenerated next. It flips
     * between terrainA and terrainB after each new chunk.
     */
    private TiledLayer terrainCurrent;
    /**
     * The last up/keep/down mode chosen (0, 1 or 2) for the ceiling and the floor. generateTerrain
     * uses them to forbid an immediate reversal of slope.
     */
    private int ceilingStep;
    private int floorStep;
    /**
     * Running tile rows of the ceiling and the floor. They are carried from one chunk to the next,
     * so each new layer continues the edge the previous one ended on.
     */
    private int ceilingRow;
    private int floorRow;
    /**
     * Minimum number of rows kept open between the ceiling and the floor. The run loop lowers it
     * from 10 toward 7 as distance grows.
     */
    private int minGap;

    //Terrain column rows
    private int[] floorRows;
    /**
     * Per-column floor and ceiling rows of the chunk just generated. The jelly and seaweed
     * placement reads them immediately after generateTerrain returns.
     */
    private int[] ceilingRows;

    //Score vars
    private int distance;
    /**
     * Points earned from bugs. It is added to distance for the displayed score and the saved
     * score.
     */
    private int bonusScore;
    private int bestRun;
    /**
     * Points the next bug is worth: 250, 500, 1000, then 2000 for each bug after that. It drops
     * back to 250 whenever a bug escapes off the left edge.
     */
    private int pointsStep;

    //View vars
    private int viewX;
    private int viewY;
    /**
     * Width and height of the LayerManager view. resetGame sets them to 320 and softKeyY, and
     * run() pans viewX and viewY.
     */
    private int viewWidth;
    private int viewHeight;
    private int unusedInt;
    private int canvasWidth;
    private int canvasHeight;

    //Seaweed vars
    private Image tallWeedImage;
    private Sprite[] weedSpritesA;
    private Sprite[] weedSpritesB;
    /**
     * Time of the last seaweed frame step, so the weeds animate at about 10 frames per second
     * however fast frames run.
     */
    private long lastWeedAnimTime;

    //Sound vars
    private String[] soundFiles = new String[]{
        "/latrendy.mid",
        "fish_swim_up.mid",
        "fish_catch_fly.mid",
        "fish_die.mid"
    };
    /**
     * Index of the player last started by playSound, or -1 before any sound has played. stopSound
     * stops only this one.
     */
    private int currentSound;
    private VolumeControl volumeControl;
    /**
     * Menu volume choice 1..3. setVolume multiplies it by 30, giving levels 30, 60 or 90 on the
     * music player.
     */
    private int volumeLevel;

    //Random number generator vars
    private int randomSeed;

    //Constructor
    public NemoCanvas(GameMIDlet midlet) {
        // GameCanvas(false) does not suppress key events, so the platform still delivers presses
        // to keyPressed and keyReleased, which feed the pending-key slot.
        super(false);
        this.midlet = midlet;
        // Only the low 32 bits of the clock are kept. nextRandom masks the seed down to 24 bits on
        // the first call anyway.
        randomSeed = (int) System.currentTimeMillis();
        this.setFullScreenMode(true);
        splashImages = new Image[2];
        // This must run before the fish cursor sprite is built, because that sprite is created
        // from the fishImage loaded here.
        loadImages(1);
        fishCursor = new Sprite(fishImage, 32, 32);
        fishCursor.setFrame(0);
        // Selecting the 16-pixel font first makes softKeyY 240 - 16 - 10 = 214.
        setFontSize(0);
        softKeyY = 240 - fontHeight - 10;
        softLeftX = 10;
        softRightX = 310;

        highScoreNames = new String[5];
        highScores = new int[5];
        try {
            // Creates the store on first use. Whatever the outcome, the finally block calls
            // loadHighScores; with no store, the call fails inside its own try and the table stays
            // empty.
            recordStore = RecordStore.openRecordStore("NemoHighScore", true);
        } catch (javax.microedition.rms.RecordStoreNotFoundException rsnfe) {
            //High Score record store not found
            System.out.println("Record Store Not Found Exception " + rsnfe);
        } catch (javax.microedition.rms.RecordStoreException rse) {
            //High Score record store exception
            System.out.println("Record Store Exception " + rse);
        } finally {
            loadHighScores();
        }
        //Wrap the sound prompt text
        if (language == 0) {
            // The first screen (state -2) draws wrappedLines, so the prompt must be wrapped before
            // run() starts painting.
            pageCount = wrapText(soundPromptTrad, 310, 1);
        } else if (language == 1) {
            pageCount = wrapText(soundPromptSimp, 310, 1);
        } else {
            pageCount = wrapText(soundPromptEng, 310, 1);
        }
        scrollPage = 0;

        //Sound prompt
        state = -2;

        //Sound Settings
        loadSounds();

        //Load Title Image
        loadTitleImage();
    }

    //Start Method
    public final void start() {
        gameThread = new Thread(this);
        // The flag is set before the thread starts, so the first check in run() already sees true.
        running = true;
        gameThread.start();
    }

    //Run Method
    public final void run() {
        try {
            while (running) {
                // One timestamp serves both the frame delta and the sleep calculation at the end
                // of the loop.
                long timeNow = System.currentTimeMillis();

                //Calculate the frame period in milliseconds
                int msFrameDelta = (int) (timeNow - lastFrameTime);

                //Cap the frame period to one tenth a second
                if (msFrameDelta > 100) {
                    // On the first frame lastFrameTime is still 0, so the raw delta is the whole
                    // clock value. The cap keeps that frame, and any stall, from moving sprites
                    // more than 0.1 s worth.
                    msFrameDelta = 100;
                }

                //Create an object delta time value (in seconds)
                //use the fixed point decimal format so motion is smooth
                frameDelta = fixedDivide(toFixed(msFrameDelta), toFixed(1000));

                // For 40 ms the line above computes fixedDivide(327680, 8192000) = 327, which is
                // 0.04 × 8192 truncated from 327.68. Storing timeNow here makes the next frame's
                // delta cover this frame's sleep too.
                lastFrameTime = timeNow;

                //Handle key events
                if (keyPending) {
                    // Code -6 is handled as the left soft key: it selects in every state,
                    // including gameplay, where handleSelect acts only once the fish is dead.
                    if (pendingKey == -6) {
                        handleSelect();
                    } else if (pendingKey == -7) {
                        // Code -7 is handled as the right soft key. In help and about it jumps
                        // straight to the main menu; every other state gets its own back or cancel
                        // action below.
                        if (state != 10 && state != 11) {
                            if (state == 20) {
                                if (!playerDead) {
                                    //Pause the game
                                    state = 1;
                                    updateMenuCount();
                                }
                            } else if (state == 12 && nameLength > 0) {
                                // Saving from name entry takes the right key only when at least
                                // one character exists. The flag makes the score table that
                                // follows show NEXT.
                                fromPauseFlag = 1;
                                //save the name
                                saveScore(distance + bonusScore);
                                state = 13;
                            } else if (state != 13) {
                                // The states not listed here (main menu, pause, language, and name
                                // entry with an empty name) ignore the right soft key.
                                if (state == 50) {
                                    //Timeout exit
                                    running = false;
                                } else if (state == 22) {
                                    //Cancel quit
                                    state = 1;
                                    updateMenuCount();
                                } else if (state == 23) {
                                    //Cancel exit
                                    state = 0;
                                    updateMenuCount();

                                } else if (state == -2) {
                                    //Sound declined - continue to the splash screens
                                    savedSelection = 0;
                                    state = -1;
                                    splashIndex = 0;
                                    //Save the time we entered the state
                                    stateStartTime = System.currentTimeMillis();
                                } else if (state == 2) {
                                    //Back from the sound menu
                                    if (fromPauseFlag == 1) {
                                        // The sound menu was opened from the pause menu, so Back
                                        // returns there and the game can be resumed.
                                        state = 1;
                                        updateMenuCount();
                                    } else {
                                        state = 0;
                                        updateMenuCount();
                                    }
                                }
                            } else {
                                //Leave the high score table
                                state = 0;
                                updateMenuCount();
                            }
                        } else {
                            //Cancel other menu
                            state = 0;
                            updateMenuCount();
                        }
                    } else if (state != 20) {
                        //Title or menu scroll
                        int gameAction = getGameAction(pendingKey);

                        // Every other key is mapped to a game action, so navigation works on both
                        // arrow keys and the number keys the device assigns to directions.
                        switch (gameAction) {
                            case Canvas.DOWN:
                                // Menu states 0-3 wrap the selection: DOWN on the last item goes
                                // to item 0, and UP on item 0 goes to menuCount - 1.
                                if (state >= 0 && state <= 3) {
                                    if (selectedItem >= menuCount - 1) {
                                        selectedItem = 0;
                                    } else {
                                        selectedItem++;
                                    }
                                    // The sound menu applies the choice as soon as it is
                                    // highlighted. Item 0 (OFF) sets savedSelection to 0, which
                                    // makes the sound check at the end of the loop stop the music.
                                    if (state == 2) {
                                        //Save sound option before leaving menu
                                        savedSelection = selectedItem;
                                        // Items 1..3 (LOW, MEDIUM, HIGH) become volumeLevel
                                        // directly, so MEDIUM (index 2) sets the music player to
                                        // level 60.
                                        if (selectedItem > 0) {
                                            //Sound on - set volume level
                                            volumeLevel = selectedItem;
                                            setVolume(0);
                                        }
                                    }
                                }
                                // Scrolls only while lines remain below the page. With 30 wrapped
                                // lines and 6 per page, scrollPage stops at 24.
                                if ((state == 10 || state == 11)
                                        && (scrollPage + linesPerPage < pageCount)) {
                                    scrollPage++;
                                }
                                break;
                            case Canvas.UP:
                                if (state >= 0 && state <= 3) {
                                    if (selectedItem <= 0) {
                                        selectedItem = menuCount - 1;
                                    } else {
                                        selectedItem--;
                                    }
                                    if (state == 2) {
                                        //Save sound option before leaving menu
                                        savedSelection = selectedItem;
                                        if (selectedItem > 0) {
                                            //Sound on - set volume level
                                            volumeLevel = selectedItem;
                                            setVolume(0);
                                        }
                                    }
                                }
                                if ((state == 10 || state == 11) && (scrollPage > 0)) {
                                    scrollPage--;
                                }
                                break;
                            case Canvas.FIRE:
                                // FIRE selects only where no soft key owns the confirmation: play,
                                // name entry, the two confirm dialogs and the sound prompt are
                                // excluded.
                                if (state != 20 && state != 12 && state != 22
                                        && state != 23 && state != -2) {
                                    handleSelect();
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        //Active game play - any key swims up
                        holdingFire = true;
                    }
                    // Cleared after dispatch, so each queued press is acted on exactly once.
                    keyPending = false;
                }
                switch (state) {
                    case -2:
                        //Sound prompt
                        break;
                    case -1:
                        //Intro splash screens
                        if (System.currentTimeMillis() - stateStartTime > 2000) {
                            // Each splash shows for just over 2000 ms. Moving to the menu on the
                            // same frame that splashIndex reaches 2 keeps paint from indexing past
                            // the two-element splash array.
                            splashIndex++;
                            if (splashIndex >= 2) {
                                state = 0; 
                                updateMenuCount();
                                // The splash pictures are no longer drawn after this point, so
                                // they are released to free memory.
                                unloadImages(1);
                            }                                
                            stateStartTime = System.currentTimeMillis();
                        }
                        break;
                    case 0:
                        //Main Menu
                        fishCursor.nextFrame();
                        // Frames 0-9 form the swim cycle of the shared fish image. Frame 10 is the
                        // belly-up pose used for the dead player, so the cursor wraps before
                        // reaching it.
                        if (fishCursor.getFrame() == 10) {
                            fishCursor.setFrame(0);
                        }
                        break;
                    case 1:
                        //Pause Menu
                        fishCursor.nextFrame();
                        if (fishCursor.getFrame() == 10) {
                            fishCursor.setFrame(0);
                        }
                        break;
                    case 2:
                        //Sounds Menu
                        fishCursor.nextFrame();
                        if (fishCursor.getFrame() == 10) {
                            fishCursor.setFrame(0);
                        }
                        break;
                    case 3:
                        //Language Menu
                        fishCursor.nextFrame();
                        if (fishCursor.getFrame() == 10) {
                            fishCursor.setFrame(0);
                        }
                        break;

                    case 20:
                        //Play Game
                        int keyStates = getKeyStates();
                        if (!playerDead) {
                            //Any held key or touch makes the fish swim up
                            upHeld = keyStates != 0;
                            // holdingFire comes from a queued key press or a touch in run(). It
                            // keeps the fish rising until keyReleased or pointerReleased clears
                            // it.
                            if (holdingFire) {
                                upHeld = true;
                            }
                            // Gravity is reset to 500 every frame before any upward push is added,
                            // so a push affects only the frame in which it is applied.
                            playerFish.setGravity(500);
                            //Store velocity before update
                            int vy = playerFish.getVelocityY();
                            int refPixelY = playerFish.getRefPixelY();
                            // An upward push is allowed when the reference y is more than one
                            // sprite height (32 px) down, or when it is between 1 and 32 and the
                            // fish is already rising. A falling fish that is that close to the
                            // surface gets no push. When allowed, a falling fish (vy > 0) gets the
                            // larger -2000 to reverse its fall, and a rising one gets -1000.
                            boolean atTop = refPixelY > 0 && vy < 0;
                            boolean atBottom = refPixelY > playerFish.getHeight();
                            //Up movement
                            if (upHeld && (atTop || atBottom)) {
                                //Player has adjusted trajectory, apply velocity
                                if (vy > 0) {
                                    //New input - cancel current falling velocity
                                    playerFish.addGravity(-2000);
                                } else {
                                    //Keep the fish rising smoothly
                                    playerFish.addGravity(-1000);
                                }
                            }

                            //Store the reference pixel X before the update
                            int targetX = playerFish.getRefPixelX();

                            //Update the player sprite
                            playerFish.update(frameDelta);

                            //Horizontal distance moved this frame
                            playerDeltaX = playerFish.getRefPixelX() - targetX;

                            //Update the fish swim
                            if (!upHeld) {
                                // The speed is changed only when it differs, 20 while gliding and
                                // 80 while swimming up, so the animator is not reset every frame.
                                if (playerFishAnimator.getSpeed() != 20) {
                                    playerFishAnimator.setSpeed(20);
                                }
                            } else {
                                if (playerFishAnimator.getSpeed() != 80) {
                                    playerFishAnimator.setSpeed(80);
                                }

                            }
                            // Wraps before frame 10, which is kept for the death pose.
                            playerFish.nextFrame();
                            if (playerFish.getFrame() == 10) {
                                playerFish.setFrame(0);
                            }

                            //Ejecting bubbles when below the surface
                            if (playerFish.getY() > 0) {
                                // Emits one bubble per frame while the fish is below y 0. Reusing
                                // the ring slot that was filled 16 frames ago bounds the bubble
                                // count.
                                Sprite b = bubbleSprites[bubbleIndex++];
                                if (bubbleIndex == 16) {
                                    bubbleIndex = 0;
                                }
                                //If we reached the end of the list, then we'll reuse
                                //the oldest bubble
                                b.setVisible(true);
                                // The bubble appears one third of the fish width behind its
                                // reference point, level with it.
                                b.setRefPixelPosition(playerFish.getRefPixelX() - playerFish.getWidth() / 3, playerFish.getRefPixelY());
                            }
                        } else {
                            //Let the dead fish drift until it nears the top
                            if (playerFish.getY() > playerFish.getHeight()) {
                                // The dead fish keeps its upward velocity until its top is within
                                // one sprite height of y 0, and then stops updating.
                                playerFish.update(frameDelta);
                            }
                        }
                        
                        //Update bubble sprites
                        Sprite b;
                        // Each bubble drifts -3..2 px sideways and 3 px up per frame. It is hidden
                        // at y 32 or above, or on touching either terrain layer, which makes its
                        // slot free again.
                        for (int i = 0; i < 16; i++) {
                            b = bubbleSprites[i];
                            b.move(nextRandomSigned(3), -3);
                            if (b.getRefPixelY() <= 32 || b.collidesWith(terrainA, true) || b.collidesWith(terrainB, true)) {
                                b.setVisible(false);
                            }
                        }

                        //Update weed animation
                        boolean animateWeeds = false;
                        // Advances the weed frames only when 100 ms have passed, which is every
                        // third frame at the nominal 40 ms rate.
                        if (System.currentTimeMillis() - lastWeedAnimTime > 100) {
                            animateWeeds = true;
                            lastWeedAnimTime = System.currentTimeMillis();
                        }
                        Sprite s;
                        for (int i = 0; i < 15; i++) {
                            s = weedSpritesA[i];
                            // A weed whose 24-pixel width is fully left of the view is hidden,
                            // which lets the seaweed placement loop reuse it.
                            if (s.getX() + 24 <= viewX) {
                                s.setVisible(false);
                            } else {
                                if (animateWeeds) {
                                    s.nextFrame();
                                }
                            }
                        }
                        for (int i = 0; i < 15; i++) {
                            s = weedSpritesB[i];
                            if (s.getX() + 24 <= viewX) {
                                s.setVisible(false);
                            } else {
                                if (animateWeeds) {
                                    s.nextFrame();
                                }
                            }
                        }


                        //Update on-screen jellyfish sprites
                        PhysicsSprite jellySprite;
                        for (int i = 0; i < 4; i++) {
                            jellySprite = jellyfish[i];
                            // Hidden jellies are free pool slots and are skipped. Visible ones
                            // keep animating and moving even after being set inactive.
                            if (jellySprite.isVisible()) {
                                //Animate the visible ones
                                jellyAnimators[i].update(frameDelta);
                                //Update their positions
                                jellySprite.update(frameDelta);
                                //Stop moving when leaving the screen or hitting terrain
                                if (jellySprite.isActive()) {
                                    // A jelly becomes inactive when it crosses the top, reaches y
                                    // 208 (32 px above 240) or touches terrain.
                                    if (jellySprite.getY() < 0 || jellySprite.getY() + 32 >= 240 || jellySprite.collidesWith(terrainA, false) || jellySprite.collidesWith(terrainB, false)) {
                                        jellySprite.setActive(false);
                                    }
                                }
                                //Reclaim off-screen jellies
                                if (jellySprite.getX() + 32 < viewX) {
                                    // A jelly is returned to the pool once its 32-pixel width is
                                    // fully left of the view.
                                    jellySprite.setVisible(false);
                                }
                            }
                        }

                        //Check for the 'Bug'
                        if (bugSprite.isVisible()) {
                            // The bug is handled only while its right edge is still inside the
                            // view; once past the left edge it is removed.
                            if (bugSprite.getX() + bugSprite.getWidth()
                                    > viewX) {
                                //Visible flying bug
                                if (bugSprite.getRefPixelX()
                                        > playerFish.getRefPixelX()) {
                                    // While the bug is ahead of the fish it flies at its own fixed
                                    // speed of 118.
                                    bugSprite.setVelocityX(118);
                                } else {
                                    //First check to see if we need to time the flightpath
                                    if (bugPaceEndTime == 0) {
                                        // The deadline is 3, 4 or 5 s after the fish first catches
                                        // up: nextRandom(3000) / 1000 * 1000 rounds down to 0,
                                        // 1000 or 2000 ms. For example, 1742 becomes 1000, giving
                                        // 4000 ms of pacing.
                                        bugPaceEndTime = (int) System.currentTimeMillis()
                                                + 3000
                                                + nextRandom(3000)
                                                / 1000 * 1000;
                                    }
                                    if ((int) System.currentTimeMillis() < bugPaceEndTime) {
                                        //Let the bug keep pace with the player
                                        bugSprite.setVelocityX(playerFish.getVelocityX());
                                    } else {
                                        //Time is up - the bug goes back to its own speed
                                        bugSprite.setVelocityX(118);
                                    }
                                }
                                bugSprite.update(frameDelta);
                                //Animate the 'Bug'
                                bugAnimator.update(frameDelta);
                            } else {
                                // The bug escaped off the left edge. Hiding it frees it for the
                                // next chunk, and the bonus chain restarts at 250.
                                bugSprite.setVelocityX(0);
                                bugSprite.setVisible(false);
                                bugAnimator.stop();
                                pointsStep = 250;
                            }
                        }

                        //Update points text
                        if (pointsSprite.isVisible()) {
                            // The points text is hidden when its right edge leaves the view; until
                            // then its active animator keeps stepping.
                            if (pointsSprite.getX() + pointsSprite.getWidth()
                                    < viewX) {
                                pointsSprite.setVisible(false);
                                activePointsAnim.stop();
                            } else {
                                activePointsAnim.update(frameDelta);
                            }
                        }

                        //Check Collisions
                        if (!playerDead) {
                            // Jellies are tested first with pixel-level collision; the first hit
                            // is enough to kill the fish.
                            boolean collision = false;
                            
                            for (int i = 0; i < 4; i++) {
                                jellySprite = jellyfish[i];
                                if (jellySprite.isVisible() && jellySprite.collidesWith(playerFish, true)) {
                                    collision = true;
                                    break;
                                }
                            }
                            if (collision || playerFish.collidesWith(terrainA, true) || playerFish.collidesWith(terrainB, true)) {
                                //Player has died
                                if (savedSelection > 0) {
                                    // The death sound plays only while sound is enabled
                                    // (savedSelection > 0).
                                    playSound(3);
                                }
                                playerDeltaX = 0;
                                playerDead = true;
                                // Death pose: frame 10 flipped belly-up, with no gravity and no
                                // forward speed. The fish gets an upward velocity of half its
                                // height (-16 for a 32-pixel sprite), which the dead-fish branch
                                // above plays out.
                                playerFish.setFrame(10);
                                playerFish.setTransform(Sprite.TRANS_MIRROR_ROT180);
                                playerFish.setGravity(0);
                                playerFish.setVelocityX(0);
                                playerFish.setVelocityY(-playerFish.getHeight() / 2);
                            }
                            //Check for Bug point
                            if (bugSprite.isVisible() && playerFish.collidesWith(bugSprite, false)) {
                                //Player captured 'bug'
                                bugSprite.setVisible(false);
                                // Eating the bug hides it, which lets the next chunk insert a new
                                // one. The bonus added is the value the step held before it
                                // advances below.
                                bugAnimator.stop();
                                //Award the bug bonus
                                bonusScore += pointsStep;
                                //Set Points step for next time...
                                switch (pointsStep) {
                                    // Chain example: the first bug adds 250 and sets the step to
                                    // 500 with animation B; further bugs add 500, 1000, then 2000,
                                    // and every bug after that is worth 2000 again with animation
                                    // A.
                                    case 250:
                                        pointsStep = 500;
                                        activePointsAnim = pointsAnimB;
                                        break;
                                    case 500:
                                        pointsStep = 1000;
                                        activePointsAnim = pointsAnimC;
                                        break;
                                    case 1000:
                                        pointsStep = 2000;
                                        activePointsAnim = pointsAnimD;
                                        break;
                                    case 2000:
                                        pointsStep = 2000;
                                        activePointsAnim = pointsAnimA;
                                        break;
                                }
                                // Shows the points text one text-width ahead of the fish's left
                                // edge, at the top of the world.
                                pointsSprite.setVisible(true);
                                pointsSprite.setRefPixelPosition(
                                        playerFish.getX()
                                        + pointsSprite.getWidth(), 0);
                                activePointsAnim.play();
                                if (savedSelection > 0) {
                                    playSound(2);
                                }
                            }
                        }

                        //Update score
                        distance = playerFish.getRefPixelX() / 6;

                        //Adjust Terrain Difficulty
                        if (distance >= 3000 && !bugSprite.isVisible()) {
                            // distance is the fish's world x divided by 6, so 6000 px of swimming
                            // scores 1000. Past 2000 and 3000 the gap narrows to 8 and 7 rows, but
                            // only while no bug is on screen; below 1000 it stays at 10.
                            minGap = 7;
                        } else if (distance >= 2000 && !bugSprite.isVisible()) {
                            minGap = 8;
                        } else if (distance >= 1000) {
                            minGap = 9;
                        } else {
                            minGap = 10;
                        }

                        //Set View
                        int spriteTop = playerFish.getY();
                        // The view pans vertically to keep the fish between one third and two
                        // thirds of the view height.
                        int spriteBottom = playerFish.getY() + playerFish.getHeight();

                        // When the fish rises above the world top, the view follows it exactly, so
                        // it never leaves the screen at the surface.
                        if (spriteTop <= 0) {
                            viewY = spriteTop;
                        }
                        // With viewHeight 214 the band runs from viewY + 71 to viewY + 142. The
                        // view pans up only while viewY > 0 and pans down by however far the
                        // fish's bottom passes 142.
                        int upperBound = viewY + viewHeight / 3;
                        int lowerBound = viewY + 2 * viewHeight / 3;
                        if (viewY > 0 && spriteTop < upperBound) {
                            //Pan view up
                            viewY -= upperBound - spriteTop;
                        } else if (spriteBottom > lowerBound) {
                            //Pan view down
                            viewY += spriteBottom - lowerBound;
                        }
                        // Clamped so the view never shows below the 240-pixel world; with height
                        // 214, viewY stops at 26.
                        if (viewY + viewHeight > 240) {
                            viewY = 240 - viewHeight;
                        }
                        // Horizontal scrolling moves the view by exactly the fish's movement, so
                        // the fish keeps its screen x.
                        viewX += playerDeltaX;
                        layerManager.setViewWindow(viewX, viewY, viewWidth, viewHeight);

                        //Scroll the background
                        if (!playerDead) {
                            //Scroll the background and generate
                            //new terrain on demand

                            //Scroll background
                            bgSpriteA.move(playerDeltaX - 2, 0);
                            // Both backgrounds move 2 px less than the view each frame, so on
                            // screen they drift left 2 px per frame, slower than the terrain.
                            bgSpriteB.move(playerDeltaX - 2, 0);

                            //Check to see if current background
                            //sprite needs to be swapped
                            if (bgCurrent.getX() + bgCurrent.getWidth()
                                    <= viewX) {
                                // Moving the left sprite two widths jumps it past its partner.
                                // Because the partner is mirrored, the joins between the two
                                // pictures always match.
                                bgCurrent.move(bgCurrent.getWidth() * 2, 0);
                                bgCurrent = bgCurrent.equals(bgSpriteA) ? bgSpriteB : bgSpriteA;
                            }

                            //Check to see if this new screen chunk needs to be generated
                            if (terrainCurrent.getX() + 20 * 16
                                    <= viewX) {
                                //New terrain required
                                terrainCurrent.move(40 * 16, 0);
                                // A chunk is 20 tiles × 16 = 320 px wide. Once its right edge
                                // reaches the view's left edge, it jumps 640 px past the other
                                // layer and is regenerated from the carried ceilingRow and
                                // floorRow.
                                generateTerrain(terrainCurrent);

                                //Place jellyfish in the new terrain, alternating
                                //between the bottom and the top of the screen
                                for (int i = 0; i < 20; i++) {
                                    // A jelly goes into a column only when the previous jelly is
                                    // far enough back and the column either has no ceiling or its
                                    // gap is wider than minGap.
                                    boolean hasCeiling = ceilingRows[i] >= 0;
                                    boolean narrowGap = floorRows[i] - ceilingRows[i] <= minGap;
                                    // The spacing is re-rolled per column as the fish width times
                                    // 3..5. For a 32-pixel fish a column needs 96, 128 or 160 px
                                    // of clearance from lastJellyX.
                                    boolean tooClose = terrainCurrent.getX() + (i << 4) - lastJellyX
                                            < playerFish.getWidth() * (3 + nextRandom(3));
                                    if (!tooClose && (!hasCeiling || !narrowGap)) {
                                        PhysicsSprite jelly = null;
                                        int slot;
                                        for (slot = 0; slot < 4; slot++) {
                                            jelly = jellyfish[slot];
                                            if (!jelly.isVisible()) {
                                                jelly.setVisible(true);
                                                jelly.setActive(true);
                                                break;
                                            }
                                        }
                                        // All four jellies are in use, so placement for the rest
                                        // of this chunk stops.
                                        if (slot == 4) {
                                            //No free jellyfish left
                                            break;
                                        }
                                        // i << 4 is the column's pixel offset, i × 16, within the
                                        // chunk.
                                        int jellyX = terrainCurrent.getX() + (i << 4);
                                        lastJellyX = jellyX;
                                        // With the flag set, the jelly starts 64 px above the
                                        // bottom of the view and is nudged up 2 px at a time until
                                        // it clears the terrain. Otherwise it starts at y 32 and
                                        // is nudged down. Both kinds drift upward at -30.
                                        if (jellyAtTop) {
                                            jelly.setRefPixelPosition(jellyX, viewHeight - 64);
                                            jelly.setVelocityY(-30);
                                            while (jelly.collidesWith(terrainCurrent, false)) {
                                                jelly.move(0, -2);
                                            }
                                            jellyFlags[slot] = jellyAtTop;
                                            jellyAtTop = false;
                                            continue;
                                        }
                                        jelly.setRefPixelPosition(jellyX, 32);
                                        jelly.setVelocityY(-30);
                                        while (jelly.collidesWith(terrainCurrent, false)) {
                                            jelly.move(0, 2);
                                        }
                                        jellyFlags[slot] = jellyAtTop;
                                        jellyAtTop = true;
                                    }
                                }

                                //Randomly place seaweed on the new terrain
                                for (int i = 0; i < 15; i++) {
                                    // Each column gets a 1-in-5 chance of a front weed from
                                    // weedSpritesA, which LayerManager draws in front of the
                                    // terrain, and a 1-in-10 chance of a back weed from
                                    // weedSpritesB, drawn behind it.
                                    if (nextRandom(5) == 0) {
                                        Sprite weed = null;
                                        for (int j = 0; j < 15; j++) {
                                            weed = weedSpritesA[j];
                                            if (!weed.isVisible()) {
                                                weed.setVisible(true);
                                                weed.setFrame(nextRandom(weed.getFrameSequenceLength()));
                                                break;
                                            }
                                        }
                                        if (weed != null) {
                                            // The shift applies to the whole sum, so the weed
                                            // lands on a random row from one above the floor
                                            // downward. For a floor at row 12, nextRandom(6) gives
                                            // rows 11..16, which is y 176..256.
                                            weed.setPosition(terrainCurrent.getX() + 8 + (i << 4),
                                                    floorRows[i] - 1 + nextRandom(18 - floorRows[i]) << 4);
                                        }
                                    }
                                    if (nextRandom(10) == 0) {
                                        Sprite weed = null;
                                        for (int j = 0; j < 15; j++) {
                                            weed = weedSpritesB[j];
                                            if (!weed.isVisible()) {
                                                weed.setVisible(true);
                                                weed.setFrame(nextRandom(weed.getFrameSequenceLength()));
                                                break;
                                            }
                                        }
                                        if (weed != null) {
                                            // Back weeds sit exactly on the floor surface row, 8
                                            // px into the column.
                                            weed.setPosition(terrainCurrent.getX() + 8 + (i << 4),
                                                    floorRows[i] << 4);
                                        }
                                    }
                                }
                                
                                //Insert a bug once a few screens have been generated
                                if (screenCount > 3 && !bugSprite.isVisible()) {
                                    // The bug appears at the right edge of the fresh chunk, off
                                    // screen, with its centre on the world's top line.
                                    bugSprite.setRefPixelPosition(
                                            terrainCurrent.getX()
                                            + 20 * 16
                                            - bugSprite.getWidth(), 0);
                                    bugSprite.setVisible(true);
                                    // The pace deadline is cleared so it is recomputed the next
                                    // time the fish draws level with the bug.
                                    bugPaceEndTime = 0;
                                    bugAnimator.play();
                                }
                                // The layer just regenerated is now the rightmost one, so the
                                // other layer becomes the next to leapfrog.
                                terrainCurrent = terrainCurrent.equals(terrainA) ? terrainB : terrainA;
                            }
                        }
                        

                        break;
                    case 21:
                        //Game Over
                        if (System.currentTimeMillis() - stateStartTime > 2000) {
                            //Go to name entry or the high score table
                            if (isHighScore(0)) {
                                // isHighScore(0) succeeds whenever the lowest stored score is 0 or
                                // below. When it succeeds, the six-character pad is blanked and
                                // name entry starts.
                                state = 12;
                                //Clear out the name pad
                                for (int i = nameLimit - 1; i >= 0; i--) {
                                    nameChars[i] = ' ';
                                }
                                nameLength = 0;
                                nameEntryActive = true;
                            } else {
                                state = 13;
                            }
                        }
                        break;
                    default:
                        break;
                }
                //Refresh Canvas
                this.repaint();
                // serviceRepaints returns only after the queued paint has run, so each frame's
                // drawing finishes before the next update changes state.
                this.serviceRepaints();
                // With sound enabled, the menu music is stopped during the sound prompt, pause,
                // play and the suspended screen, and started again in every other state.
                if (this.isShown()
                        && savedSelection > 0) {
                    //Sound Track handling
                    if (state == -2 || state == 1
                            || state == 30 || state == 20) {
                        //Stop the sound!
                        if (soundPlayers[0].getState() == Player.STARTED) {
                            stopSound();
                        }
                    } else {
                        //Start the sound!
                        if (soundPlayers[0].getState() != Player.STARTED) {
                            //Start play - normal music
                            playSound(0);
                        }
                    }
                }
                // Sound switched off: any music still playing is stopped on this frame.
                if (savedSelection == 0 && currentSound != -1) {
                    if (soundPlayers[0].getState() == Player.STARTED) {
                        stopSound();
                    }
                }
                //Sleep for the rest of the 40 ms frame
                int frameLag = (int) (System.currentTimeMillis() - timeNow);
                // Sleeps for whatever is left of a 40 ms frame, about 25 frames per second. A
                // frame that took longer starts the next one at once.
                if (frameLag <= 40) {
                    try {
                        Thread.sleep(40 - frameLag);
                    } catch (Exception ex) {
                        System.out.println(" Thread Sleep Problem" + ex.getMessage());
                    }
                }
            }
            // Reached only after running is cleared: the gameplay image references are dropped
            // before the MIDlet is destroyed.
            unloadImages(2);
            midlet.destroyApp(true);
        } catch (Exception exe) {
            // Any exception thrown by a frame ends the loop and the thread, and is only printed.
            System.out.println(" Exception in the main thread " + exe.getMessage());
            exe.printStackTrace();
        }
    }

    //Paint Method
    public final void paint(Graphics g) {
        //Fill the Canvas with black
        g.setColor(0x0);
        // Clears the whole 320x240 screen, so states that draw nothing else show black.
        g.fillRect(0, 0, 320, 240);

        int i;
        int scoresTop, drawOffy;

        switch (state) {
            case -1:
                //Intro splash screens
                g.drawImage(splashImages[splashIndex], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                if (splashIndex == 1) {
                    //Draw nemo heading
                    g.drawImage(titleImage, 106, 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 0:
            case 1:
            case 2:
                //Menu Screens
                loadTitleImage();
                
                //Draw the background
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                //Display title image
                g.drawImage(titleImage, 160, 5, Graphics.HCENTER
                        | Graphics.TOP);
                // Remembers the real menuTop, because the sound menu shifts it below its title
                // while drawing and restores it at the end.
                drawOffy = menuTop;
                setFontSize(0);
                // The sound menu draws a heading first, then pushes the items one row lower and
                // switches to the 12-pixel metrics for the cursor maths.
                if (state == 2) {
                    String title = "";
                    if (language == 0) {
                        title = "\u8072\u97f3";
                    } else if (language == 1) {
                        title = "\u58f0\u97f3";
                    } else {
                        title = "SOUNDS";
                    }
                    drawText(g, title, 160, menuTop, Graphics.HCENTER
                            | Graphics.TOP, 1, true);
                    drawOffy = menuTop;
                    menuTop += fontHeight + 5;
                    setFontSize(1);
                }

                //Display menu options
                for (i = 0; i < menuCount; i++) {
                    if (i == selectedItem) {
                        if (language == 0) {
                            // The cursor sits 32 px left of the centred label. For "PLAY GAME" (9
                            // characters) with 16-pixel glyphs: 160 - 9 × 16 / 2 - 32 = 56.
                            fishCursor.setPosition(160
                                    - menuLabelsTrad[state][i].length()
                                    * fontWidth / 2 - 32, menuTop + i
                                    * (fontHeight + 4) - 10);
                        } else if (language == 1) {
                            fishCursor.setPosition(160
                                    - menuLabelsSimp[state][i].length()
                                    * fontWidth / 2 - 32, menuTop + i
                                    * (fontHeight + 4) - 10);
                        } else {
                            fishCursor.setPosition(160
                                    - menuLabelsEng[state][i].length()
                                    * fontWidth / 2 - 32, menuTop + i
                                    * (fontHeight + 4) - 10);
                        }
                        // Only the selected item gets the cursor and the jittered, shadowed
                        // lettering; other items are drawn the same way but without the cursor.
                        fishCursor.paint(g);
                        if (language == 0) {
                            drawText(g, menuLabelsTrad[state][i], 160, menuTop
                                    + i * (fontHeight + 4),
                                    Graphics.HCENTER | Graphics.TOP, 0, true);
                        } else if (language == 1) {
                            drawText(g, menuLabelsSimp[state][i], 160, menuTop
                                    + i * (fontHeight + 4),
                                    Graphics.HCENTER | Graphics.TOP, 0, true);
                        } else {
                            drawText(g, menuLabelsEng[state][i], 160, menuTop
                                    + i * (fontHeight + 4),
                                    Graphics.HCENTER | Graphics.TOP, 0, true);
                        }
                    } else {
                        if (language == 0) {
                            drawText(g, menuLabelsTrad[state][i], 160, menuTop
                                    + i * (fontHeight + 4),
                                    Graphics.HCENTER | Graphics.TOP, 0, false);
                        } else if (language == 1) {
                            drawText(g, menuLabelsSimp[state][i], 160, menuTop
                                    + i * (fontHeight + 4),
                                    Graphics.HCENTER | Graphics.TOP, 0, false);
                        } else {
                            drawText(g, menuLabelsEng[state][i], 160, menuTop
                                    + i * (fontHeight + 4),
                                    Graphics.HCENTER | Graphics.TOP, 0, false);
                        }
                    }
                }

                //Display Soft Keys
                if (state != 0 && state != 1) {
                    // Sound and language menus show a back label on the right; the main and pause
                    // menus show the English SELECT label on the left instead.
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                } else {
                    drawSoftKeys(g, "SELECT", null);
                }
                if (state == 2) {
                    // Restores the unshifted menuTop so run() and pointerPressed see the same base
                    // on every frame.
                    menuTop = drawOffy;
                }
                
                break;
            case -2:
            case 10:
            case 11:
            case 22:
            case 23:
                // Sound prompt, help, about and the two confirmations share this layout:
                // background, title, then the text from wrappedLines.
                setFontSize(1);
                //Draw the background
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                //Redraw title image
                g.drawImage(titleImage, 160, 5, Graphics.HCENTER | Graphics.TOP);
                if (state == 10 || state == 11) {
                    String title = "";
                    if (state == 10) {
                        if (language == 0) {
                            title = "\u5e6b\u52a9";
                        } else if (language == 1) {
                            title = "\u5e2e\u52a9";
                        } else {
                            title = "HELP";
                        }

                    }
                    if (state == 11) {
                        if (language == 0) {
                            title = "\u95dc\u65bc";
                        } else if (language == 1) {
                            title = "\u5173\u4e8e";
                        } else {
                            title = "ABOUT";
                        }

                    }
                    // The page text is nudged 5 px right while drawing and shifted back before the
                    // soft keys.
                    g.translate(5, 0);
                    setFontSize(0);
                    drawText(g, title, 160, 5 + titleImage.getHeight() + 5,
                            Graphics.HCENTER | Graphics.TOP, 0, true);
                    setFontSize(1);
                    // The text area ends above the soft keys: 240 minus the title height minus 61
                    // px of margins and heading.
                    drawWrappedText(g, 160, 5 + titleImage.getHeight() + 15
                            + 16, Graphics.HCENTER | Graphics.TOP, 1, 0,
                            240 - (titleImage.getHeight() + 30 + 5 + 16 + 10));
                    g.translate(-5, 0);
                    //Draw Soft Key
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                } else {
                    g.translate(5, 0);
                    // Dialog text starts one line above screen centre. The left key answers yes
                    // (handled by handleSelect) and the right key no.
                    drawWrappedText(g, 160, 120 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, 0,
                            240 - (titleImage.getHeight() + 10 + 5 + 16 + 10));
                    g.translate(-5, 0);
                    //Draw Soft Keys
                    if (language == 0) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else {
                        drawSoftKeys(g, "YES", "NO");
                    }
                }

                //Display Scroll Arrows
                if (scrollPage > 0) {
                    // The arrow image holds both arrows side by side. This clip shows only the
                    // right half of the image drawn ending at x 155, which appears while lines are
                    // scrolled off the top.
                    g.setClip(155 - arrowImage.getWidth() / 2,
                            240 - arrowImage.getHeight(), arrowImage.getWidth() / 2,
                            arrowImage.getHeight());
                    g.drawImage(arrowImage, 155,
                            240 - arrowImage.getHeight(),
                            Graphics.RIGHT | Graphics.TOP);
                }
                // The left half of the same image, drawn from x 165, appears while lines remain
                // below the page.
                if (scrollPage + linesPerPage < pageCount) {
                    g.setClip(165,
                            240 - arrowImage.getHeight(), arrowImage.getWidth() / 2,
                            arrowImage.getHeight());
                    g.drawImage(arrowImage, 165,
                            240 - arrowImage.getHeight(),
                            Graphics.LEFT | Graphics.TOP);
                }
                // Restores the full-screen clip so later paints are not limited to the arrow
                // strip.
                g.setClip(0, 0, 320, 240);
                break;
            case 12:
                //Name Entry
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                setFontSize(0);
                if (language == 0) {
                    drawText(g, "\u8f38\u5165\u4f60\u7684\u540d\u5b57 ", 160, 120 - fontHeight * 4,
                            Graphics.HCENTER | Graphics.TOP, 0, true);
                } else if (language == 1) {
                    drawText(g, "\u8f93\u5165\u4f60\u7684\u540d\u5b57 ", 160, 120 - fontHeight * 4,
                            Graphics.HCENTER | Graphics.TOP, 0, true);
                } else {
                    drawText(g, "ENTER NAME ", 160, 120 - fontHeight * 4,
                            Graphics.HCENTER | Graphics.TOP, 0, true);
                }
                setFontSize(1);
                // The name is drawn with its padding spaces, and the underscore cursor after it
                // moves 4 px per entered character.
                drawText(g, new String(nameChars), 160, 120 - fontHeight / 2,
                        Graphics.HCENTER | Graphics.TOP, 1, false);
                drawText(g, "_", 160 + nameLength * 4, 120 - fontHeight / 2 + 3,
                        Graphics.HCENTER | Graphics.TOP, 1, false);
                // CLEAR and NEXT appear only once at least one character exists, matching the run
                // loop, which saves only when nameLength > 0.
                if (nameLength > 0) {
                    if (language == 0) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9875");
                    } else {
                        drawSoftKeys(g, "CLEAR", "NEXT");
                    }
                }
                break;
            case 13:
                //High Score Screen
                //Draw the background
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                //Display title image
                g.drawImage(titleImage, 160, 5, Graphics.HCENTER | Graphics.TOP);
                // Scores start three 16-pixel rows below the heading.
                drawOffy = 5 + titleImage.getHeight() + 5;

                //Display high scores
                setFontSize(0);
                if (language == 0) {
                    drawText(g, "\u5206\u6578", 160, drawOffy, Graphics.HCENTER
                            | Graphics.TOP, 0, true);

                } else if (language == 1) {
                    drawText(g, "\u5206\u6570", 160, drawOffy, Graphics.HCENTER
                            | Graphics.TOP, 0, true);
                } else {
                    drawText(g, "HIGHSCORES", 160, drawOffy, Graphics.HCENTER
                            | Graphics.TOP, 0, true);
                }
                setFontSize(1);
                scoresTop = 5 + titleImage.getHeight() + 5 + 3 * fontHeight;
                for (i = 0; i < 5; i++) {
                    // Slots still at 0 are skipped. Names are right-aligned at x 140 and scores
                    // left-aligned at x 180, leaving a 40-pixel gutter.
                    if (highScores[i] > 0) {
                        drawText(g, "" + highScoreNames[i], 140, scoresTop
                                + i * (fontHeight + 4), Graphics.RIGHT
                                | Graphics.TOP, 1, false);
                        drawText(g, "" + highScores[i], 180, scoresTop
                                + i * (fontHeight + 4), Graphics.LEFT
                                | Graphics.TOP, 1, false);
                    }
                }
                //Display Soft Keys
                if (fromPauseFlag == 1) {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u4e0b\u4e00\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u4e0b\u4e00\u9875");
                    } else {
                        drawSoftKeys(g, null, "NEXT");
                    }
                } else {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }
                break;
            case 20:
                //Paint the background
                g.setColor(0x62BBF1);
                // The surface colour fills the whole width first, and the sky picture goes over
                // its top.
                g.fillRect(0, 0, canvasWidth, 240);

                // The layers are then drawn below the two score lines, offset by 2 × fontHeight +
                // 2, so the offset depends on the font size the previous drawing call left.
                g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                //Paint the sprites and tiles
                layerManager.paint(g, 0, 2 * fontHeight + 2);
                //Display relevant scores
                setFontSize(1);
                // Shows the running score (distance + bonus) and, as best, the top stored high
                // score.
                if (language == 0) {
                    drawText(g,
                            "\u5206\u6578: " + Integer.toString(distance + bonusScore),
                            0, 0, Graphics.TOP | Graphics.LEFT, 1, false);
                    drawText(g,
                            "\u6700\u4f73: " + Integer.toString(highScores[0]), 0,
                            fontHeight + 10, Graphics.TOP | Graphics.LEFT, 1, false);
                } else if (language == 1) {
                    drawText(g,
                            "\u5206\u6570: " + Integer.toString(distance + bonusScore),
                            0, 0, Graphics.TOP | Graphics.LEFT, 1, false);
                    drawText(g,
                            "\u6700\u4f73: " + Integer.toString(highScores[0]), 0,
                            fontHeight + 10, Graphics.TOP | Graphics.LEFT, 1, false);
                } else {
                    drawText(g,
                            "SCORE: " + Integer.toString(distance + bonusScore),
                            0, 0, Graphics.TOP | Graphics.LEFT, 1, false);
                    drawText(g,
                            "BEST: " + Integer.toString(highScores[0]), 0,
                            fontHeight + 10, Graphics.TOP | Graphics.LEFT, 1, false);
                }
                if (playerDead) {
                    // Death prompt: a score that would enter the table invites name entry,
                    // anything else invites a restart. The left soft key triggers either one
                    // through handleSelect.
                    if (isHighScore(distance + bonusScore)) {
                        //Display await button prompt
                        if (language == 0) {
                            drawText(g, "\u606d\u559c\u4f60\u7372\u5f97\u5206\u6578", 160,
                                    120 - fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "\u9078\u64c7\u7e7c\u7e8c\u4e26", 160,
                                    120 + fontHeight * 3, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "\u8f38\u5165\u4f60\u7684\u540d\u5b57", 160,
                                    120 + fontHeight * 5, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                        } else if (language == 1) {
                            drawText(g, "\u606d\u559c\u4f60\u83b7\u5f97\u5206\u6570", 160,
                                    120 - fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "\u9009\u62e9\u7ee7\u7eed\u5e76", 160,
                                    120 + fontHeight * 3, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "\u8f93\u5165\u4f60\u7684\u540d\u5b57", 160,
                                    120 + fontHeight * 5, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                        } else {
                            drawText(g, "CONGRATULATIONS", 160,
                                    120 - fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "HIGH SCORE!", 160,
                                    120 + fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "SELECT CONTINUE TO", 160,
                                    120 + fontHeight * 3, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "ENTER YOUR NAME", 160,
                                    120 + fontHeight * 5, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                        }
                    } else {
                        //Display await button prompt
                        if (language == 0) {
                            drawText(g, "\u518d\u8a66\u4e00\u6b21!", 160,
                                    120 - fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "\u9078\u64c7\u7e7c\u7e8c\u4e26\u91cd\u65b0\u958b\u59cb", 160,
                                    120 + fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            
                        } else if (language == 1) {
                            drawText(g, "\u518d\u8bd5\u4e00\u6b21!", 160,
                                    120 - fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "\u9009\u62e9\u7ee7\u7eed\u5e76\u91cd\u65b0\u5f00\u59cb", 160,
                                    120 + fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                        } else {
                            drawText(g, "TRY AGAIN!", 160,
                                    120 - fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "SELECT CONTINUE TO", 160,
                                    120 + fontHeight, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                            drawText(g, "RESTART", 160,
                                    120 + fontHeight * 3, Graphics.HCENTER
                                    | Graphics.TOP, 1, false);
                        }
                    }
                    if (language == 0) {
                        drawSoftKeys(g, "\u7e7c\u7e8c", null);
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u7ee7\u7eed", null);
                    } else {
                        drawSoftKeys(g, "CONTINUE", null);
                    }
                } else {
                    //Display pause soft key
                    drawSoftKeys(g, null, "PAUSE");
                }
                break;
            case 21:
                //Game Over
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 0) {
                    drawText(g, " \u904a\u6232\u7d50\u675f ", 160, 120, Graphics.HCENTER
                            | Graphics.TOP, 0, false);
                } else if (language == 1) {
                    drawText(g, " \u6e38\u620f\u7ed3\u675f ", 160, 120, Graphics.HCENTER
                            | Graphics.TOP, 0, false);
                } else {
                    drawText(g, " GAME OVER ", 160, 120, Graphics.HCENTER
                            | Graphics.TOP, 0, false);
                }
                break;
            case 30:
                setFontSize(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 160, 5, Graphics.HCENTER | Graphics.TOP);
                // Suspended screen shown after hideNotify: select calls handleSelect, which
                // restores the state saved in savedState.
                if (language == 0) {
                    drawText(g, "\u6309\u9078\u64c7\u9375\u7e7c\u7e8c\u904a\u6232", 160, 120 - fontHeight,
                            Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "\u9078\u64c7", null);
                } else if (language == 1) {
                    drawText(g, "\u6309\u9009\u62e9\u952e\u7ee7\u7eed\u6e38\u620f", 160, 120 - fontHeight,
                            Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "\u9009\u62e9", null);
                } else {
                    drawText(g, "PRESS SELECT TO", 160, 120 - fontHeight,
                            Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawText(g, "CONTINUE GAME", 160, 120 + fontHeight+4,
                            Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "SELECT", null);
                }
                break;
            case 50:
                //Expired Screen
                if (language == 0) {
                    // The right soft key stops the loop from this screen.
                    drawText(g, "\u904a\u6232\u5df2\u8d85\u904e\u6642\u9593", 160, 120, Graphics.HCENTER
                            | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else if (language == 1) {
                    drawText(g, "\u6e38\u620f\u5df2\u8d85\u8fc7\u65f6\u95f4", 160, 120, Graphics.HCENTER
                            | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else {
                    drawText(g, "GAME EXPIRED", 160, 120, Graphics.HCENTER
                            | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "EXIT");
                }
                break;
        }
    }

    /**
     * Translates touches into the same key codes the keypad produces, so run() and keyReleased
     * need no separate touch logic. The bottom corners, 50x30 px, act as soft keys; elsewhere each
     * state hit-tests its own items.
     */
    public final void pointerPressed(int x, int y) {
 
        //first check for softkey touch/press
        if (x > 0 && x < 50 && y > 210 && y < 240) {
            // Name entry handles its keys in keyReleased, so the left corner calls it directly and
            // deletes one character.
            if (state == 12) {
                keyReleased(-6);
            } else {
                keyPressed(-6);
            }
            return;
        }
        if (x > 270 && x < 320 && y > 210 && y < 240) {
            keyPressed(-7);
            return;
        }

        switch (state) {
            case 0:
                //Main Menu
                for (int i = 0; i < menuCount; i++) {
                    // The hit box spans from half the English label width left of centre to a full
                    // label width right of it. For HIGHSCORES with 16-pixel glyphs that is x
                    // 80..320, vertically from the row top to one glyph height below.
                    if (x > 160 - (menuLabelsEng[0][i].length() / 2) * fontWidth
                            && x < 160 + menuLabelsEng[0][i].length() * fontWidth
                            && y > menuTop + i * (fontHeight + 4) && y < menuTop + i * (fontHeight + 4) + fontHeight) {
                        selectedItem = i;
                        // Queues code -5 after choosing the item; run() passes it through
                        // getGameAction, and on devices where that gives FIRE the item is
                        // selected.
                        keyPressed(-5);
                    }
                }
                break;
            case 1:
                //Pause
                for (int i = 0; i < menuCount; i++) {
                    if (x > 160 - (menuLabelsEng[1][i].length() / 2) * fontWidth
                            && x < 160 + menuLabelsEng[1][i].length() * fontWidth
                            && y > menuTop + i * (fontHeight + 4) && y < menuTop + i * (fontHeight + 4) + fontHeight) {
                        selectedItem = i;
                        keyPressed(-5);
                    }
                }
                break;
            case 2:
                //Sound Menu
                int drawOffy = menuTop + fontHeight + 5;
                for (int i = 0; i < menuCount; i++) {
                    if (x > 160 - (menuLabelsEng[2][i].length() / 2) * fontWidth
                            && x < 160 + menuLabelsEng[2][i].length() * fontWidth
                            && y > drawOffy + i * (fontHeight + 4) && y < drawOffy + i * (fontHeight + 4) + fontHeight) {
                        // A touched sound item takes effect at once, the same way the UP and DOWN
                        // keys apply it.
                        selectedItem = i;
                        savedSelection = i;
                        volumeLevel = i;
                        setVolume(0);
                        keyPressed(-5);
                    }
                }
                
                break;
            case 10:
            case 11:
                //Help and about page
                //Select left and select right scroll arrow images
                if (x > 118 && x < 155 && y < 240 && y > 190) {
                    keyPressed(-1);
                }
                if (x > 165 && x < 202 && y < 240 && y > 190) {
                    keyPressed(-2);
                }
                break;
            case 20:
                //Active game play - a touch swims up until released
                keyPressed(-5);
                break;
        }
    }

    public final void pointerReleased(int x, int y){
        switch (state) {
            case 20:
                //Active game play
                keyReleased(pendingKey);
                holdingFire = false;
                upHeld = false;
                break;
        }
        
    }
    
    //Key Event Method - Mark Event Pending for Processing
    protected final void keyPressed(int keyCode) {
        // Runs on the platform's event thread and only records the key; all handling happens on
        // the game thread in run().
        keyPending = true;
        pendingKey = keyCode;
    }

    /**
     * Key releases matter in only two places: during play they end the swim-up, and during name
     * entry they carry the typed characters.
     */
    protected final void keyReleased(int keyCode) {
        //Releasing a key during game play stops the forced swim up
        if (state == 20) {
            holdingFire = false;
            return;
        }

        // Letter codes 65-90 and 97-122 (ASCII A-Z, a-z) append the typed character while fewer
        // than nameLimit characters exist; presses beyond six are ignored.
        if (nameEntryActive) {
            //Name Entry
            //Handle the letter keys
            if (keyCode >= 65 && keyCode <= 90
                    || keyCode >= 97 && keyCode <= 122) {
                if (lastNameKey == keyCode && nameKeyDeadline > System.currentTimeMillis() && nameLength > 0) {
                    //Handle multikey pressed chars
                    nameLength--;
                    sameKeyRepeat++;
                    //Reset counter
                    nameKeyDeadline = System.currentTimeMillis();
                    //Save the keycode
                    lastNameKey = keyCode;
                    //Now do the keys
                    switch (keyCode) {
                        case Canvas.KEY_NUM7:
                            if (sameKeyRepeat < 4) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            } else if (sameKeyRepeat == 4) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            } else {
                                sameKeyRepeat = 0;
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            }
                            break;
                        case Canvas.KEY_NUM8:
                            if (sameKeyRepeat < 3) {
                                nameChars[nameLength] = (char) ('T' + sameKeyRepeat);
                                nameLength++;
                            } else if (sameKeyRepeat == 3) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            } else {
                                sameKeyRepeat = 0;
                                nameChars[nameLength] = 'T';
                                nameLength++;
                            }
                            break;
                        case Canvas.KEY_NUM9:
                            if (sameKeyRepeat < 4) {
                                nameChars[nameLength] = (char) ('W' + sameKeyRepeat);
                                nameLength++;
                            } else if (sameKeyRepeat == 4) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            } else {
                                sameKeyRepeat = 0;
                                nameChars[nameLength] = 'W';
                                nameLength++;
                            }
                            break;
                        default:
                            if (sameKeyRepeat < 3) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            } else if (sameKeyRepeat == 3) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            } else {
                                sameKeyRepeat = 0;
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                            }
                    }
                    //Done with same key entry
                } else {
                    //Single key press
                    if (nameLength < nameLimit) {
                        // Each accepted letter restarts the repeat count and stores its time and
                        // code for the repeat test above.
                        sameKeyRepeat = 0;
                        nameKeyDeadline = System.currentTimeMillis();
                        //Save the keycode
                        lastNameKey = keyCode;
                        switch (keyCode) {
                            case Canvas.KEY_NUM1:
                                nameChars[nameLength] = '-';
                                nameLength++;
                                break;
                            case Canvas.KEY_NUM8:
                                nameChars[nameLength] = 'T';
                                nameLength++;
                                break;
                            case Canvas.KEY_NUM9:
                                nameChars[nameLength] = 'W';
                                nameLength++;
                                break;
                            default:
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                                break;
                        }

                    }
                }
            } else if ((keyCode == -8 || keyCode == -6) && nameLength > 0) {
                //This is the Clear key or the left soft key...
                //Move back one position
                nameLength--;
                //Replace with space
                nameChars[nameLength] = ' ';
                nameKeyDeadline = System.currentTimeMillis();
            } else if (keyCode == -4) {
                //Only restarts the key timer
                nameKeyDeadline = System.currentTimeMillis();
            } else if (keyCode == -5 && nameLength > 0) {
                //The select key finishes the entry but only if there is
                //at least one character entered
                nameEntryActive = false;
            }
        }
    }

    /**
     * Returning to a paused game re-reads the pause menu's item count and puts the selection back
     * on the first item.
     */
    protected final void showNotify() {
        if (state == 1) {
            updateMenuCount();
        }
    }

    /**
     * When the canvas is hidden, sound stops. A live game drops into the pause menu; any other
     * state, except those two, is saved and replaced by the suspended screen 30.
     */
    protected final void hideNotify() {
        stopSound();
        if (state == 20 && !playerDead) {
            state = 1;
            updateMenuCount();
        } else {
            if (state != 30 && state != 1) {
                savedState = state;
                state = 30;
            }
        }
    }

    //Load Image Method
    private void loadTitleImage() {
        // Cleared first so a failed load leaves titleImage null instead of stale. Menu painting
        // calls this on every repaint, so the title is always available there.
        titleImage = null;
        try {
            titleImage = Image.createImage("/text_e.png");
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage());
        }
    }

    /**
     * Group 1 holds the startup and menu pictures, loaded once from the constructor. Group 2 holds
     * the play sprites, loaded each time Play is chosen, before resetGame builds sprites from
     * them. Any failure stops the rest of the group and leaves those fields unchanged.
     */
    private void loadImages(int group) {
        try {
            switch (group) {
                case 1:
                    splashImages[0] = Image.createImage("/lg.png");
                    splashImages[1] = Image.createImage("/splash.png");
                    //Title Screen
                    backgroundImage = Image.createImage("/bg.png");
                    skyImage = Image.createImage("/sky.png");
                    titleImage = Image.createImage("/text_e.png");
                    arrowImage = Image.createImage("/arrows.png");
                    fishImage = Image.createImage("/fish.png");
                    //Main Game
                    //Player
                    fishSourceImage = fishImage;
                    // The player sprite shares the already loaded fish strip, which is why frame
                    // 10 is both the dead pose and the frame the cursor skips.
                    break;
                case 2:
                    //Bubble
                    bubbleImage = Image.createImage("/bubble.png");
                    //Jelly Fish
                    jellyImage = Image.createImage("/jelly.png");
                    //Terrains Tiles
                    tilesImage = Image.createImage("/tiles.png");
                    //Bug
                    bugImage = Image.createImage("/dfly.png");
                    //Points
                    pointsImage = Image.createImage("/points.png");
                    //Tall Sea Weed
                    tallWeedImage = Image.createImage("/tallseaweedframes.png");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in group " + group);
        }
    }

    /**
     * Group 1 drops only the splash pictures. Group 2, used on shutdown, drops nearly every image
     * reference before asking for a collection.
     */
    private void unloadImages(int group) {
        try {
            switch (group) {
                case 1:
                    splashImages[0] = null;
                    splashImages[1] = null;
                    break;
                case 2:
                    bubbleImage = null;
                    jellyImage = null;
                    tilesImage = null;
                    bugImage = null;
                    pointsImage = null;
                    fishSourceImage = null;
                    arrowImage = null;
                    titleImage = null;
                    fishImage = null;
                    skyImage = null;
                    backgroundImage = null;
                    break;
                default:
                    break;
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in group " + group);
        }
    }

    //Handle soft key select
    private void handleSelect() {
        // Handles the select action for the current state. It changes only state and its related
        // setup; drawing and music follow on the next frame.
        if (state == 30) {
            state = savedState;
        } else if (state == 0) {
            //Main Menu
            switch (selectedItem) {
                case 0:
                    //Play
                    stopSound();
                    state = 20;
                    playerDead = false;
                    // Images must load before resetGame, because every sprite and the terrain
                    // layers are created from them there.
                    loadImages(2);
                    resetGame();
                    break;
                case 1:
                    //High score
                    fromPauseFlag = 0;
                    state = 13;
                    break;
                case 2:
                    //Sound menu
                    state = 2;
                    updateMenuCount();
                    fromPauseFlag = 0;
                    // The sound menu opens with the stored choice highlighted. A value of 1 may
                    // only mean sound was accepted at the prompt, so the stored volume level is
                    // shown instead.
                    selectedItem = savedSelection;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                    break;
                case 3:
                    //Help Screen
                    if (language == 0) {
                        pageCount = wrapText(helpTextTrad, 310, 1);
                    } else if (language == 1) {
                        pageCount = wrapText(helpTextSimp, 310, 1);
                    } else {
                        pageCount = wrapText(helpTextEng, 310, 1);
                    }
                    //Start at the top of the text
                    scrollPage = 0;
                    state = 10;
                    break;
                case 4:
                    //About Screen
                    if (language == 0) {
                        pageCount = wrapText(aboutTextTrad, 310, 1);
                    } else if (language == 1) {
                        pageCount = wrapText(aboutTextSimp, 310, 1);
                    } else {
                        pageCount = wrapText(aboutTextEng, 310, 1);
                    }
                    //Start at the top of the text
                    scrollPage = 0;
                    state = 11;
                    break;
                case 5:
                    //Exit
                    if (language == 0) {
                        pageCount = wrapText(exitConfirmTrad, 310, 1);
                    } else if (language == 1) {
                        pageCount = wrapText(exitConfirmSimp, 310, 1);
                    } else {
                        pageCount = wrapText(exitConfirmEng, 310, 1);
                    }
                    //Start at the top of the text
                    scrollPage = 0;
                    state = 23;
                    break;
                default:
                    break;
            }
        } else if (state == 1) {
            //Pause Menu
            switch (selectedItem) {
                case 0:
                    //Resume
                    state = 20;
                    break;
                case 1:
                    //Sound menu
                    state = 2;
                    updateMenuCount();
                    selectedItem = savedSelection;
                    if (selectedItem == 1) {
                        selectedItem = volumeLevel;
                    }
                    fromPauseFlag = 1;
                    break;
                case 2:
                    //Quit
                    if (language == 0) {
                        pageCount = wrapText(quitConfirmTrad, 310, 1);
                    } else if (language == 1) {
                        pageCount = wrapText(quitConfirmSimp, 310, 1);
                    } else {
                        pageCount = wrapText(quitConfirmEng, 310, 1);
                    }
                    //Start at the top of the text
                    scrollPage = 0;
                    state = 22;
                    break;
                default:
                    break;
            }
        } else if (state == 20) {
            //Player Dead
            if (playerDead) {
                // After death, select either starts name entry for a qualifying score or records
                // the run in bestRun and restarts at once.
                if (isHighScore(distance + bonusScore)) {
                    state = 12;
                    for (int i = nameLimit - 1; i >= 0; i--) {
                        nameChars[i] = ' ';
                    }
                    nameLength = 0;
                    nameEntryActive = true;
                } else {
                    if (distance + bonusScore > bestRun) {
                        bestRun = distance + bonusScore;
                    }
                    playerDead = false;
                    resetGame();
                }
            }

        } else if (state == 22) {
            // Confirming quit returns to the main menu without resetting the game; the next Play
            // calls resetGame.
            state = 0;
            updateMenuCount();
        } else if (state == 23) {
            // Confirming exit ends the loop, and run() then destroys the MIDlet.
            running = false;
        } else if (state == -2) {
            //Sound accepted - continue to the splash screens
            savedSelection = 1;
            state = -1;
            splashIndex = 0;
            //Save the time we entered the state
            stateStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Size 0 is 16x16 glyphs for headings and menus, size 1 is 12x12 for body text. Any other
     * value leaves the previous size in place.
     */
    private static void setFontSize(int i) {
        if (i == 0) {
            fontWidth = 16;
            fontHeight = 16;
        } else if (i == 1) {
            fontHeight = 12;
            fontWidth = 12;
        }

    }

    /**
     * Greedy word wrap measured in fixed-width glyphs. Characters accumulate until the line
     * reaches width; the line is then cut just after the last space or punctuation and scanning
     * resumes from there. A '~' ends the current line early, and the return value is the number of
     * lines stored.
     */
    private int wrapText(String text, int width, int mode) {
        //Wraps a body of text passed to it
        //Returns the number of lines it created
        //Sets the wrappedLines array in the process
        setFontSize(1);
        String line = "";
        // A fresh 150-slot array each call, so lines left over from a longer earlier text do not
        // reappear.
        wrappedLines = new String[150];
        int lines = 0;
        int lastBreak = 0;        //index of the last word break character
        int lastBreakCount = 0;   //length of the line up to the last word break
        int charCount = 0;        //keeps track of number of characters in the line
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            charCount++;
            //At this point the line may contain a tilde
            line += text.charAt(i);
            // Width is measured including the character just added, so with 12-pixel glyphs and
            // width 310 a line is full at 26 characters (312 px).
            int lineWidth = line.length() * fontWidth;
            
            if (ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ',' || ch == '-' || ch == '=') {
                lastBreak = i;
                lastBreakCount = charCount;
            }
            
            // A tilde stores the line without the tilde itself. A tilde that is the first
            // character of a line stores nothing, so '~ ~' leaves a line holding one space rather
            // than two empty lines.
            if (ch == '~') {
                if (charCount != 1) {
                    //Check for partial line to left of tilde and include
                    if (line.length() > 0) {
                        wrappedLines[lines] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[lines] = "";
                    }
                    lines++;
                }
                //Reset the line system
                line = "";
                charCount = 0;
                lastBreakCount = 0;
            }
            
            //Check if we've run out of line space
            if (lineWidth >= width || i >= text.length() - 1) {
                //We've either reached the end of a line, or
                //reached the end of the text
                if (lastBreakCount <= 0) {
                    //There haven't been any word characters detected within this
                    //bounded space so we've probably got a really
                    //long word that needs to be forcibly cut or
                    //we've just reached the end of the text
                    if (lineWidth < width) {
                        //If this line isn't too wide, then probably
                        //at the end of the text
                        wrappedLines[lines] = line.substring(0, line.length());
                        // The text ended inside a line that fits, so that last partial line is
                        // stored and counted.
                        return lines + 1;
                    } else {
                        if (line.length() > 0) {
                            //Check for partial line to left of cursor and include
                            wrappedLines[lines] = line.substring(0, line.length() - 1);
                        } else {
                            wrappedLines[lines] = "";
                        }
                        //Go back one character on the source string
                        i--;
                        // A single unbroken run of 26 characters is cut to 25, and the index steps
                        // back so the cut character starts the next line.
                        lines++;
                        //Reset the line system
                        line = "";
                        charCount = 0;
                        lastBreakCount = 0;
                    }
                } else {
                    //There's been at least one word break character.
                    //Cut the line at the last word break and
                    //continue the loop from there
                    if (lineWidth < width) {
                        //If this line isn't too wide, then probably
                        //at the end of the text
                        wrappedLines[lines] = line.substring(0, line.length());
                        return lines + 1;
                    } else {
                        // Cuts just after the break character. For a full line whose last space
                        // was the 20th character, the stored line is 20 characters and scanning
                        // resumes at the character after that space.
                        wrappedLines[lines] = line.substring(0, lastBreakCount);
                        i = lastBreak;
                        lines++;
                        //Reset the line system
                        line = "";
                        charCount = 0;
                        lastBreakCount = 0;
                    }
                }
            }
        }
        // Reached when the text ends on a tilde or a cut, so no partial line is left to count.
        return lines;
    }

    private void drawWrappedText(Graphics g, int x, int y, int alignX, int size, int invert, int rect) {
        int i;
        setFontSize(1);
        int textHeight = fontHeight + 2 + 8;
        // Each row takes 22 px (12 glyph + 2 + 8 gap). A 140-pixel area shows 6 lines, and run()
        // uses that figure for its scroll limit.
        linesPerPage = rect / textHeight;

        for (i = scrollPage; i < scrollPage + linesPerPage; i++) {
            if (wrappedLines[i] != null) {
                // Every visible line is centred at x 160; slots past the end of the text are null
                // and skipped.
                drawText(g, wrappedLines[i], 160, y + ((i - scrollPage) * textHeight),
                        Graphics.HCENTER | Graphics.TOP, 1, false);
            }
        }
    }

    private void drawText(Graphics g, String content, int x, int y, int alignX, int mode, boolean jitter) {
        int len = 0;
        int offX = 0;
        int offY = 0;
        int outlineColor = 0x000000, textColor = 0xffffff;
        boolean shadow = false;
        // Mode 0 is yellow on a blue outline, mode 1 white on a red outline; any other mode draws
        // white without an outline.
        if (mode == 0) {
            shadow = true;
            outlineColor = 0xaa;
            textColor = 0xFFFF00;
        } else if (mode == 1) {
            shadow = true;
            outlineColor = 0xff0000;
            textColor = 0xFFFFFF;
        }

        len = content.length();
        if (len > 0) {
            if (jitter) {
                // The jitter style places glyphs one by one, starting len × 4 px left of x. For 9
                // characters at x 160 the first glyph is at 124, with the rest 12 px apart for
                // English and 15 px apart otherwise.
                offX = x - (len * 8) / 2;
                //Shadowed characters with a slight jitter
                for (int i = len - 1; i >= 0; i--) {
                    char charCode = content.charAt(i);
                    int charX;
                    if (language != 0 && language != 1) {
                        charX = offX + i * 12 + nextRandomSigned(1);
                    } else {
                        charX = offX + i * 15 + nextRandomSigned(1);
                    }
                    // Each glyph moves by -1 or 0 px in both axes on every paint, which makes the
                    // selected text shimmer. This style draws its own fixed colours and ignores
                    // the mode colours.
                    offY = y + nextRandomSigned(1);
                    g.setColor(0xAA11);
                    g.drawChar(charCode, charX - 1, offY - 1, alignX);
                    g.drawChar(charCode, charX - 1, offY + 1, alignX);
                    g.drawChar(charCode, charX + 1, offY + 1, alignX);
                    g.drawChar(charCode, charX + 1, offY - 1, alignX);
                    g.setColor(0xAA3311);
                    g.drawChar(charCode, charX, offY, alignX);

                }
                return;
            }
            //Outlined text
            if (shadow) {
                // The outline is the string drawn four times at diagonal one-pixel offsets, with
                // the main colour drawn on top.
                g.setColor(outlineColor);
                g.drawString(content, x - 1, y - 1, alignX);
                g.drawString(content, x - 1, y + 1, alignX);
                g.drawString(content, x + 1, y + 1, alignX);
                g.drawString(content, x + 1, y - 1, alignX);
            }
            g.setColor(textColor);
            g.drawString(content, x, y, alignX);
        }
    }

    /**
     * Precondition: state must index a row of the label tables (0..4), and titleImage must be
     * loaded. The selection is reset to the first item.
     */
    private void updateMenuCount() {

        if (language == 0) {
            menuCount = menuLabelsTrad[state].length;
        } else if (language == 1) {
            menuCount = menuLabelsSimp[state].length;
        } else {
            menuCount = menuLabelsEng[state].length;
        }
        setFontSize(0);
        // Items start one 16-pixel row below the title image, which sits at y 5.
        menuTop = 5 + titleImage.getHeight() + fontHeight;
        selectedItem = 0;
    }

    /**
     * Labels use the 12-pixel font, but the method always returns with the 16-pixel size selected,
     * which the next layout maths sees.
     */
    private void drawSoftKeys(Graphics g, String left, String right) {
        setFontSize(1);
        if (left != null) {
            drawText(g, left, softLeftX, softKeyY + 2, Graphics.LEFT
                    | Graphics.TOP, 1, false);
        }
        
        if (right != null) {
            drawText(g, right, softRightX, softKeyY + 2, Graphics.RIGHT
                    | Graphics.TOP, 1, false);
        }
        setFontSize(0);
    }

    private void loadHighScores() {
        try {
            // An empty store is seeded with five zero-score records; the in-memory table then
            // holds those placeholders.
            if (recordStore.getNumRecords() == 0) {
                resetHighScores(true);
                return;
            }
            //Enumerator returns records in arbitrary order so we
            //pass a reference of our RecordComparator

            RecordEnumeration enumeration = recordStore.enumerateRecords(null, this, false);
            // The comparator sorts ascending, so filling from index 4 downward puts the best score
            // at index 0. Stored scores 10, 50, 30, 0, 0 become [50, 30, 10, 0, 0].
            int index = 4;
            while (enumeration.hasNextElement()) {
                byte[] data = enumeration.nextRecord();
                DataInputStream incomingRecord = 
                        new DataInputStream(new ByteArrayInputStream(data, 0,
                        data.length));
                highScores[index] = incomingRecord.readInt();
                highScoreNames[index] = incomingRecord.readUTF();
                incomingRecord.close();
                index--;
            }
            // Closed after every load; saveScore reopens it.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * Writes the five in-memory entries as records of an int score followed by a UTF name. With
     * initial false, the store is deleted and recreated first, so it never holds more than those
     * five records.
     */
    private void resetHighScores(boolean initial) {
        try {
            if (!initial) {
                RecordStore.deleteRecordStore("NemoHighScore");
                recordStore = RecordStore.openRecordStore("NemoHighScore", true);
            }
            ByteArrayOutputStream byteArrayOutputStream = null;
            DataOutputStream dataOutputStream = null;
            byte[] record = null;
            for (int index = 0; index < 5; index++) {
                if (initial) {
                    //Establish initial high scores and names
                    highScoreNames[index] = "XXX";
                    highScores[index] = 0;
                }
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(highScores[index]);
                dataOutputStream.writeUTF(highScoreNames[index]);
                dataOutputStream.close();
                record = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }

    private boolean isHighScore(int score) {
        // Ties qualify: a score equal to the lowest stored one still counts, so with the initial
        // zero table even a score of 0 counts.
        if (score >= highScores[4]) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the lowest entry with the new score and padded name, rewrites the whole store, then
     * reloads it so the new entry is sorted into place. Table [50, 30, 10, 0, 0] with a new 20
     * becomes [50, 30, 20, 10, 0].
     */
    private void saveScore(int score) {
        highScores[4] = score;
        highScoreNames[4] = new String(nameChars);
        try {
            resetHighScores(false);
            // resetHighScores closes the store on exit, so it is reopened here before
            // loadHighScores reads from it.
            recordStore = RecordStore.openRecordStore("NemoHighScore", true);
            loadHighScores();
        } catch (Exception ex) {
            System.out.println(" Exception at record store " + ex.getMessage());
        }
    }

    //RecordComparator interface to overcome out of order enumeration
    //to provide high score data in correct sort order
    public final int compare(byte[] bt, byte[] bt0) {

        // Only the leading int of each record is compared. If reading it fails, that score stays
        // 0, and the order falls back to treating it as the lowest.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bt));

        DataInputStream input0 = new DataInputStream(new ByteArrayInputStream(bt0));
        int score = 0, score0 = 0;
        try {
            score = input.readInt();
            score0 = input0.readInt();
        } catch (EOFException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // PRECEDES for the smaller score sorts the enumeration from lowest to highest, which
        // loadHighScores relies on when it fills the table from the bottom.
        if (score == score0) {
            return RecordComparator.EQUIVALENT;
        } else if (score < score0) {
            return RecordComparator.PRECEDES;
        } else {
            return RecordComparator.FOLLOWS;
        }
    }

    /**
     * Builds a complete new game scene: scores and timers are zeroed and every sprite and both
     * terrain layers are recreated. Layers are added to a new LayerManager in front-to-back order.
     */
    private void resetGame() {
        upHeld = false;
        distance = 0;
        bonusScore = 0;
        bubbleIndex = 0;
        screenCount = 0;
        ceilingStep = 1;
        floorStep = 1;
        ceilingRow = -2;
        floorRow = 0;
        viewX = 0;
        lastJellyX = 0;
        bugPaceEndTime = 0;
        pointsStep = 250;
        unusedInt = 0;

        // Fixed 320x240 logical screen. The view is as tall as the area above the soft keys, 214
        // px with the 16-pixel font.
        canvasWidth = 320;
        canvasHeight = 240;
        viewX = 0;
        viewY = 0;

        viewWidth = canvasWidth;
        viewHeight = softKeyY;

        //Layout the terrain grid
        floorRow = 14;
        // The floor starts at row 14, the bottom row, and the ceiling above the world at row -2,
        // so the first chunks open flat and ceiling-free.
        floorRows = new int[20];
        ceilingRows = new int[20];

        //Setup Player Fish
        playerFish = new PhysicsSprite(fishSourceImage, 32, 32);
        // The fish starts 60 px from the left at the surface, moving forward at 130 with a top
        // speed of 175.
        playerFish.setRefPixelPosition(60, 0);
        //Forward speed limit and initial forward speed
        playerFish.setSpeedLimit(175);
        playerFish.setVelocityX(130);
        playerFishAnimator = new SpriteAnimator(playerFish, null, 1, 20);

        //Setup the bug
        bugSprite = new PhysicsSprite(bugImage, 16, 16);
        // The bug is centred on its reference pixel and mirrored to face left, toward the oncoming
        // fish.
        bugSprite.defineReferencePixel(8, 8);
        bugSprite.setVisible(false);
        bugSprite.setTransform(Sprite.TRANS_MIRROR);
        bugAnimator = new SpriteAnimator(bugSprite, null, 1, 100);

        //Set up the points
        pointsSprite = new Sprite(pointsImage, 32, 16);
        pointsSprite.defineReferencePixel(16, 8);
        pointsSprite.setVisible(false);
        // Animator A uses frames 4-7, B 8-11, C 12-15 and D 0-3 of the points strip; the bug chain
        // picks which one plays.
        pointsAnimA = new SpriteAnimator(pointsSprite, new int[]{4, 5, 6, 7},
                0, 10);
        pointsAnimB = new SpriteAnimator(pointsSprite, new int[]{8, 9, 10, 11},
                0, 10);
        pointsAnimC = new SpriteAnimator(pointsSprite, new int[]{12, 13, 14, 15},
                0, 10);
        pointsAnimD = new SpriteAnimator(pointsSprite, new int[]{0, 1, 2, 3},
                0, 10);

        //Setup the background
        bgSpriteA = new Sprite(backgroundImage);
        // Raised 54 px so the picture covers the world from above the surface.
        bgSpriteA.setPosition(0, -54);
        bgSpriteA.setVisible(true);
        // The second background is a mirrored copy placed right after the first. Mirroring makes
        // the shared edges match at every join.
        Image reversed = Image.createImage(backgroundImage, 0, 0,
                backgroundImage.getWidth(),
                backgroundImage.getHeight(), Sprite.TRANS_MIRROR);
        bgSpriteB = new Sprite(reversed);
        bgSpriteB.setPosition(backgroundImage.getWidth(), -54);
        bgSpriteB.setVisible(true);
        bgCurrent = bgSpriteA;

        //Setup the jellyfish
        jellyfish = new PhysicsSprite[4];
        jellyAnimators = new SpriteAnimator[4];
        jellyFlags = new boolean[4];
        // All four jellies start hidden, which marks them free for placement, and their animators
        // already run.
        for (int i = 0; i < 4; i++) {
            PhysicsSprite jFish = new PhysicsSprite(jellyImage, 32, 32);
            jFish.defineReferencePixel(16, 16);
            jFish.setVisible(false);
            jellyfish[i] = jFish;
            jellyAnimators[i] = new SpriteAnimator(jellyfish[i], null, 1, 20);
            jellyAnimators[i].play();
        }

        //Setup the bubbles
        bubbleSprites = new Sprite[16];
        // Bubbles are 8x8 and centred on their reference pixel, so the emit position in run() is
        // the bubble's centre.
        for (int i = 0; i < 16; i++) {
            Sprite b = new Sprite(bubbleImage, 8, 8);
            b.defineReferencePixel(4, 4);
            b.setVisible(false);
            bubbleSprites[i] = b;
        }

        //Setup the seaweed
        weedSpritesA = new Sprite[15];
        // Weeds are 24x32 with the reference pixel at the horizontal centre, half way down.
        for (int i = 0; i < 15; i++) {
            Sprite s = new Sprite(tallWeedImage, 24, 32);
            s.defineReferencePixel(24 / 2, 16);
            s.setVisible(false);
            weedSpritesA[i] = s;
        }
        weedSpritesB = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            Sprite s = new Sprite(tallWeedImage, 24, 32);
            s.defineReferencePixel(24 / 2, 16);
            s.setVisible(false);
            weedSpritesB[i] = s;
        }
         //Setup the terrains
        terrainA = new TiledLayer(20, 15, tilesImage, 16, 16);
        // The two generateTerrain calls here use the starting rows set above and bring screenCount
        // to 2.
        generateTerrain(terrainA);
        //Setup the second terrain
        terrainB = new TiledLayer(20, 15, tilesImage, 16, 16);
        generateTerrain(terrainB);
        // The second layer sits directly after the first, so together they cover the 640 px the
        // view can reach before the first leapfrog.
        terrainB.setPosition(320, 0);
        terrainCurrent = terrainA;

        //Layout the view
        layerManager = new LayerManager();
        // LayerManager paints the first appended layer on top: the fish, points and bug in front,
        // front weeds over the terrain, back weeds behind it, and the backgrounds at the back.
        layerManager.append(playerFish);
        layerManager.append(pointsSprite);
        layerManager.append(bugSprite);
        for (int i = 0; i < 4; i++) {
            layerManager.append(jellyfish[i]);
        }
        for (int i = 0; i < 16; i++) {
            layerManager.append(bubbleSprites[i]);
        }
        for (int i = 0; i < 15; i++) {
            layerManager.append(weedSpritesA[i]);
        }
        layerManager.append(terrainA);
        layerManager.append(terrainB);
        for (int i = 0; i < 15; i++) {
            layerManager.append(weedSpritesB[i]);
        }
        layerManager.append(bgSpriteA);
        layerManager.append(bgSpriteB);
    }

    /**
     * Fills a 20x15 tile layer column by column. Every column takes one up/keep/down step for the
     * floor and, from the fifth chunk on, for the ceiling, with each step recorded in floorRows
     * and ceilingRows. The rows carry over between calls, so consecutive chunks join seamlessly.
     */
    private void generateTerrain(TiledLayer layer) {
        boolean blockedUp;
        boolean blockedDown;
        int modeNew;
        int stalagmiteHeight = 0;
        int stalagmiteLength = 0;
        // Clears rows 0-13. Row 14 is refilled as rock for every column below.
        layer.fillCells(0, 0, 20, 14, 0);

        for (int i = 0; i < 20; i++) {
            //Randomly lower (0), keep (1) or raise (2) the lower terrain row
            blockedUp = !(floorRow - 1 >= 7 && floorStep != 0);
            blockedDown = !(floorRow + 1 < 15 && floorStep != 2);
            // When both directions are blocked the floor stays level. When one is blocked the
            // choice is a 50/50 between keeping the row and the free direction.
            if (blockedDown && blockedUp) {
                modeNew = 1;
            } else if (blockedDown) {
                modeNew = 1 + nextRandom(2);
            } else if (blockedUp) {
                modeNew = nextRandom(2);
            } else {
                modeNew = nextRandom(3);
            }
            //Select a mode
            switch (modeNew) {
                // Slope-down tile 3 at the current row, filled below with tile 2. The row
                // increases after drawing, so the next column starts one row lower.
                case 0:
                    layer.setCell(i, floorRow, 3);
                    floorRows[i] = floorRow;
                    layer.fillCells(i, floorRow + 1, 1, 15 - floorRow - 1, 2);
                    floorRow++;
                    break;
                case 1:
                    floorRows[i] = floorRow;
                    layer.setCell(i, floorRow, 11);
                    //Fill all cells below the row
                    if (floorRow + 1 < 15) {
                        layer.fillCells(i, floorRow + 1, 1, 15 - floorRow - 1, 2);
                    }
                    break;
                case 2:
                    floorRow--;
                    layer.setCell(i, floorRow, 1);
                    floorRows[i] = floorRow;
                    //Fill all cells below the row
                    layer.fillCells(i, floorRow + 1, 1, 15 - floorRow - 1, 2);
                    break;
                default:
                    break;
            }
            //Add Stalagmites
            stalagmiteHeight = 15 - floorRow;
            // Height is the number of rows from the floor to the bottom. A random offset
            // 1..height-1 below the surface gets one of tiles 7-9 with a 70% chance; an offset of
            // 0 adds nothing.
            stalagmiteLength = nextRandom(stalagmiteHeight);
            if (stalagmiteLength > 0) {
                if (nextRandom(10) < 7) {
                    layer.setCell(i, floorRow + stalagmiteLength, 7 + nextRandom(3));
                }
            }
            //Add the rock
            layer.fillCells(0, 14, 20, 1, 10);
            // Remembering this step enforces the no-immediate-reversal rule in the next column and
            // in the next chunk.
            floorStep = modeNew;

            //Add the upper terrain only after the first few screens
            if (screenCount > 3) {
                //Randomly lower (0), keep (1) or raise (2) the upper terrain row
                blockedUp = !(ceilingRow - 1 > -3 && ceilingStep != 0);
                // The ceiling may come down only while one more row still leaves more than minGap
                // rows above this column's floor. With the floor at 12 and minGap 10 the ceiling
                // stays at row 1 or above.
                blockedDown = !(ceilingRow + 1 < floorRow - minGap && ceilingStep != 2);
                if (blockedDown && blockedUp) {
                    modeNew = 1;
                } else if (blockedDown) {
                    modeNew = 1 + nextRandom(2);
                } else if (blockedUp) {
                    modeNew = nextRandom(2);
                } else {
                    modeNew = nextRandom(3);
                }
                switch (modeNew) {
                    case 0:
                        ceilingRow++;
                        // The ceiling is drawn only once its row is below 0, so rows -2..0 are
                        // open sky. Row 0 is never filled; tile 2 fills rows 1 up to just above
                        // the edge.
                        if (ceilingRow > 0) {
                            layer.setCell(i, ceilingRow, 4);
                            ceilingRows[i] = ceilingRow;
                            //Fill above
                            layer.fillCells(i, 1, 1, ceilingRow - 1, 2);
                        }
                        break;
                    case 1:
                        if (ceilingRow > 0) {
                            ceilingRows[i] = ceilingRow;
                            layer.setCell(i, ceilingRow, 12);
                            //Fill above
                            layer.fillCells(i, 1, 1, ceilingRow - 1, 2);
                        }
                        break;
                    case 2:
                        if (ceilingRow > 0) {
                            layer.setCell(i, ceilingRow, 6);
                            ceilingRows[i] = ceilingRow;
                            //Fill above
                            layer.fillCells(i, 1, 1, ceilingRow - 1, 2);
                        }
                        // Raising draws the edge at the current row first, then moves up, the
                        // reverse of the floor's order.
                        ceilingRow--;
                        break;
                    default:
                        break;
                }
                ceilingStep = modeNew;
            }
        }
        // Counted per generated chunk, so the ceiling and bug thresholds (screenCount > 3) refer
        // to how many chunks have been built.
        screenCount++;
    }

    private void loadSounds() {
        try {
            soundPlayers = new Player[4];
            for (int i = 0; i < 4; i++) {
                // This class declares no package, so the names with and without the leading slash
                // both resolve from the root of the resources.
                InputStream is = getClass().getResourceAsStream(soundFiles[i]);
                // The content type is chosen by file extension: MIDI for names ending in "mid",
                // WAV otherwise.
                if (soundFiles[i].endsWith("mid")) {
                    soundPlayers[i] = Manager.createPlayer(is, "audio/midi");
                } else {
                    soundPlayers[i] = Manager.createPlayer(is, "audio/wav");
                }
                // Realizing every player up front moves resource loading out of the game loop. Any
                // failure leaves the rest of the players unset.
                soundPlayers[i].realize();
            }

            // No sound has played yet, and music starts at the lowest volume choice, level 30.
            currentSound = -1;
            volumeLevel = 1;
            setVolume(0);
        } catch (Exception ex) {
            System.out.println(" Exception at loading sound " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Only the music player's volume is changed. Level 0 (OFF) leaves the previous volume in
     * place, because OFF works through savedSelection instead.
     */
    private void setVolume(int notused) {
        if (volumeLevel != 0) {
            volumeControl = (VolumeControl) soundPlayers[0].getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 30);
        }
    }

    /**
     * Starting a different sound stops the current one first, so only one player runs at a time;
     * restarting the same sound just calls start again.
     */
    private void playSound(int number) {
        if (currentSound != -1) {
            if (currentSound != number) {
                stopSound();
            }
        }
        try {
            // A player that is not prefetched (after realize or after a stop) is prefetched before
            // starting, which keeps the delay out of start.
            if (soundPlayers[number].getState() != Player.PREFETCHED) {
                soundPlayers[number].prefetch();
            }
            soundPlayers[number].start();
            currentSound = number;
        } catch (Exception ex) {
            System.out.println(" Play sound exception " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void stopSound() {
        try {
            if (currentSound != -1) {
                // A closed player cannot be stopped, so it is skipped; any other media error is
                // printed and ignored.
                if (soundPlayers[currentSound].getState() != Player.CLOSED) {
                    soundPlayers[currentSound].stop();
                }
            }
        } catch (MediaException mex) {
            System.out.println(" Stop sound exception " + mex.getMessage());
            mex.printStackTrace();
        }
    }

    //Fast pseudo random number generator
    private int nextRandom(int max) {
        // Linear congruential step kept to 24 bits, so the seed stays non-negative. Bits 8-23 give
        // a value 0..65535, and the modulo maps it to 0..max-1. max must be positive.
        randomSeed = (randomSeed * -554899859 + 11) & 0xFFFFFF;
        return (randomSeed >>> 8) % max;
    }

    //A signed random in the range -radius to radius - 1
    private int nextRandomSigned(int radius) {
        // Same step as nextRandom. With radius 1 the result is -1 or 0, and with radius 3 it is
        // -3..2, which is the sideways drift of a bubble.
        randomSeed = (randomSeed * -554899859 + 11) & 0xFFFFFF;
        radius = radius << 1;
        return ((randomSeed >>> 8) % radius) - (radius >> 1);
    }

    //Fixed point math helpers

    /**
     * Number of fraction bits in the fixed point format
     */
    private static int fixedPointBits = 13;
    /**
     * Shift factor for the current fixed point setup
     */
    private static int fixedShift;
    /**
     * Mask to isolate fraction bits for the current fixed point setup
     */
    private static int fixedMask;
    /**
     * Number of decimal digits that fit in the whole number part
     */
    private static int decimalDigits;
    /**
     * Power of ten matching decimalDigits
     */
    private static int decimalScale;
    /**
     * Fixed point representation of one
     */
    private static int fixedOne;
    /**
     * Pi in the current fixed point format
     */
    private static int fixedPi;
    /**
     * Source constants are given with 31 fraction bits, or 30 for coefficientsB; the static block
     * below rescales each table to the configured fraction bits.
     */
    private static final int[] coefficientsA = new int[]{16342350, 356589659};
    private static int[] scaledCoefficientsA = new int[coefficientsA.length];
    private static final int[] coefficientsB = new int[]{-20110432, 79737141, 227756102, 1686557206};
    private static int[] scaledCoefficientsB = new int[coefficientsB.length];
    private static final int[] coefficientsC = new int[]{1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
    private static int[] scaledCoefficientsC = new int[coefficientsC.length];
    private static final int[] coefficientsD = new int[]{357913941, -5965232, 142029, -3550, 88};
    private static int[] scaledCoefficientsD = new int[coefficientsD.length];

    //Scale the constants to the configured fixed point format
    static {
        // Runs once when the class loads, deriving every fixed-point constant from fixedPointBits.
        // A bit count outside 0..30 leaves the shift and mask at 0.
        fixedShift = 0;
        fixedMask = 0;
        int bits = fixedPointBits;
        if (bits <= 30 && bits >= 0) {
            fixedShift = bits;
            // The source constant carries 29 fraction bits. With 13 bits it is shifted right by
            // 16, giving 25735, and 25735 / 8192 ≈ 3.1415.
            fixedPi = bits <= 29 ? 1686629713 >> 29 - bits : 1686629713 << bits - 29;
            fixedOne = 1 << bits;
            for (int i = 0; i < coefficientsA.length; i++) {
                // Each coefficient is shifted from its source precision down to 13 fraction bits;
                // the left-shift branch applies only to precisions above the source.
                scaledCoefficientsA[i] = bits <= 31 ? coefficientsA[i] >> 31 - bits : coefficientsA[i] << bits - 31;
            }
            for (int i = 0; i < coefficientsB.length; i++) {
                scaledCoefficientsB[i] = bits <= 30 ? coefficientsB[i] >> 30 - bits : coefficientsB[i] << bits - 30;
            }
            for (int i = 0; i < coefficientsC.length; i++) {
                scaledCoefficientsC[i] = bits <= 31 ? coefficientsC[i] >> 31 - bits : coefficientsC[i] << bits - 31;
            }
            for (int i = 0; i < coefficientsD.length; i++) {
                scaledCoefficientsD[i] = bits <= 31 ? coefficientsD[i] >> 31 - bits : coefficientsD[i] << bits - 31;
            }
            fixedMask = fixedOne - 1;
            // Finds the largest power of ten not above 2^(30 - bits). With 13 bits the limit is
            // 131072, giving decimalScale 100000 and decimalDigits 5.
            int wholeLimit = 1 << 30 - bits;
            decimalScale = 1;
            decimalDigits = 0;
            while (decimalScale <= wholeLimit) {
                decimalScale *= 10;
                decimalDigits++;
            }
            decimalScale /= 10;
            decimalDigits--;
        }
    }


    /**
     * Shifts an integer into fixed point; negative values are shifted as magnitudes. With 13 bits,
     * 40 becomes 327680 and -3 becomes -24576.
     */
    public static int toFixed(int f) {
        if (f < 0) {
            return -(-f << fixedShift);
        }
        return f << fixedShift;
    }

    /**
     * Shifting the magnitude truncates toward zero, so -1.5 (-12288) gives -1, where a plain
     * arithmetic shift would give -2.
     */
    public static int fromFixed(int f) {
        if (f < 0) {
            return -(-f >> fixedShift);
        }
        return f >> fixedShift;

    }

    /**
     * Multiplies two fixed-point values by splitting each into whole and fraction parts, which
     * avoids the 32-bit overflow a direct x × y would hit once both operands exceed about 181.0.
     * Signs are removed first and restored at the end.
     */
    public static int fixedMultiply(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        boolean xNeg = false;
        boolean yNeg = false;
        if (x < 0) {
            xNeg = true;
            x = -x;
        }
        if (y < 0) {
            yNeg = true;
            y = -y;
        }

        // The four partial products are whole × whole shifted up, the two whole × fraction cross
        // terms, and fraction × fraction shifted down. For 1.5 × 2.0 (12288 × 16384) that is 16384
        // + 8192 + 0 + 0 = 24576, which is 3.0.
        int r = ((x >> fixedShift) * (y >> fixedShift) << fixedShift)
                + (x & fixedMask) * (y >> fixedShift)
                + (x >> fixedShift) * (y & fixedMask)
                + (((x & fixedMask) * (y & fixedMask)) >> fixedShift);
        
        if (xNeg ^ yNeg) {
            //Sign bits are different
            r = -r;
        }
        return r;
    }

    /**
     * Division by zero saturates to ±Integer.MAX_VALUE instead of throwing. Otherwise the dividend
     * is shifted up and the divisor down as far as possible without losing bits, divided as
     * integers, and the result rescaled to 13 fraction bits.
     */
    public static int fixedDivide(int x, int y) {
        if (x == 0) {
            return 0;
        }
        if (y == 0) {
            if (x < 0) {
                return -Integer.MAX_VALUE;
            } else {
                return Integer.MAX_VALUE;
            }
        }
        boolean xNeg = false;
        boolean yNeg = false;
        if (x < 0) {
            xNeg = true;
            x = -x;
        }
        if (y < 0) {
            yNeg = true;
            y = -y;
        }
        int qx = 0;
        int qy = 0;
        //Count the leading zero bits of the dividend below bit 31
        while ((x & (1 << 30 - qx)) == 0) {
            qx++;
        }
        //Count the trailing zero bits of the divisor
        while ((y & (1 << qy)) == 0) {
            qy++;
        }
        //Net shift still needed after the pre-shifts
        int shiftQ = fixedShift - (qx + qy);
        int q = ((x << qx)) / ((y >> qy));
        if (shiftQ > 0) {
            q = q << shiftQ;
        } else {
            q = q >> -shiftQ;
        }
        if (xNeg ^ yNeg) {
            //Sign bits are different
            q = -q;
        }
        return q;
    }
}
