/*
 * Runs a complete game on one canvas whose state is almost all static: run() loops calling repaint
 * and serviceRepaints, and paint() draws one frame of the screen chosen by screenId into a back
 * buffer before copying it out. setScreen moves between screens and resets per-screen state, while
 * keyPressed and keyReleased collect key bits that paint rolls into newPresses for the next
 * frame's handlers. Levels load one step per frame from resource archives read through
 * openArchive, seekPosition and readChunk, and updateGame then drives scripts, actors, the camera
 * and a wrapping tile buffer. Progress lives in the 512-byte saveData array, which saveGame copies
 * to and from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Manager;
import java.io.IOException;
import javax.microedition.lcdui.Command;

/**
 * The single instance set by the constructor is what the host displays and runs; everything else
 * is reached through static members, so other classes call World methods without holding a
 * reference.
 */
final class World extends Canvas implements GameConstants, Runnable {
    /**
     * Font used for every menu, dialog and HUD string. It is loaded on the first load step of
     * screen 1 from archive /2 together with fontCharMap; setStyle and currentPalette change how
     * the strings that follow are drawn.
     */
    private static LabelItem textFont;
    /**
     * Tile sheets of the two map layers, loaded by loadLevelStep from archive /13 using
     * layerTileSets and dropped by unloadLevel; drawTileRange draws both into tileBuffer.
     */
    private static LabelItem bgLayer;
    private static LabelItem fgLayer;
    /**
     * Thirty sprite slots indexed by sprite set number. unloadLevel empties every slot except 16
     * and 25, which hold the HUD and menu graphics and stay loaded for the whole run.
     */
    public static LabelItem[] sprites;
    private static Image bufferImage;
    private static Image bufferImageAlt;
    private static Graphics canvasGraphics;
    /**
     * When the previous paint finished its sleep; paint measures the time since then to size the
     * next sleep so each frame lasts about frameBudgetMs.
     */
    private long lastFrameTime;
    /**
     * Frame length in milliseconds that paint pads each frame to; 83 ms gives about 12 frames per
     * second.
     */
    private static int frameBudgetMs;
    /**
     * All drawing goes to this image through backBufferGraphics, and paint copies it to the screen
     * in one drawImage at the very end, so the display only ever receives a finished frame.
     */
    private static Image backBuffer;

    private static Graphics backBufferGraphics;
    /**
     * The screen paint() draws. Change it through setScreen, which runs the entry side effects and
     * resets screenFrame and the keys; handleInput and handleMenuInput set it to 11 directly to
     * end the run loop.
     */
    public static int screenId;
    /**
     * The screen shown before the last setScreen call. Back keys on the help, objective and
     * upgrade screens return to it, and setScreen reads it to send a return to gameplay on to
     * screen 17 or 21.
     */
    private static int previousScreen;
    /**
     * Frames spent on the current screen. setScreen sets it to 0 and paint adds one before
     * drawing, so screen code first sees 1; some screens move it back to wait, or set it outright.
     */
    public static int screenFrame;
    /**
     * Start of the current frame as set by run() and showNotify; run() measures elapsedTime
     * against it.
     */
    private static long frameStartTime;
    /**
     * Length of the last gameplay frame in milliseconds, measured by run() on screen 8; updateGame
     * subtracts it from countdownMs.
     */
    public static long elapsedTime;
    private static boolean running;
    /**
     * Set by resume() after a host pause. While set, paint forces full redraws for a few frames,
     * counted down in resumeRedrawCount, and several screens redraw their static parts or shorten
     * their waits.
     */
    public static boolean justResumed;
    private static int resumeRedrawCount;
    /**
     * Top-left corner of the view in map pixels. The view is 128 pixels wide and 132 high and is
     * drawn from screen y 28, below the HUD strip.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Where updateCamera wants scrollX and scrollY to be; each call moves the view part of the way
     * there, or all the way when snapping.
     */
    public static int cameraTargetX;

    public static int cameraTargetY;

    /**
     * The steps scrollX and scrollY moved by in the last updateCamera call, as returned by
     * clampStep.
     */
    private static int cameraStepX;
    private static int cameraStepY;
    private static int focusX;
    private static int focusY;
    /**
     * Extra edges for the view in map pixels, each 0 when unused. They are applied after the map
     * edges and only while no script runs; a snap clears all four.
     */
    public static int cameraLimitLeft;

    public static int cameraLimitRight;
    public static int cameraLimitTop;
    public static int cameraLimitBottom;
    /**
     * Largest horizontal step the camera may take per frame. It grows by one per frame, up to 14,
     * while the target's worldX keeps changing, and drops to 7 when worldX stays the same, so the
     * camera speeds up while the target keeps moving.
     */
    private static int scrollSpeed;
    private static int lastTargetWorldX;
    /**
     * True while a script runs: startScript sets it and stopScript clears it. updateCamera then
     * leaves scrollX and scrollY alone apart from clamping them, so script camera tracks can move
     * them.
     */
    private static boolean cameraScripted;
    /**
     * The view rectangle as left, top, right, bottom, rewritten at the end of every updateCamera
     * call.
     */
    public static int[] cameraBounds;
    /**
     * Bits for updateCamera's mask: follow (1) is the per-frame call, snap (2) jumps straight to
     * the target and clears the extra limits, and always-scroll (4) keeps the camera moving toward
     * its target while the target stands still.
     */
    private static int cameraFollowMask;
    public static int cameraSnapMask;
    public static int cameraAlwaysScrollMask;
    private static boolean soundOn;
    /**
     * Actor the camera follows; any updateCamera call with the snap bit makes it firstActor.
     * unloadLevel clears it along with its sprite.
     */
    public static Actor currentTarget;

    /**
     * Actor set by markBlockedTiles whose cameraMode, bounds and attackBounds shape the camera in
     * updateCamera; clearTarget drops it.
     */
    public static Actor focusTarget;

    /**
     * Stack of tiles changed by saveTile, two slots per tile: the old value, then the map index.
     * savedTilesTop is the last slot written, and -1 when the stack is empty.
     */
    private static int[] savedTiles;
    private static int savedTilesTop;
    /**
     * True while a yes/no question is shown over a menu. lastCommand holds the action it confirms,
     * and the menu screens hand their keys to handleInput or to the dialogOpen branch of
     * handleMenuInput instead of moving the cursor.
     */
    private static boolean dialogOpen;
    /**
     * Splash sprite loaded from archive /5 chunk 29, whose frames 0, 1 and 2 are drawn on screens
     * 0, 1 and 26; screen 23 drops it once the splash is over.
     */
    private static LabelItem currentPanel;
    /**
     * Screens draw their unchanging parts only on frames where this is set, then clear it.
     * setScreen sets it, menu key presses set it so the cursor is redrawn, and justResumed sets it
     * on each frame it counts.
     */
    private static boolean needsRepaint;
    /**
     * Written by drawMenu for menu item 28: [0] gets that row's y plus 4 and [2] gets 1 when the
     * cursor is on it; screen 2 resets it to -1, 0, 0 before each full redraw.
     */
    private static int[] hitAreaBounds;
    /**
     * Time the current splash image was first drawn; screens 1 and 26 hold each image until 3000
     * ms have passed since then.
     */
    private static long splashStartTime;
    /**
     * Menu background sprite from archive /4 chunk 0. drawFrame(1), screen 18 and drawLoading load
     * it when it is null, and moves to screens 7, 9 and 18 drop it again to free memory before
     * large loads.
     */
    private static LabelItem backdrop;
    private static boolean fadeIn;
    private static boolean fadeOut;
    /**
     * When screen 7 first handed control back; screen 2 waits 1000 ms past it before starting
     * track 0, then sets it back to 0.
     */
    private static long promoExitTime;
    /**
     * Map kind of each zone. Kind 5 turns on trigger zones in updateGame and leaves the front tile
     * layer out of loading and drawing; kind 3 lets renderWorld draw tile rows above the map.
     */
    static int[] stageMapKinds;
    /**
     * Stage being played, 0 to 5, with 6 meaning the last stage is done. updateResults advances it
     * after a win, and it indexes the objective tables, level archives, tile sheets and the stage
     * text pack 1 + currentZone.
     */
    public static int currentZone;

    /**
     * Per difficulty, the number of stages the stage list offers: one more than the furthest stage
     * kept in the low nibble of save bytes 19, 20 and 21.
     */
    private static int[] unlockedStageCounts;
    /**
     * True only on screens 12, 13, 16, 17 and 21, as set by setScreen.
     */
    public static boolean inMenu;
    /**
     * Cleared when a level loads; the first gameplay frame then draws every frame of animation 89
     * once and sets it.
     */
    private static boolean framesPreloaded;
    /**
     * -1 when no notice is showing. From 0, renderWorld counts it up each frame, blinks string 66,
     * and sets it back to -1 at 16.
     */
    static int checkpointNoticeTimer;
    private static int messageTimer;
    /**
     * Text set by script command 107 from the stage's text pack and drawn near the bottom of the
     * view while messageTimer counts down.
     */
    private static String scriptMessage;
    /**
     * Trigger zones of the level, at most ten rows of which gridIndex are in use. Each row is
     * tested as a rectangle by Actor.intersects, and [4] remembers whether firstActor was inside
     * it on the last frame.
     */
    public static int[][] gridData;
    public static int gridIndex;
    /**
     * Objective results, three bits per stage at bit stage * 3 + objective; saved as an int at
     * offset 10 and read by isFlagSet(int, int) and allFlagsSet.
     */
    private static int flagBits;
    /**
     * Upgrade toggles chosen on screen 39, one bit per option, saved at offset 14. Bit 3 raises
     * the health cap to 100, bit 2 picks other health bar frames, and bit 0 shows the score target
     * on the HUD.
     */
    private static byte flags;
    /**
     * Stage statistics: [2] is play time in milliseconds, [3] and [5] are the values objectives 99
     * and 101 test, [0] is read back from save offset 39, and [1] is raised on each restart from
     * the save. resetCounters clears all six.
     */
    public static int[] counters;
    /**
     * String ids of the three objective names drawn on the objectives and results screens.
     */
    private static int[] objectiveNameIds;
    /**
     * For each of the six stages, the kind of each of its three objectives as a string id: 95
     * compares the score, 97 the play time, 99 and 101 counters[3] and counters[5]. updateResults
     * draws the string one past it as the result label.
     */
    private static int[][] objectiveKinds;
    /**
     * For each stage, one target per objective column: a score whose 90 percent must be reached, a
     * time limit in seconds, and a count.
     */
    private static int[][] objectiveTargets;

    /**
     * Value per difficulty that updateResults stores in the stage's best-score slot when the slot
     * holds less.
     */
    private static final int[] levelThresholds;

    /**
     * While set, updateGame counts countdownMs down by each frame's length and fails the stage
     * through screen 12 when it runs out; renderWorld shows the seconds left.
     */
    public static boolean countdownActive;
    /**
     * Countdown that startLevel puts back when restarting from the save while focusActor is null.
     */
    public static long checkpointCountdownMs;
    public static long countdownMs;
    /**
     * Set once updateResults has saved the finished stage, so the save runs once per visit;
     * setScreen(15) clears it.
     */
    private static boolean resultsSaved;
    /**
     * Rewards earned by the stage just finished but not shown yet; screen 41 shows one per confirm
     * and counts it down.
     */
    private static int pendingRewards;
    /**
     * Which reward screen 41 shows, 0 to 3, picking its name and text strings.
     */
    private static int rewardIndex;
    /**
     * Spawn entry that setupSpawns adds for each stage: 0 for stages 0 to 2 and 2 from stage 3 on.
     */
    private static int[] unitTypes;
    /**
     * Four actors on sprite set 25, created on the second splash step; the loading screens draw
     * item 2.
     */
    private static Actor[] uiItems;
    /**
     * Difficulty 0 to 2, kept in save byte 8. It selects the progress byte 19 + difficultyLevel,
     * the best-score row, levelThresholds and the Actor speed and damage tables.
     */
    public static int difficultyLevel;
    /**
     * Which row of menuItems screen 2 shows and handles.
     */
    private static int currentMenu;
    /**
     * Selected row of the current menu, also used as the page number on the help screen and as the
     * stage on the objectives screen.
     */
    public static int cursorRow;
    private static int[][] menuItemsWithPromo;
    /**
     * One row of string ids per menu. The id under the cursor is both the label drawn and the
     * action handleMenuInput runs, so changing an id changes the action as well.
     */
    private static int[][] menuItems;
    private static int[][] menuItemsWithoutPromo;
    /**
     * Action waiting for the yes/no dialog (0, 7, 11 or 63), or -1 when none waits.
     */
    private static int lastCommand;
    /**
     * Set when the stage list is opened from the stage-select entry; picking a difficulty while it
     * is set opens that difficulty's stage list instead of starting stage 0.
     */
    private static boolean stageSelectMode;
    /**
     * Set by the quick play entry (67) and cleared by new game and continue; startLevel reads
     * quickPlayChosen.
     */
    private static boolean quickPlayChosen;
    public static boolean quickPlayStarted;
    /**
     * Cursor row and window top saved when a menu choice is confirmed, so backing out of a dialog
     * or a sub-screen lands on the same entry.
     */
    private static int savedCursorRow;
    private static int savedMenuWindowTop;
    /**
     * Height in pixels of the black bars at the top and bottom of the screen, and the height they
     * move toward; renderWorld moves letterboxHeight by up to 20 pixels per frame.
     */
    public static int letterboxTarget;
    public static int letterboxHeight;
    /**
     * HUD frame actor on sprite set 16, drawn at the top-left by renderWorld; its state picks the
     * frame for the health cap and zone.
     */
    private static Actor hudPanel;
    /**
     * Health bar actor; renderWorld clips it to the share of its box that Actor.counters[1] fills.
     */
    private static Actor healthBarSprite;
    /**
     * Cap of the health value Actor.counters[1]: 60, or 100 with upgrade bit 3. It is saved at
     * offsets 33 and 47 and scales the HUD bar.
     */
    public static byte maxHealth;
    /**
     * Saved with maxHealth at offsets 35 and 49 and carried from stage to stage in dangerTimeout.
     */
    public static byte hideTimeout;
    /**
     * Copies of maxHealth, hideTimeout and totalScore taken when a stage ends and restored when
     * the next one starts; new game, quick play and erase reset them to 60, 44 and 0.
     */
    private static byte stageStartMaxHealth;
    private static byte dangerTimeout;
    public static boolean hasTarget;
    /**
     * Set to 60 when a script puts a kind 9 actor into state 14; setupHud clears it.
     */
    public static int fadeTimer;
    /**
     * One-line message drawn at the bottom of the view while popupTextTimer is non-zero; a
     * negative timer keeps it up until something clears it.
     */
    public static String popupText;
    public static int popupTextTimer;
    /**
     * Asks renderWorld to repaint the 28-pixel HUD strip on the next frame.
     */
    public static boolean redrawPending;
    private static boolean hintShown;
    private static boolean hintPending;
    private static Actor bonusPanel;
    /**
     * Score over all stages; the stage score is added to it on the results screen and saved at
     * offset 51.
     */
    public static int totalScore;
    private static int savedTotalScore;
    /**
     * Score of the current stage, shown on the HUD and compared with objective kind 95; a restart
     * from the save resumes from checkpointScore.
     */
    public static int score;
    public static int checkpointScore;
    /**
     * Sprite chunk in archive /13 for each zone's layers: [zone * 2] for the back layer and [zone
     * * 2 + 1] for the front.
     */
    private static byte[] layerTileSets;
    /**
     * Palette for each layer in the same order; a front palette of 0 is applied in load step 7 but
     * not in step 5.
     */
    private static byte[] layerPalettes;
    /**
     * A 144 by 144 off-screen image holding 12 by 12 tiles of 12 pixels around the view. Tile
     * (col, row) goes to cell (col % 12, row % 12), so the buffer wraps and only newly uncovered
     * tiles need drawing when the view scrolls.
     */
    private static Image tileBuffer;
    private static Graphics tileBufferGraphics;
    /**
     * Makes the next renderWorld draw the whole visible tile range; set after loading and whenever
     * the view jumps past the old range.
     */
    private static boolean redrawAllTiles;
    /**
     * Tile range drawn on the previous frame, compared with the new range to find the uncovered
     * columns and rows.
     */
    private static int lastStartTileX;
    private static int lastStartTileY;
    private static int lastEndTileX;
    private static int lastEndTileY;
    private static boolean drawEnabled;
    /**
     * The player: the first kind-0 object in the level data. It stays out of actorPool, is updated
     * and drawn separately, and is what the camera snaps to.
     */
    public static Actor firstActor;
    /**
     * Cleared by clearActors; startLevel restores the countdown only while it is null.
     */
    public static Actor focusActor;
    public static Actor levelMenu;
    public static Actor pauseMenu;
    /**
     * Removed and set to null on every frame a script runs.
     */
    public static Actor gameOverMenu;
    /**
     * Size of actorPool, renderList, freeSlots and the saved-state arrays.
     */
    public static int maxActors;
    /**
     * Registered actors. activeActors does not shrink when an actor is removed; its slot is set to
     * null and listed in freeSlots, so every loop over the pool checks for null.
     */
    public static Actor[] actorPool;
    public static int activeActors;
    /**
     * Actors to draw this frame, sorted by z; renderWorld rebuilds it every frame.
     */
    public static Actor[] renderList;
    public static int renderCount;
    /**
     * Slots of actorPool emptied by unregisterActor, reused first by registerActor.
     */
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int maxPending;
    /**
     * Actors spawned by script tracks of type 3, looked up each frame by objectId; at most
     * maxPending are kept.
     */
    private static Actor[] pendingObjects;
    private static int pendingCount;
    /**
     * Saved state of every level object, 14 bytes per save slot in the layout of saveActorState.
     */
    public static byte[] savedActorState;
    /**
     * Per save slot: -99 when the object was removed, so a restart from the save leaves it out; a
     * fresh load clears every slot.
     */
    public static byte[] savedActorFlags;
    /**
     * Character map read from archive /2 and handed to textFont.
     */
    private static short[] fontCharMap;
    /**
     * Object records of the current level: a count byte, then that many little-endian shorts per
     * object; values[0] of a record indexes Actor.kindSpriteSets.
     */
    private static byte[] objectData;
    /**
     * Archive names per zone; both lists hold the same six names, one used for object and map data
     * and one for the front layer map.
     */
    private static String[] levelNames;
    /**
     * One flag per sprite set, set in load step 9 when an object of the level needs it; steps 10
     * to 39 load only flagged sets.
     */
    private static int[] spriteSetsUsed;
    /**
     * Width and height in tiles of the map last read by readLevelData. Since the back map is read
     * last in step 3, they end up describing mapData, which getTile and setTile index with them.
     */
    private static int mapWidth;
    private static int mapHeight;

    /**
     * Map size in pixels, tiles times 12; the view and camera waypoints are clamped to it.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Back layer tile ids, 255 for an empty cell, with two flip bits per tile packed four tiles to
     * a byte in backTileFlagsData.
     */
    private static byte[] backTileIds;
    private static byte[] backTileFlagsData;
    /**
     * Collision map, one byte per tile. Cells of -1 are turned into 0 on load, and saveTile writes
     * 20 into the cells it blocks.
     */
    private static byte[] mapData;
    /**
     * Front layer tile ids and flip bits, in the same format as the back layer; not loaded on
     * kind-5 maps.
     */
    private static byte[] frontTileIds;
    private static byte[] frontTileFlags;
    /**
     * Row widths in tiles of the back and front maps; mapHeightTiles is the back map's height.
     */
    private static int backStride;
    private static int mapHeightTiles;
    private static int frontStride;
    public static int mapWidthTiles;
    private static final String[] levelFileNames;
    /**
     * 256 sine values read from archive /1 on screen 32, one per 1/256 of a turn; sinFixed picks
     * from it.
     */
    private static int[] sinTable;
    /**
     * Up to nine string tables, each with a raw UTF-8 block and an offset table. Table 0 holds the
     * menu texts and is loaded at start, table 8 on screen 32, and table 1 + currentZone when a
     * stage loads.
     */
    private static String[][] stringTexts;
    private static byte[][] stringData;
    private static short[][] stringOffsets;
    /**
     * Rows of the stage list visible at once; rows above the window are scrolled off.
     */
    private static int stageListRows;
    /**
     * First item drawn when a menu scrolls in a window of menuWindowRows items; moveCursor keeps
     * the cursor inside the window.
     */
    private static int menuWindowTop;
    private static int menuWindowRows;
    /**
     * Whether drawMenu limits the current menu to the window, decided per menu by setMenuLayout.
     */
    private static boolean menuWindowed;
    /**
     * Level scripts: per layer, one byte array per track holding its header and records copied
     * from chunk 6, with the offset of the first record appended in the last two bytes.
     */
    private static byte[][][] actorScripts;
    /**
     * Id of each script layer, searched by findIndex when a prompt branches to another script.
     */
    private static short[] scriptIds;
    /**
     * Current frame of each script layer: -1 inactive, -2 stopped, 0 or more running.
     */
    private static short[] scriptFrames;
    /**
     * Read position inside each track's byte array, moved past each record once its key frame is
     * reached.
     */
    private static int[][] scriptOffsets;
    /**
     * Set while a script's text box is open on screen 21; runScript and hasActiveEntries then act
     * as if no script runs, until resumeScripts clears it.
     */
    private static boolean scriptsPaused;
    /**
     * Set by the skip key while skipping is allowed; updateGame then runs every remaining script
     * frame at once.
     */
    private static boolean skipRequested;
    /**
     * Whether the current script may be skipped, switched by script commands with the single
     * arguments 4 and 5.
     */
    private static boolean skipAllowed;
    private static boolean isFading;
    /**
     * State shared by script commands 105 and 106 while a prompt waits for an answer.
     */
    private static int[] promptState;
    /**
     * Argument bytes of script commands 100 to 107, indexed by command minus 100: 6, 2, 2, 0, 2,
     * 2, 4 and 4.
     */
    private static int[] commandArgSizes;
    /**
     * First state of the prompt actor for each bit index; that state plus 1 shows an accepted
     * answer and plus 2 any other.
     */
    private static int[] promptActorStates;
    /**
     * Actor spawned for a script prompt; updateGame updates and draws it after the world, and a
     * prompt that ends without a branch clears it.
     */
    public static Actor dialogActor;
    /**
     * The 512-byte save image. Game code reads and writes its fields in place, and saveGame copies
     * the whole array to or from record 1.
     */
    static byte[] saveData;
    /**
     * Reward and menu bits saved at offset 15: 32, 64, 128 and 256 mark the four rewards and 512
     * is set when menu item 28 is opened.
     */
    private static int unlockFlags;
    /**
     * Key bits first pressed during the previous frame. paint copies pendingPresses into it at the
     * end of each frame, so all of the next frame's handlers see the same presses; wasKeyPressed
     * tests it.
     */
    private static int newPresses;
    /**
     * Bits gathered by keyPressed since the last frame roll.
     */
    private static int pendingPresses;
    /**
     * Bits of the key currently held, set in keyPressed and cleared on release; paint copies it
     * into keysDown each frame.
     */
    private static int edgeMask;
    /**
     * Held-key bits tested by isKeyDown; keyPressed adds to it at once and paint refreshes it from
     * edgeMask.
     */
    private static int keysDown;
    /**
     * -1 on a frame where the held keys changed, and one more for each frame a key stays held.
     */
    static int keyState;
    /**
     * Release bits of the previous frame, rolled from releasedMask in the same way as newPresses.
     */
    private static int newReleases;
    private static int releasedMask;
    /**
     * Last non-empty press set and the frames since it; isKeyDoubleTapped compares with them.
     */
    private static int lastPresses;
    private static int framesSinceLastPress;
    private static boolean touchActive;
    private static boolean pointerDown;
    /**
     * Set by keyPressed and cleared by keyReleased or showNotify, so while one key is held further
     * presses are ignored.
     */
    private static boolean keyLocked;
    /**
     * Set when a jump key (mask 0x4004) is pressed while the player is in state 0, 1 or 8 during
     * play; jumpKeyDown follows whether the held key includes 0x4004.
     */
    public static boolean jumpRequested;
    public static boolean jumpKeyDown;
    /**
     * Start of each page of the stage list: page p covers stages pageSizes[p] to pageSizes[p + 1]
     * - 1, so 0 to 5, 6 to 7 and 8 to 12.
     */
    private static int[] pageSizes;
    /**
     * Page of the stage list being shown.
     */
    private static int pageIndexStart;
    /**
     * Y of the scrolling text, falling by textScrollSpeed each frame from bufferHeight.
     */
    private static int scrollTextY;
    /**
     * Text of the current text screen or stage intro, cached until it is set back to null.
     */
    private static String bodyText;
    /**
     * Style for scrolled text: -1 until breakTextLines finds a backslash and digit in the text, or
     * falls back to 0.
     */
    private static int textPalette;
    /**
     * Pixels the text scrolls per frame: 2, or 4 on a frame where confirm is pressed on screens 6
     * and 25.
     */
    private static int textScrollSpeed;
    /**
     * Visible height of the scrolling text area, and the height of its buffer, 22 more.
     */
    private static int bufferBaseHeight;
    private static int bufferHeight;
    /**
     * Buffer the scrolling text is drawn into, created by setScreen for the text screens and freed
     * by freeTextBuffer.
     */
    private static Image textBufferImage;
    private static Graphics textBufferGraphics;
    /**
     * Asks updateTextScreen to run breakTextLines once on the new text.
     */
    private static boolean breakLinesPending;
    private static int[] lineStarts;
    private static int lineTotal;
    /**
     * Content types indexed by the header byte of each sound entry in archive /3.
     */
    private static String[] mimeTypes;
    /**
     * Tracks counted as effects, which need effectsOn, and as music, which needs musicOn; track 0
     * is in both lists.
     */
    private static int[] effectTracks;
    private static int[] musicTracks;
    /**
     * Player of the sound now playing, closed and set to null by stopSound.
     */
    private static Player currentPlayer;
    /**
     * The 21 sound entries kept as in-memory streams, rewound before each play.
     */
    private static ByteArrayInputStream[] soundStreams;
    private static int[] soundFormats;
    /**
     * audioOn is the overall switch; musicOn and effectsOn are toggled in the menus, and turning
     * both off clears audioOn.
     */
    private static boolean audioOn;
    private static boolean musicOn;
    private static boolean effectsOn;
    /**
     * Track last started by playSound; its priority decides whether a new track may interrupt it.
     */
    private static int currentTrack;
    /**
     * Track paint plays after pendingTrackDelay frames, or -1 when none is queued.
     */
    private static int pendingTrack;
    private static int pendingTrackDelay;
    private static int trackDelayFrames;
    /**
     * Priority of each track. A track whose value is higher than the playing track's is refused,
     * so lower values take over and equal values interrupt each other.
     */
    private static final byte[] trackPriorities;

    /**
     * Level music tracks; playLevelMusic picks one at random.
     */
    private static byte[] levelMusicTracks;
    /**
     * Actor on sprite set 16 that draws the speaker portrait in text boxes; created on screen 32
     * at x 10.
     */
    private static Actor portraitActor;
    /**
     * Makes screen 21 stop the sound once on its next full redraw; the pause screen sets it again.
     */
    private static boolean stopSoundPending;
    /**
     * Set for item kind 8 only; the item text is then centred in the box.
     */
    private static boolean textCentred;
    /**
     * Kind of text box screen 21 shows: 0, 4 and 5 a single text at the bottom; 1 to 3 a run of
     * items with portraits; -1 none.
     */
    public static int textBoxType;
    /**
     * Item shown and the number of items loaded by loadTextItems; the box closes when itemIndex
     * reaches itemTotal.
     */
    private static int itemIndex;
    private static int itemTotal;
    /**
     * Texts and kinds of the loaded items; the kind comes from a leading digit and picks the
     * portrait.
     */
    private static String[] itemText;
    private static int[] itemKind;
    /**
     * Script layer last started, started again when a text box ends with skipping off.
     */
    public static int currentScript;
    /**
     * First wrapped line shown in the text box or popup.
     */
    private static int firstVisibleLine;

    /**
     * Frames until the popup moves on a line; showMessage starts it at 12.
     */
    private static int popupTimer;
    /**
     * Set on screen 1 to the back buffer Graphics; updateFailScreen draws its lines through it.
     */
    public static Graphics screenGraphics = null;
    private static Graphics offscreenGraphics = null;
    /**
     * Canvas size as reported by sizeChanged; drawing itself uses the fixed 128 by 160.
     */
    static int canvasWidth = 128;
    static int canvasHeight = 160;
    private static Display display;
    private static MIDlet midlet;
    private static long startTime;
    static World instance;
    private static Hashtable keyMap;
    private static Hashtable keyMapAlt;
    private static int alphaLevel = 256;
    /**
     * Shared generator, seeded with the time by the constructor.
     */
    private static Random random;
    private static int gammaLevel = 256;
    private static int quarterLevel = 64;
    private static int halfLevel = 128;
    private static int threeQuarterLevel = 192;
    private static int fullLevel = 256;
    private static int maxIndex = 804;
    /**
     * Resource name of the open archive; chunk n beyond 0 is the resource archiveName + "." + n.
     */
    private static String archiveName;
    /**
     * Stream of the open chunk file, read by readByte, readFully and skipBytes.
     */
    private static InputStream archiveStream;
    /**
     * 1 reads archives as resources; 3 reads from archiveBytes starting at archivePos.
     */
    private static int archiveMode;
    private static byte[] archiveBytes;
    private static int archivePos;
    /**
     * Bytes consumed from archiveStream since it was opened; seekPosition compares it with an
     * entry's offset to skip forward or reopen.
     */
    private static int bytesRead;

    /**
     * Number of entries in the whole archive, read from its header.
     */
    private static short entryCount;
    /**
     * Offsets of the current chunk file's entries, plus one for the end of the last.
     */
    private static int[] entryOffsets;

    /**
     * Number of chunk files in the archive and the first entry in each.
     */
    private static short fileCount;
    private static short[] fileFirstEntries;

    /**
     * Chunk file archiveStream reads from.
     */
    private static int currentFile;

    /**
     * Header byte of the last entry seeked; loadSounds uses it as the sound format.
     */
    private static int entryHeader;
    private static boolean frameSkipped;

    /**
     * 256 bytes that skipBytes reads into and throws away.
     */
    private static byte[] scratchBuffer;

    /**
     * Bytes readValue consumed, added to bytesRead by its caller.
     */
    private static int valueBytesRead = 0;
    /**
     * A 16 by 16 ARGB tile of one colour kept by setFillColor for fillClippedRect.
     */
    private static int fillColor;
    private static int[] fillBuffer;
    private static boolean ready = false;
    static final boolean isDemo;
    static int variantId;
    static int[][] variantTable;

    private static Image splashImage;
    static Image iconImage;
    private static int splashState;

    static {
        isDemo = false;
        variantId = 0;
        variantTable = null;
        splashImage = null;
        iconImage = null;
        splashState = 0;
        frameBudgetMs = 83;
        // The back buffer is created when the class loads, before any World exists, at the same
        // size as the default canvasWidth and canvasHeight, 128x160.
        backBufferGraphics = (backBuffer = Image.createImage(canvasWidth, canvasHeight)).getGraphics();
        // Five redraws follow each resume before justResumed clears.
        resumeRedrawCount = 0;
        cameraBounds = new int[4];
        cameraFollowMask = 1;
        cameraSnapMask = 2;
        cameraAlwaysScrollMask = 4;
        soundOn = false;
        savedTiles = new int[500];
        savedTilesTop = -1;
        hitAreaBounds = new int[3];
        splashStartTime = 0L;
        fadeIn = false;
        fadeOut = false;
        promoExitTime = 0L;
        stageMapKinds = new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1 };
        unlockedStageCounts = new int[3];
        framesPreloaded = false;
        // -1 keeps the checkpoint notice hidden until it is started at 0.
        checkpointNoticeTimer = -1;
        messageTimer = 0;
        scriptMessage = null;
        flagBits = 0;
        flags = 0;
        counters = new int[6];
        objectiveNameIds = new int[] { 92, 93, 94 };
        objectiveKinds = new int[][] { { 95, 97, 101 }, { 95, 97, 99 }, { 95, 97, 101 }, { 95, 97, 99 },
                { 95, 97, 101 }, { 95, 97, 99 } };
        objectiveTargets = new int[][] { { 20, 170, 5 }, { 41, 135, 2 }, { 30, 450, 6 }, { 37, 330, 5 }, { 20, 300, 6 },
                { 7, 180, 13 } };
        levelThresholds = new int[] { 200, 300, 500 };
        // -1 marks no countdown; startLevel and setScreen put it back to -1.
        countdownMs = -1L;
        resultsSaved = false;
        pendingRewards = 0;
        rewardIndex = 0;
        unitTypes = new int[] { 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        uiItems = new Actor[4];
        difficultyLevel = 1;
        currentMenu = 0;
        // menuItems and menuItemsWithPromo are one shared array object, so a change made through either
        // name is seen through the other.
        menuItems = menuItemsWithPromo = new int[][] { { 67, 91, 4, 5, 28 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 },
                { 9 }, { 2, 91, 4, 5, 28 }, { 29, 30, 31 }, { 14, 15 }, { 67, 91, 4, 5, 28, 64 },
                { 2, 91, 4, 5, 28, 64 }, { 62, 61, 63, 6 }, { 1, 3, 103 }, { 112, 113, 114, 115 } };
        // This table has the same eleven rows as menuItemsWithPromo, minus the trailing entries. Row 0 is
        // {67, 91, 4, 5} here against {67, 91, 4, 5, 28} there, and rows 6 and 7 are empty here.
        menuItemsWithoutPromo = new int[][] { { 67, 91, 4, 5 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 }, { 9 },
                { 2, 91, 4, 5 }, { 29, 30, 31 }, { 14, 15 }, new int[0], new int[0], { 62, 61, 63, 6 },
                { 1, 3, 103 }, { 112, 113, 114, 115 } };
        // -1 means no action waits for confirmation.
        lastCommand = -1;
        stageSelectMode = false;
        quickPlayChosen = false;
        quickPlayStarted = false;
        // Row 1 is where backing out lands before any choice was saved.
        savedCursorRow = 1;
        savedMenuWindowTop = 0;
        maxHealth = 60;
        hideTimeout = 44;
        stageStartMaxHealth = 60;
        dangerTimeout = 44;
        layerTileSets = new byte[] { 0, 3, 0, 3, 1, 4, 0, 3, 2, 3, 2, 3, 2, 3 };
        layerPalettes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        drawEnabled = true;
        maxActors = 300;
        // actorPool, renderList, freeSlots and the saved-state arrays all have maxActors slots.
        actorPool = new Actor[maxActors];
        renderList = new Actor[maxActors];
        freeSlots = new int[maxActors];
        freeSlotCount = 0;
        maxPending = 10;
        pendingObjects = new Actor[maxPending];
        // 14 bytes per actor, the size saveActorState writes.
        savedActorState = new byte[maxActors * 14];
        savedActorFlags = new byte[maxActors];
        levelNames = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
        spriteSetsUsed = new int[30];
        levelFileNames = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
        // The three string-table arrays run in parallel, with 9 slots each indexed the same way.
        stringTexts = new String[9][];
        stringData = new byte[9][];
        stringOffsets = new short[9][];
        stageListRows = 5;
        menuWindowTop = 0;
        // Six items fit in a menu window.
        menuWindowRows = 6;
        menuWindowed = false;
        isFading = false;
        commandArgSizes = new int[] { 6, 2, 2, 0, 2, 2, 4, 4 };
        promptActorStates = new int[] { 39, 42, 45, 48, 51, 54, 57, 60, 63, 66 };
        saveData = new byte[512];
        touchActive = false;
        pointerDown = false;
        keyLocked = false;
        jumpRequested = false;
        jumpKeyDown = false;
        pageSizes = new int[] { 0, 6, 8, 13 };
        // -1 lets breakTextLines pick the style from the text it sees.
        textPalette = -1;
        textScrollSpeed = 2;
        lineStarts = new int[400];
        mimeTypes = new String[] { "audio/x-wav", "audio/midi", "audio/amr", "audio/mp3" };
        effectTracks = new int[] { 0, 8, 16, 17, 18, 9, 10, 11, 12, 13, 14, 15, 19, 20 };
        musicTracks = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
        // soundStreams, soundFormats and trackPriorities all have 21 entries,
        // one per track index. They must grow together.
        soundStreams = new ByteArrayInputStream[21];
        soundFormats = new int[21];
        audioOn = false;
        musicOn = true;
        effectsOn = true;
        pendingTrack = -1;
        pendingTrackDelay = -1;
        // A queued track waits six frames before paint plays it.
        trackDelayFrames = 6;
        trackPriorities = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 4, 2, 3, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2 };
        // Tracks 1 to 5 are the level music.
        levelMusicTracks = new byte[] { 1, 2, 3, 4, 5 };
        stopSoundPending = true;
        textCentred = false;
        itemText = new String[15];
        itemKind = new int[15];
        firstVisibleLine = 0;
    }

    /**
     * Whether a sound is playing; both callers ask about the sound state.
     */
    private static boolean isPlaying() {
        return isSoundPlaying();
    }

    /**
     * Set by the MIDlet when the host pauses it; resume() clears it.
     */
    public boolean paused;

    /**
     * Ends the host pause and redraws the current screen in full.
     */
    public void resume() {
        paused = false;
        // justResumed makes paint redraw over the next frames; needsRepaint redraws at once.
        justResumed = true;
        needsRepaint = true;
    }

    /**
     * Stops the sound before the MIDlet is destroyed.
     */
    public void shutdown() {
        shutdownSound();
    }

    /**
     * Consumes the keys in mask, so no later handler sees them this frame.
     */
    static void clearKey(int mask) {
        newPresses &= ~mask;
    }

    /**
     * Resumes play after the pause menu: the HUD is redrawn and the level music restarts.
     */
    static void startGameplay() {
        redrawPending = true;
        // playLevelMusic refuses while a level track is already playing, in which case that track
        // simply continues.
        playLevelMusic();
    }

    /**
     * Closes a skipped cut-scene text.
     */
    static void finishDialog() {
        stopSound();
    }

    /**
     * Bonus option item is still locked (screen 39): option 0 needs the low nibble of save byte
     * 20 at 6 or more, every later option needs allFlagsSet for the option before it.
     */
    static boolean isEntryLocked(int item) {
        return item == 0 ? (readByte(saveData, 20) & 0xf) < 6 : !allFlagsSet(item - 1);
    }

    /**
     * Makes this canvas the current Display screen in full-screen mode, builds the key tables,
     * seeds the generator and starts at screen 0. The MIDlet and Display arrive as Object and are
     * cast here, so anything else fails with ClassCastException.
     */
    World(Object midletObject, Object displayObject) {
        instance = this;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setFullScreenMode(true);
        // The Display may be null, in which case the canvas is not put on screen here.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }

        // key codes mapped to game actions
        keyMapAlt = new Hashtable();
        // Each keypad digit, star and pound key maps to an action number.
        keyMap = new Hashtable();
        // Keypad keys map to action numbers in these tables, looked up by key code.
        keyMap.put(new Integer(KEY_NUM0), new Integer(6));
        keyMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyMap.put(new Integer(KEY_POUND), new Integer(17));
        keyMap.put(new Integer(KEY_STAR), new Integer(16));
        keyMap.put(new Integer(21), new Integer(18));
        keyMap.put(new Integer(22), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        keyMapAlt.put(new Integer(20), new Integer(5));
        keyMapAlt.put(new Integer(1), new Integer(1));
        keyMapAlt.put(new Integer(6), new Integer(2));
        keyMapAlt.put(new Integer(2), new Integer(3));
        keyMapAlt.put(new Integer(5), new Integer(4));
        startTime = System.currentTimeMillis();
        running = false;
        long now = System.currentTimeMillis();
        // random is static, so a later World reseeds the existing generator instead of making a
        // new one.
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }

        // Screen 0 is the first splash step; previousScreen -1 means no screen came before.
        screenId = 0;
        previousScreen = -1;
        screenFrame = 0;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Called by the platform when the canvas is hidden. The second stopSound runs whatever the
     * state, so any queued track is dropped too.
     */
    public final void hideNotify() {
        if (currentTrack >= 0 && currentPlayer != null && isSoundPlaying()) {
            stopSound();
        }

        stopSound();

    }

    /**
     * Called when the canvas is shown again. Gameplay on screens 8, 17 and 21 falls back to the
     * pause menu (14), menu cursors move to safe rows, the key state is reset and the screen is
     * redrawn in full.
     */
    public final void showNotify() {
        if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32) {
            if (screenId == 8 || screenId == 17 || screenId == 21) {
                cursorRow = 0;
                setScreen(14);
                redrawPending = true;
            }
        }

        // On screens 14 and 12 the cursor goes to row 1 on 14 and row 0 on 12, or row 0 whenever
        // URL-SUPPORT is missing or "0", since menu 1 then lacks its first item.
        if (screenId == 14 || screenId == 12) {
            cursorRow = screenId == 12 ? 0 : 1;
            String s = null;
            if ((s = midlet.getAppProperty("URL-SUPPORT")) == null || s.equals("0")) {
                cursorRow = 0;
            }

            menuWindowTop = 0;
        }

        // A dialog for quit, restart, return to menu or erase reopens with the cancelling row 1
        // under the cursor.
        if ((lastCommand == 7 || lastCommand == 11 || lastCommand == 0 || lastCommand == 63) && dialogOpen) {
            cursorRow = 1;
        }

        if (screenId == 34 || screenId == 11 || lastCommand == 7) {
            cursorRow = 1;
        }

        // Restarting frameStartTime keeps the hidden time out of the next frame's measure.
        frameStartTime = System.currentTimeMillis();
        keyLocked = false;
        resetKeys();
        // Screen 41 redraws itself through its justResumed branch, so the extra full repaint is
        // skipped there.
        if (screenId != 41) {
            needsRepaint = true;
        } else {
            needsRepaint = false;
        }
    }


    /**
     * One frame for the current screen. screenFrame is incremented on every call, and screens use
     * it as a step counter. The loading screens run one load step per value of screenFrame, and
     * blinking text tests screenFrame % 10.
     */
    public final void paint(Graphics graphics) {
        try {
            // Actors draw through Actor.graphics, so both are pointed at the back buffer before
            // any screen code runs; canvasGraphics goes back to null at the end of the frame.
            canvasGraphics = backBufferGraphics;
            Actor.graphics = backBufferGraphics;
            screenFrame++;
            // pendingTrackDelay is a countdown in frames. pendingTrack, where -1 means nothing is pending,
            // is played once the countdown reaches zero.
            if(pendingTrackDelay > 0) {
                pendingTrackDelay--;
            }
            if (pendingTrack != -1 && pendingTrackDelay == 0){
                // On the pause screen a due track is dropped instead of played.
                if (screenId != 14){
                    playSound(pendingTrack);
                }
                pendingTrack = -1;
            }
            // Each case draws one frame of a screen and reads this frame's keys; most screens
            // redraw their static parts only when needsRepaint is set.
            switch(screenId)
            {
            // First splash frame: loads the splash sprite, draws its frame 0 and moves to screen
            // 1, whose load steps then run with it on screen.
            case 0:
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                fillRect(canvasGraphics, 0, 0, 128, 160);
                try
                {
                    if(currentPanel == null)
                        openArchive("/5");
                    currentPanel = loadSprite(29);
                    currentPanel.decodeModules(0, 0, -1, -1);
                    currentPanel.finishBuild(null,0, 0);
                    resetStream();
                }
                catch(Exception exception) { }
                if(justResumed)
                {
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                }
                currentPanel.drawSprite(canvasGraphics, 0, 64, 80, 0, 0, 0);
                // Only the first visit sets the start time, so screen 1 counts from the first
                // splash frame.
                if(splashStartTime == 0L)
                    splashStartTime = System.currentTimeMillis();
                setScreen(1);
                break;

            // Screen 1 keeps the splash up while its steps load the font (step 1) and string table
            // 0 (step 2); from step 4 it moves to screen 26 once 3000 ms have passed since
            // splashStartTime.
            case 1:
                canvasGraphics.setClip(0, 0, 128, 160);
                cursorRow = 0;
                if(justResumed)
                {
                    // justResumed backdates the start by 2000 ms, so only about one more second of the
                    // 3000 ms wait remains.
                    splashStartTime = System.currentTimeMillis() - 2000L;
                    // setScreen(1) also sets screenFrame back to 0, so the load steps run again
                    // after a resume.
                    setScreen(1);
                }
                canvasGraphics.setColor(0);
                fillRect(canvasGraphics, 0, 0, 128, 160);
                currentPanel.drawSprite(canvasGraphics, 0, 64, 80, 0, 0, 0);
                if(needsRepaint)
                    needsRepaint = false;
                // Code that draws through screenGraphics, such as updateFailScreen, gets the back
                // buffer.
                screenGraphics = canvasGraphics;
                if(screenFrame == 1)
                {
                    // The sprite slots are created here, before anything is loaded into them.
                    sprites = new LabelItem[30];
                    openArchive("/2");
                    // Entry 0 of /2 is a value in readValue's typed format.
                    seekPosition(0);
                    // valueBytesRead is zeroed so that only what readValue leaves in it is added to
                    // bytesRead.
                    valueBytesRead = 0;
                    Object data = readValue(archiveStream);
                    // bytesRead must count what readValue read straight from archiveStream, or the
                    // next seekPosition would skip from the wrong place.
                    bytesRead += valueBytesRead;
                    fontCharMap = (short[])data;
                    // The font sprite is chunk 1 of the same archive.
                    textFont = loadSprite(1);
                    textFont.setData(fontCharMap);
                    textFont.currentPalette = 1;
                    if(textFont != null)
                    {
                        // Each of the font's paletteCount palettes is decoded before first use.
                        for(int k = 0; k < textFont.paletteCount; k++)
                            textFont.decodeModules(k, 0, -1, -1);

                        textFont.refresh(true);
                    }
                    resetStream();
                } else if(screenFrame == 2)
                {
                    // Step 2 loads string table 0, the menu texts every later screen needs.
                    loadStringTable(0);
                } else if(screenFrame != 3)
                    if(screenFrame >= 4 && !justResumed && System.currentTimeMillis() - splashStartTime > 3000L)
                        setScreen(26);
                // gc runs on every frame of this screen to keep memory low during the loads.
                System.gc();
                break;

            // Screen 2, the main menu and its sub-menus, chosen by currentMenu. While dialogOpen
            // is set, handleInput runs the yes/no question instead of the cursor.
            case 2:
                // Plays sound 0 once, at least 1000 ms after promoExitTime was set by screen 7.
                // Clearing promoExitTime lets screen 7 arm it again.
                if(screenId == 2 && previousScreen == 7 && System.currentTimeMillis() - promoExitTime >= 1000L)
                {
                    playSound(0);
                    promoExitTime = 0L;
                }
                if(justResumed)
                    needsRepaint = true;
                // While the dialog is up, handleInput draws it instead of the menu.
                if(!dialogOpen)
                {
                    if(needsRepaint)
                    {
                        hitAreaBounds[0] = -1;
                        hitAreaBounds[1] = hitAreaBounds[2] = 0;
                        // Coming from loading screen 35 the backdrop is already loaded and is
                        // drawn directly; otherwise drawFrame(1) loads it if needed.
                        if(previousScreen != 35)
                            drawFrame(1);
                        else
                            backdrop.drawSprite(canvasGraphics, 1, 64, 80, 0, 0, 0);

                        textFont.setStyle(0);
                        int menuY;
                        // Vertical position of the menu depends on currentMenu: 2 gives 50, 4 gives
                        // 80, 0, 3, 6 and 7 give 60, and anything else gives 70.
                        if(currentMenu == 2)
                            menuY = 50;
                        else
                        if(currentMenu == 4)
                            menuY = 80;
                        else
                        if(currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)
                            menuY = 60;
                        else
                            menuY = 70;
                        // refreshMenu sets the window mode for the menu, then draws it centred at
                        // x 64.
                        refreshMenu(currentMenu, 64, menuY);
                        textFont.setStyle(0);
                        needsRepaint = false;
                    }
                    // 16388 is up and 33024 down: keyToMask gives 16384 for code 1 plus 4 for
                    // KEY_NUM2, and 32768 for code 2 plus 256 for KEY_NUM8. 32, 0x10000, 0x20000
                    // and 0x40000 are KEY_NUM5 and codes 5, 7 and 6. Any of them redraws the menu
                    // on the next frame.
                    if(wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(32) || wasKeyPressed(0x20000) || wasKeyPressed(0x40000) || wasKeyPressed(0x10000))
                        needsRepaint = true;
                }
                if(dialogOpen)
                    handleInput();
                else
                {
                    // This is the smaller of unlockedStageCounts[difficultyLevel] and the start of the next
                    // page. For the paged menu (currentMenu 2) the start of this page is then
                    // subtracted to get its entry count. For example, page starts 4 and 8 with a
                    // total of 6 give 6 - 4 = 2 entries. Other menus use the length of their
                    // menuItems row.
                    int menuLimit = unlockedStageCounts[difficultyLevel] - 1 >= pageSizes[pageIndexStart + 1] ? pageSizes[pageIndexStart + 1] : unlockedStageCounts[difficultyLevel];
                    if(currentMenu == 2)
                        menuLimit -= pageSizes[pageIndexStart];
                    else
                        menuLimit = menuItems[currentMenu].length;
                    moveCursor(menuLimit);
                }
                // Runs the confirm and back actions for the menu shown, including the dialog keys.
                handleMenuInput(currentMenu);
                break;

            // Screen 5, the help pages: twelve pages of strings 32 to 43, turned by two key groups
            // and counted as "n / 12".
            case 5:
                if(needsRepaint)
                {
                    needsRepaint = false;
                    // Leaving previousScreen as 14 draws the frame with -1 instead of 1.
                    drawFrame(previousScreen == 14 ? -1 : 1);
                    // resetMenuItem with 999 draws the two page arrows at the sides.
                    resetMenuItem(999, 64, 70);
                    textFont.setStyle(3);
                    textFont.drawString(canvasGraphics, getString(0, 5), 64, 15, Graphics.HCENTER | Graphics.TOP);
                    textFont.setStyle(3);
                    int savedStyle = textFont.getStyle();
                    // Palette 2 marks the page text; the value saved from getStyle is put back
                    // into currentPalette afterwards.
                    textFont.currentPalette = 2;
                    textFont.drawString(canvasGraphics, getString(0, 32 + cursorRow), 64, 88, Graphics.HCENTER | Graphics.VCENTER);
                    textFont.currentPalette = savedStyle;
                    textFont.drawString(canvasGraphics, new StringBuffer().append(cursorRow + 1).append(" / ").append(12).toString(), 64, 155, Graphics.HCENTER | Graphics.BOTTOM);
                    textFont.setStyle(0);
                    drawSoftKeys(getString(0, 17), null);
                }
                // 8256 is 8192 for code 4 plus 64 for KEY_NUM6, and 4112 is 4096 for code 3 plus
                // 16 for KEY_NUM4; 0x20000 is code 7, the back key.
                if(wasKeyPressed(8256) || wasKeyPressed(4112) || wasKeyPressed(0x20000))
                    needsRepaint = true;
                if(wasKeyPressed(8256))
                {
                    // Wraps from page 11 back to 0.
                    cursorRow = ++cursorRow % 12;
                    playSound(16);
                } else
                if(wasKeyPressed(4112))
                {
                    cursorRow = cursorRow <= 0 ? 11 : cursorRow - 1;
                    playSound(16);
                }
                if(wasKeyPressed(0x20000))
                {
                    // Returning restores the cursor and menuWindowTop saved in savedCursorRow and
                    // savedMenuWindowTop.
                    setScreen(previousScreen);
                    playSound(18);
                    cursorRow = savedCursorRow;
                    menuWindowTop = savedMenuWindowTop;
                }
                break;

            case 6:
            case 20:
                updateTextScreen();
                break;

            case 7:
            {
                Background.draw(canvasGraphics);
                int promoKey = 0;
                if(wasKeyPressed(16388))
                    promoKey = 21;
                else
                if(wasKeyPressed(33024))
                    promoKey = 32;
                else
                if(wasKeyPressed(4112))
                    promoKey = 23;
                else
                if(wasKeyPressed(8256))
                    promoKey = 24;
                else
                if(wasKeyPressed(0x20000))
                    promoKey = 26;
                else
                if(wasKeyPressed(0x50020))
                    promoKey = 25;
                if(Background.tryEnter(promoKey))
                {
                    // promoExitTime is only set if it is unset, so the delay before sound 0 on screen
                    // 2 counts from the first entry.
                    if(promoExitTime == 0L)
                        promoExitTime = System.currentTimeMillis();
                    setScreen(2);
                }
                break;
            }

            case 8:
                updateGame();
                break;

            case 9:
                drawStageIntro();
                // Continues only once loadLevelStep reports the level ready for this screenFrame
                // and a confirm key is held.
                if(loadLevelStep(screenFrame) && wasKeyPressed(65568))
                {
                    playSound(17);
                    writeByte(saveData, 6, 1);
                    // Byte 19 + difficultyLevel keeps currentZone in the high nibble and its low
                    // nibble unchanged. For example, zone 3 with low nibble 5 gives 0x35. Screen
                    // 32 reads the low nibble back as a page count.
                    writeByte(saveData, 19 + difficultyLevel, currentZone << 4 | readByte(saveData, 19 + difficultyLevel) & 0xf);
                    saveGame(true);
                    writeShort(saveData, 22, (short)0);
                    // Restores the starting values before the level begins. speedTable[1] must
                    // follow maxHealth, because screen 39 later rescales it by the ratio of
                    // volumes.
                    maxHealth = stageStartMaxHealth;
                    hideTimeout = dangerTimeout;
                    totalScore = savedTotalScore;
                    Actor.counters[1] = maxHealth;
                    resetCamera();
                    setupHud();
                    letterboxHeight = 100;
                    letterboxTarget = 0;
                    popupTimer = 0;
                    setScreen(8);
                    setupSpawns(currentZone);
                    // Zone 5 uses fixed stage values of 3; other zones look theirs up by
                    // difficultyLevel.
                    if(currentZone == 5)
                    {
                        Actor.foeSpeed = 3;
                        Actor.bossSpeed = 3;
                    } else
                    {
                        Actor.foeSpeed = Actor.foeSpeeds[difficultyLevel];
                        Actor.bossSpeed = Actor.bossSpeeds[difficultyLevel];
                    }
                    freeTextBuffer();
                    bodyText = null;
                }
                System.gc();
                break;

            case 12:
            case 13:
                updateFailScreen();
                break;

            case 14:
                stopSoundPending = true;
                if(!dialogOpen)
                {
                    if(justResumed)
                        needsRepaint = true;
                    if(needsRepaint)
                    {
                        drawFrame(-1);
                        textFont.setStyle(0);
                        refreshMenu(1, 64, 15);
                        needsRepaint = false;
                    }
                    if(wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(32) || wasKeyPressed(0x20000) || wasKeyPressed(0x40000) || wasKeyPressed(0x10000))
                        needsRepaint = true;
                }
                if(dialogOpen)
                    handleInput();
                // screenFrame restarts from 0 on any frame where a key was held.
                if(newPresses != 0)
                    screenFrame = 0;
                if(!dialogOpen)
                {
                    moveCursor(menuItems[1].length);
                }
                handleMenuInput(1);
                break;

            case 15:
                updateResults();
                break;

            case 18:
                if(justResumed)
                    needsRepaint = true;
                if(needsRepaint)
                {
                    canvasGraphics.setClip(0, 0, 128, 160);
                    needsRepaint = false;
                } else
                {
                    canvasGraphics.setClip(0, 132, 128, 10);
                }
                try
                {
                    if(backdrop == null)
                    {
                        openArchive("/4");
                        backdrop = loadSprite(0);
                        backdrop.decodeModules(0, 0, -1, -1);
                        backdrop.finishBuild(null, 0, 0);
                        resetStream();
                    }
                }
                catch(Exception e)
                {
                }
                backdrop.drawSprite(canvasGraphics, 0, 64, 80, 0, 0, 0);
                textFont.setStyle(3);
                // The prompt is visible on 4 of every 10 frames, when screenFrame % 10 is 6 to 9.
                if(screenFrame % 10 > 5)
                    textFont.drawString(canvasGraphics, getString(0, 8), 64, 132, Graphics.HCENTER | Graphics.TOP);
                if(wasKeyPressed(65568))
                {
                    playSound(17);
                    setScreen(2);
                }
                break;

            case 19:
                textFont.setStyle(0);
                if(screenFrame % 10 < 5)
                    textFont.drawString(canvasGraphics, getString(0, 55), 64, 120, Graphics.HCENTER | Graphics.TOP);
                drawSoftKeys(getString(0, 17), getString(0, 16));
                if(wasKeyPressed(0x50020))
                {
                    // A page can be opened only if its start index is below the total count.
                    // pageIndexStart and currentMenu 2 then make screen 2 show that page.
                    if(pageSizes[cursorRow] < unlockedStageCounts[difficultyLevel])
                    {
                        pageIndexStart = cursorRow;
                        cursorRow = 0;
                        setScreen(2);
                        currentMenu = 2;
                    }
                } else
                if(wasKeyPressed(0x20000))
                    setScreen(2);
                else
                if(wasKeyPressed(4112) && cursorRow > 0)
                    cursorRow--;
                else
                if(wasKeyPressed(8256) && cursorRow < 2 && unlockedStageCounts[difficultyLevel] > pageSizes[cursorRow + 1])
                    cursorRow++;
                break;

            case 21:
                if(wasKeyPressed(0x20000) || wasKeyPressed(0x50020))
                    needsRepaint = true;
                if(needsRepaint)
                {
                    needsRepaint = false;
                    canvasGraphics.setClip(0, 0, 128, 160);
                    if(stopSoundPending)
                    {
                        stopSound();
                        stopSoundPending = false;
                    }
                    int textHeight = 0;
                    int boxTop = 0;
                    switch(textBoxType)
                    {
                    case 0:
                    case 4:
                    case 5:
                        textHeight = textFont.measureText(itemText[0]);
                        boxTop = 160 - textHeight - 13 - 5;
                        canvasGraphics.setColor(0);
                        fillRect(canvasGraphics, 0, boxTop - 3, 128, 160 - textHeight);
                        drawBanner(0, boxTop - 1, 128, textHeight + 4);
                        textFont.setStyle(3);
                        String s = itemText[0];
                        short[] lines = textFont.measureWrap(s, 124, false);
                        // firstVisibleLine is the first visible line; three lines are shown at a time.
                        textFont.drawWrapped(canvasGraphics, s, lines, 64, boxTop + (textHeight >> 1), firstVisibleLine, 3, Graphics.HCENTER | Graphics.VCENTER, -1, false);
                        if(screenFrame % 10 < 5)
                        {
                            int savedStyle = textFont.getStyle();
                            textFont.setStyle(0);
                            textFont.drawString(canvasGraphics, getString(0, 8), 64, 145, Graphics.HCENTER | Graphics.TOP);
                            textFont.setStyle(savedStyle);
                        }
                        if(wasKeyPressed(65568))
                        {
                            if(firstVisibleLine >= lines[0] - 3)
                            {
                                firstVisibleLine = 0;
                                if(textBoxType == 5)
                                    setScreen(15);
                                else
                                    setScreen(8);
                                textBoxType = -1;
                            } else
                            {
                                if(firstVisibleLine < lines[0] - 3)
                                    firstVisibleLine = firstVisibleLine + 3;
                                playSound(16);
                            }
                            needsRepaint = true;
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                        int bannerY = 0;
                        setFillColor(0xA0000000);
                        fillClippedRect(canvasGraphics, 0, 0, 128, 160);
                        // For these slots, the item kind picks the portrait state. bannerY is always
                        // 30 - textHeight, so for kind 1 posY = bannerY + textHeight - 4 is always 26.
                        textHeight = textFont.measureText(itemText[itemIndex]);
                        if(itemKind[itemIndex] == 1)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(34);
                            portraitActor.posY = bannerY + textHeight - 4;
                            textCentred = false;
                        }
                        else if(itemKind[itemIndex] == 2)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(32);
                            portraitActor.posY = 0;
                            textCentred = false;
                        }
                        else if(itemKind[itemIndex] == 3)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.posY = 0;
                            portraitActor.setState(33);
                            textCentred = false;
                        }
                        else if(itemKind[itemIndex] == 4)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(56);
                            portraitActor.posY = 0;
                            textCentred = false;
                        }
                        else if(itemKind[itemIndex] == 5)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(57);
                            portraitActor.posY = 0;
                            textCentred = false;
                        }
                        else if(itemKind[itemIndex] == 6)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(58);
                            portraitActor.posY = 0;
                            textCentred = false;
                        }
                        else if(itemKind[itemIndex] == 7)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(59);
                            portraitActor.posY = 0;
                            textCentred = false;
                        }
                        else if(itemKind[itemIndex] == 8)
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(57);
                            portraitActor.posY = 0;
                            // Only kind 8 sets textCentred. This centres the text at x 64 instead of
                            // starting it at x 30 beside the portrait.
                            textCentred = true;
                        } else
                        {
                            bannerY = 160 - textHeight - 130;
                            portraitActor.setState(33);
                            portraitActor.posY = 0;
                            textCentred = false;
                        }
                        canvasGraphics.setColor(0);
                        fillRect(canvasGraphics, 0, 160 - textHeight, 128, textHeight);
                        drawBanner(0, bannerY, 128, textHeight);
                        portraitActor.draw(0, 0);
                        textFont.setStyle(3);
                        String itemString = itemText[itemIndex];
                        short[] itemLines = textFont.measureWrap(itemString, 85, false);
                        if(!textCentred)
                            textFont.drawWrapped(canvasGraphics, itemString, itemLines, 30, bannerY + 8, firstVisibleLine, 1, Graphics.LEFT | Graphics.TOP, -1, false);
                        else
                            textFont.drawWrapped(canvasGraphics, itemString, itemLines, 64, bannerY + 8, firstVisibleLine, 1, 5, -1, false);
                        if(screenFrame % 10 < 5)
                        {
                            int savedStyle = textFont.getStyle();
                            textFont.setStyle(0);
                            textFont.setStyle(savedStyle);
                        }
                        if(wasKeyPressed(65568))
                        {
                            playSound(17);
                            if(itemIndex < itemTotal && firstVisibleLine >= itemLines[0] - 1)
                            {
                                itemIndex++;
                                firstVisibleLine = 0;
                            } else
                            if(firstVisibleLine < itemLines[0] - 1)
                                firstVisibleLine++;
                            needsRepaint = true;
                        }
                        if(skipAllowed && wasKeyPressed(0x20000))
                        {
                            skipRequested = true;
                            itemIndex = itemTotal;
                            resumeScripts();
                            finishDialog();
                        } else
                        {
                            if(skipAllowed)
                                drawSoftKeys(getString(0, 19), "");
                            if(itemIndex != itemTotal)
                                break;
                            if(textBoxType == 1)
                            {
                                if(currentZone == 6)
                                {
                                    currentZone = 0;
                                    unloadLevel();
                                    setScreen(2);
                                    break;
                                }

                                setScreen(8);
                                break;
                            }
                            if(textBoxType == 3)
                            {
                                setScreen(15);
                                break;
                            }
                            if(skipAllowed)
                                resumeScripts();
                            else
                            if(currentScript >= 0)
                                startScript(currentScript);
                            else
                            if(Actor.bossActor != null && Actor.bossActor.kind == 21 && Actor.bossActor.phase == 0)
                                Actor.bossActor.setState(0);
                        }
                        setScreen(8);
                        break;

                    default:
                        break;
                    }
                    redrawPending = true;
                }
                if(screenFrame % 10 < 5)
                    sprites[16].drawSpriteAt(canvasGraphics, 63, 0, 120, 3, 0, 0, 0);
                else
                {
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 119, 2, 8, 8);
                }
                if(wasKeyPressed(0x40000))
                {
                    cursorRow = 0;
                    setScreen(14);
                }
                canvasGraphics.setClip(0, 153, 11, 7);
                sprites[16].drawSprite(canvasGraphics, 96, 11, 158, 0, 0, 0);
                sprites[16].drawSprite(canvasGraphics, 96, 11, 158, 0, 0, 0);
                canvasGraphics.setClip(0, 0, 128, 160);
                break;

            case 23:
                if(currentPanel != null)
                    currentPanel = null;
                if(wasKeyPressed(16388) || wasKeyPressed(33024))
                    needsRepaint = true;
                if(needsRepaint)
                {
                    drawFrame(1);
                    moveCursor(menuItems[5].length);
                    refreshMenu(5, 64, 90);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    textFont.setStyle(3);
                    textFont.drawString(canvasGraphics, getString(0, 20), 64, 66, Graphics.HCENTER | Graphics.VCENTER);
                    needsRepaint = false;
                }
                if(wasKeyPressed(0x50020))
                {
                    if(cursorRow == 0)
                    {
                        audioOn = true;
                        musicOn = true;
                        effectsOn = true;
                    } else
                    {
                        audioOn = false;
                        musicOn = false;
                        effectsOn = false;
                    }
                    setScreen(32);
                    screenFrame = 0;
                }
                break;

            case 24:
            case 25:
                updateTextScreen();
                break;

            case 26:
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                textFont.setStyle(3);
                // Each splash image restarts its 3000 ms timer on its first frame: screenFrame 1
                // for the first image, 16 for the second, and 24 at the hand-off.
                if(screenFrame == 1 || screenFrame == 16 || screenFrame == 24)
                {
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                    splashStartTime = System.currentTimeMillis();
                }
                if(justResumed)
                {
                    needsRepaint = true;
                    canvasGraphics.setColor(0);
                    splashStartTime = System.currentTimeMillis() - 1000L;
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                    if(screenFrame == 1 || screenFrame == 16 || screenFrame == 24)
                        screenFrame--;
                    if(screenFrame < 16)
                    {
                        currentPanel.drawSprite(canvasGraphics, 1, 64, 80, 0, 0, 0);
                    } else if(screenFrame < 24)
                    {
                        currentPanel.drawSprite(canvasGraphics, 2, 64, 80, 0, 0, 0);
                    }
                }
                if(screenFrame < 16)
                {
                    if(screenFrame == 1 || needsRepaint)
                    {
                        fillRect(canvasGraphics, 0, 0, 128, 160);
                        try
                        {
                            if(currentPanel == null)
                            {
                                openArchive("/5");
                                currentPanel = loadSprite(29);
                                currentPanel.decodeModules(0, 0, -1, -1);
                                currentPanel.finishBuild(null,0, 0);
                                resetStream();
                            }
                        }
                        catch(Exception e)
                        {
                        }
                        currentPanel.drawSprite(canvasGraphics, 1, 64, 80, 0, 0, 0);
                        needsRepaint = false;
                    }
                    if(screenFrame == 2)
                        try
                        {
                            openArchive("/6");
                            sprites[25] = loadSprite(25);
                            sprites[25].prepareTiles(2);
                            resetStream();
                            LabelItem.initCache(2, 10);
                            createUiItems();
                        }
                        catch(Exception e)
                        {
                        }
                    // Hold the splash for at least three seconds
                    if(screenFrame == 15 && System.currentTimeMillis() - splashStartTime < 3000L)
                        screenFrame--;
                    break;
                }
                if(screenFrame >= 24 && !needsRepaint)
                {
                    if(currentPanel != null)
                    {
                        currentPanel.drawSprite(canvasGraphics, 2, 64, 80, 0, 0, 0);
                    }
                    setScreen(23);
                    break;
                }
                fillRect(canvasGraphics, 0, 0, 128, 160);
                currentPanel.drawSprite(canvasGraphics, 2, 64, 80, 0, 0, 0);
                if(screenFrame == 23 && System.currentTimeMillis() - splashStartTime < 3000L)
                    screenFrame--;
                needsRepaint = false;
                break;

            case 27:
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                fillRect(canvasGraphics, 0, 0, 128, 160);
                textFont.setStyle(3);
                textFont.drawString(canvasGraphics, getString(0, 54), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                drawSoftKeys("", getString(0, 16));
                if(wasKeyPressed(0x40000))
                {
                    // When available, sets flag 512, writes unlockFlags to offset 15 of saveData and
                    // saves before leaving for screen 7. Otherwise it returns to the menu.
                    if(Background.isAvailable())
                    {
                        setFlag(512);
                        writeInt(saveData, 15, unlockFlags);
                        saveGame(true);
                        setScreen(7);
                        Background.showText("LOADING...", 0);
                        break;
                    }
                    setScreen(2);
                }
                break;

            case 30:
            case 301:
            case 302:
                updateEraseScreen();
                break;

            case 32:
                try
                {
                    // Loading steps are keyed to screenFrame: 2 reads the save, 3 grants unlocks, 4
                    // loads tables and menus, 8 loads sprites[16], 10 creates the portrait actor,
                    // and anything above 10 finishes.
                    if(screenFrame == 2)
                    {
                        saveData[8] = 1;
                        saveGame(false);
                        difficultyLevel = readByte(saveData, 8);
                        unlockFlags = readInt(saveData, 15);
                        flagBits = readInt(saveData, 10);
                        flags = readByte(saveData, 14);
                        unlockedStageCounts[0] = (readByte(saveData, 19) & 0xf) + 1;
                        unlockedStageCounts[1] = (readByte(saveData, 20) & 0xf) + 1;
                        unlockedStageCounts[2] = (readByte(saveData, 21) & 0xf) + 1;
                    } else
                    if(screenFrame == 3)
                    {
                        if(unlockedStageCounts[1] >= 6 && isFlagClear(32))
                            setFlag(32);
                        if(allFlagsSet(0) && isFlagClear(64))
                            setFlag(64);
                        if(allFlagsSet(1) && isFlagClear(128))
                            setFlag(128);
                        if(allFlagsSet(2) && isFlagClear(256))
                            setFlag(256);
                        writeInt(saveData, 15, unlockFlags);
                        loadStringTable(8);
                    } else
                    if(screenFrame == 4)
                    {
                        openArchive("/1");
                        seekPosition(0);
                        sinTable = new int[256];
                        for(int i = 0; i < 256; i++)
                            sinTable[i] = readInt();

                        resetStream();
                        String s;
                        if((s = GloftTDKM.instance.getAppProperty("HAS-BLOOD")) != null)
                            s.equals("1");
                        Background.init(GloftTDKM.instance, GloftTDKM.gameCanvas, 128, 160);
                        // The menus come from menuItemsWithPromo when isAvailable holds, and from
                        // menuItemsWithoutPromo otherwise.
                        if(!Background.isAvailable())
                            menuItems = menuItemsWithoutPromo;
                        else
                            menuItems = menuItemsWithPromo;
                        String urlSupport;
                        // Without URL support the first entry of menu 1 (item 110) is dropped
                        if((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0"))
                        {
                            int menuRow = 1;
                            int websiteFound = 0;
                            for(int i = 0; i < menuItems[menuRow].length; i++)
                                if(menuItems[menuRow][i] == 110)
                                    websiteFound = 1;

                            // The copy always removes index 0, wherever 110 was found, so 110 is
                            // expected first in row 1. The new array replaces the row in menuItemsWithPromo
                            // or menuItemsWithoutPromo itself, because menuItems refers to the same
                            // outer array.
                            if(websiteFound != 0)
                            {
                                int[] trimmedRow = new int[menuItems[menuRow].length - 1];
                                for(int i = 0; i < menuItems[menuRow].length; i++)
                                    if(i < menuItems[menuRow].length - 1)
                                        trimmedRow[i] = menuItems[menuRow][i + 1];

                                menuItems[menuRow] = trimmedRow;
                            }
                        }
                    } else
                    if(screenFrame == 6);
                    else
                    if(screenFrame == 8)
                    {
                        openArchive("/6");
                        sprites[16] = loadSprite(16);
                        sprites[16].prepareTiles(2);
                        LabelItem.initCache(2, 10);
                        resetStream();
                    } else
                    if(screenFrame == 10)
                    {
                        portraitActor = new Actor();
                        portraitActor.sprite = sprites[16];
                        portraitActor.posX = 10;
                        loadSounds();
                    } else
                    if(screenFrame > 10)
                    {
                        screenFrame = 0;
                        setScreen(18);
                        queueSound(0);
                    }
                }
                catch(Exception e)
                {
                }
                if(screenFrame > 0)
                {
                    canvasGraphics.setColor(85);
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                    canvasGraphics.setColor(0xffffff);
                    drawRect(canvasGraphics, 13, 138, 102, 6);
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 14, 139, 100, 5);
                    canvasGraphics.setColor(0xff0000);
                    // The bar width is 102 * screenFrame / 10, for example 51 px at step 5. The "&"
                    // marker sits at its right end.
                    fillRect(canvasGraphics, 14, 139, 102 * screenFrame / 10, 5);
                    textFont.setStyle(3);
                    textFont.drawString(canvasGraphics, "&", 102 * screenFrame / 10 + 12, 139, Graphics.HCENTER | Graphics.TOP);
                    textFont.setStyle(3);
                    textFont.drawString(canvasGraphics, getString(0, 24), 64, 10, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 33:
                updateDialog();
                break;

            case 34:
                updateMenu();
                break;

            case 35:
                drawLoading();
                break;

            case 37:
            case 38:
                if(screenId == 38)
                {
                    if(needsRepaint)
                    {
                        needsRepaint = false;
                        drawFrame(-1);
                        drawObjectives(currentZone);
                        drawSoftKeys(getString(0, 17), null);
                    }
                    if(wasKeyPressed(0x20000))
                    {
                        setScreen(previousScreen);
                        playSound(18);
                    }
                    break;
                }
                if(needsRepaint)
                {
                    needsRepaint = false;
                    drawFrame(-1);
                    drawObjectives(cursorRow);
                    textFont.drawString(canvasGraphics, getString(0, 104 + cursorRow), 64, 155, Graphics.HCENTER | Graphics.BOTTOM);
                    sprites[25].drawSpriteAt(canvasGraphics, 2, 0, 24, 152, 0, 0, 0);
                    sprites[25].drawSpriteAt(canvasGraphics, 3, 0, 104, 152, 0, 0, 0);
                    drawSoftKeys(getString(0, 17), null);
                }
                if(wasKeyPressed(8256) || wasKeyPressed(4112) || wasKeyPressed(0x20000))
                    needsRepaint = true;
                if(wasKeyPressed(8256))
                {
                    cursorRow = ++cursorRow % 6;
                    playSound(16);
                } else
                if(wasKeyPressed(4112))
                {
                    cursorRow = cursorRow <= 0 ? 5 : cursorRow - 1;
                    playSound(16);
                }
                if(wasKeyPressed(0x20000))
                {
                    setScreen(previousScreen);
                    playSound(18);
                    cursorRow = 0;
                    menuWindowTop = 0;
                    // Leaving resets the cursor and menuWindowTop and sets currentMenu to 9 for the
                    // menu that is returned to.
                    currentMenu = 9;
                }
                break;

            case 39:
            case 40:
                if(screenId == 40)
                {
                    if(needsRepaint)
                    {
                        needsRepaint = false;
                        drawFrame(-1);
                        textFont.setStyle(3);
                        textFont.drawString(canvasGraphics, getString(0, 112 + cursorRow), 64, 20, Graphics.HCENTER | Graphics.TOP);
                        String upgradeText = getString(0, 116 + cursorRow);
                        short[] upgradeLines = textFont.measureWrap(upgradeText, 112, false);
                        textFont.drawWrapped(canvasGraphics, upgradeText, upgradeLines, 64, 80, 0, 999, Graphics.HCENTER | Graphics.VCENTER, -1, false);
                        drawSoftKeys(getString(0, 17), null);
                    }
                    if(wasKeyPressed(0x20000))
                    {
                        setScreen(previousScreen);
                        playSound(18);
                    }
                    break;
                }
                if(needsRepaint)
                {
                    needsRepaint = false;
                    drawFrame(-1);
                    textFont.setStyle(3);
                    textFont.drawString(canvasGraphics, getString(0, 111), 64, 20, Graphics.HCENTER | Graphics.TOP);
                    refreshMenu(10, 89, 55);
                    drawSoftKeys(getString(0, 17), getString(0, 16));
                }
                if(wasKeyPressed(16388) || wasKeyPressed(33024) || wasKeyPressed(32) || wasKeyPressed(0x20000) || wasKeyPressed(0x40000) || wasKeyPressed(0x10000))
                    needsRepaint = true;
                moveCursor(menuItems[10].length);
                if(wasKeyPressed(0x50020))
                {
                    if(cursorRow == 0 && (readByte(saveData, 20) & 0xf) >= 6)
                    {
                        if(isFlagSet(cursorRow))
                            setFlag((byte)cursorRow, false);
                        else
                            setFlag((byte)cursorRow, true);
                    } else
                    if(cursorRow != 0 && allFlagsSet(cursorRow - 1))
                    {
                        if(isFlagSet(cursorRow))
                            setFlag((byte)cursorRow, false);
                        else
                            setFlag((byte)cursorRow, true);
                        if(cursorRow == 2 || cursorRow == 3)
                        {
                            // maxHealth becomes 100 when flag 3 is set and 60 otherwise.
                            byte oldMaxHealth = maxHealth;
                            if(isFlagSet(3))
                                maxHealth = 100;
                            else
                                maxHealth = 60;
                            // Rescales the health, Actor.counters[1], by the new cap over the old one. The
                            // multiply comes first so the integer result keeps its precision: 30
                            // at cap 60 becomes 50 at cap 100.
                            Actor.counters[1] = Actor.counters[1] * maxHealth / oldMaxHealth;
                            if(maxHealth == 60)
                            {
                                if(currentZone == 1)
                                {
                                    hudPanel.setState(60);
                                    healthBarSprite.setState(50);
                                } else
                                {
                                    hudPanel.setState(12);
                                }
                                if(isFlagSet(2))
                                    healthBarSprite.setState(53);
                                else
                                    healthBarSprite.setState(50);
                            } else
                            {
                                if(currentZone == 1)
                                {
                                    hudPanel.setState(62);
                                } else
                                {
                                    hudPanel.setState(14);
                                }
                                if(isFlagSet(2))
                                    healthBarSprite.setState(55);
                                else
                                    healthBarSprite.setState(52);
                            }
                        }
                    } else
                    {
                        setScreen(40);
                    }
                    playSound(17);
                    break;
                }
                if(wasKeyPressed(0x20000))
                {
                    setScreen(14);
                    cursorRow = savedCursorRow;
                    menuWindowTop = savedMenuWindowTop;
                    playSound(18);
                }
                break;

            case 41:
                if(justResumed)
                {
                    drawFrame(-1);
                    textFont.drawString(canvasGraphics, getString(0, 124), 64, 13, Graphics.HCENTER | Graphics.VCENTER);
                    textFont.drawString(canvasGraphics, getString(0, 120 + rewardIndex), 64, 45, Graphics.HCENTER | Graphics.VCENTER);
                    textFont.drawString(canvasGraphics, getString(0, 116 + rewardIndex), 64, 107, Graphics.HCENTER | Graphics.VCENTER);
                    drawSoftKeys(null, getString(0, 60));
                    justResumed = false;
                }
                if(needsRepaint)
                {
                    needsRepaint = false;
                    drawFrame(-1);
                    boolean rewardGranted = false;
                    rewardIndex = 0;
                    if(currentZone == 6 && isFlagClear(32))
                    {
                        setFlag(32);
                        rewardGranted = true;
                        rewardIndex = 0;
                    } else if(allFlagsSet(0) && isFlagClear(64))
                    {
                        setFlag(64);
                        rewardGranted = true;
                        rewardIndex = 1;
                    } else if(allFlagsSet(1) && isFlagClear(128))
                    {
                        setFlag(128);
                        rewardGranted = true;
                        rewardIndex = 2;
                    } else if(allFlagsSet(2) && isFlagClear(256))
                    {
                        setFlag(256);
                        rewardGranted = true;
                        rewardIndex = 3;
                    }
                    // unlockFlags is written back to offset 15 of saveData even when nothing new was
                    // granted.
                    writeInt(saveData, 15, unlockFlags);
                    if(rewardGranted)
                    {
                        textFont.drawString(canvasGraphics, getString(0, 124), 64, 13, Graphics.HCENTER | Graphics.VCENTER);
                        textFont.drawString(canvasGraphics, getString(0, 120 + rewardIndex), 64, 45, Graphics.HCENTER | Graphics.VCENTER);
                        textFont.drawString(canvasGraphics, getString(0, 116 + rewardIndex), 64, 107, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    drawSoftKeys(null, getString(0, 60));
                }
                if(wasKeyPressed(0x50020))
                {
                    playSound(17);
                    // Each confirm shows the next reward until pendingRewards runs out.
                    if(pendingRewards > 1)
                    {
                        needsRepaint = true;
                        pendingRewards--;
                        break;
                    }
                    pendingRewards = 0;
                    if(currentZone < 6)
                    {
                        setScreen(9);
                        break;
                    }
                    currentZone = 0;
                    cursorRow = 0;
                    setScreen(24);
                }
                break;

            default:
                break;
            }
            canvasGraphics = null;
            // While justResumed is set, the screen is redrawn on each of the next resumeRedrawCount
            // frames. Starting from 5, that gives five redraws, then justResumed is cleared and
            // resumeRedrawCount is set back to 5.
            if(justResumed)
                if(resumeRedrawCount <= 0)
                {
                    justResumed = false;
                    resumeRedrawCount = 5;
                } else
                {
                    resumeRedrawCount--;
                    needsRepaint = true;
                }
            // Roll the key state over to the next frame
            if(newPresses != 0)
            {
                // lastPresses keeps the last non-empty key set, and framesSinceLastPress counts
                // the frames since it was seen.
                lastPresses = newPresses;
                framesSinceLastPress = 0;
            }
            framesSinceLastPress++;
            // These tests use last frame's keysDown before it is overwritten. keyState
            // becomes -1 when edgeMask changed and otherwise counts up while keys are down.
            if(keysDown != edgeMask)
                keyState = -1;
            if(keysDown != 0)
                keyState++;
            keysDown = edgeMask;
            newPresses = pendingPresses;
            newReleases = releasedMask;
            pendingPresses = 0;
            releasedMask = 0;
        } catch(Exception e)
        {
        }
        // Sleep for the rest of the frame time
        try
        {
            long frameEnd = System.currentTimeMillis();
            lastFrameTime = Math.min(lastFrameTime, frameEnd);
            // frameBudgetMs is the frame budget in ms. The sleep covers what is left of it, and
            // always at least 1 ms. For example, with a budget of 60 and 45 ms used, the sleep is 15 ms.
            Thread.sleep(Math.max(1L, frameBudgetMs - (frameEnd - lastFrameTime)));
            lastFrameTime = System.currentTimeMillis();
        }
        catch(Exception e) { }
        graphics.drawImage(backBuffer, 0, 0, 0);
    }


    


    public final void run() {
        while (screenId != 11) {
            // No frame runs while the host has paused the MIDlet; resume() ends the pause.
            if (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                continue;
            }
            frameStartTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            if (screenId == 8) {
                elapsedTime = System.currentTimeMillis() - frameStartTime;

                // A frame that ends within the same clock tick (elapsedTime of 0) sleeps too.
                while (elapsedTime >= 0L && elapsedTime < 83L) {
                    try {
                        long sleepMs = 83L - elapsedTime;

                        if ((screenId == 9 || screenId == 1) && sleepMs > 10L) {
                            sleepMs = 10L;
                        }

                        if (sleepMs > 83L) {
                            sleepMs = 83L;
                        }

                        Thread.sleep(sleepMs);
                    } catch (Exception ex) {
                    }
                    
                    elapsedTime = System.currentTimeMillis() - frameStartTime;
                }
            }
            if (screenId == 8 && !hasActiveEntries() && System.currentTimeMillis() > frameStartTime) {
                counters[2] += System.currentTimeMillis() - frameStartTime;
            }
        }
        GloftTDKM.instance.destroyApp(true);
    }

    public static void onStart() {
    }

    public static boolean playLevelMusic() {
        // Picks one entry of levelMusicTracks at random and queues it in pendingTrack and
        // pendingTrackDelay.
        byte levelTrack = levelMusicTracks[randomInRange(0, levelMusicTracks.length)];

        if (isPlaying() && (currentTrack == 1 || currentTrack == 2 || currentTrack == 3
                || currentTrack == 4 || currentTrack == 5)) {
            return false;
        }

        if (screenId == 14) {
            pendingTrack = levelTrack;
            pendingTrackDelay = trackDelayFrames;
        } else {
            queueSound(levelTrack);
        }
        return true;
    }

    public static void setScreen(int newScreen) {
        if (newScreen != 9 && newScreen != 32) {
            if (newScreen != 12 && newScreen != 13) {
                if (newScreen == 15) {
                    resultsSaved = false;
                } else if (newScreen != 8 && newScreen != 21 || screenId != 9) {
                    if (newScreen == 8 && previousScreen == 17) {
                        newScreen = 17;
                    } else if (newScreen == 8
                            && (previousScreen == 21 || (previousScreen == 39 || previousScreen == 38
                            || previousScreen == 5 || previousScreen == 33)
                            && (itemIndex != itemTotal || textBoxType == 0))) {
                        newScreen = 21;
                    }
                } else {
                    countdownActive = false;
                    countdownMs = -1L;
                    if (currentZone < 6) {
                        popupTextTimer = 0;
                    }
                    letterboxTarget = 0;
                }
            } else {
                stopSound();
                playSound(7);
                cursorRow = 0;
            }
        } else {
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
            stopSound();
        }

        // Screens that draw through the off-screen background buffer
        if (newScreen == 6 || newScreen == 20 || newScreen == 24 || newScreen == 25 || newScreen == 9) {
            bufferBaseHeight = 112;
            bufferHeight = 22 + bufferBaseHeight;
            textBufferGraphics = (textBufferImage = Image.createImage(128, bufferHeight)).getGraphics();
            breakLinesPending = true;
            scrollTextY = bufferHeight;
        }

        // Put the application version in place of the "X.X.X" marker
        if (newScreen == 6) {
            String text = getString(0, 26);
            String version = GloftTDKM.instance.getAppProperty("MIDlet-Version");
            int markerIndex;
            if ((markerIndex = text.indexOf("X.X.X")) != -1) {
                stringTexts[0][26] = new StringBuffer().append(text.substring(0, markerIndex)).append(" ").append(version)
                        .append(text.substring(markerIndex + 5)).toString();
            }
        }

        if (newScreen == 2) {
            // saveData byte 8 holds difficultyLevel, and byte 6 chooses currentMenu 0 or 3.
            difficultyLevel = saveData[8];
            if (saveData[6] == 0) {
                currentMenu = 0;
            } else {
                currentMenu = 3;
            }
            cursorRow = 0;
            menuWindowTop = 0;
            switch (screenId) {
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 25:
                case 30:
                case 37:
                case 38:
                case 39:
                case 301:
                case 302:
                    break;
                default:
                    stopSound();
                    if (audioOn) {
                        queueSound(0);
                    }
                    break;
            }
        }

        if (newScreen == 14 || newScreen == 7) {
            if (screenId == 8 || screenId == 21 || screenId == 17 && newScreen != 7) {
                cursorRow = 1;
                String urlSupport;
                if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0")) {
                    cursorRow = 0;
                }
                menuWindowTop = 0;
            }
            stopSound();
            if (newScreen == 14 && (screenId == 8 || screenId == 21 || screenId == 17)) {
                playSound(17);
            }
        }

        if (newScreen == 7) {
            bufferImage = null;
            bufferImageAlt = null;
            if (backdrop != null) {
                backdrop = null;
            }
            System.gc();
        }

        if (newScreen == 18 && backdrop != null) {
            backdrop = null;
        }

        if (newScreen == 9) {
            unloadLevel();
            bufferImageAlt = null;
            bufferImage = null;
            if (backdrop != null) {
                backdrop = null;
            }
        }

        inMenu = false;
        if (newScreen == 21 || newScreen == 13 || newScreen == 12 || newScreen == 17 || newScreen == 16) {
            inMenu = true;
        }
        screenFrame = 0;
        previousScreen = screenId;
        screenId = newScreen;
        resetKeys();
        needsRepaint = true;
    }

    public static void shutdownSound() {
        stopSound();
    }

    private static void setClipRect(int x, int y, int w, int h) {
        canvasGraphics.setClip(x, y, w, h);
    }

    /**
     * Calls updateCamera with cameraSnapMask as the mask, so the camera snaps onto firstActor instead
     * of easing. This only happens if cameraSnapMask is non-zero.
     */
    private static void resetCamera() {
        scrollY = 0;
        scrollX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraScripted = false;
        scrollSpeed = 0;
        updateCamera(cameraSnapMask);
    }

    /**
     * cameraTargetX and cameraTargetY are the camera's target left and top. scrollX and scrollY move
     * toward them each call. A mask bit shared with cameraSnapMask makes the camera snap and clears
     * the extra limits (cameraLimitLeft, cameraLimitRight, cameraLimitTop, cameraLimitBottom).
     */
    public static void updateCamera(int mask) {
        if ((mask & cameraSnapMask) != 0) {
            firstActor.updateBounds();
            currentTarget = firstActor;
            Actor.activeActor = null;
            focusTarget = null;
            focusY = 0;
            focusX = 0;
        }
        if (!cameraScripted) {
            boolean tracking;
            if (currentTarget.kind == 4 && currentTarget.state == 6) {
                cameraTargetX = currentTarget.posX - 64;
                tracking = true;
            } else {
                boolean instantX = false;
                boolean instantY = false;
                tracking = currentTarget == firstActor
                        && (currentTarget.state == 97 || currentTarget.state == 94
                        || currentTarget.state == 96 || currentTarget.state == 50
                        || currentTarget.state == 51 || currentTarget.state == 78
                        || currentTarget.state == 102 || currentTarget.state == 105
                        || currentTarget.state == 106 || currentTarget.state == 126
                        || currentTarget.state == 125 || currentTarget.state == 65
                        || currentTarget.state == 66 || currentTarget.state == 67
                        || currentTarget.state == 81 || currentTarget.state == 61
                        || currentTarget.state == 64 || (currentTarget.state == 42
                        || currentTarget.state == 43 || currentTarget.state == 45)
                        && currentTarget.partner != null && currentTarget.partner.kind == 17);
                if (focusTarget != null && focusTarget.attackBounds != null) {
                    // cameraMode 0 fixes both axes at an offset from the target, taken from
                    // attackBounds[2..3] minus the focus position.
                    switch (focusTarget.cameraMode) {
                        case 0:
                            cameraTargetX = currentTarget.posX - (focusTarget.attackBounds[2] - focusTarget.posX);
                            cameraTargetY = currentTarget.posY - (focusTarget.attackBounds[3] - focusTarget.posY);
                            tracking = true;
                            instantY = instantX = true;
                            break;
                        case 2:
                            int offX = focusTarget.attackBounds[2] - focusTarget.posX;
                            int offY = focusTarget.attackBounds[3] - focusTarget.posY;
                            if (offX == 1) {
                                instantX = true;
                            } else if (offX > 1) {
                                cameraTargetX = currentTarget.posX - offX;
                                instantX = true;
                            }
                            if (offY == 1) {
                                instantY = true;
                            } else if (offY > 1) {
                                cameraTargetY = currentTarget.posY - offY;
                                instantY = true;
                            }
                    }
                }
                if (!instantX) {
                    if (Actor.activeActor != null && (Math.abs(Actor.activeActor.posX - currentTarget.posX) < 64
                            || Actor.activeActor == Actor.pendingTarget && Math.abs(Actor.activeActor.posX - currentTarget.posX) < 128)) {
                        cameraTargetX = (Actor.activeActor.posX + currentTarget.posX) / 2 - 64;
                        if (currentZone == 1) {
                            cameraTargetX = (Actor.activeActor.posX + currentTarget.posX) / 2 - 32;
                        }
                    } else {
                        cameraTargetX = currentTarget == firstActor
                                && (currentTarget.state == 50 || currentTarget.state == 51
                                || currentTarget.state == 78 || currentTarget.state == 126
                                || currentTarget.state == 125 || currentTarget.state == 102
                                || currentTarget.state == 105 || currentTarget.state == 106
                                || currentTarget.state == 65 || currentTarget.state == 66
                                || currentTarget.state == 67 || currentTarget.state == 35
                                || currentTarget.state == 81 || currentTarget.state == 94
                                || currentTarget.state == 61 || (currentTarget.state == 42
                                || currentTarget.state == 43 || currentTarget.state == 45)
                                && currentTarget.partner != null && currentTarget.partner.kind == 17) ? currentTarget.posX - 64
                                : currentTarget.facingLeft ? currentTarget.posX - 96 : currentTarget.posX - 32;
                    }
                }
                if (!instantY) {
                    if (Actor.crouched || (mask & cameraSnapMask) != 0) {
                        cameraTargetY = currentTarget.posY - 87;
                    } else if (currentTarget.state == 209 || currentTarget.state == 208) {
                        cameraTargetY = currentTarget.posY + 66;
                    } else if (currentTarget.state == 32 || currentTarget.state == 33) {
                        cameraTargetY = currentTarget.posY - 66;
                    } else if (currentTarget.state != 56 && currentTarget.state != 102
                            && currentTarget.state != 105 && currentTarget.state != 106
                            && currentTarget.state != 48 && currentTarget.state != 49
                            && currentTarget.state != 50 && currentTarget.state != 51
                            && currentTarget.state != 52 && currentTarget.state != 78
                            && currentTarget.state != 79 && currentTarget.state != 94
                            && currentTarget.state != 61 && (currentTarget.state != 42
                            || currentTarget.partner == null || currentTarget.partner.kind != 17)) {
                        if (currentTarget.state == 55) {
                            cameraTargetY = currentTarget.posY - 88;
                        }
                    } else {
                        cameraTargetY = currentTarget.posY - 66;
                    }
                    // Keeps the collision box at least 24 px inside the 132 px view. For example,
                    // with cameraTargetY = 100 and a box top of 110 (less than 124), cameraTargetY
                    // becomes 86.
                    if (currentTarget.collideBox[1] < cameraTargetY + 24) {
                        cameraTargetY = currentTarget.collideBox[1] - 24;
                    } else if (currentTarget.collideBox[3] > cameraTargetY + 132 - 24) {
                        cameraTargetY = currentTarget.collideBox[3] + 24 - 132;
                    }
                }
                // cameraMode 1 keeps the view inside the focus rectangle. If the rectangle is smaller
                // than the view, the left and top edges win.
                if (focusTarget != null && focusTarget.bounds != null && focusTarget.cameraMode == 1) {
                    int minX = focusTarget.bounds[0];
                    int minY = focusTarget.bounds[1];
                    int maxX = focusTarget.bounds[2];
                    int maxY = focusTarget.bounds[3];
                    if (cameraTargetX < minX) {
                        cameraTargetX = minX;
                    } else if (cameraTargetX + 128 > maxX) {
                        cameraTargetX = maxX - 128;
                    }
                    if (cameraTargetY < minY) {
                        cameraTargetY = minY;
                    } else if (cameraTargetY + 132 > maxY) {
                        cameraTargetY = maxY - 132;
                    }
                }
                if (lastTargetWorldX != currentTarget.worldX) {
                    if (scrollSpeed < 14) {
                        scrollSpeed++;
                    }
                } else {
                    scrollSpeed = 7;
                }
                lastTargetWorldX = currentTarget.worldX;
            }
            if ((mask & cameraSnapMask) != 0) {
                scrollX = cameraTargetX;
                scrollY = cameraTargetY;
                cameraStepX = 0;
                cameraStepY = 0;
                cameraLimitBottom = 0;
                cameraLimitRight = 0;
                cameraLimitTop = 0;
                cameraLimitLeft = 0;
            } else {
                // A target that is still, with no second actor and not in a tracking state, stops
                // horizontal scrolling, unless the mask hits cameraAlwaysScrollMask.
                if (currentTarget.velX == 0 && (mask & cameraAlwaysScrollMask) == 0) {
                    if (Actor.activeActor == null && !tracking) {
                        cameraStepX = 0;
                    } else {
                        cameraStepX = clampStep(cameraTargetX - scrollX, scrollSpeed);
                    }
                } else {
                    cameraStepX = clampStep(cameraTargetX - scrollX, scrollSpeed);
                }
                cameraStepY = clampStep(cameraTargetY - scrollY, 14);
                scrollX += cameraStepX;
                scrollY += cameraStepY;
            }
        }
        // mapPixelWidth serves as the map's pixel width and mapPixelHeight as its height. The map
        // edges are applied before the extra limits.
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > mapPixelWidth - 128) {
            scrollX = mapPixelWidth - 128;
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY > mapPixelHeight - 132) {
            scrollY = mapPixelHeight - 132;
        }
        if (!hasActiveEntries()) {
            // cameraLimitLeft, cameraLimitRight, cameraLimitTop and cameraLimitBottom are optional
            // limits. A value of 0 turns a limit off. They apply only while hasActiveEntries() is false.
            if (cameraLimitLeft > 0 && scrollX < cameraLimitLeft) {
                scrollX = cameraLimitLeft;
            } else if (cameraLimitRight > 0 && scrollX > cameraLimitRight - 128) {
                scrollX = cameraLimitRight - 128;
            }
            if (cameraLimitTop > 0 && scrollY < cameraLimitTop) {
                scrollY = cameraLimitTop;
            } else if (cameraLimitBottom > 0 && scrollY > cameraLimitBottom - 132) {
                scrollY = cameraLimitBottom - 132;
            }
        }
        cameraBounds[0] = scrollX;
        cameraBounds[1] = scrollY;
        cameraBounds[2] = scrollX + 128;
        cameraBounds[3] = scrollY + 132;
    }

    private static int clampStep(int delta, int maxStep) {
        int clamped = delta / 2;
        if (clamped > maxStep) {
            clamped = maxStep;
        } else if (clamped < -maxStep) {
            clamped = -maxStep;
        }
        return clamped;
    }

    public static void markBlockedTiles(Actor target) {
        focusTarget = target;
        if (target.cameraMode == 1) {
            int left = focusTarget.bounds[0] / 12;
            int top = focusTarget.bounds[1] / 12;
            int right = focusTarget.bounds[2] / 12;
            int bottom = focusTarget.bounds[3] / 12;
            if (left != 0 && right != 0) {
                for (int ty = top; ty < bottom; ty++) {
                    saveTile(left, ty, 20);
                    saveTile(left - 1, ty, 20);
                    saveTile(right, ty, 20);
                    saveTile(right + 1, ty, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (int tx = left; tx < right; tx++) {
                    saveTile(tx, top, 20);
                    saveTile(tx, top - 1, 20);
                    saveTile(tx, bottom, 20);
                    saveTile(tx, bottom + 1, 20);
                }
            }
        }
    }

    public static void clearTarget() {
        // focusTarget must be non-null here. The tiles changed by markBlockedTiles are restored
        // only for cameraMode 1, matching how they were set.
        if (focusTarget.cameraMode == 1) {
            restoreTiles();
        }
        focusTarget = null;
    }

    // Blocks a map tile, keeping its old value and index so restoreTiles can undo it
    private static void saveTile(int x, int y, int value) {
        // mapWidth serves as the row width in tiles. An index past the end of mapData is
        // ignored. Each saved tile uses two slots of savedTiles.
        int index;
        if ((index = x + y * mapWidth) >= mapData.length) {
            return;
        }
        // Pre-increment leaves slot 0 unused, so savedTilesTop 0 means nothing is saved. The value is
        // pushed before the index.
        savedTiles[++savedTilesTop] = mapData[index];
        savedTiles[++savedTilesTop] = index;
        mapData[index] = 20;
    }

    private static void restoreTiles() {
        while (savedTilesTop > 0) {
            // Pops the index and then the value, the reverse of the push order in saveTile.
            // savedTilesTop ends at 0.
            int index = savedTiles[savedTilesTop--];
            mapData[index] = (byte) savedTiles[savedTilesTop--];
        }
    }
    public static void drawSoftKeys(String first, String second) {
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(16777215);

        if (second != null && second != "") {
            if (second != null && second.equals(getString(0, 19))
                    || first != null && first.equals(getString(0, 19))) {
                sprites[25].drawSprite(canvasGraphics, 14, 3, 147, 0, 0, 0, Graphics.LEFT);
            } else {
                sprites[25].drawSprite(canvasGraphics, 15, 1, 146, 0, 0, 0, Graphics.LEFT);
            }
        }

        if (first != null && first != "") {
            if (second != null && second.equals(getString(0, 19))
                    || first != null && first.equals(getString(0, 19))) {
                sprites[25].drawSprite(canvasGraphics, 14, 126, 147, 0, 0, 0, Graphics.RIGHT);
                return;
            }

            if ((currentMenu == 0 || currentMenu == 3) && screenId != 14 && screenId != 38
                    && screenId != 5 && screenId != 33 && screenId != 34
                    && screenId != 25 && screenId != 39 && screenId != 40
                    && !dialogOpen) {
                sprites[25].drawSprite(canvasGraphics, 22, 127, 146, 0, 0, 0, Graphics.RIGHT);
                return;
            }

            if (screenId != 24 && screenId != 25) {
                sprites[25].drawSprite(canvasGraphics, 16, 127, 146, 0, 0, 0, Graphics.RIGHT);
            }
        }
    }
    
    private static void handleInput() {
        if (wasKeyPressed(16388) || wasKeyPressed(33024)) {
            needsRepaint = true;
        }

        if (needsRepaint) {
            drawFrame(1);
            moveCursor(menuItems[5].length);
            refreshMenu(5, 64, 100);
            canvasGraphics.setClip(0, 0, 128, 160);
            String label = "";
            if (lastCommand == 7) {
                label = getString(0, 13);
            } else if (lastCommand == 11) {
                label = getString(0, 25);
            } else if (lastCommand == 0) {
                label = getString(0, 69);
            } else if (lastCommand == 63) {
                label = getString(0, 57);
            }
            textFont.setStyle(3);
            textFont.drawString(canvasGraphics, label, 64, 75, Graphics.HCENTER | Graphics.VCENTER);
            needsRepaint = false;
        }

        if (wasKeyPressed(327712)) {
            needsRepaint = true;
            if (cursorRow == 0) {
                resetKeys();
                if (lastCommand == 7) {
                    dialogOpen = false;
                    cursorRow = 0;
                    screenId = 11;
                    saveGame(true);
                } else if (lastCommand != 10) {
                    if (lastCommand == 11) {
                        dialogOpen = false;
                        cursorRow = 0;
                        startLevel(false);
                    } else if (lastCommand == 0) {
                        dialogOpen = false;
                        cursorRow = 0;
                        playSound(17);
                        setScreen(35);
                        screenFrame = 0;
                    } else if (lastCommand == 63) {
                        if ((unlockFlags & 0x200) != 0) {
                            unlockFlags = 0x200;
                        } else {
                            unlockFlags = 0;
                        }
                        currentZone = 0;
                        difficultyLevel = 1;
                        writeByte(saveData, 8, difficultyLevel);
                        unlockedStageCounts[0] = 0;
                        unlockedStageCounts[1] = 0;
                        unlockedStageCounts[2] = 0;
                        writeByte(saveData, 19, unlockedStageCounts[0]);
                        writeByte(saveData, 20, unlockedStageCounts[1]);
                        writeByte(saveData, 21, unlockedStageCounts[2]);
                        unlockFlags = 0;
                        writeInt(saveData, 15, unlockFlags);
                        flagBits = 0;
                        writeInt(saveData, 10, flagBits);
                        flags = 0;
                        putByte(saveData, 14, flags);
                        writeByte(saveData, 6, 0);
                        saveGame(true);
                        for (int row = 0; row < 6; row++) {
                            for (int col = 0; col < 3; col++) {
                                writeShort(saveData, 55 + col * 12 + (row << 1), (short) 0);
                            }
                        }
                        saveGame(true);
                        stageStartMaxHealth = 60;
                        dangerTimeout = 44;
                        savedTotalScore = 0;
                        needsRepaint = true;
                        dialogOpen = false;
                        cursorRow = 0;
                        resetKeys();
                        playSound(17);
                        setScreen(302);
                    }
                }
            } else {
                playSound(18);
                dialogOpen = false;
                if (screenId != 14) {
                    cursorRow = 0;
                } else {
                    // On screen 14, cancelling puts back the pause menu row and page that were
                    // saved in savedCursorRow and savedMenuWindowTop.
                    cursorRow = savedCursorRow;
                    menuWindowTop = savedMenuWindowTop;
                }
                resetKeys();
            }
            lastCommand = -1;
        }

        if (wasKeyPressed(131072)) {
            playSound(18);
            needsRepaint = true;
            lastCommand = -1;
            dialogOpen = false;
            if (screenId != 14) {
                cursorRow = 0;
            } else {
                cursorRow = savedCursorRow;
                menuWindowTop = savedMenuWindowTop;
            }
            resetKeys();
        }
    }
    
    private static void loadAssets() {
        try {
            if (backdrop == null) {
                openArchive("/4");
                (backdrop = loadSprite(0)).decodeModules(0, 0, -1, -1);
                backdrop.finishBuild(null, 0, 0);
                resetStream();
            }
        } catch (Exception ex) {
        }
    }
    
    private static void updateEraseScreen() {
        drawFrame(-1);
        canvasGraphics.setClip(0, 0, 128, 160);
        int messageId = 57;
        if (screenId == 301) {
            messageId = 70;
        } else if (screenId == 302) {
            messageId = 71;
        }
        textFont.setStyle(3);
        textFont.drawString(canvasGraphics, getString(0, messageId), 64, 80, Graphics.HCENTER | Graphics.VCENTER);

        if (screenId == 30) {
            drawSoftKeys(getString(0, 15), getString(0, 14));
        } else if (screenId == 302) {
            drawSoftKeys(null, getString(0, 14));
        } else {
            drawSoftKeys(getString(0, 17), null);
        }

        if (wasKeyPressed(131072)) {
            if (screenId == 301) {
                setScreen(2);
                currentMenu = 8;
                resetKeys();
                playSound(18);
                return;
            }
            if (screenId != 302) {
                setScreen(2);
                cursorRow = 0;
                currentMenu = 9;
                playSound(18);
                return;
            }
        } else if (wasKeyPressed(262144) && screenId == 302) {
            setScreen(2);
            currentMenu = 8;
            resetKeys();
            playSound(17);
            return;
        } else if (wasKeyPressed(262144) && screenId == 30) {
            setScreen(2);
            if ((unlockFlags & 0x200) != 0) {
                unlockFlags = 0x200;
            } else {
                unlockFlags = 0;
            }
            currentZone = 0;
            unlockedStageCounts[0] = 0;
            unlockedStageCounts[1] = 0;
            unlockedStageCounts[2] = 0;
            writeByte(saveData, 19, 0);
            writeByte(saveData, 20, 0);
            writeByte(saveData, 21, 0);
            unlockFlags = 0;
            writeInt(saveData, 15, unlockFlags);
            flagBits = 0;
            writeInt(saveData, 10, flagBits);
            flags = 0;
            putByte(saveData, 14, flags);
            saveGame(true);
            stageStartMaxHealth = 60;
            dangerTimeout = 44;
            savedTotalScore = 0;
            playSound(17);
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
            // setScreen(9) adds its own one-second pause, so this path waits about two seconds.
            // difficultyLevel is read again after the save, because setScreen(2) read it earlier.
            setScreen(9);
            cursorRow = 1;
            currentMenu = 1;
            difficultyLevel = saveData[8];
        }
    }
    

    /**
     * All state is static, so only one world exists per running application. Every update method both
     * reads input and draws into canvasGraphics.
     */
    private static boolean secondOptionChosen;

    private static void updateFailScreen()
    {
        drawFrame(1);
        textFont.setStyle(1);
        // Screen 12 shows the restart or quit choice. Any other screen shows the text for
        // cursorRow with two soft keys.
        if (screenId == 12)
        {
            moveCursor(menuItems[5].length);
            setMenuLayout(5, 81, 14);
            drawMenu(5, 64, 81);
            setClipRect(canvasGraphics, 0, 0, 128, 160);
        }
        else
        {
            textFont.drawString(canvasGraphics, getString(0, 45 + cursorRow), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (screenId == 12)
        {
            screenGraphics.setColor(16777215);
            drawLine(screenGraphics, 0, 50, 128, 50);
            drawLine(screenGraphics, 0, 126, 128, 126);
            textFont.setStyle(3);
            textFont.drawString(canvasGraphics, getString(0, 12), 64, 66, Graphics.HCENTER | Graphics.VCENTER);
            if (wasKeyPressed(327712))
            {
                if (cursorRow == 0)
                {
                    cursorRow = 0;
                    resetKeys();
                    playSound(17);
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e)
                    {
                    }
                    startLevel(true);
                    return;
                }
                resetKeys();
                playSound(18);
                setScreen(35);
                screenFrame = 0;
                cursorRow = 0;
                menuWindowTop = 0;
                return;
            }
        }
        else
        {
            textFont.setStyle(0);
            textFont.drawString(canvasGraphics, getString(0, 25), 64, 120, Graphics.HCENTER | Graphics.VCENTER);
            drawSoftKeys(getString(0, 15), getString(0, 14));
            if (wasKeyPressed(131072))
            {
                setScreen(35);
                screenFrame = 0;
                return;
            }
            if (wasKeyPressed(262144))
            {
                startLevel(true);
            }
        }
    }

    private static void drawObjectives(int level)
    {
        textFont.setStyle(3);
        textFont.drawString(canvasGraphics, getString(0, 103), 64, 10, Graphics.HCENTER | Graphics.TOP);
        int row = 0;
        canvasGraphics.setColor(16777215);
        drawLine(canvasGraphics, 0, 31, 128, 31);
        for (int objective = 0; objective < 3; objective++)
        {
            textFont.setStyle(1);
            textFont.drawString(canvasGraphics, getString(0, objectiveNameIds[objective]), 25, 35 + row * 11, Graphics.LEFT | Graphics.VCENTER);
            // completed objectives use the icons from frame 23, open ones from frame 26
            if (isFlagSet(level, objective))
            {
                sprites[25].drawSprite(canvasGraphics, objective + 23, 5, 37 + row * 11, 0, 0, 0, Graphics.LEFT | Graphics.VCENTER);
            }
            else
            {
                sprites[25].drawSprite(canvasGraphics, objective + 26, 5, 37 + row * 11, 0, 0, 0, Graphics.LEFT | Graphics.VCENTER);
            }
            row++;
            textFont.setStyle(3);
            String value = "-";
            if (objectiveKinds[level][objective] == 95)
            {
                int target = 90 * objectiveTargets[level][0] / 100;
                value = new StringBuffer().append(target).append("(").append(target * 100 / objectiveTargets[level][0]).append("%)").toString();
            }
            else if (objectiveKinds[level][objective] == 97)
            {
                int target = objectiveTargets[level][1];
                value = formatTime(target);
            }
            else if (objectiveKinds[level][objective] == 101 || objectiveKinds[level][objective] == 99)
            {
                int target = objectiveTargets[level][2];
                value = new StringBuffer().append(target).toString();
            }
            textFont.drawString(canvasGraphics, new StringBuffer().append(getString(0, objectiveKinds[level][objective])).append(" ").append(value).toString(), 64,
                    35 + row * 11 + 5, Graphics.HCENTER | Graphics.VCENTER);
            row++;
            row++;
            canvasGraphics.setColor(16777215);
            drawLine(canvasGraphics, 0, 35 + row * 11 - 4, 128, 35 + row * 11 - 4);
        }
    }

    private static void updateDialog()
    {
        if (justResumed)
            needsRepaint = true;
        if (Actor.continueAvailable || currentZone == 6)
        {
            if (wasKeyPressed(16388))
            {
                if (cursorRow != 0)
                    playSound(16);
                needsRepaint = true;
                cursorRow = 0;
            }
            else
            if (wasKeyPressed(33024))
            {
                if (cursorRow != 1)
                    playSound(16);
                needsRepaint = true;
                cursorRow = 1;
            }
        }
        else
        {
            cursorRow = 1;
        }
        // needsRepaint requests a full repaint of the dialog. Key presses set it so the cursor
        // moves on the next frame.
        if (needsRepaint)
        {
            setClipRect(canvasGraphics, 0, 0, 128, 160);
            canvasGraphics.setColor(85);
            fillRect(canvasGraphics, 0, 0, 128, 160);
            drawSoftKeys(getString(0, 17), getString(0, 16));
            textFont.setStyle(3);
            textFont.drawString(canvasGraphics, getString(0, 84), 64, 44, Graphics.HCENTER | Graphics.VCENTER);
            sprites[25].drawSprite(canvasGraphics, 17, 31, 79 + cursorRow * 30 + 7, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
            // the first option is greyed out while it cannot be chosen
            if (!Actor.continueAvailable && currentZone != 6)
                textFont.setStyle(2);
            else
                textFont.setStyle(3);
            textFont.drawString(canvasGraphics, getString(0, 85), 64, 83, Graphics.HCENTER | Graphics.VCENTER);
            textFont.setStyle(3);
            textFont.drawString(canvasGraphics, getString(0, 86), 64, 113, Graphics.HCENTER | Graphics.VCENTER);
            drawSoftKeys(getString(0, 17), null);
            needsRepaint = false;
        }
        if (wasKeyPressed(327712))
        {
            needsRepaint = true;
            if (cursorRow == 0)
                secondOptionChosen = false;
            else
                secondOptionChosen = true;
            cursorRow = 1;
            playSound(17);
            setScreen(34);
        }
        if (wasKeyPressed(131072))
        {
            needsRepaint = true;
            // Backing out restores the cursor row and scroll position of screen 14.
            cursorRow = savedCursorRow;
            menuWindowTop = savedMenuWindowTop;
            setScreen(14);
            playSound(18);
            resetKeys();
        }
    }

    private static void updateMenu()
    {
        if (justResumed)
            needsRepaint = true;
        if (wasKeyPressed(16388))
        {
            if (cursorRow != 0)
                playSound(16);
            needsRepaint = true;
            cursorRow = 0;
        }
        else
        if (wasKeyPressed(33024))
        {
            if (cursorRow != 1)
                playSound(16);
            needsRepaint = true;
            cursorRow = 1;
        }
        if (needsRepaint)
        {
            canvasGraphics.setColor(85);
            fillRect(canvasGraphics, 0, 0, 128, 160);
            if (justResumed)
            {
                canvasGraphics.setColor(85);
                fillRect(canvasGraphics, 0, 0, 128, 160);
                drawSoftKeys(getString(0, 17), getString(0, 16));
                cursorRow = 1;
            }
            refreshMenu(5, 64, 86);
            setClipRect(canvasGraphics, 0, 0, 128, 160);
            textFont.setStyle(3);
            if (!secondOptionChosen)
                textFont.drawString(canvasGraphics, getString(0, 87), 64, 66, Graphics.HCENTER | Graphics.VCENTER);
            else
                textFont.drawString(canvasGraphics, getString(0, 88), 64, 66, Graphics.HCENTER | Graphics.VCENTER);
            needsRepaint = false;
        }
        drawSoftKeys(getString(0, 17), null);
        if (wasKeyPressed(327712))
        {
            // Option 0 starts the game. Whether startLevel gets true or false depends on the choice
            // made on the previous dialog.
            if (cursorRow == 0)
            {
                if (!secondOptionChosen)
                {
                    cursorRow = 0;
                    resetKeys();
                    playSound(17);
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e)
                    {
                    }
                    startLevel(true);
                }
                else
                {
                    playSound(17);
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e)
                    {
                    }
                    startLevel(false);
                }
            }
            else
            {
                needsRepaint = true;
                cursorRow = 0;
                playSound(18);
                setScreen(33);
                resetKeys();
            }
        }
        if (wasKeyPressed(131072))
        {
            needsRepaint = true;
            cursorRow = 0;
            playSound(18);
            setScreen(33);
            resetKeys();
        }
    }

    /**
     * Insertion sort by z into renderList, which must have room for renderCount + 1 entries.
     * Actors with equal z keep the order they were added in, because the scan stops only at a
     * strictly larger z.
     */
    private static void addToRenderList(Actor actor)
    {
        int insertIndex;
        for (insertIndex = 0; insertIndex < renderCount && renderList[insertIndex].z < actor.z; insertIndex++)
            ;

        for (int j = renderCount; j > insertIndex; j--)
            renderList[j] = renderList[j - 1];

        renderList[insertIndex] = actor;
        renderCount++;
    }

    private static void updateGame()
    {
        if (countdownActive && countdownMs > 0L && screenId == 8)
            countdownMs -= elapsedTime;
        if (countdownActive && countdownMs <= 0L)
            setScreen(12);
        if (wasKeyPressed(2048))
            Actor.blinkOn = !Actor.blinkOn;
        if (hasActiveEntries())
        {
            unregisterActor(gameOverMenu);
            gameOverMenu = null;
            runScript();
        }
        else
        {
            firstActor.update();
            if (firstActor.partner != null)
                firstActor.partner.update();
            if (firstActor.child != null)
                firstActor.child.update();
            // Zones work only when stageMapKinds[currentZone] is 5. gridData[j][4] records
            // whether firstActor was inside zone j, so waking and releasing happen once per entry
            // and once per exit.
            if (stageMapKinds[currentZone] == 5)
            {
                for (int j = 0; j < gridIndex; j++)
                {
                    int[] zone = gridData[j];
                    if (Actor.intersects(zone, firstActor.bounds))
                    {
                        // entering a zone wakes the matching actors inside it
                        if (gridData[j][4] == 0)
                        {
                            gridData[j][4] = 1;
                            for (int i = 0; i < activeActors; i++)
                                if (actorPool[i] != null && (actorPool[i].flags & 0x100) == 0 && (actorPool[i].kind == 17 && actorPool[i].state == 28
                                        || actorPool[i].kind == 9 && actorPool[i].state == 38
                                        || actorPool[i].kind == 4 && (actorPool[i].state == 47 || actorPool[i].state == 49)) && Actor.intersects(zone, actorPool[i].bounds)
                                        && (actorPool[i].flags & 0x10) == 0)
                                    actorPool[i].flags |= 0x10;

                        }
                    }
                    else
                    if (gridData[j][4] != 0)
                    {
                        gridData[j][4] = 0;
                        for (int i = 0; i < activeActors; i++)
                            if (actorPool[i] != null && (actorPool[i].flags & 0x100) == 0 && actorPool[i].kind != 22 && Actor.intersects(zone, actorPool[i].bounds) && (actorPool[i].flags & 0x10) != 0)
                            {
                                actorPool[i].flags &= ~0x10;
                                if (actorPool[i].partner != null)
                                {
                                    actorPool[i].partner.flags &= ~0x100;
                                    actorPool[i].partner = null;
                                }
                            }

                    }
                }
            }
            for (int i = 0; i < activeActors; i++)
            {
                if (actorPool[i] != null)
                    actorPool[i].computeDistance();
                if (actorPool[i] != null && (actorPool[i].flags & 0x100) == 0
                        && (actorPool[i].distanceClass < 2 && (actorPool[i].flags & 0x20) == 0 || (actorPool[i].flags & 0x10) != 0))
                {
                    actorPool[i].update();
                    if (actorPool[i] != null && actorPool[i].partner != null)
                        actorPool[i].partner.update();
                    if (actorPool[i] != null && actorPool[i].child != null)
                        actorPool[i].child.update();
                }
            }

        }
        if (skipRequested)
        {
            while (hasActiveEntries())
                runScript();

            skipRequested = false;
        }
        if (!framesPreloaded)
        {
            // draw every frame of animation 89 once so that it is loaded before play
            if (sprites[8] != null)
            {
                for (int i = 0; i < sprites[8].getFrameCount(89); i++)
                    sprites[8].drawSpriteAt(canvasGraphics, 89, i, 64, 80, 0, 0, 0);

            }
            framesPreloaded = true;
        }
        renderWorld();
        if (dialogActor != null)
        {
            dialogActor.update();
            dialogActor.render();
        }
        if (wasKeyPressed(262144))
        {
            cursorRow = 0;
            setScreen(14);
        }
        updateCamera(cameraFollowMask);
    }

    private static void renderWorld() {
        int camX = scrollX;
        int camY = scrollY;
        // Java integer division truncates toward zero, so a negative camY is shifted down one
        // tile first to floor the start tile. For example, -5 becomes -17, and -17 / 12 gives tile
        // -1 instead of 0. The end tile is also computed from the shifted value.
        if (camY < 0)
            camY -= 12;
        int startTileX;
        int drawStartTileX = startTileX = camX / 12;
        int endTileX;
        int drawEndTileX = endTileX = (camX + 128 - 1) / 12;
        int startTileY = camY / 12;
        int endTileY = (camY + 132 - 1) / 12;
        if (camY < 0)
            camY += 12;

        if (startTileX < 0) {
            startTileX = 0;
            drawStartTileX = 0;
        } else if (startTileX > backStride - 1)
            startTileX = backStride - 1;

        // Tile rows above the map are kept only when stageMapKinds[currentZone] is 3. Otherwise
        // the start row is clamped to 0.
        if (startTileY < 0 && stageMapKinds[currentZone] != 3)
            startTileY = 0;
        else if (startTileY > mapHeightTiles - 1)
            startTileY = mapHeightTiles - 1;

        // only the newly exposed tile columns and rows are drawn into the buffer
        if (!redrawAllTiles && (startTileX != lastStartTileX || endTileX != lastEndTileX)) {
            if (endTileX >= lastStartTileX && startTileX <= lastEndTileX) {
                if (startTileX < lastStartTileX) {
                    drawStartTileX = lastStartTileX;
                    drawTileRange(startTileX, startTileY, lastStartTileX - 1, endTileY);
                } else if (endTileX > lastEndTileX) {
                    drawEndTileX = lastEndTileX;
                    drawTileRange(lastEndTileX + 1, startTileY, endTileX, endTileY);
                }
            } else
                redrawAllTiles = true;
        }
        if (!redrawAllTiles && (startTileY != lastStartTileY || endTileY != lastEndTileY)) {
            if (endTileY >= lastStartTileY && startTileY <= lastEndTileY) {
                if (startTileY < lastStartTileY)
                    drawTileRange(drawStartTileX, startTileY, drawEndTileX, lastStartTileY - 1);
                else if (endTileY > lastEndTileY)
                    drawTileRange(drawStartTileX, lastEndTileY + 1, drawEndTileX, endTileY);
            } else
                redrawAllTiles = true;
        }
        if (redrawAllTiles) {
            redrawAllTiles = false;
            drawTileRange(startTileX, startTileY, endTileX, endTileY);
        }
        lastStartTileX = startTileX;
        lastStartTileY = startTileY;
        lastEndTileX = endTileX;
        lastEndTileY = endTileY;

        // the background buffer wraps every 144 pixels in both directions
        int yOffset = camY;
        if (yOffset < 0)
            yOffset = (yOffset % 144) + 144;
        int x1 = camX % 144;
        int y1 = yOffset % 144;
        int x2 = (camX + 128) % 144;
        int y2 = (yOffset + 132) % 144;
        if (x2 > x1) {
            if (y2 > y1) {
                drawBufferedImage(x1, y1, 128, 132, 0, 28);
            } else {
                drawBufferedImage(x1, y1, 128, 132 - y2, 0, 28);
                drawBufferedImage(x1, 0, 128, y2, 0, 160 - y2);
            }
        } else if (y2 > y1) {
            drawBufferedImage(x1, y1, 128 - x2, 132, 0, 28);
            drawBufferedImage(0, y1, x2, 132, 128 - x2, 28);
        } else {
            drawBufferedImage(x1, y1, 128 - x2, 132 - y2, 0, 28);
            drawBufferedImage(x1, 0, 128 - x2, y2, 0, 160 - y2);
            drawBufferedImage(0, y1, x2, 132 - y2, 128 - x2, 28);
            drawBufferedImage(0, 0, x2, y2, 128 - x2, 160 - y2);
        }
        setClipRect(0, 28, 128, 132);

        renderCount = 0;
        for (int k = 0; k < activeActors; k++) {
            Actor actor;
            if (actorPool[k] != null && ((actor = actorPool[k]).flags & 0x80) == 0) {
                // An actor out of range is skipped unless flag 0x10 or 0x100 is set. If it is the
                // pending target, its child is cleared, and the pending state is reset unless
                // firstActor.state is 230 or 231.
                if (!actor.isInRange() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
                    if (actor == Actor.pendingTarget) {
                        Actor.pendingTarget.clearChild();
                        if (firstActor.state != 230 && firstActor.state != 231) {
                            Actor.pendingTarget = null;
                            Actor.pendingTimer = 0;
                            Actor.pendingPhase = 0;
                        }
                    }
                } else if (actor.kind != 22 && actor.kind != 2 && (!hasActiveEntries() || actor.kind != 12)) {
                    addToRenderList(actor);
                }
            }
        }
        if (hasActiveEntries()) {
            for (int i = 0; i < pendingCount; i++)
            {
                Actor actor;
                if (pendingObjects[i] != null && (actor = pendingObjects[i]).isInRange() && (actor.flags & 0x80) == 0)
                    addToRenderList(actor);
            }
        }
        if ((firstActor.flags & 0x80) == 0)
            addToRenderList(firstActor);
        for (int i = 0; i < renderCount; i++) {
            Actor actor;
            (actor = renderList[i]).render();
            if (actor.child != null && actor.child.isInRange() && (actor.child.flags & 0x80) == 0)
                actor.child.render();
            if (actor.kind == 21) {
                if (actor.state != 8 && actor.state != 0 && !hasActiveEntries() && screenId == 8) {
                    sprites[16].drawSprite(canvasGraphics, 76, 66, 156, 0, 0, 0);
                    if (actor.energy < 90) {
                        canvasGraphics.setColor(screenFrame % 2 == 0 ? 16711680 : 16777215);
                        fillRect(canvasGraphics, 25, 155, actor.energy * 83 / 900, 2);
                    } else
                    if (actor.energy < 450) {
                        canvasGraphics.setColor(16776960);
                        fillRect(canvasGraphics, 25, 155, actor.energy * 83 / 900, 2);
                    } else {
                        canvasGraphics.setColor(65280);
                        fillRect(canvasGraphics, 25, 155, actor.energy * 83 / 900, 2);
                    }
                }
            }
        }
        if (!hasActiveEntries()) {
            int hudColor;
            if (currentZone == 2)
                hudColor = 793876;
            else
                hudColor = 989744;
            if (redrawPending || hudPanel.state == 27 || hudPanel.state == 28) {
                setClipRect(canvasGraphics, 0, 0, 128, 28);
                canvasGraphics.setColor(hudColor);
                fillRect(canvasGraphics, 0, 0, 128, 28);
                fillRect(canvasGraphics, 0, 0, 128, 0);
                fillRect(canvasGraphics, 0, 28, 128, 0);
                canvasGraphics.setColor(2404825);
                // maxHealth serves as the maximum of counters[1]: 100 with upgrade 3, 60
                // otherwise. The counter is clamped to it before the bar is scaled.
                if (maxHealth == 0)
                    maxHealth = 60;
                if (isFlagSet(3))
                    maxHealth = 100;
                else
                    maxHealth = 60;
                if (Actor.counters[1] > maxHealth)
                    Actor.counters[1] = maxHealth;
                setClipRect(canvasGraphics, 0, 0, 128, 160);
                hudPanel.setPosition(0, 0);
                hudPanel.paint();
                int[] box = healthBarSprite.getBoundingBox();
                // The bar width is proportional to counters[1] out of maxHealth. For example, a
                // 50-pixel box at 30 of 60 draws 25 pixels.
                int barWidth = (box[2] - box[0]) * Actor.counters[1] / maxHealth;
                // a non-empty bar stays at least two pixels wide
                setClipRect(canvasGraphics, box[0], box[1], Actor.counters[1] != 0 && barWidth <= 1 ? 2 : barWidth, box[3] - box[1]);
                healthBarSprite.setPosition(0, 0);
                healthBarSprite.paint();
                setClipRect(canvasGraphics, 0, 0, 128, 160);
                redrawPending = false;
                int wid = 0;
                if (isFlagSet(0))
                    wid = 20;
                setClipRect(canvasGraphics, 90 - wid, 0, 128 - (90 - wid), 28);
                canvasGraphics.setColor(hudColor);
                fillRect(canvasGraphics, 90 - wid, 0, 38, 28);
                sprites[16].drawSprite(canvasGraphics, 94, 90 - wid, 14, 0, 0, 0);
                textFont.setStyle(3);
                if (isFlagSet(0)) {
                    textFont.drawString(canvasGraphics, new StringBuffer().append(" ").append(score).append("/").append(objectiveTargets[currentZone][0]).toString(),
                            110 - wid, 14, Graphics.LEFT | Graphics.VCENTER);
                } else {
                    textFont.drawString(canvasGraphics, new StringBuffer().append(" ").append(score).toString(), 110 - wid, 14, Graphics.LEFT | Graphics.VCENTER);
                }
                hintShown = false;
                hintPending = false;
            }
            if (popupText != null && popupTextTimer != 0) {
                canvasGraphics.setColor(0);
                fillRect(canvasGraphics, 0, 115, 128, 45);
                textFont.drawString(canvasGraphics, popupText, 64, 122, Graphics.HCENTER | Graphics.TOP);
                if (popupTextTimer > 0)
                    popupTextTimer--;
                if (popupTextTimer == 0) {
                    popupText = null;
                    redrawPending = true;
                }
            }
            if (countdownActive && screenId != 14) {
                setClipRect(canvasGraphics, 0, 0, 128, 160);
                canvasGraphics.setColor(0);
                canvasGraphics.setColor(16776960);
                textFont.setStyle(1);
                int savedStyle = textFont.getStyle();
                textFont.drawString(canvasGraphics, new StringBuffer().append(getString(0, 59)).append(":").append(countdownMs / 1000L).toString(), 2, 42, Graphics.LEFT | Graphics.TOP);
                textFont.setStyle(savedStyle);
            }
        }
        // letterboxHeight moves toward letterboxTarget by at most 20 per frame and snaps once within 20, so 0
        // toward 80 runs 20, 40, 60, 80. The step from 0 to exactly 28 is taken in one frame.
        if (letterboxTarget != letterboxHeight) {
            int diff;
            if ((diff = letterboxTarget - letterboxHeight) > -20 && diff < 20)
                letterboxHeight = letterboxTarget;
            else
            if (letterboxTarget == 28 && letterboxHeight == 0) {
                letterboxHeight = 28;
            } else
                letterboxHeight += diff > 0 ? 20 : -20;
        }
        canvasGraphics.setClip(0, 0, 128, 160);
        // Black bars of height letterboxHeight close in from the top and bottom. While they are no
        // taller than the 28-pixel HUD, the HUD is marked for repaint so it is restored as they
        // retreat.
        if (letterboxHeight > 0) {
            canvasGraphics.setColor(0);
            fillRect(canvasGraphics, 0, 0, 128, letterboxHeight);
            fillRect(canvasGraphics, 0, 160 - letterboxHeight, 128, letterboxHeight);
            if (letterboxHeight <= 28)
                redrawPending = true;
        }
        if (hasActiveEntries() && skipAllowed) {
            drawSoftKeys(getString(0, 19), "");
        }
        if (checkpointNoticeTimer >= 0) {
            // blinks the notice for two cycles of eight frames
            if (++checkpointNoticeTimer % 8 < 4) {
                int savedStyle = textFont.getStyle();
                textFont.setStyle(3);
                textFont.drawString(canvasGraphics, getString(0, 66), 120, 50, Graphics.RIGHT | Graphics.TOP);
                textFont.setStyle(savedStyle);
            }
            if (checkpointNoticeTimer >= 16)
                checkpointNoticeTimer = -1;
        }
        // scriptMessage is drawn while messageTimer is 0 or more, and is dropped as soon as the timer
        // goes negative.
        if (messageTimer >= 0 && scriptMessage != null) {
            textFont.setStyle(0);
            int savedStyle = textFont.getStyle();
            textFont.setStyle(1);
            textFont.drawString(canvasGraphics, scriptMessage, 64, 147, Graphics.HCENTER | Graphics.BOTTOM);
            textFont.setStyle(savedStyle);
            messageTimer--;
        } else {
            scriptMessage = null;
        }
        if (popupTimer > 0 && itemText[0] != null) {
            String popupString = itemText[0];
            // measureWrap returns the line count in element 0. The popup text wraps at 85 pixels.
            short[] lineBreaks = textFont.measureWrap(popupString, 85, false);
            short lineCount = lineBreaks[0];
            canvasGraphics.setColor(16777215);
            fillRect(canvasGraphics, 0, 130, 128, 30);
            canvasGraphics.setColor(0);
            fillRect(canvasGraphics, 1, 131, 126, 28);
            textFont.drawWrapped(canvasGraphics, popupString, lineBreaks, 64, 138, firstVisibleLine, 1, Graphics.HCENTER, -1, false);
            popupTimer--;
            // advances to the next line every 12 frames
            if (firstVisibleLine < lineCount - 1 && popupTimer <= 0) {
                firstVisibleLine++;
                popupTimer = 12;
            }
        }
        canvasGraphics.setClip(0, 153, 11, 7);
        sprites[16].drawSprite(canvasGraphics, 96, 11, 158, 0, 0, 0);
        sprites[16].drawSprite(canvasGraphics, 96, 11, 158, 0, 0, 0);
        canvasGraphics.setClip(0, 0, 128, 160);
    }

    private static boolean isFlagSet(int i, int j) {
        if ((flagBits & 1 << i * 3 + j) != 0)
            return true;
        else
            return false;
    }

    private static boolean allFlagsSet(int j) {
        for (int i = 0; i < 6; i++)
            if (!isFlagSet(i, j))
                return false;

        return true;
    }

    private static void setFlag(int i, int j) {
        flagBits |= 1 << i * 3 + j & 0xfffff;
    }


    /**
     * Offsets in use: 6; 8 world; 10 flagBits (int); 14 flags; 15 unlockFlags (int); 19-21
     * one stage byte per world; 22; 39; 47 and 49 player position; 51 total score; 55 onward a
     * 12-byte score table per world, reaching 55 + 3 * 12 = 91.
     */

    private static void setFlag(byte bit, boolean value) {
        if (value) {
            flags |= 1 << bit & 0xff;
            return;
        }
        flags &= ~(1 << bit & 0xff);
    }

    public static boolean isFlagSet(int bit) {
        if ((flags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static void incrementCounter(int index) {
        counters[index]++;
    }

    private static void resetCounters() {
        for (int i = 0; i < 6; i++) {
            counters[i] = 0;
        }
    }

    private static void updateResults() {
        int best = levelThresholds[difficultyLevel];
        if (!resultsSaved) {
            unloadLevel();
            stopSound();
            resultsSaved = true;
            // per-world score table: 12 bytes per world, one short per stage
            if (best > readShort(saveData, 55 + difficultyLevel * 12 + (currentZone << 1))) {
                writeShort(saveData, 55 + difficultyLevel * 12 + (currentZone << 1), (short) best);
            }
            for (int i = 0; i < 3; i++) {
                if (objectiveKinds[currentZone][i] == 95) {
                    int required = objectiveTargets[currentZone][i] * 90 / 100;
                    if (score >= required) {
                        setFlag(currentZone, i);
                    }
                } else if (objectiveKinds[currentZone][i] == 97) {
                    if (counters[2] / 1000 <= objectiveTargets[currentZone][i]) {
                        setFlag(currentZone, i);
                    }
                } else if (objectiveKinds[currentZone][i] == 101) {
                    if (counters[5] >= objectiveTargets[currentZone][i]) {
                        setFlag(currentZone, i);
                    }
                } else {
                    if (objectiveKinds[currentZone][i] == 99 && counters[3] < objectiveTargets[currentZone][i]) {
                        setFlag(currentZone, i);
                    }
                }
            }
            // Advanced here, so everything drawn below reads objectives and targets at currentZone
            // - 1.
            currentZone++;
            pendingRewards = 0;
            if (currentZone == 6 && isFlagClear(32)) {
                pendingRewards++;
            }
            if (allFlagsSet(0) && isFlagClear(64)) {
                pendingRewards++;
            }
            if (allFlagsSet(1) && isFlagClear(128)) {
                pendingRewards++;
            }
            if (allFlagsSet(2) && isFlagClear(256)) {
                pendingRewards++;
            }
            stageStartMaxHealth = maxHealth;
            dangerTimeout = hideTimeout;
            savedTotalScore = totalScore;
            writeByte(saveData, 8, difficultyLevel);
            writeInt(saveData, 15, unlockFlags);
            writeInt(saveData, 10, flagBits);
            writeByte(saveData, 14, flags);
            // stage progress per world: high nibble = current stage, low nibble = furthest stage
            if ((saveData[19 + difficultyLevel] & 0xf) < currentZone) {
                if (currentZone != 6) {
                    writeByte(saveData, 19 + difficultyLevel, currentZone << 4 | currentZone);
                } else {
                    // After the last stage (currentZone 6) the current-stage nibble is stored as 5,
                    // so resuming reloads the final stage while the furthest nibble still records
                    // 6.
                    writeByte(saveData, 19 + difficultyLevel, currentZone - 1 << 4 | currentZone);
                }
            } else if (currentZone != 6) {
                writeByte(saveData, 19 + difficultyLevel, currentZone << 4 | saveData[19 + difficultyLevel] & 0xf);
            } else {
                writeByte(saveData, 19 + difficultyLevel, currentZone - 1 << 4 | saveData[19 + difficultyLevel] & 0xf);
            }
            writeShort(saveData, 47, maxHealth);
            writeShort(saveData, 49, hideTimeout);
            writeShort(saveData, 51, (short) totalScore);
            writeShort(saveData, 39, (short) 0);
            saveGame(true);
            playSound(6);
        }
        if (isKeyDown(327712)) {
            needsRepaint = true;
        }
        if (!dialogOpen) {
            if (needsRepaint) {
                needsRepaint = false;
                // The stage score is folded into totalScore and saved only when screenFrame is 1.
                // It is then set to 25, so later repaints skip the addition unless screenFrame
                // returns to 1.
                if (screenFrame == 1) {
                    savedTotalScore = totalScore += score;
                    writeShort(saveData, 51, (short) savedTotalScore);
                    unloadLevel();
                }
                screenFrame = 25;
                canvasGraphics.setClip(0, 0, 128, 160);
                drawFrame(-1);
                textFont.setStyle(3);
                textFont.drawString(canvasGraphics, getString(0, 50), 64, 2, Graphics.HCENTER | Graphics.TOP);
                textFont.setStyle(3);
                int row = 0;
                canvasGraphics.setColor(16777215);
                drawLine(canvasGraphics, 0, 20, 128, 20);
                for (int i = 0; i < 3; i++) {
                    textFont.setStyle(1);
                    textFont.drawString(canvasGraphics, getString(0, objectiveNameIds[i]), 30, 26 + row * 12, Graphics.LEFT | Graphics.VCENTER);
                    if (isFlagSet(currentZone - 1, i)) {
                        sprites[25].drawSprite(canvasGraphics, i + 23, 10, 28 + row * 12, 0, 0, 0, Graphics.LEFT | Graphics.VCENTER);
                    } else {
                        sprites[25].drawSprite(canvasGraphics, i + 26, 10, 28 + row * 12, 0, 0, 0, Graphics.LEFT | Graphics.VCENTER);
                    }
                    row++;
                    String result = "-";
                    if (objectiveKinds[currentZone - 1][i] == 95) {
                        // E.g. score 450 against a target of 500 shows "450(90%)".
                        int percent = score * 100 / objectiveTargets[currentZone - 1][i];
                        result = new StringBuffer().append(score).append("(").append(percent).append("%)").toString();
                    } else if (objectiveKinds[currentZone - 1][i] == 97) {
                        result = formatTime(counters[2] / 1000);
                    } else if (objectiveKinds[currentZone - 1][i] == 101) {
                        result = new StringBuffer().append(counters[5]).toString();
                    } else if (objectiveKinds[currentZone - 1][i] == 99) {
                        result = new StringBuffer().append(counters[3]).toString();
                    }
                    textFont.setStyle(3);
                    textFont.drawString(canvasGraphics,
                            new StringBuffer().append(getString(0, objectiveKinds[currentZone - 1][i] + 1)).append(" ").append(result).toString(), 64,
                            26 + row * 12 + 6, Graphics.HCENTER | Graphics.VCENTER);
                    row++;
                    row++;
                    canvasGraphics.setColor(16777215);
                    drawLine(canvasGraphics, 0, 26 + row * 12 - 6, 128, 26 + row * 12 - 6);
                }
                drawSoftKeys("", getString(0, 16));
            }
        } else {
            stopSound();
            needsRepaint = true;
            handleInput();
        }
        if (isKeyDown(327712)) {
            playSound(17);
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {}
            if (pendingRewards > 0) {
                setScreen(41);
                return;
            }
            if (currentZone < 6) {
                setScreen(9);
                return;
            }
            currentZone = 0;
            cursorRow = 0;
            setScreen(24);
        }
    }

    private static void drawProgressBar(int progress, int max) {
        setClipRect(screenGraphics, 13, 140, 102, 155);
        setClipRect(screenGraphics, 0, 0, 128, 160);
        sprites[25].drawSprite(canvasGraphics, 19, 13, 140, 0, 0, 0);
        if (progress > 0) {
            canvasGraphics.setColor(16711680);
            // Bar width is progress * 100 / max pixels, so max fills 100 pixels from x = 14;
            // progress 9 gives 20. The marker sits 8 pixels past the bar end.
            fillRect(canvasGraphics, 14, 141, progress * 100 / max, 5);
            textFont.setStyle(3);
            textFont.drawString(canvasGraphics, "&", progress * 100 / max + 8, 141, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void setupSpawns(int level) {
        Actor.waveIndex = 0;
        if (level >= 0) {
            Actor.startWave(1);
        }
        Actor.spawnTimer = 0;
        Actor.spawnFlags = 0;
        // Adds the same entry unitTypes[level] level + 1 times; a negative level adds none and
        // skips startWave.
        for (int i = 0; i <= level; i++) {
            Actor.addSpawn(unitTypes[level]);
        }
        if (currentZone == 8) {
            Actor.spawnFlags &= ~1 & ~4;
        }
        Actor.spawnFlags |= 2;
    }

    private static void drawStageIntro() {
        setClipRect(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(85);
        fillRect(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(16711680);
        textFont.setStyle(3);
        if (screenFrame > 45) {
            // After 45 frames, a stage already beaten, or stage 6 while isFlagClear(32) is false,
            // shows the stage details instead of the intro text.
            if (currentZone < (saveData[19 + difficultyLevel] & 0xf) || currentZone == 6 && !isFlagClear(32)) {
                sprites[25].drawSprite(canvasGraphics, sprites[25].getFrame(1, 0), 64, 45, 0, 0, 0);
                drawObjectives(currentZone);
                if (screenFrame % 10 < 5) {
                    textFont.drawString(canvasGraphics, getString(0, 8), 64, 140, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }
        }
        textFont.setStyle(3);
        if (screenFrame <= 45) {
            textFont.drawString(canvasGraphics, getString(0, 24), 64, 10, Graphics.HCENTER | Graphics.TOP);
        }
        uiItems[2].posX = 64;
        uiItems[2].posY = 45;
        uiItems[2].setState(1);
        uiItems[2].update(0, 0);
        uiItems[2].draw();
        if (screenFrame <= 45) {
            drawProgressBar(screenFrame, 45);
        } else if (screenFrame % 10 < 5) {
            textFont.drawString(canvasGraphics, getString(0, 8), 64, 140, Graphics.HCENTER | Graphics.TOP);
        }
        // Loaded once from text id 78 + currentZone and reused until bodyText is set back to null.
        if (bodyText == null) {
            bodyText = getString(0, 78 + currentZone);
        }
        short[] lines = textFont.measureWrap(bodyText, 123, false);
        textFont.drawWrapped(canvasGraphics, bodyText, lines, 64, 81, 0, 999, Graphics.HCENTER | Graphics.VCENTER, -1, false);
        scrollTextY -= textScrollSpeed;
        Board.substringStart = -1;
        Board.substringEnd = -1;
    }

    private static void drawLoading() {
        setClipRect(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(85);
        fillRect(canvasGraphics, 0, 0, 128, 160);
        textFont.setStyle(3);
        textFont.drawString(canvasGraphics, getString(0, 24), 64, 10, Graphics.HCENTER | Graphics.TOP);
        canvasGraphics.setColor(16711680);
        if (screenFrame <= 45) {
            uiItems[2].posX = 64;
            uiItems[2].posY = 45;
            uiItems[2].setState(1);
            uiItems[2].update(0, 0);
            uiItems[2].draw();
            drawProgressBar(screenFrame, 45);
        } else {
            setScreen(2);
        }
        try {
            if (screenFrame == 2) {
                unloadLevel();
            }
            if (screenFrame == 4 && backdrop == null) {
                loadAssets();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void createUiItems() {
        try {
            for (int i = 0; i < 4; i++) {
                uiItems[i] = new Actor();
                uiItems[i].sprite = sprites[25];
                if (i == 1) {
                    uiItems[1].setState(0);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void handleMenuInput(int menu) {
        // isKeyDown holds while the key is down, so each branch that acts takes the press from
        // the key state (and redraws): the next frame's menu, or the dialog it opens, must not act
        // on it again.
        if (dialogOpen) {
            if (isKeyDown(131072)) {
                resetKeys(); needsRepaint = true;
                dialogOpen = false;
                screenFrame = 0;
                cursorRow = savedCursorRow;
                menuWindowTop = savedMenuWindowTop;
                playSound(18);
                return;
            }
            if (isKeyDown(262144)) {
                resetKeys(); needsRepaint = true;
                dialogOpen = false;
                // Action 7 sets screenId directly instead of going through setScreen.
                if (lastCommand == 7) {
                    screenId = 11;
                    playSound(17);
                    return;
                }
                if (menuItems[menu][savedCursorRow] == 11) {
                    playSound(17);
                    startLevel(false);
                    return;
                }
                if (menuItems[menu][savedCursorRow] == 0) {
                    unloadLevel();
                    setScreen(2);
                    return;
                }
            }
        } else if (isKeyDown(131072)) {
            resetKeys(); needsRepaint = true;
            stageSelectMode = false;
            if (menu != 0 && menu != 3) {
                if (menu == 2) {
                    setScreen(2);
                    cursorRow = 0;
                    currentMenu = 9;
                } else if (menu == 4) {
                    setScreen(2);
                    cursorRow = 0;
                    currentMenu = 9;
                } else if (menu == 9) {
                    setScreen(2);
                } else if (menu == 1) {
                    if (musicOn && isSoundPlaying()) {
                        stopSound();
                    }
                    playSound(18);
                    startGameplay();
                    setScreen(8);
                    hasTarget = true;
                } else if (menu == 8) {
                    setScreen(2);
                }
            } else {
                dialogOpen = true;
                cursorRow = 1;
                lastCommand = 7;
                playSound(17);
            }
            if (menu != 0 && menu != 3 && menu != 6 && menu != 7) {
                playSound(18);
                return;
            }
        } else if (isKeyDown(327712)) {
            resetKeys(); needsRepaint = true;
            savedCursorRow = cursorRow;
            savedMenuWindowTop = menuWindowTop;
            if (menu == 2) {
                bufferImageAlt = null;
                bufferImage = null;
                System.gc();
                currentZone = cursorRow + pageSizes[pageIndexStart];
                writeShort(saveData, 22, (short) 0);
                cursorRow = 0;
                playSound(17);
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {}
                setScreen(9);
                return;
            }
            if (menu == 4) {
                bufferImageAlt = null;
                bufferImage = null;
                difficultyLevel = cursorRow;
                writeByte(saveData, 22, difficultyLevel);
                writeShort(saveData, 22, (short) 0);
                if (stageSelectMode && unlockedStageCounts[difficultyLevel] != 0) {
                    stageSelectMode = false;
                    cursorRow = 0;
                    currentMenu = 2;
                    return;
                }
                stageSelectMode = false;
                currentZone = 0;
                stageStartMaxHealth = 60;
                dangerTimeout = 44;
                savedTotalScore = 0;
                setScreen(9);
                cursorRow = 1;
                currentMenu = 1;
                return;
            }
            if (menuItems[menu][cursorRow] != 62 && menuItems[menu][cursorRow] != 61 && menuItems[menu][cursorRow] != 10) {
                playSound(17);
            }
            switch (menuItems[menu][cursorRow]) {
                case 0:
                    dialogOpen = true;
                    cursorRow = 1;
                    lastCommand = 0;
                    return;
                case 1:
                    // new game only when no progress has been saved yet
                    if ((saveData[19] & 0xf) <= 0) {
                        if ((saveData[20] & 0xf) <= 0) {
                            if ((saveData[21] & 0xf) <= 0) {
                                if (saveData[6] == 0) {
                                    if ((unlockFlags & 0x200) != 0) {
                                        unlockFlags = 512;
                                    } else {
                                        unlockFlags = 0;
                                    }
                                    currentZone = 0;
                                    difficultyLevel = saveData[8];
                                    unlockedStageCounts[0] = 0;
                                    unlockedStageCounts[1] = 0;
                                    unlockedStageCounts[2] = 0;
                                    writeByte(saveData, 19, unlockedStageCounts[0]);
                                    if (saveData[20] >= 16) {
                                        writeByte(saveData, 20, 16);
                                    } else {
                                        writeByte(saveData, 20, unlockedStageCounts[1]);
                                    }
                                    writeByte(saveData, 21, unlockedStageCounts[2]);
                                    saveGame(true);
                                    unlockFlags = 0;
                                    writeInt(saveData, 15, unlockFlags);
                                    flagBits = 0;
                                    writeInt(saveData, 10, flagBits);
                                    flags = 0;
                                    writeByte(saveData, 14, flags);
                                    stageStartMaxHealth = 60;
                                    dangerTimeout = 44;
                                    savedTotalScore = 0;
                                    setScreen(9);
                                    cursorRow = 1;
                                    currentMenu = 1;
                                } else {
                                    setScreen(30);
                                }
                            } else {
                                setScreen(30);
                            }
                        } else {
                            setScreen(30);
                        }
                    } else {
                        setScreen(30);
                    }
                    quickPlayChosen = false;
                    quickPlayStarted = false;
                    return;
                case 2:
                    bufferImageAlt = null;
                    bufferImage = null;
                    currentZone = (saveData[19 + difficultyLevel] & 0xf0) >> 4;
                    if ((stageStartMaxHealth = (byte) readShort(saveData, 47)) == 0) {
                        stageStartMaxHealth = 60;
                    }
                    if ((dangerTimeout = (byte) readShort(saveData, 49)) == 0) {
                        dangerTimeout = 44;
                    }
                    savedTotalScore = readShort(saveData, 51);
                    difficultyLevel = saveData[8];
                    unlockFlags = readInt(saveData, 15);
                    flagBits = readInt(saveData, 10);
                    cursorRow = 0;
                    setScreen(9);
                    quickPlayChosen = false;
                    quickPlayStarted = false;
                    return;
                case 3:
                    savedTotalScore = 0;
                    cursorRow = 0;
                    unlockedStageCounts[0] = (saveData[19] & 0xf) + 1;
                    unlockedStageCounts[1] = (saveData[20] & 0xf) + 1;
                    unlockedStageCounts[2] = (saveData[21] & 0xf) + 1;
                    stageSelectMode = true;
                    currentMenu = 2;
                    return;
                case 4:
                    setScreen(2);
                    currentMenu = 8;
                    return;
                case 5:
                    cursorRow = 0;
                    setScreen(5);
                    return;
                case 6:
                    setScreen(6);
                    return;
                case 7:
                    dialogOpen = true;
                    cursorRow = 1;
                    lastCommand = 7;
                    return;
                case 10:
                    if (musicOn && isSoundPlaying()) {
                        stopSound();
                    }
                    playSound(18);
                    // after the stop and sound 18, which would drop the level music it queues
                    startGameplay();
                    setScreen(8);
                    cursorRow = 0;
                    lastCommand = 10;
                    hasTarget = true;
                    return;
                case 11:
                    // The selection resets when the save holds a checkpoint or the last stage is
                    // reached.
                    if (Actor.checkpointSaved || currentZone == 6) {
                        cursorRow = 0;
                    }
                    setScreen(33);
                    needsRepaint = true;
                    return;
                case 28:
                    if (Background.isAvailable()) {
                        setFlag(512);
                        writeInt(saveData, 15, unlockFlags);
                        saveGame(true);
                        setScreen(7);
                        Background.showText("LOADING...", 0);
                        return;
                    }
                    break;
                case 61:
                    if (musicOn) {
                        stopSound();
                        musicOn = false;
                    } else {
                        musicOn = true;
                        audioOn = true;
                        if (menu == 1) {
                            playSound(6);
                        } else {
                            playSound(0);
                        }
                    }
                    screenFrame = 0;
                    if (!musicOn && !effectsOn) {
                        audioOn = false;
                        stopSound();
                        currentTrack = 0;
                        return;
                    }
                    break;
                case 62:
                    if (effectsOn) {
                        effectsOn = false;
                    } else {
                        stopSound();
                        effectsOn = true;
                        audioOn = true;
                        if (isSoundPlaying()) {
                            stopSound();
                        }
                        playSound(17);
                    }
                    screenFrame = 0;
                    if (!musicOn && !effectsOn) {
                        audioOn = false;
                        stopSound();
                        currentTrack = 0;
                        return;
                    }
                    break;
                case 63:
                    if (saveData[19] == 0) {
                        if (saveData[20] == 0) {
                            if (saveData[21] == 0) {
                                int total = 0;
                                for (int i = 0; i < 3; i++) {
                                    total += readShort(saveData, 55 + i * 12);
                                }
                                if (total == 0) {
                                    if (saveData[6] == 0) {
                                        setScreen(301);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    dialogOpen = true;
                    cursorRow = 1;
                    lastCommand = 63;
                    return;
                case 64:
                    if (Background.isAvailable()) {
                        setScreen(7);
                        stopSound();
                        Background.open();
                    }
                    break;
                case 67:
                    quickPlayChosen = true;
                    quickPlayStarted = true;
                    currentZone = 0;
                    stageStartMaxHealth = 60;
                    dangerTimeout = 44;
                    savedTotalScore = 0;
                    setScreen(9);
                    cursorRow = 1;
                    currentMenu = 1;
                    return;
                case 91:
                    cursorRow = 0;
                    currentMenu = 9;
                    return;
                case 103:
                    if (menu == 1) {
                        setScreen(38);
                        return;
                    }
                    cursorRow = 0;
                    setScreen(37);
                    return;
                case 110:
                    {
                        platformRequestUrl(midlet.getAppProperty("URL-SUPPORT").trim());
                        return;
                    }
                case 111:
                    cursorRow = 0;
                    menuWindowTop = 0;
                    setScreen(39);
                    return;
                default:
                    break;
            }
        }
    }


    private static void setupHud()
    {
      hudPanel = new Actor();
      hudPanel.sprite = sprites[16];
      healthBarSprite = new Actor();
      healthBarSprite.sprite = sprites[16];

      byte oldMaxHealth = maxHealth;
      if (isFlagSet(3))
        maxHealth = 100;
      else
        maxHealth = 60;

      // rescale the current value to the new maximum
      Actor.counters[1] = (Actor.counters[1] * maxHealth) / oldMaxHealth;

      if (maxHealth == 60)
      {
        if (currentZone == 1)
        {
          hudPanel.setState(60);
          healthBarSprite.setState(50);
        }
        else
        {
          hudPanel.setState(12);
        }
        if (isFlagSet(2))
        {
          healthBarSprite.setState(53);
        }
        else
        {
          healthBarSprite.setState(50);
        }
      }
      else
      {
        if (currentZone == 1)
        {
          hudPanel.setState(62);
        }
        else
        {
          hudPanel.setState(14);
        }
        if (isFlagSet(2))
        {
          healthBarSprite.setState(55);
        }
        else
        {
          healthBarSprite.setState(52);
        }
      }

      healthBarSprite.posX = hudPanel.posX = 0;
      healthBarSprite.posY = hudPanel.posY = 0;
      fadeTimer = 0;
      bonusPanel = new Actor();
      bonusPanel.sprite = sprites[16];
    }

    public static void addScorePoint()
    {
      score++;
      redrawPending = true;
    }
    
    public static void increaseStat()
    {
      if (Actor.counters[1] < maxHealth - 20)
      {
        Actor.counters[1] += 20;
      }
      else
      {
        Actor.counters[1] = maxHealth;
      }
      redrawPending = true;
      return;
    }

    public static void showStatusFrame()
    {
      if (maxHealth == 60)
      {
        hudPanel.setState(27);
      }
      else
      if (maxHealth == 80) 
      { 
        hudPanel.setState(28);
      }
        redrawPending = true;
    }

    private static void drawTileRange(int minCol, int minRow, int maxCol, int maxRow)
    {
      int row;
      int col;
      for(row = minRow; row <= maxRow; row++)
      {
       int bufferRow = row % 12;
       for(col = minCol; col <= maxCol; col++)
        {
          int bufferCol = col % 12;
          // When stageMapKinds is 5 for the zone, the front layer is neither loaded nor drawn.
          if(stageMapKinds[currentZone] != 5)
          {
            int tileIndex = col % frontStride + row * frontStride;
            int drawY = bufferRow * 12;
            int drawX = bufferCol * 12;
            if((frontTileIds[tileIndex] & 0xff) != 255)
            {
              int flipBits = 0;
              int tileId = frontTileIds[tileIndex] & 0xff;
              int bits;
              // two flip bits per tile, four tiles packed into one byte
              if((bits = (frontTileFlags[tileIndex >> 2] & 0xff) >> (3 - (tileIndex & 3) << 1) & 3) != 0)
              {
                if((bits & 1) != 0)
                {
                 flipBits = 1;
                }
                if((bits & 2) != 0)
                {
                 flipBits |= 2;
                }
              }
                if((flipBits & 1) != 0)
                {
                 drawX += 12;
                }
                if((flipBits & 2) != 0)
                {
                 drawY += 12;
                }
              fgLayer.drawTile(tileBufferGraphics, tileId, drawX, drawY, flipBits, 0, 0);
            }
          }
          int tileIndex = col + row * backStride;
          int drawY = bufferRow * 12;
          int drawX = bufferCol * 12;
          if(tileIndex >= 0 && tileIndex < backTileIds.length && (backTileIds[tileIndex] & 0xff) != 255)
          {
            int flipBits = 0;
            int tileId = backTileIds[tileIndex] & 0xff;
            int bits;
            if((bits = (backTileFlagsData[tileIndex >> 2] & 0xff) >> (3 - (tileIndex & 3) << 1) & 3) != 0)
            {
              if((bits & 1) != 0)
              {
                flipBits = 1;
              }
              if((bits & 2) != 0)
              {
                flipBits |= 2;
              }
            }
              if((flipBits & 1) != 0)
              {
                drawX += 12;
              }
              if((flipBits & 2) != 0)
              {
                drawY += 12;
              }
            bgLayer.drawTile(tileBufferGraphics, tileId, drawX, drawY, flipBits, 0, 0);
          }
        }
      }
    }

    private static void drawBufferedImage(int originX, int originY, int clipW, int clipH, int x,
            int y)
    {
      if(!drawEnabled)
      {
        return;
      }
      setClipRect(x, y, clipW, clipH);
      canvasGraphics.drawImage(tileBuffer, x - originX, y - originY, 0);
    }

    public static void registerActor(Actor actor)
    {
        actor.saveSlot = -98;
        if (freeSlotCount > 0)
            actorPool[freeSlots[--freeSlotCount]] = actor;
        else
        {
            if (activeActors >= maxActors)
                return;
            actorPool[activeActors++] = actor;
        }
        return;
    }

    public static void unregisterActor(Actor actor)
    {
      int slot = 0;

      if (actor == null)
        return;

      for (slot = 0; slot < activeActors; slot++)
      {
        if (actorPool[slot] != actor)
          continue;

        if (actor.saveSlot != -98)
          savedActorFlags[actor.saveSlot] = -99;

        actorPool[slot].release();
        actorPool[slot] = null;
        freeSlots[freeSlotCount++] = slot;
        return;
      }
      return;
    }

    public static Actor findActorById(int id)
    {
        if(firstActor != null && firstActor.objectId == id)
        {
          return firstActor;
        }
        for(int i = 0; i < activeActors; i++)
        {
          if(actorPool[i] != null && actorPool[i].objectId == id)
          {
            return actorPool[i];
          }
        }
        return null;
    }

    public static void saveActorState(Actor actor, int slot)
    {
        savedActorState[slot * 14] = (byte) actor.state;
        savedActorState[slot * 14 + 1] = (byte) actor.contact;
        writeShort(savedActorState, slot * 14 + 2, (short) actor.posX);
        writeShort(savedActorState, slot * 14 + 4, (short) actor.posY);
        writeInt(savedActorState, slot * 14 + 6, actor.phase);
        writeInt(savedActorState, slot * 14 + 10, actor.flags);
    }

    private static void loadLevelObjects(boolean loadSavedData)
    {
        Actor levelObject;
        int pos = 0;
        int objIndex = 0;
        short [] values = new short[20];

        Actor.resetStatics();
        gridIndex = 0;
        gridData = new int[10][];
        if (!loadSavedData)
            for (int i = 0; i < maxActors; i++)
                savedActorFlags[i] = 0;

        for (; pos < objectData.length;)
        {
            byte count = objectData[pos++];
            for (int i = 0; i < count; i++)
                values[i] = (short) ((objectData[pos++] & 0xff) + (objectData[pos++] << 8));

            levelObject = new Actor(values);
            // objIndex counts only objects of nonzero kind. A save therefore only matches when it
            // is loaded against the same objectData order.
            if (levelObject.kind != 0)
            {
                levelObject.saveSlot = objIndex++;
                if (!loadSavedData)
                    saveActorState(levelObject, objIndex - 1);
                else
                {
                    // -99 marks an object removed in the saved game
                    if (savedActorFlags[objIndex - 1] == -99)
                        continue;

                    levelObject.state = savedActorState[(objIndex - 1) * 14] & 0xff;
                    levelObject.contact = savedActorState[(objIndex - 1) * 14 + 1] & 0xff;
                    levelObject.posX = readShort(savedActorState, (objIndex - 1) * 14 + 2);
                    levelObject.posY = readShort(savedActorState, (objIndex - 1) * 14 + 4);
                    levelObject.phase = readInt(savedActorState, (objIndex - 1) * 14 + 6);
                    levelObject.flags = readInt(savedActorState, (objIndex - 1) * 14 + 10);
                }
            }

            levelObject.useBox();
            if (levelObject.kind == 0)
            {
                if (firstActor == null)
                    firstActor = levelObject;
                continue;
            }
            if (levelObject.kind != 23)
            {
                registerActor(levelObject);
                // registerActor resets saveSlot to -98, so the save slot is written back here.
                actorPool[activeActors - 1].saveSlot = objIndex - 1;
            }
        }
    }

    private static void clearActors()
    {
        for (int i = 0; i < activeActors; i++)
        {
            if (actorPool[i] != null)
            {
                actorPool[i].release();
                actorPool[i] = null;
            }
        }
        activeActors = 0;
        freeSlotCount = 0;
        firstActor = null;
        focusActor = null;
        popupText = null;
        restoreTiles();
    }

    private static boolean loadLevelStep(int step)
    {
      try
      {
        if (step == 1)
        {
          loadStringTable(currentZone + 1);
        }
        else
        if (step == 2)
        {
          if (tileBuffer == null)
          {
            tileBuffer = Image.createImage(144, 144);
          }
          if (tileBufferGraphics == null)
          {
            tileBufferGraphics = tileBuffer.getGraphics();
          }
          redrawAllTiles = true;
        }
        else if (step == 3)
        {
          int zone = currentZone;
          if (stageMapKinds[zone] != 5)
          {
            openArchive(levelFileNames[zone]);
            frontTileIds = readLevelData(7);

            frontTileFlags = readChunk(9);
            frontStride = mapWidth;

            // Each readLevelData call overwrites mapWidth and mapHeight, so each width is copied
            // out straight after the read it belongs to.
            resetStream();
          }
          openArchive(levelNames[zone]);
          mapData = readLevelData(1);

          mapWidthTiles = mapWidth;
          backStride = mapWidth;
          mapHeightTiles = mapHeight;

          backTileIds = readLevelData(3);
          backTileFlagsData = readChunk(5);

          mapPixelWidth = mapWidth *12;
          mapPixelHeight = mapHeight *12;
          
          resetStream();

          for (int i = 0; i < mapData.length; i++)
          {
            if (mapData[i] == -1)
            {
              mapData[i] = 0;
            }
          }
          savedTilesTop = -1;
        }
        else
        if (step < 8)
        {
          switch (step - 4)
          {
            case 0:
            {
              openArchive("/13");
              bgLayer = loadSprite(layerTileSets[currentZone << 1]);
              break;
            }
            case 1:
            {
              if (stageMapKinds[currentZone] != 5)
              {
                fgLayer = loadSprite(layerTileSets[(currentZone << 1) + 1]);
              }
              byte frontPalette;

              if (stageMapKinds[currentZone] != 5 && (frontPalette = layerPalettes[(currentZone << 1) + 1]) > 0)
              {
                fgLayer.setPalette(frontPalette);
              }

              redrawAllTiles = true;
              resetStream();
              break;
            }
            case 2:
            {
              byte backPalette = layerPalettes[currentZone << 1];
              bgLayer.setPalette(backPalette);
              bgLayer.decodeModules(backPalette, 0, -1, -1);
              bgLayer.refresh(true);
              break;
            }
            case 3:
            {
              if (stageMapKinds[currentZone] != 5)
              {
                byte frontPalette = layerPalettes[(currentZone << 1) + 1];
                fgLayer.setPalette(frontPalette);
                fgLayer.decodeModules(frontPalette, 0, -1, -1);
                fgLayer.refresh(true);
              }
              break;
            }
          }

          System.gc();
        }
        else
        if (step == 8)
        {
          Actor.bossFight = false;
          Actor.needsRedraw = false;
          framesPreloaded = false;
          textBoxType = -1;
          openArchive(levelNames[currentZone]);
          byte[] objectBytes = readChunk(0);
          byte[] offsets = readChunk(6);
          resetStream();

          objectData = objectBytes;

          int pos = 0;
          short scriptCount;
          short levelCount;
          pos++;
          actorScripts = new byte[ levelCount = offsets[0] ][][];
          scriptIds = new short[levelCount];
          scriptOffsets = new int[levelCount][];

          for (int i = 0; i < levelCount; i++)
          {
            scriptIds[i] = (short) ((offsets[pos] & 0xff) + ((offsets[pos + 1] & 0xff) << 8));
            pos += 2;
            byte groupCount;
            groupCount = offsets[pos++];
            pos += 2;
            
            actorScripts[i] = new byte[groupCount][];
            scriptOffsets[i] = new int[groupCount];

            for (int j = 0; j < groupCount; j++)
            {
              int start = pos;
              byte idx = offsets[pos++];
              pos++;
              
              switch (idx)
              {
                case 2:
                {
                  pos += 2;
                  break;
                }
                case 3:
                {
                  pos += 2;
                  break;
                }
              }
              scriptCount = (short) ((offsets[pos] & 0xff) + ((offsets[pos + 1] & 0xff) << 8));
              pos += 2;
              
              int commandsStart = pos;
              // skip over the commands to find the script's length
              for (int k = 0; k < scriptCount; k++)
              {
                pos += 2;
                byte opCount = offsets[pos++];
                for (int opIndex = 0; opIndex < opCount; opIndex++)
                {
                  byte op;
                  
                  // Opcodes from 100 up take their argument length from getArgSize. Only the
                  // opcodes listed below have fixed argument bytes, and any other opcode has none.
                  if ((op = offsets[pos++]) >= 100)
                  {
                    pos += getArgSize(op);
                  }
                  else
                  {
                    switch (op)
                    {
                      case 11:
                      case 12:
                      case 21:
                      case 31:
                      case 41:
                      {
                        pos += 2;
                        pos += 2;
                        break;
                      }
                      case 22:
                      case 32:
                      case 42:
                      {
                        pos++;
                        break;
                      }
                      case 23:
                      case 24:
                      case 43:
                      case 44:
                      {
                        pos += 4;
                        break;
                      }
                      case 34:
                      case 35:
                      case 36:
                      {
                        pos += ((((op - 34) % 3) + 1) << 1) + 2;
                        break;
                      }
                      case 37:
                      case 38:
                      case 39:
                      {
                        pos += (((op - 34) % 3) + 1) << 1;
                        break;
                      }
                    }
                  }
                }
              }
              int scriptSize = pos - start;
              actorScripts[i][j] = new byte[scriptSize + 2];
              scriptOffsets[i][j] = commandsStart - start;
              System.arraycopy(offsets, start, actorScripts[i][j], 0, scriptSize);
              
              // the command list offset is appended little-endian
              actorScripts[i][j][scriptSize] = (byte) scriptOffsets[i][j];
              actorScripts[i][j][scriptSize + 1] = (byte) (scriptOffsets[i][j] >> 8);
            }
          }
          scriptFrames = new short[levelCount];
          resetSceneState(); 
        }
        // mark which sprite sets the level's objects need
        else if (step == 9)
        {
          openArchive("/5");

          for (int i = 0; i < 30; i++)
          {
            spriteSetsUsed[i] = 0;
          }
          short[] values = new short[20];
          int pointer = 0;
          do
          {
            if (pointer >= objectData.length)
            {
              break;
            }
            int valueCount = objectData[pointer++];
            for (int i = 0; i < valueCount; i++)
            {
              values[i] = (short) ((objectData[pointer++] & 0xff) + (objectData[pointer++] << 8));
            }

            // This marks which of the 30 sprite sets the level's objects use. Object types missing
            // from kindSpriteSets, or mapped to -1, mark nothing.
            if (values[0] < Actor.kindSpriteSets.length && Actor.kindSpriteSets[values[0]] != -1)
            {
              spriteSetsUsed[Actor.kindSpriteSets[values[0]]] = 1;
            }
          } while (true);
        }
        else 
        if (step < 40)
        {
          int spriteSet = step - 10;
          if (spriteSetsUsed[spriteSet] == 1)
          {
            if( spriteSet == 0 && currentZone == 1)
            {
              sprites[spriteSet] = loadSprite(28);
            }
            else
            {
              sprites[spriteSet] = loadSprite(spriteSet);
            }
            
            if(spriteSet != 0 && spriteSet != 8 && spriteSet != 22)
            {
              sprites[spriteSet].prepareTiles(0);
            }
          }
        }
        else
        if (step == 40)
        {
          sprites[13] = loadSprite(13);
          sprites[13].prepareTiles(0);
          LabelItem.initCache(0, 160);
          resetStream();
        }
        else
        if (step == 41)
        {
          if (sprites[0] != null)
          {
            sprites[0].setHidden(true);
          }
          if (sprites[22] != null && currentZone > 4)
          {
            sprites[22].decodeModules(0, 0, -1, -1);
          }
          if (sprites[8] != null)
          {
            sprites[8].setHidden(true);
          }
          if (sprites[12] != null)
          {
            sprites[12].decodeModules(0, 0, -1, -1);
            sprites[12].refresh(true);
          }
        }
        else
        if (step == 42 || step == 43)
        {
          return false;
        }
        else if (step == 44)
        {
          loadLevelObjects(false);
          if (sprites[8] != null)
          {
            openArchive("/14");
            sprites[8].loadData(0, readChunk(0));
            sprites[8].loadData(1, readChunk(1));
            resetStream();
          }
        }
        else if (step > 44)
        {
          return true;
        }
      } catch (Exception e)
      {
      }
      return false;
    }

    private static void unloadLevel()
    {
        clearActors();
        objectData = null;
        tileBufferGraphics = null;
        tileBuffer = null;
        Actor.resetStatics();
        actorScripts = null;
        scriptIds = null;
        scriptFrames = null;
        scriptOffsets = null;
        System.gc();
        backTileIds = null;
        backTileFlagsData = null;
        mapData = null;
        frontTileIds = null;
        frontTileFlags = null;

        bgLayer = null;
        fgLayer = null;

        if (healthBarSprite != null)
        {
            healthBarSprite.sprite = null;
            healthBarSprite = null;
        }

        for (int i = 0; i < 30; i++)
            if (sprites[i] != null && i != 16 && i != 25)
                sprites[i] = null;

        for (int i = 0; i < maxActors; i++)
            if (renderList[i] != null)
            {
                renderList[i].sprite = null;
                renderList[i] = null;
            }

        for (int i = 1; i < 9; i++)
            stringTexts[i] = null;

        if (currentTarget != null)
            currentTarget.sprite = null;
        currentTarget = null;
        bonusPanel = null;
        gridIndex = 0;
        gridData = null;
        LabelItem.releaseCache(0);
        LabelItem.releaseCache(1);
        LabelItem.releaseCache(3);
        LabelItem.releaseCache(4);
        LabelItem.releaseCache(5);
        checkpointNoticeTimer = -1;
        scriptMessage = null;
        dialogActor = null;
        System.gc();
    }

    private static void startLevel(boolean fromSave)
    {
      Actor.bossFight = false;
      if ((countdownActive))
      {
        countdownActive = false;
        countdownMs = -1L;
      }
      if ((quickPlayChosen) && !fromSave && currentZone == 0)
      {
        quickPlayStarted = true;
      }
      if ((!fromSave))
      {
        Actor.needsRedraw = false;
      }
      stopSound();
      if (sprites[22] != null)
      {
        LabelItem.releaseCache(0);
        sprites[22].prepareTiles(0);
      }
      clearActors();
      loadLevelObjects(fromSave);
        
      if((fromSave))
      {
        incrementCounter(1);        
        
          if (readShort(saveData, 22) != 0)
          {
            firstActor.posX = readShort(saveData, 23);
            firstActor.posY = readShort(saveData, 25);
            firstActor.facingLeft = readShort(saveData, 27) == 1;
            Actor.checkpointFlags = readShort(saveData, 29);
            Actor.checkpointState = readShort(saveData, 31);
            counters[0] = readShort(saveData, 39);
            counters[3] = readShort(saveData, 41);
            counters[2] = readShort(saveData, 43) * 1000;
            maxHealth = (byte) readShort(saveData, 33);
            hideTimeout = (byte) readShort(saveData, 35);
            totalScore = (byte) readShort(saveData, 37);
            counters[5] = readShort(saveData, 53);
          }
          else
          {
            int savedCounter = counters[1];
            resetCounters();
            counters[1] = savedCounter;
            setupSpawns(currentZone);
            maxHealth = stageStartMaxHealth;
            hideTimeout = dangerTimeout;
            totalScore = savedTotalScore;
          }
        }
        else
        {
          if (currentZone == 6)
          {
            unloadLevel();
            stopSound();
            currentZone = 5;
            setScreen(9);
            return;
          }
          else
          {
            resetCounters();
            setupSpawns(currentZone);
            writeShort(saveData, 22, (short) 0);
            maxHealth = stageStartMaxHealth;
            hideTimeout = dangerTimeout;
            totalScore = savedTotalScore;
          }
        }
        Actor.counters[1] = maxHealth;
        
        resetSceneState();
        resetCamera();
        setupHud();
        Actor.touchDamage = Actor.touchDamages[difficultyLevel];
        Actor.invulnerableTime = Actor.invulnerableTimes[difficultyLevel];
        previousScreen = -1;
        letterboxHeight = 100;
        letterboxTarget = 0;
        popupTimer = 0;
        setScreen(8);
        redrawPending = true;
        if ((fromSave) && (focusActor == null))
        {
          countdownMs = checkpointCountdownMs;
        }
        else
        {
          countdownActive = false;
          countdownMs = -1L;
        }
        Actor.animVariant = -1;
        
        if (!(fromSave))
        {
          score = 0;
          checkpointScore = 0;
        }
        else
        {
          // A loaded game takes its score from checkpointScore.
          score = checkpointScore;
        }
        letterboxTarget = 0;
        popupTimer = 0;
        dialogActor = null;
        checkpointNoticeTimer = -1;
        itemTotal = 0;
        itemIndex = 0;
    }

    private static byte[] readLevelData(int chunkId)
    {
        byte[] data = readChunk(chunkId);
        seekPosition(chunkId + 1);
        mapWidth = readShort();
        mapHeight = readShort();
        return data;
    }

    public static int getTile(int x, int y)
    {
        if (x < 0 || x >= mapWidth || y >= mapHeight)
        {
            return 20;
        }
        return y >= 0 ? mapData[x + y * mapWidth] : 20;
    }

    public static void setTile(int x, int y, int tile)
    {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
        {
            return;
        }
        mapData[x + y * mapWidth] = (byte) (tile);
    }

    public static int sinFixed(int angle)
    {
        for (; angle < 0; angle += 360)
        {
        }
        return sinTable[(angle % 360 << 8) / 360];
    }

    public static int cosFixed(int angle)
    {
          return sinFixed(90 - angle);
    }

    // the lower bound is always 0; the first argument is ignored
    public static int randomInRange(int unusedMin, int upperBound)
    {
      int min = 0;
      
      if(upperBound == min)
      {
        return upperBound;
      }
      else
      {
        int rndInt = random.nextInt();
        if(rndInt < 0) {
          rndInt = -rndInt;
        }
        // For a positive upperBound the result lies in [0, upperBound). An upperBound of 0
        // returns 0 without drawing a number.
        return min + (rndInt % (upperBound - min)); 
      }
    }


	// Octagonal approximation of the length of (dx, dy)
	public static int approxDistance(int dx, int dy) {
		if (dx == 0 && dy == 0)
			return 0;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		int minimum = dx > dy ? dy : dx;
		return dx + dy - (minimum >> 1) - (minimum >> 2) + (minimum >> 3);
	}

	// Builds a font from the given resource chunk
	private static LabelItem loadSprite(int chunkIndex) {
		LabelItem font = new LabelItem();
		font.load(readChunk(chunkIndex), 0);
		return font;
	}

	public static LabelItem getSprite(int index) {
		return sprites[index];
	}

	private static void loadStringTable(int blockIndex) {
		// Open the string archive
		openArchive("/15");

		// Read the data from the file
		stringData[blockIndex] = readChunk(blockIndex);

		resetStream();

		// Little-endian string count
		byte[] data = stringData[blockIndex];
		int count = ((data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 |
				(data[1] & 0xFF) << 8 | (data[0] & 0xFF));

		// Instantiate the offsets array based on the count
		stringOffsets[blockIndex] = new short[count + 1];

		// Position of the first table entry
		int offset = 4;

		// String data starts right after the offset table
		int stringStart = offset + count * 4;

		// The first string begins at the start of the string data
		stringOffsets[blockIndex][0] = (short) stringStart;

		// Loop through all the strs
		for (int i = 0; i < count; i++)
		{
			// Each entry is relative to the start of the string data
			stringOffsets[blockIndex][i + 1] = (short) ((( data[(offset + 3 )] & 0xFF) << 24 | ( data[(offset + 2 )] & 0xFF) << 16
					| ( data[(offset + 1 )] & 0xFF) << 8 | ( data[offset] & 0xFF)) + stringStart);

			// Advance to the next table entry
			offset += 4;
		}
	}

	static String getString(int table, int index) {
		if (index >= 0 && index < stringOffsets[table].length - 1) {
			int length;
			if ((length = (stringOffsets[table][index + 1] & 0xffff)
					- (stringOffsets[table][index] & 0xffff)) == 0)
				return "";
			try {
				return new String(stringData[table],
						stringOffsets[table][index], length,
						"UTF-8");
			} catch (Exception ex) {
				return "";
			}
		}
		return "";
	}

	static int writeByte(byte[] buffer, int pos, int value) {
		buffer[pos++] = (byte) value;
		return pos;
	}

	static int writeShort(byte[] buffer, int pos, short value) {
		buffer[pos++] = (byte) value;
		buffer[pos++] = (byte) (value >>> 8);
		return pos;
	}

	private static int writeInt(byte[] buffer, int pos, int value) {
		buffer[pos++] = (byte) value;
		buffer[pos++] = (byte) (value >>> 8);
		buffer[pos++] = (byte) (value >>> 16);
		buffer[pos++] = (byte) (value >>> 24);
		return pos;
	}

	static byte readByte(byte[] buffer, int pos) {
		return buffer[pos];
	}

	private static short readShort(byte[] buffer, int pos) {
		return (short) (buffer[pos++] & 0xFF | (buffer[pos] & 0xFF) << 8);
	}

	private static int readInt(byte[] buffer, int pos) {
		return buffer[pos++] & 0xFF | (buffer[pos++] & 0xFF) << 8
				| (buffer[pos++] & 0xFF) << 16 | (buffer[pos] & 0xFF) << 24;
	}

	private static String getMenuText(int menu, int item) {
		// menuItems maps a menu item to its string index in table 0.
		return getString(0, menuItems[menu][item]);
	}

	private static void drawFrame(int mode) {
		canvasGraphics.setClip(0, 0, 128, 160);
		canvasGraphics.setColor(85);
		fillRect(canvasGraphics, 0, 0, 128, 160);
		if (mode == 1 && screenId != 12 && screenId != 13 && screenId != 14) {
			if (backdrop == null)
				loadAssets();
			backdrop.drawSprite(canvasGraphics, 1, 64, 80, 0, 0, 0);
		}
	}

	private static void setMenuLayout(int menu, int x, int y) {

		// if menu is 0,1,2,3,4,5, or 10
		if (menu == 0 || menu == 1 || menu == 2 || menu == 3 || menu == 4
				|| menu == 5 || menu == 10) {
			int length = menuItems[menu].length;
			if ((menu != 0 && menu != 3 && menu != 1 && menu != 10) || menu == 10)
				menuWindowed = false;
			else {
				menuWindowed = true;
				if (length > menuWindowRows) {
					menuWindowRows = 6;
					return;
				}
			}
		} else if (menu == 999) {
			canvasGraphics.setClip(0, 0, 128, 160);
			sprites[25].drawSpriteAt(canvasGraphics, 2, 0, 6, 88, 0, 0, 0);
			sprites[25].drawSpriteAt(canvasGraphics, 3, 0, 122, 88, 0, 0, 0);
		}
	}

	private static void resetMenuItem(int menu, int x, int y) {
		setMenuLayout(menu, y, 0);
	}

	private static void refreshMenu(int menu, int x, int y) {
		setMenuLayout(menu, y, 0);
		drawMenu(menu, x, y);
	}

	private static void drawMenu(int menu, int x, int y) {
		x -= 15;
		if (menu == 2) {
			// Level list with three flags per row
			textFont.setStyle(3);
			textFont.drawString(canvasGraphics, getString(0, 3), 64, 20, Graphics.HCENTER | Graphics.TOP);
			// This is the smaller of unlockedStageCounts[difficultyLevel] and the page size. Rows at or past
			// it are drawn with palette 2.
			int unlocked = unlockedStageCounts[difficultyLevel] - 1 < pageSizes[pageIndexStart + 1] ? unlockedStageCounts[difficultyLevel]
					: pageSizes[pageIndexStart + 1];
			int shown = 0;
			for (int row = 0; row < pageSizes[pageIndexStart + 1]; row++) {
				// Rows above the visible window shift y up by one row height, which keeps the
				// cursor row on screen. At most stageListRows rows are drawn.
				if (cursorRow - row > stageListRows - 1) {
					y -= 16;
				} else if (++shown <= stageListRows) {
					int rowY = y + row * 16;
					if (cursorRow == row)
						sprites[25].drawSprite(canvasGraphics, 17, 41, rowY + 4 + 1, 0, 0,
								0, Graphics.HCENTER | Graphics.VCENTER);
					String label = new StringBuffer().append(getMenuText(2, 0))
							.append(" ").append(
									row + pageSizes[pageIndexStart] + 1)
							.toString();
					if (row < unlocked)
						textFont.setStyle(3);
					else
						textFont.setStyle(2);
					textFont.drawString(canvasGraphics, label, 54, rowY, Graphics.HCENTER | Graphics.VCENTER);
					for (int flag = 0; flag < 3; flag++)
						if (isFlagSet(row, flag))
							sprites[25].drawSprite(canvasGraphics, flag + 23,
									85 + flag * 13,
									rowY + (screenId == 2 ? 0 : 2), 0, 0, 0, Graphics.LEFT | Graphics.VCENTER);
						else
							sprites[25].drawSprite(canvasGraphics, flag + 26,
									85 + flag * 13,
									rowY + (screenId == 2 ? 0 : 2), 0, 0, 0, Graphics.LEFT | Graphics.VCENTER);
				}
			}
			if (unlocked > stageListRows) {
				sprites[25].drawSprite(canvasGraphics, 1, 64, 36, 0, 0, 0);
				sprites[25].drawSprite(canvasGraphics, 2, 64, 134, 0, 0, 0);
			}
		} else {
			if (currentMenu == 8 && !dialogOpen) {
				textFont.setStyle(3);
				textFont.drawString(canvasGraphics, getString(0, 4), 64, y - 42 - 3, Graphics.HCENTER | Graphics.TOP);
			}
			if (screenId == 14 && menuWindowed
					&& menuItems[menu].length > menuWindowRows) {
				sprites[25].drawSprite(canvasGraphics, 1, 64, 10, 0, 0, 0);
				sprites[25].drawSprite(canvasGraphics, 2, 64, 130, 0, 0, 0);
			}
			int drawn = 0;
			int end;
			// In windowed mode only menuWindowRows items from menuWindowTop are drawn. Otherwise the
			// whole list is drawn and the window offset is reset.
			if (menuWindowed)
				end = menuWindowTop + menuWindowRows;
			else {
				end = menuItems[menu].length;
				menuWindowTop = 0;
			}
			for (int item = menuWindowTop; item < menuItems[menu].length
					&& item < end; item++)
				// Entries 28 and 64 of menus 0 and 3 are only listed when available
				if (menu != 0 && menu != 3
						|| (Background.firstEntryAvailable() || menuItems[menu][item] != 28)
								&& (Background.secondEntryAvailable() || menuItems[menu][item] != 64)) {
					int rowY = y + drawn * 19;
					if (screenId == 14) {
						rowY = y + drawn * 18;
					}
					int iconFrame = menu == 0 || menu == 3 || menu == 9 ? 18 : 17;
					if (menu != 5 && cursorRow == item)
						if (screenId == 14)
							sprites[25].drawSprite(canvasGraphics, iconFrame, 32,
									rowY + 5 + 7, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
						else if (menu == 0 || menu == 3 || menu == 9)
							if (menuItems[menu][item] == 28
									|| menuItems[menu][item] == 64) {
								canvasGraphics.setColor(16777215);
								if (!Background.secondEntryAvailable()
										&& menuItems[menu][item] == 28)
									fillRect(canvasGraphics, 18, 140,
											92, 16);
								else if (Background.secondEntryAvailable()
										&& menuItems[menu][item] == 64)
									fillRect(canvasGraphics, 18, 140,
											92, 16);
								else if (menuItems[menu][item] == 28)
									fillRect(canvasGraphics, 18, 124,
											92, 16);
							} else
								sprites[25].drawSprite(canvasGraphics, iconFrame, 128, rowY,
										0, 0, 0, Graphics.RIGHT | Graphics.VCENTER);
						else if (menu == 10)
							sprites[25].drawSprite(canvasGraphics, iconFrame, 34,
									rowY + 4 + 1, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
						else
							sprites[25].drawSprite(canvasGraphics, iconFrame, 32,
									rowY + 4 + 1, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
					String text = getMenuText(menu, item);
					if (menu == 0 || menu == 3 || menu == 9)
						textFont.setStyle(cursorRow == item ? 4 : 3);
					else
						textFont.setStyle(3);
					if ((menu == 0 || menu == 3)
							&& (Background.firstEntryAvailable() && menuItems[menu][item] == 28 || Background
									.secondEntryAvailable() && menuItems[menu][item] == 64))
						textFont.setStyle(1);
					if (menuItems[menu][item] == 62)
						if (screenId == 14)
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, effectsOn ? 21 : 22)).toString(), 64,
									rowY + 4 + 5, Graphics.HCENTER | Graphics.VCENTER);
						else
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, effectsOn ? 21 : 22)).toString(), 64,
									rowY, Graphics.HCENTER | Graphics.VCENTER);
					else if (menuItems[menu][item] == 61)
						if (screenId == 14)
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, musicOn ? 21 : 22)).toString(), 64,
									rowY + 4 + 5, Graphics.HCENTER | Graphics.VCENTER);
						else
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, musicOn ? 21 : 22)).toString(), 64,
									rowY, Graphics.HCENTER | Graphics.VCENTER);
					else if (menu == 4) {
						int palette = textFont.getStyle();
						if (item == 2
								&& (saveData[20] < 16 && menu == 4))
							textFont.setStyle(2);
						if (screenId == 14)
							textFont.drawString(canvasGraphics, text, 64,
									rowY + 4, Graphics.HCENTER | Graphics.VCENTER);
						else if (menu == 4)
							textFont.drawString(canvasGraphics, text, 64, rowY, Graphics.HCENTER | Graphics.VCENTER);
						else
							textFont.drawString(canvasGraphics, text, 118,
									rowY + 4, Graphics.RIGHT | Graphics.VCENTER);
						textFont.setStyle(palette);
					} else {
						if (menu == 5) {
							if (cursorRow == item)
								sprites[25].drawSprite(canvasGraphics, 17, 52, rowY + 7,
										0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
							textFont.drawString(canvasGraphics, text, 64,
									rowY + 4, Graphics.HCENTER | Graphics.VCENTER);
						} else if (screenId == 14)
							textFont.drawString(canvasGraphics, text, 64, rowY + 4 + 5, Graphics.HCENTER | Graphics.VCENTER);
						else if (menu == 0 || menu == 3 || menu == 9)
							if (!Background.secondEntryAvailable() && menuItems[menu][item] == 28)
								textFont.drawString(canvasGraphics, text, 64, 144, Graphics.HCENTER | Graphics.TOP);
							else if (Background.secondEntryAvailable()
									&& menuItems[menu][item] == 64)
								textFont.drawString(canvasGraphics, text, 64, 144,
										Graphics.HCENTER | Graphics.TOP);
							else if (menuItems[menu][item] == 28)
								textFont.drawString(canvasGraphics, text, 64, 128, Graphics.HCENTER | Graphics.TOP);
							else
								textFont.drawString(canvasGraphics, text, 118, rowY
										+ 4, Graphics.RIGHT | Graphics.VCENTER);
						else if (menu == 10) {
							textFont.setStyle(3);
							if (isEntryLocked(item))
								textFont.setStyle(1);
							if (currentZone == 1 && item == 1)
								textFont.setStyle(2);
							textFont.drawString(canvasGraphics, text, x, rowY + 3,
									Graphics.HCENTER | Graphics.VCENTER);
						} else
							textFont.drawString(canvasGraphics, text, 64, rowY,
									Graphics.HCENTER | Graphics.VCENTER);
						if (Background.firstEntryAvailable() && menuItems[menu][item] == 28) {
							hitAreaBounds[0] = rowY + 4;
							if (cursorRow == item)
								hitAreaBounds[2] = 1;
							else
								hitAreaBounds[2] = 0;
						}
					}
					drawn++;
					// Menus 0 and 3 stop after one window of rows. In windowed mode the row
					// counter wraps at menuWindowRows.
					if ((menu == 0 || menu == 3) && drawn >= menuWindowRows)
						break;
					if (menuWindowed)
						drawn %= menuWindowRows;
				}
		}
		drawSoftKeys(
				menu == 1 || menu == 8 || menu == 2 || menu == 9 || menu == 4 || menu == 0
						|| menu == 3 || dialogOpen ? getString(0, 17) : null,
				menu == 1 || menu == 0 || menu == 8 || menu == 2 || menu == 4 || menu == 5
						|| menu == 3 ? getString(0, 60) : getString(0, 16));
	}

	private static void moveCursor(int itemCount) {
		if (itemCount <= 0)
			return;
		if (wasKeyPressed(16388)) {
			if (itemCount > 1)
				playSound(16);
			if (currentMenu == 4) {
				if (--cursorRow < 0)
					cursorRow = 0;
				return;
			} else {
				cursorRow--;
				if (currentZone == 1 && cursorRow == 1 && screenId == 39)
					cursorRow--;
				if (cursorRow < 0) {
					cursorRow = itemCount - 1;
					menuWindowTop = 0;
				} else {
					cursorRow %= itemCount;
				}
				if (cursorRow < menuWindowTop)
					menuWindowTop--;
				else if (cursorRow > menuWindowRows - 1 && cursorRow == itemCount - 1)
					menuWindowTop += cursorRow - menuWindowRows + 1;
				// Skip entries that are not available
				if (screenId == 2 && (currentMenu == 0 || currentMenu == 3)
						&& (!Background.firstEntryAvailable()
								&& menuItems[currentMenu][cursorRow] == 28 || !Background
								.secondEntryAvailable() && menuItems[currentMenu][cursorRow] == 64))
					cursorRow = (cursorRow += itemCount - 1) % itemCount;
				return;
			}
		} else {
			if (wasKeyPressed(33024)) {
				if (itemCount > 1)
					playSound(16);
				if (currentMenu == 4) {
					if (++cursorRow > 1) {
						if (saveData[20] < 16) {
							cursorRow = 1;
							return;
						}
						cursorRow = 2;
					}
					return;
				}
				cursorRow++;
				if (currentZone == 1 && cursorRow == 1 && screenId == 39)
					cursorRow++;
				if (cursorRow >= itemCount)
					cursorRow = 0;
				cursorRow %= itemCount;
				if (cursorRow >= menuWindowRows) {
					menuWindowTop++;
					// The window advances one row at a time but never past the end, so menuWindowTop
					// + menuWindowRows stays at or below itemCount.
					if (menuWindowTop + menuWindowRows > itemCount)
						menuWindowTop--;
				}
				if (cursorRow == 0)
					menuWindowTop = 0;
				// Skip entries that are not available
				if (screenId == 2 && (currentMenu == 0 || currentMenu == 3)
						&& (!Background.firstEntryAvailable()
								&& menuItems[currentMenu][cursorRow] == 28 || !Background
								.secondEntryAvailable() && menuItems[currentMenu][cursorRow] == 64))
					cursorRow = ++cursorRow % itemCount;
				return;
			} else {
				return;
			}
		}
	}

	private static void resetSceneState() {
		scriptsPaused = false;
		// A frame of -1 marks a layer as inactive. startScript sets 0, which hasActiveEntries
		// treats as active, and stopScript sets -2.
		for (int layer = 0; layer < scriptFrames.length; layer++)
			scriptFrames[layer] = -1;
		// This assumes actorScripts and scriptOffsets have at least as many layers as
		// scriptIds.
		for (int layer = 0; layer < scriptIds.length; layer++) {
			byte[][] scripts;
			for (int trackIndex = (scripts = actorScripts[layer]).length; trackIndex-- > 0;) {
				byte[] script = scripts[trackIndex];
				// Little-endian offset stored in the last two bytes
				scriptOffsets[layer][trackIndex] = (script[script.length - 2] & 0xFF)
						+ ((script[script.length - 1] & 0xFF) << 8);
			}
		}
	}

	public static void startScript(int layer) {
		currentScript = layer;
		cameraScripted = true;
		scriptFrames[layer] = 0;
		letterboxTarget = 28;
		isFading = false;
		resetKeys();
		// promptState is allocated only once, so promptState[1] starts at -1 only for the first script started.
		// Later scripts keep the previous values.
		if (promptState == null) {
			promptState = new int[4];
			promptState[1] = -1;
		}
		skipAllowed = false;

		firstActor.velX = 0;
		firstActor.velY = 0;
	}

	private static void stopScript(int layer) {
		cameraScripted = false;
		scriptFrames[layer] = -2;
		letterboxTarget = 0;
		// Clears the references before resetting the count, so stopped scripts hold no pending
		// actors.
		for (int i = 0; i < pendingCount; i++)
			pendingObjects[i] = null;
		pendingCount = 0;
	}

	private static void resumeScripts() {
		scriptsPaused = false;
	}

	public static int findIndex(int value) {
		for (int i = 0; i < scriptIds.length; i++)
			if (scriptIds[i] == value)
				return i;
		return -1;
	}

	public static boolean hasActiveEntries() {
		// While scriptsPaused is set, no layer counts as active. A null width table also yields false.
		if (scriptsPaused)
			return false;
		if (scriptFrames != null) {
			for (int i = 0; i < scriptFrames.length; i++)
				if (scriptFrames[i] >= 0)
					return true;
		}
		return false;
	}



    // Advances every running script layer by one frame and runs the track commands due at it.
    private static void runScript() {
        if (scriptsPaused) return;
        Actor targetActor = null;
        // Holding the bit keyToMask gives key code 7 sets skipRequested while skipAllowed is set. This
        // silences command 102 sounds, argument-0 text and argument-1 item selection, and stops
        // any playing sound. Single-argument commands 4 and 5 switch skipAllowed.
        if (wasKeyPressed(0x20000) && skipAllowed) {
            skipRequested = true;
            if (isPlaying()) {
                stopSound();
            }
        }
        for (int layer = 0; layer < scriptIds.length; layer++) {
            if (scriptFrames[layer] < 0) continue;
            boolean finished = true;
            byte[][] scripts = actorScripts[layer];
            short frame = scriptFrames[layer]++;
            for (int track = 0; track < scripts.length; track++) {
                Actor actor = null;
                byte[] data = scripts[track];
                if (scriptOffsets[layer][track] >= data.length - 2) continue;
                byte trackType;
                switch (trackType = data[0]) {
                case 2: {
                    int actorId = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
                    actor = findActorById(actorId);
                    break;
                }

                case 3: {
                    short spawnType = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                    int spawnKey = (spawnType << 16) + (layer << 8) + track;
                    Actor found;
                    int index = 0;
                    while (true) {
                        if (index >= pendingCount) {
                            found = null;
                            break;
                        }
                        if (pendingObjects[index] != null && pendingObjects[index].objectId == spawnKey) {
                            found = pendingObjects[index];
                            break;
                        }
                        index++;
                    }
                    actor = found;
                    if (found == null) {
                        // spawn hands the new actor back through Actor.lastSpawned, which is
                        // cleared so no later reader picks it up.
                        firstActor.spawn(0, spawnType, 0, 200);
                        actor = Actor.lastSpawned;
                        Actor.lastSpawned = null;
                        actor.objectId = spawnKey;
                        actor.facingLeft = false;
                        // The actor is recorded only while fewer than maxPending are pending.
                        if (pendingCount < maxPending) pendingObjects[pendingCount++] = actor;
                    }
                    break;
                }

                default:
                    break;
                }
                int offset = scriptOffsets[layer][track];
                int targetX = 0;
                int targetY = 0;
                short targetFrame = -1;
                // Record layout: a 2-byte keyFrame, a 1-byte command count, then the commands.
                // Commands of 100 and above have fixed argument sizes from commandArgSizes; lower ones are
                // parsed inline.
                short keyFrame = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                offset += 2;
                byte commandCount = data[offset++];
                for (int cmd = 0; cmd < commandCount; cmd++) {
                    byte command;
                    if ((command = data[offset++]) >= 100) {
                        int pos = offset;
                        int argSize = getArgSize(command);
                        int next;
                        if (frame == keyFrame || command == 106) {
                            switch (command) {
                            case 100: {
                                short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                pos += 2;
                                short moveX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                pos += 2;
                                short moveY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                findActorById(actorId).moveTo(moveX, moveY);
                                next = argSize;
                                break;
                            }

                            case 102:
                                if (!skipRequested) {
                                    playSound((short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)));
                                }
                                next = argSize;
                                break;

                            case 103:
                                stopSound();
                                next = argSize;
                                break;

                            case 105: {
                                int mask = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                promptState[0] = mask;
                                int bit;
                                // bit becomes floor(log2(mask)), e.g. 5 for mask 32. A mask of 0
                                // or 1 gives 0. The result indexes promptActorStates for the dialog actor's
                                // states.
                                for (bit = 0; mask >> bit > 1; bit++) {}
                                if (promptState[0] == 32) {
                                    promptState[0] = 0x10020;
                                } else if (promptState[0] == 4) {
                                    promptState[0] = 0x4004;
                                } else if (promptState[0] == 16) {
                                    promptState[0] = 4112;
                                } else if (promptState[0] == 64) {
                                    promptState[0] = 8256;
                                } else if (promptState[0] == 256) {
                                    promptState[0] = 33024;
                                }
                                // For the dialog, promptState[0] holds the accept mask, promptState[1] the
                                // answer (0 none, 1 accept, 2 other) and promptState[2] the bit index.
                                promptState[2] = bit;
                                promptState[1] = 0;
                                if (dialogActor == null) {
                                    firstActor.spawn(12, 12, promptActorStates[bit], 302);
                                    dialogActor = Actor.lastSpawned;
                                    dialogActor.facingLeft = false;
                                }
                                next = argSize;
                                break;
                            }

                            case 106: {
                                int yesTarget = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                pos += 2;
                                int noTarget = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                // Only the first answer counts because promptState[1] must still be 0.
                                // 0x3fc covers the bits of key codes 50-57, so any of those keys
                                // that is not in the accept mask answers 2.
                                if (frame < keyFrame) {
                                    if (wasKeyPressed(promptState[0]) && promptState[1] == 0) {
                                        promptState[1] = 1;
                                        dialogActor.setState(promptActorStates[promptState[2]] + 1);
                                    } else if (wasKeyPressed(0x3fc) && promptState[1] == 0) {
                                        promptState[1] = 2;
                                        dialogActor.setState(promptActorStates[promptState[2]] + 2);
                                    }
                                }
                                if (frame == keyFrame) {
                                    if (promptState[1] == 1 && yesTarget > 0) {
                                        resetSceneState();
                                        startScript(findIndex(yesTarget));
                                        promptState[0] = 0;
                                        next = -1;
                                        break;
                                    }
                                    if (promptState[1] != 1 && noTarget > 0) {
                                        if (promptState[1] == 0) dialogActor.setState(promptActorStates[promptState[2]] + 2);
                                        resetSceneState();
                                        startScript(findIndex(noTarget));
                                        promptState[0] = 0;
                                        next = -1;
                                        break;
                                    }
                                    if (yesTarget <= 0 && noTarget <= 0) {
                                        if (promptState[1] == 0) setScreen(12);
                                        dialogActor = null;
                                        next = -1;
                                        break;
                                    }
                                }
                                next = argSize;
                                break;
                            }

                            case 107: {
                                int stringId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                pos += 2;
                                int duration = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                scriptMessage = getString(1 + currentZone, stringId);
                                messageTimer = duration;
                                next = argSize;
                                break;
                            }

                            default:
                                next = argSize;
                                break;
                            }
                        } else {
                            next = argSize;
                        }
                        if (next < 0) {
                            return;
                        }
                        offset += next;
                    } else {
                        switch (command) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                            short posX = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                            offset += 2;
                            short posY = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                            offset += 2;
                            if (frame <= keyFrame) {
                                targetX = posX;
                                targetY = posY;
                                if (command == 12) {
                                    targetX -= 64;
                                    targetY -= 66;
                                }
                                // Camera waypoints (11, 12) are clamped to [0, mapPixelWidth-128] by
                                // [0, mapPixelHeight-132]. Command 12 first shifts the point by
                                // (-64, -66).
                                if (command == 11 || command == 12) {
                                    if (targetX < 0) {
                                        targetX = 0;
                                    } else if (targetX > mapPixelWidth - 128) {
                                        targetX = mapPixelWidth - 128;
                                    }
                                    if (targetY < 0) {
                                        targetY = 0;
                                    } else if (targetY > mapPixelHeight - 132) {
                                        targetY = mapPixelHeight - 132;
                                    }
                                }
                                targetFrame = keyFrame;
                            }
                            if (trackType == 3 && frame == 0 && keyFrame == 0) {
                                actor.posX = posX;
                                actor.posY = posY;
                            }
                            continue;
                        }

                        case 22:
                        case 32:
                        case 42:
                            if (keyFrame <= frame) {
                                int state;
                                if ((state = data[offset]) < 0) state += 256;
                                actor.setState(state);
                                if (actor.kind == 9 && state == 14) {
                                    actor.dead = true;
                                    actor.phase = 1;
                                    Actor.activeActor = actor;
                                    fadeTimer = 60;
                                }
                            }
                            offset++;
                            continue;

                        case 23:
                        case 43:
                            if (keyFrame <= frame) {
                                int bits = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                                        + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
                                actor.flags |= bits >> 16;
                                actor.facingLeft = (actor.flags & 1) != 0;
                            }
                            offset += 4;
                            continue;

                        case 24:
                        case 44:
                            if (keyFrame <= frame) {
                                int bits = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                                        + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
                                actor.flags &= ~(bits >> 16);
                                actor.facingLeft = (bits >> 16 & 1) == 0 ? actor.facingLeft : false;
                            }
                            offset += 4;
                            continue;

                        case 34:
                        case 35:
                        case 36: {
                            int actorId = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                            offset += 2;
                            targetActor = findActorById(actorId);
                            break;
                        }

                        case 37:
                        case 38:
                        case 39:
                            break;

                        default:
                            continue;
                        }
                        int argCount = (command - 34) % 3 + 1;
                        int arg3 = -1;
                        int arg2 = -1;
                        int arg1 = -1;
                        if (argCount > 0) {
                            arg1 = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                            offset += 2;
                        }
                        if (argCount >= 2) {
                            arg2 = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                            offset += 2;
                        }
                        if (argCount >= 3) {
                            arg3 = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                            offset += 2;
                        }
                        if (targetActor != null) {
                            targetActor = null;
                        } else if (keyFrame == frame) {
                            if (argCount == 1) {
                                switch (arg1) {
                                case 4:
                                    skipAllowed = true;
                                    break;

                                case 5:
                                    skipAllowed = false;
                                    break;

                                default:
                                    break;
                                }
                            } else if (argCount == 2) {
                                switch (arg1) {
                                case 0:
                                    letterboxTarget = 80;
                                    break;

                                case 1:
                                    letterboxTarget = 28;
                                    break;

                                case 2:
                                    letterboxTarget = 0;
                                    break;

                                case 3:
                                    setScreen(15);
                                    break;

                                case 4:
                                    setScreen(13);
                                    break;

                                case 5:
                                    try {
                                        openArchive("/5");
                                        sprites[0] = loadSprite(arg2);
                                        firstActor.sprite = sprites[0];
                                        resetStream();
                                    } catch (Exception exception) {
                                    }
                                    break;

                                case 6:
                                    if (arg2 == 0) letterboxHeight = 80;
                                    letterboxTarget = 80;
                                    break;

                                default:
                                    break;
                                }
                            } else if (argCount == 3) {
                                switch (arg1) {
                                case 0:
                                    if (!skipRequested) {
                                        playSound(17);
                                        if (loadTextItems(2, 1 + currentZone, arg2, arg3)) {
                                            setScreen(21);
                                            scriptsPaused = true;
                                        }
                                    }
                                    break;

                                case 1:
                                    if (!skipRequested) showMessage(arg2, 1 << arg3);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    }
                }

                if (keyFrame == frame) {
                    scriptOffsets[layer][track] = offset;
                } else if (keyFrame < frame) {
                    scriptOffsets[layer][track] = offset;
                }
                if (scriptOffsets[layer][track] < data.length - 2) {
                    finished = false;
                } else if (trackType == 3) {
                    unregisterActor(actor);
                }
                if (targetFrame >= 0) {
                    if (trackType == 1) {
                        scrollX += (targetX - scrollX) / (targetFrame - frame + 1);
                        scrollY += (targetY - scrollY) / (targetFrame - frame + 1);
                        continue;
                    }
                    actor.posX += (targetX - actor.posX) / (targetFrame - frame + 1);
                    actor.posY += (targetY - actor.posY) / (targetFrame - frame + 1);
                    actor.isInRange();
                }
            }

            if (finished) stopScript(layer);
        }

    }

    private static int getArgSize(int index) {
        return commandArgSizes[index - 100];
    }


    /**
     * With writing true, this writes 512 bytes of saveData, adding the first record to an empty store
     * or overwriting record 1. With writing false, it reads record 1 into saveData and leaves it
     * untouched when the store is empty. saveData must hold at least 512 bytes. Failures are
     * silently ignored.
     */
    private static void saveGame(boolean writing) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("/DarkKnightRises.sav", true);
            if (recordstore.getNumRecords() <= 0) {
                if (!writing) {
                    recordstore.closeRecordStore();
                    return;
                }
                recordstore.addRecord(saveData, 0, 512);
            } else if (writing) {
                recordstore.setRecord(1, saveData, 0, 512);
            } else {
                recordstore.getRecord(1, saveData, 0);
            }
            recordstore.closeRecordStore();
            return;
        } catch (Exception exception) {
            return;
        }
    }


    public static boolean isFlagClear(int flagMask) {
        if ((unlockFlags & flagMask) == 0) return true;
        return false;
    }

    private static void setFlag(int flagMask) {
        unlockFlags |= flagMask & 0xffff;
    }

    // Maps a key code (sign ignored) to its input bit.
    private static int keyToMask(int key) {
        switch (Math.abs(key)) {
        case 1:
            return 16384;
        case 2:
            return 32768;
        case 3:
            return 4096;
        case 4:
            return 8192;
        case 5:
            return 65536;
        case 6:
            return 262144;
        case 7:
            return 131072;
        case KEY_POUND:
            return 1024;
        case KEY_STAR:
            return 2048;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
            return 512;
        default:
            return 0;
        }
    }


    protected final void keyPressed(int key) {
        if (keyLocked) return;
        keyLocked = true;
        pendingPresses |= keyToMask(key);
        if (hasActiveEntries() && pendingPresses != 0x20000 && pendingPresses != 0x40000 && (promptState[0] & pendingPresses) == 0 && screenId == 8) {
            resetKeys();
            return;
        }
        keysDown |= pendingPresses;
        // While the player is down, a press touching 0x2040 or 0x1010 is dropped.
        if ((((edgeMask |= pendingPresses) & 0x2040) != 0 || (edgeMask & 0x1010) != 0) && Actor.playerDown) {
            edgeMask = 0;
            pendingPresses = 0;
            keysDown = 0;
        }
        if ((edgeMask & 0x4004) != 0 && firstActor != null
                && (firstActor.state == 1 || firstActor.state == 0 || firstActor.state == 8) && screenId == 8) {
            jumpRequested = true;
        }
        if (currentZone == 1 && ((edgeMask & 0x1010) != 0 || (edgeMask & 2) != 0) && screenId == 8) {
            resetKeys();
            return;
        }
        if ((edgeMask & 0x4004) != 0) {
            jumpKeyDown = true;
        } else {
            jumpKeyDown = false;
        }
    }

    protected final void keyReleased(int key) {
        keyLocked = false;
        edgeMask = 0;
        keysDown = 0;
        pendingPresses = 0;
        releasedMask |= keyToMask(key);
    }

    public static boolean isKeyDown(int keyMask) {
        if ((keysDown & keyMask) != 0) return true;
        return false;
    }

    public static boolean wasKeyPressed(int keyMask) {
        if ((newPresses & keyMask) != 0) return true;
        return false;
    }

    public static boolean isKeyReleased(int keyMask) {
        if ((newReleases & keyMask) != 0) return true;
        return false;
    }

    public static boolean isKeyDoubleTapped(int keyMask) {
        // True when this frame's presses repeat the last non-empty presses within 5 frames: a
        // double tap.
        if ((newPresses & keyMask) != 0 && newPresses == lastPresses && framesSinceLastPress < 5) {
            return true;
        }
        return false;
    }

    public static void resetKeys() {
        edgeMask = 0;
        keysDown = 0;
        newPresses = 0;
        newReleases = 0;
        pendingPresses = 0;
        releasedMask = 0;
    }


    private static void updateTextScreen() {
        if (musicOn && !isSoundPlaying() && (screenId == 6 || screenId == 25)) {
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {}
            playSound(0);
        }
        setClipRect(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(0);
        fillRect(canvasGraphics, 0, 0, 128, 160);
        if (screenId != 24) {
            textFont.drawString(canvasGraphics, getString(0, 6), 64, 1, Graphics.HCENTER | Graphics.TOP);
        }
        if (screenId == 24 || screenId == 25) {
            sprites[25].drawSprite(canvasGraphics, 16, 1, 146, 0, 0, 0, Graphics.LEFT);
        }
        setClipRect(canvasGraphics, 0, 0, 128, 147);
        setClipRect(canvasGraphics, 0, 42, 128, bufferBaseHeight - 20);
        if (bodyText == null) {
            bodyText = getString(0, 44);
            if (screenId != 6 && screenId != 25) {
                if (screenId == 24) {
                    bodyText = getString(0, 44);
                }
            } else {
                // Insert the application version in place of "$VVV"
                int versionPos = (bodyText = getString(0, 26)).indexOf("$VVV");
                bodyText = new StringBuffer().append(bodyText.substring(0, versionPos))
                        .append(GloftTDKM.instance.getAppProperty("MIDlet-Version"))
                        .append(bodyText.substring(versionPos + 4)).toString();
            }
        }
        String text = bodyText;
        int scrollPos = scrollTextY;
        int areaHeight = bufferBaseHeight;
        int wrapHeight = (bufferBaseHeight / 14 + 1) * 14;
        if (breakLinesPending) {
            breakTextLines(text);
            breakLinesPending = false;
        }
        int line;
        boolean finished;
        // The text scrolls up as scrollTextY falls, so the line index grows by one every 14 pixels
        // from bufferHeight. The screen ends once the index passes the last line plus the lines
        // that fit in the start offset.
        if ((line = (bufferHeight - scrollPos) / 14) >= lineTotal + bufferHeight / 14) {
            finished = true;
        } else {
            // Render the next line into the wrapping off-screen buffer
            int lineY = line * 14 % wrapHeight;
            textBufferGraphics.setColor(0);
            fillRect(textBufferGraphics, 0, lineY, 128, 14);
            if (screenId != 6 && screenId != 25) {
                textFont.setStyle(3);
            } else {
                textFont.setStyle(textPalette);
            }
            if (lineStarts[line] >= 0 && lineStarts[line] < text.length() && text.charAt(lineStarts[line]) == '\\') {
                Board.substringStart = lineStarts[line] + (line > 0 ? 2 : 0);
                Board.substringEnd = lineStarts[line + 1];
            } else {
                Board.substringStart = lineStarts[line] + (line > 0 ? 1 : 0);
                Board.substringEnd = lineStarts[line + 1];
            }
            textFont.drawString(textBufferGraphics, text, 64, lineY + 2, Graphics.HCENTER | Graphics.TOP, false);
            if (screenId == 6 || screenId == 25) {
                textPalette = textFont.getStyle();
            }
            // Java's % keeps the sign, so wrapY can be negative. For example, scrollPos 0 with
            // wrapHeight 112 gives -22, drawn at y 0. A second copy fills the gap whenever one
            // buffer does not reach the bottom of the area.
            int wrapY = (scrollPos - 22) % wrapHeight;
            canvasGraphics.drawImage(textBufferImage, 0, wrapY + 22, Graphics.LEFT | Graphics.TOP);
            if (wrapY + wrapHeight < areaHeight) {
                canvasGraphics.drawImage(textBufferImage, 0, wrapY + 22 + wrapHeight, Graphics.LEFT | Graphics.TOP);
            }
            finished = false;
        }
        scrollTextY -= textScrollSpeed;
        if (finished) {
            // When the last line has gone, scrolling starts over from bufferHeight.
            scrollTextY = bufferHeight;
        }
        Board.substringStart = -1;
        Board.substringEnd = -1;
        textFont.setStyle(0);
        drawSoftKeys(screenId != 24 && screenId != 25 ? getString(0, 17) : "", screenId == 6 ? "" : getString(0, 16));
        textScrollSpeed = 2;
        if (isKeyDown(327712) && screenId == 20) {
            setScreen(9);
            freeTextBuffer();
            bodyText = null;
            textPalette = -1;
            return;
        }
        if (isKeyDown(262144) && screenId == 24) {
            playSound(17);
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            freeTextBuffer();
            bodyText = null;
            textPalette = -1;
            setScreen(25);
            return;
        }
        if (isKeyDown(262144) && screenId == 25) {
            playSound(17);
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            if (Background.isAvailable()) {
                setScreen(27);
            } else {
                setScreen(2);
            }
            freeTextBuffer();
            bodyText = null;
            textPalette = -1;
            return;
        }
        if (wasKeyPressed(65568) && (screenId == 25 || screenId == 6)) {
            textScrollSpeed = 4;
            return;
        }
        if (isKeyDown(131072) && screenId != 24 && screenId != 25 && screenId != 20) {
            setScreen(2);
            currentMenu = 8;
            freeTextBuffer();
            pageIndexStart = 0;
            bodyText = null;
            textScrollSpeed = 2;
            textPalette = -1;
            playSound(18);
        }
    }

    private static void freeTextBuffer() {
        textBufferImage = null;
        textBufferGraphics = null;
        System.gc();
    }

    // Splits the text into lines no wider than 128 pixels
    private static void breakTextLines(String text) {
        int breakCount = 0;
        int lineWidth = 0;
        int charsInLine = 0;
        int length = text.length();
        // At most 400 breaks fit, and lineStarts must hold breakCount + 1 entries.
        int[] breaks = new int[400];
        for (int i = 0; i < lineStarts.length; i++) {
            lineStarts[i] = 0;
        }
        lineStarts[0] = -1;
        lineTotal = 0;
        for (int i = 0; i < length; i++) {
            if (textPalette == -1 && text.charAt(i) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                textPalette = text.charAt(i + 1) - '0';
            }
            if (text.charAt(i) == '\n' && lineWidth <= 128) {
                breaks[breakCount++] = i;
                lineStarts[breakCount] = i;
                charsInLine = 0;
                lineWidth = 0;
            } else {
                if ((text.charAt(i) == '\n' || text.charAt(i) == ' ' || i == length - 1) && lineWidth > 128) {
                    // Step back to the last space of the line
                    do {
                        i--;
                    } while (text.charAt(i) != ' ' && i > (breakCount > 0 ? breaks[breakCount - 1] : 0));
                    if (i == (breakCount > 0 ? breaks[breakCount - 1] : 0)) {
                        i = (breakCount > 0 ? breaks[breakCount - 1] : 0) + charsInLine;
                    }
                    breaks[breakCount++] = i;
                    lineStarts[breakCount] = i;
                    charsInLine = 0;
                    lineWidth = 0;
                    continue;
                }
                lineWidth += textFont.getCharWidth(text.charAt(i));
                charsInLine++;
            }
        }
        if (textPalette == -1) {
            textPalette = 0;
        }
        breaks[breakCount++] = length;
        lineStarts[breakCount] = text.length();
        lineTotal = breakCount;
    }

    private static void queueSound(int track) {
        pendingTrack = track;
        pendingTrackDelay = trackDelayFrames;
    }

    private static boolean isMusicTrack(int track) {
        for (int i = 0; i < musicTracks.length; i++) {
            if (track == musicTracks[i]) {
                return true;
            }
        }
        return false;
    }

    private static void loadSounds() {
        openArchive("/3");
        for (int i = 0; i < 21; i++) {
            try {
                soundStreams[i] = new ByteArrayInputStream(readChunk(i));
                soundFormats[i] = entryHeader;
                if (soundFormats[i] < 0 || soundFormats[i] > 3) {
                    soundFormats[i] = -1;
                }
            } catch (Exception ex) {}
        }
        resetStream();
    }

    private static boolean isSoundPlaying() {
        if (currentTrack < 0) {
            return false;
        }
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public static void playSound(int track) {
        if (track != -1 && (audioOn || musicOn)) {
            allowed: {
                if (effectsOn) {
                    boolean isEffect = false;
                    for (int i = 0; i < effectTracks.length; i++) {
                        if (track == effectTracks[i]) {
                            isEffect = true;
                            break;
                        }
                    }
                    if (isEffect) {
                        break allowed;
                    }
                }
                if (!musicOn || !isMusicTrack(track)) {
                    return;
                }
            }
            if (isSoundPlaying() && (trackPriorities[currentTrack] < trackPriorities[track] || track == currentTrack)) {
                return;
            }
            stopSound();
            try {
                if (currentPlayer == null) {
                    soundStreams[track].reset();
                    currentPlayer = Manager.createPlayer(soundStreams[track], mimeTypes[soundFormats[track]]);
                }
                currentPlayer.start();
                currentTrack = track;
            } catch (Exception ex) {
                try {
                    if (currentPlayer != null) {
                        currentPlayer.close();
                        currentPlayer = null;
                    }
                } catch (Exception ex2) {}
            }
        }
    }

    private static void stopSound() {
        pendingTrack = -1;
        pendingTrackDelay = -1;
        if (currentTrack < 0) {
            return;
        }
        if (currentPlayer == null) {
            return;
        }
        try {
            currentPlayer.stop();
            try {
                if (currentPlayer != null) {
                    currentPlayer.close();
                    currentPlayer = null;
                }
            } catch (Exception ex) {}
        } catch (Exception ex) {}
    }

    public static boolean loadTextItems(int textType, int pack, int firstItem, int lastItem) {
        firstVisibleLine = 0;
        // Returns false with textBoxType unchanged, though firstVisibleLine is still reset.
        if (firstItem == -1) {
            return false;
        }
        textBoxType = textType;
        // Types 0, 4, 5 and 7 hold a single text in itemText[0]. Other types load a range, and a
        // reversed range is clamped to one item.
        if (textType != 0 && textType != 4 && textType != 5 && textType != 7) {
            if (lastItem < firstItem) {
                lastItem = firstItem;
            }
            itemTotal = lastItem - firstItem + 1;
            for (int i = 0; i < itemTotal; i++) {
                // A leading digit gives the alignment of the item
                String entryText = getString(pack, firstItem + i);
                if (entryText.charAt(0) >= '0' && entryText.charAt(0) <= '9') {
                    itemKind[i] = entryText.charAt(0) - '0';
                    itemText[i] = entryText.substring(2);
                } else {
                    itemKind[i] = 4;
                    itemText[i] = entryText;
                }
            }
            itemIndex = 0;
        } else {
            String entryText = getString(pack, firstItem);
            if (entryText.charAt(0) >= '0' && entryText.charAt(0) <= '9') {
                entryText = entryText.substring(2);
            }
            itemText[0] = entryText;
        }
        return true;
    }

    private static void drawBanner(int x, int y, int width, int height) {
        canvasGraphics.setColor(0);
        fillRect(canvasGraphics, 0, y, 128, height);
        canvasGraphics.setColor(5100522);
        sprites[16].drawSprite(canvasGraphics, 75, 64, y - 2, 0, 0, 0);
        canvasGraphics.setColor(3306690);
        sprites[16].drawSprite(canvasGraphics, 75, 64, y + height, 0, 0, 0);
    }

    public static void showMessage(int textId, int keyMask) {
        if (wasKeyPressed(keyMask)) {
            playSound(17);
            clearKey(keyMask);
            popupTimer = 12;
            // Messages come from pack 1 + currentZone.
            String entryText = getString(1 + currentZone, textId);
            if (entryText.charAt(0) >= '0' && entryText.charAt(0) <= '9') {
                entryText = entryText.substring(2);
            }
            itemText[0] = entryText;
            firstVisibleLine = 0;
        }
    }

    // Formats seconds as m:ss
    private static String formatTime(int seconds) {
        String s = new StringBuffer().append(seconds / 60).append(":").toString();
        int secs;
        if ((secs = seconds % 60) < 0) {
            secs = -secs;
        }
        if (secs < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        return new StringBuffer().append(s).append(secs).toString();
    }

    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * Chunk k holds the entries from fileFirstEntries[k] up to the next chunk's first entry, or up to the
     * total for the last chunk. It needs count + 1 little-endian offsets so each entry's length is
     * the difference of two neighbours. For example, total 21 with fileFirstEntries {0, 15} gives 16
     * offsets for chunk 0 and 7 for chunk 1.
     */
    private static void readOffsetTable() {
        // Read offset table...
        int count;
        if (currentFile == fileCount - 1) {
            count = entryCount - fileFirstEntries[currentFile];
        } else {
            count = fileFirstEntries[currentFile + 1] - fileFirstEntries[currentFile];
        }
        entryOffsets = new int [count + 1];
        for (int i = 0; i < count + 1; i ++) {
            entryOffsets[i] = readInt();
        }
    }

    private static void openArchive(String fileName) {
        archiveMode = 1;
        // Reopen only when a different archive is asked for...
        if (archiveName == null || fileName == null || fileName.compareTo(archiveName) != 0) {
            resetStream();
            archiveName = fileName;
            archiveBytes = null;
            archivePos = 0;
            archiveStream = openResourceStream(archiveName);
            entryCount = (short) readShort();
            fileCount = (short) readShort();
            fileFirstEntries = new short [fileCount];
            for (int i = 0; i < fileCount; i ++) {
                fileFirstEntries[i] = (short) readShort();
            }
            // Start with the first chunk...
            currentFile = 0;
            // Read offset table...
            readOffsetTable();
        }
    }

    private static InputStream openResourceStream(String name) {
        InputStream is = null;
        if (archiveMode == 3) {
            is = new ByteArrayInputStream(archiveBytes, archivePos, archiveBytes.length - archivePos);
        } else if (archiveMode == 1) {
            is = "".getClass().getResourceAsStream (name);
        }
        return is;
    }

    private static void resetStream() {
        closeStream();
        if (archiveMode == 3) {
            archiveBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (archiveStream != null) {
            try {
                archiveStream.close();
            }
            catch(Exception ignore){}
            archiveStream = null;
        }
        bytesRead = 0;
    }

    private static int seekPosition(int entryIndex) {
        int fileIndex;
        for (fileIndex = fileCount - 1; fileIndex >= 0 && fileFirstEntries[fileIndex] > entryIndex; fileIndex--) {}
        // Open next chunk if needed...
        if (currentFile != fileIndex) {
            currentFile = fileIndex;
            resetStream();
            if (currentFile == 0) {
                String s = archiveName;
                archiveName = null;
                openArchive(s);
            } else {
                archiveStream = openResourceStream((new StringBuffer()).append(archiveName).append(".").append(currentFile).toString());
                // Read offset table...
                readOffsetTable();
            }
        } else if (archiveStream == null) {
            if (currentFile == 0) {
                String s = archiveName;
                archiveName = null;
                openArchive(s);
            } else {
                archiveStream = openResourceStream((new StringBuffer()).append(archiveName).append(".").append(currentFile).toString());
            }
        }
        // Relative position...
        entryIndex -= fileFirstEntries[currentFile];
        // Read the data size...
        int len = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
        // Move pointer to data; reopen the stream to go backwards...
        int delta = entryOffsets[entryIndex];
        if (bytesRead != delta) {
            if (bytesRead > delta) {
                closeStream();
                if (currentFile == 0) {
                    archiveStream = openResourceStream(archiveName);
                } else {
                    archiveStream = openResourceStream((new StringBuffer()).append(archiveName).append(".").append(currentFile).toString());
                }
            } else {
                delta -= bytesRead;
            }
            skipBytes(delta);
        }
        frameSkipped = false;
        // The first byte of every non-empty entry is a header byte kept in entryHeader and left out
        // of the returned length. An empty entry leaves entryHeader unchanged.
        if (len > 0) {
            entryHeader = readByte() & 0xFF;
            len--;
        }
        return len;
    }

    private static byte [] readChunk(int entryIndex) {
        byte [] data;
        readFully(data = new byte [ seekPosition(entryIndex)], 0, data.length);
        return data;
    }

    private static void skipBytes(int len) {
        if (len == 0) {
            return;
        }
        if (archiveMode == 3) {
            bytesRead += len;
            try {
                for (; len > 0; len -= (int) archiveStream.skip(len)) {}
            } catch (Exception e) { }
            return;
        }
        if (scratchBuffer == null) {
            scratchBuffer = new byte [256];
        }
        for (; len > 256; len -= 256) {
            readFully(scratchBuffer, 0, 256);
        }
        if (len > 0) {
            readFully(scratchBuffer, 0, len);
        }
    }

    private static int readByte() {
        int ch = 0;
        try {
            ch = archiveStream.read();
        }
        catch (Exception e) { }
        bytesRead++;
        return ch;
    }

    private static int readShort() {
        int lowByte = readByte() & 0xFF;
        return lowByte | (readByte() & 0xFF) << 8;
    }

    private static int readInt() {
        int ch1 = readByte() & 0xFF;
        int ch2 = readByte() & 0xFF;
        int ch3 = readByte() & 0xFF;
        int ch4 = readByte() & 0xFF;
        return ch1 | ch2 << 8 | ch3 << 16 | ch4 << 24;
    }

    // Reads len bytes into the start of data
    private static int readFully(byte[] data, int offset, int len) {
        int pos = 0;
        int remaining = len;
        try
        {
            while (remaining > 0)
            {
                int read = archiveStream.read(data, pos, remaining);
                remaining -= read;
                pos += read;
            }
        }
        catch (Exception e){ }
        bytesRead += len;
        return len;
    }

    private static void setRgbColor(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }

    static int getClipX(Graphics g) { return g.getClipX(); }
    static int getClipY(Graphics g) { return g.getClipY(); }
    static int getClipWidth(Graphics g) { return g.getClipWidth(); }
    static int getClipHeight(Graphics g) { return g.getClipHeight(); }
    static void setClipRect(Graphics g,int x,int y,int w,int h) { g.setClip(x,y,w,h); }
    static boolean isGraphicsValid(Graphics g) { return g != null; }
    static void drawLine(Graphics g,int x1,int y1,int x2,int y2) { g.drawLine(x1,y1,x2,y2); }
    static void fillRect(Graphics g,int x,int y,int width,int height) { g.fillRect(x,y,width,height); }
    static void drawRect(Graphics g,int x,int y,int width,int height) { g.drawRect(x,y,width,height); }
    static void fillArc(Graphics g,int x,int y,int width,int height,int startAngle,int arcAngle) { g.fillArc(x,y,width,height,startAngle,arcAngle); }
    static void drawArc(Graphics g,int x,int y,int width,int height,int startAngle,int arcAngle) { g.drawArc(x,y,width,height,startAngle,arcAngle); }
    static void fillTriangle(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3) { drawLine(g,x1,y1,x2,y2); drawLine(g,x1,y1,x3,y3); drawLine(g,x3,y3,x2,y2); g.fillTriangle(x1,y1,x2,y2,x3,y3); }
    static final Image createImageFromRgb(int[] rgb, int width, int height, boolean processAlpha){ return Image.createRGBImage(rgb, width, height, processAlpha); }
    static void drawRgbTransformed(Graphics g, int[] rgbData,int offset,int scanlength,int x,int y,int width,int height,boolean transparency,boolean hasAlpha,int transform,int argbTransparency,boolean optiLight)
    {
        if (transform != 0)
        {
            int savedWidth = 0;
            // transforms with bit 4 set swap the sides of the image
            if ((transform & 4) != 0)
            {
                savedWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgbData = Board.transformRgb(rgbData,width,height,transform,null);
            if ((transform & 4) != 0)
            {
                height = savedWidth;
            }
        }
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        g.drawRGB(rgbData, offset, scanlength,x + translateX, y + translateY, width, height, transparency);
        g.translate(translateX, translateY);
    }

    private static boolean platformRequestUrl(String url)
    {
        try
        {
            return midlet.platformRequest(url);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static final Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    private static int putByte(byte[] buffer, int bufferOffset, byte value) {
        buffer[bufferOffset++] = value;
        return bufferOffset;
    }

	// Header byte: element type in the high nibble, array format in the low 3 bits,
	// bit 3 selects a two-byte length field. Returns null on a read error.
	private static Object readValue( InputStream inputStream )
  {
    Object arr = null;

    try
    {
      int firstByte = readByte( inputStream );

      int type                = firstByte >> 4;
      int format              = firstByte & 7;
      boolean twoByteLenField = ( firstByte & 8 ) != 0;
      int arrayLength         = twoByteLenField ? readUnsignedShort( inputStream ) : readByte( inputStream );
      switch( format )
      {
        case 0:
        {
          byte[] bytes = new byte[ arrayLength ];
          for( int i = 0; i < arrayLength; i++ )
            bytes[ i ] = (byte)readByte( inputStream );
          arr = bytes;
          break;
        }

        case 1:
        {
          short[] shorts = new short[ arrayLength ];
		 if( type == 0 )
		 {
			 for( int i = 0; i < arrayLength; i++ )
		         shorts[ i ] = (byte)readByte( inputStream );
		 }
		 else
		{
  	  	        for( int i = 0; i < arrayLength; i++ )
         	         shorts[ i ] = (short)readUnsignedShort( inputStream );
		}
          arr = shorts;
          break;
        }

        case 2:
        {
          int[] ints = new int[ arrayLength ];
		if( type == 0 )
		{
			for( int i = 0; i < arrayLength; i++ )
	                	ints[ i ] = (byte)readByte( inputStream );
	        }
		else if( type == 1 )
		{
			 for( int i = 0; i < arrayLength; i++ )
	                	ints[ i ] = (short)readUnsignedShort( inputStream );			
		}
		else
		{
			for( int i = 0; i < arrayLength; i++ )
      		      ints[ i ] =
		          (readByte( inputStream ) & 0xff) |
			  ((readByte( inputStream ) & 0xff) << 8) |
			  ((readByte( inputStream ) & 0xff) << 16) |
			  ((readByte( inputStream ) & 0xff) << 24);
		}
		
          arr = ints;
          break;
        }

        default:
        {
          Object[] nested;
          switch( format & 3 )
          {
			case 0:
				  nested = ( type == 2 ) ? new byte[ arrayLength ][] : new byte[ arrayLength ][][];
				  break;

			case 1:
				  nested = ( type == 2 ) ? new short[ arrayLength ][] : new short[ arrayLength ][][];
				  break;

			default:
				  nested = ( type == 2 ) ? new int[ arrayLength ][] : new int[ arrayLength ][][];
				  break;
          }
          
		  for( int i = 0; i < arrayLength; i++ )
            nested[ i ] = readValue( inputStream );
          arr = nested;
          break;
        }

      }
    }
    catch( Exception e ) {}
    return arr;
  }

  private static int readByte( InputStream inputStream ) throws IOException
  {
    int result = inputStream.read();
    if( result >= 0 )
		valueBytesRead++;
    return result;
  }

  private static int readUnsignedShort( InputStream inputStream ) throws IOException
  {
    return readByte( inputStream ) & 0xff
           | (readByte( inputStream ) & 0xff) << 8;
  }
  		
	public final void addCommand( Command command )
	{
		super.addCommand( command );
	}

    	protected final void pointerReleased( int x, int y )
	{
	}

  	protected final void pointerPressed( int x, int y )
	{
	}

  	protected final void pointerDragged( int x, int y )
	{
	}  	

	public static void setFillColor( int color )
	{
		if( color != fillColor || fillBuffer == null )
		{
			fillColor = color;

			if( fillBuffer == null )
			       fillBuffer = new int[ 16 * 16 ];

			for( int i = 16 * 16; i > 0; )
			        fillBuffer[ --i ] = color;
		}
  	}
	
    public static void fillClippedRect( Graphics g, int x, int y, int width, int height )
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int x0 = x > clipX ? x : clipX;
        int y0 = y > clipY ? y : clipY;
        int width0  = ((x + width) < (clipX + clipW) ? (x + width) : (clipX + clipW)) - x0;
        int height0 = ((y + height) < (clipY + clipH) ? (y + height) : (clipY + clipH)) - y0;
        
        if( (width0 > 0) && (height0 > 0) )
        {
            setClipRect(g, x0, y0, width0, height0 );
		
        	if( ((width0 * height0) < (16 * 16)) )
        	{
            		drawRgbTransformed( g, fillBuffer, 0, width0, x0, y0, width0, height0, true, true, 0, -1, true );
        	}
        	else
        	{
            		int maxX = x0 + width0;
            		int maxY = y0 + height0;
            		for( int j = x0; j < maxX; j += 16 )
                		for( int k = y0; k < maxY; k += 16 )
                    		drawRgbTransformed( g, fillBuffer, 0, 16, j, k, 16, 16, true, true, 0, -1, true );
        	}

	        setClipRect( g, clipX, clipY, clipW, clipH );
	}
    }
    
    /**
     * Only the low 24 bits of each color are used. Direction 4 runs right to left, 8 left to
     * right, 16 bottom to top and 32 top to bottom, each starting at startColor. Other directions
     * draw nothing.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction)
    {
	    int r = (startColor >> 16) & 0xFF;
	    int greenStart = (startColor >> 8) & 0xFF;
	    int b = startColor & 0xFF;
	    int rr = (endColor >> 16) & 0xFF;
	    int gg = (endColor >> 8) & 0xFF;
	    int bb = endColor & 0xFF;
	    int difR = rr - r;
	    int difG = gg - greenStart;
	    int difB = bb - b;
	    int xr = (x + width) - 1;
	    int yb = (y + height) - 1;
	    int cR = r << 16;
	    int cG = greenStart << 16;
	    int cB = b << 16;
	    if( direction == 4 )
	    {
		    int stepR = (difR << 16) / (xr - x);
		    int stepG = (difG << 16) / (xr - x);
		    int stepB = (difB << 16) / (xr - x);
		    for( int i = xr; i >= x; i-- )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, i, y, i, yb);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
	    else if( direction == 8 )
	    {
		    int stepR = (difR << 16) / (xr - x);
		    int stepG = (difG << 16) / (xr - x);
		    int stepB = (difB << 16) / (xr - x);
		    for( int i = x; i <= xr; i++ )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, i, y, i, yb);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
	    else if( direction == 16 )
	    {
		    int stepR = (difR << 16) / (yb - y);
		    int stepG = (difG << 16) / (yb - y);
		    int stepB = (difB << 16) / (yb - y);
		    for( int i = yb; i >= y; i-- )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, x, i, xr, i);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
	    else if( direction == 32 )
	    {
		    int stepR = (difR << 16) / (yb - y);
		    int stepG = (difG << 16) / (yb - y);
		    int stepB = (difB << 16) / (yb - y);
		    for( int i = y; i <= yb; i++ )
		    {
			    setRgbColor(g, cR >> 16, cG >> 16, cB >> 16);
			    drawLine(g, x, i, xr, i);
			    cR += stepR;
			    cG += stepG;
			    cB += stepB;
		    }
	    }
    }
}
