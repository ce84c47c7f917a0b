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

final class World extends Canvas implements GameConstants, Runnable {
    private static LabelItem textFont;
    private static LabelItem bgLayer;
    private static LabelItem fgLayer;
    public static LabelItem[] sprites;
    private static Image bufferImage;
    private static Image bufferImageAlt;
    private static Graphics canvasGraphics;
    private long lastFrameTime;
    private static int titleY;
    private static Image backBuffer;

    private static Graphics backBufferGraphics;
    public static int screenId;
    private static int lastDirection;
    public static int actionCode;
    private static long frameStartTime;
    public static long elapsedTime;
    private static boolean running;
    public static boolean dirty2;
    private static int animTick;
    public static int scrollX;
    public static int scrollY;
    public static int levelIndex;

    public static int menuIndex2;

    private static int cursorX;
    private static int cursorY;
    private static int focusX;
    private static int focusY;
    public static int coinCount;

    public static int ammo;
    public static int coins;
    public static int frame;
    private static int scrollSpeed;
    private static int hoverIndex;
    private static boolean cameraReset;
    public static int[] cameraBounds;
    private static int inputMode;
    public static int inputFlagB;
    public static int altLockFlags;
    private static boolean soundOn;
    public static Actor currentTarget;

    public static Actor focusTarget;

    private static int[] enemyBuffer;
    private static int activeSlot;
    private static boolean dialogOpen;
    private static LabelItem currentPanel;
    private static boolean needsRepaint;
    private static int[] hitAreaBounds;
    private static long timeoutMs;
    private static LabelItem backdrop;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static long fadeStart;
    static int[] difficultyTable;
    public static int currentZone;

    private static int[] pageCounts;
    public static boolean inMenu;
    private static boolean debugMode;
    static int currentLevel2;
    private static int messageTimer;
    private static String levelName;
    public static int[][] gridData;
    public static int gridIndex;
    private static int flagBits;
    private static byte flags;
    public static int[] counters;
    private static int[] optionIds;
    private static int[][] formationTable;
    private static int[][] slotValues;

    private static final int[] levelThresholds;

    public static boolean dirty;
    public static long lastKeyTime;
    public static long elapsedMs;
    private static boolean finished;
    private static int subPhase;
    private static int subPhaseAlt;
    private static int[] unitTypes;
    private static Actor[] uiItems;
    public static int elapsedSeconds;
    private static int bonusCount;
    public static int cursorRow;
    private static int[][] moveTable;
    private static int[][] dialogTable;
    private static int[][] moveTableShort;
    private static int lastCommand;
    private static boolean stunned;
    private static boolean pauseRequested;
    public static boolean gameOver;
    private static int difficulty;
    private static int retryCount;
    public static int bossHp;
    public static int bossPhase;
    private static Actor hudPanel;
    private static Actor healthBarSprite;
    public static byte soundVolume;
    public static byte hideTimeout;
    private static byte defaultSpeed;
    private static byte dangerTimeout;
    public static boolean hasTarget;
    public static int fadeTimer;
    public static String popupText;
    public static int menuIndex;
    public static boolean redrawPending;
    private static boolean hintShown;
    private static boolean hintPending;
    private static Actor bonusPanel;
    public static int fxTimer;
    private static int bgOffset;
    public static int score;
    public static int scoreY;
    private static byte[] animSeq;
    private static byte[] animSeqAlt;
    private static Image bufferImage2;
    private static Graphics bufferGraphics;
    private static boolean bufferReady;
    private static int uiX;
    private static int uiY;
    private static int uiW;
    private static int uiH;
    private static boolean drawEnabled;
    public static Actor firstActor;
    public static Actor focusActor;
    public static Actor levelMenu;
    public static Actor pauseMenu;
    public static Actor gameOverMenu;
    public static int maxActors;
    public static Actor[] actorPool;
    public static int activeActors;
    public static Actor[] effectPool;
    public static int effectCount;
    private static int[] effectTimers;
    private static int freeSlotCount;
    private static int maxSprites;
    private static Actor[] pendingObjects;
    private static int pendingCount;
    public static byte[] savedActorState;
    public static byte[] savedActorFlags;
    private static short[] frameOffsets;
    private static byte[] frameData;
    private static String[] levelNames;
    private static int[] levelUnlocked;
    private static int hitCounter;
    private static int mapHeight;

    private static int comboCount;
    private static int mapPixelHeight;
    private static byte[] backTileIds;
    private static byte[] backTileFlagsData;
    private static byte[] mapData;
    private static byte[] collisionData;
    private static byte[] frontTileFlags;
    private static int backStride;
    private static int mapHeightTiles;
    private static int frontStride;
    public static int soundVolume2;
    private static final String[] levelFileNames;
    private static int[] sinTable;
    private static String[][] dialogLines;
    private static byte[][] dialogData;
    private static short[][] dialogOffsets;
    private static int dialogLineCount;
    private static int dialogIndex;
    private static int dialogSpeed;
    private static boolean dialogActive;
    private static byte[][][] actorScripts;
    private static short[] layerOffsets;
    private static short[] layerWidths;
    private static int[][] scriptOffsets;
    private static boolean isDirty;
    private static boolean layerVisible;
    private static boolean isLoaded;
    private static boolean isFading;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellCost;
    public static Actor dialogActor;
    static byte[] saveData;
    private static int flags2;
    private static int heldKeys;
    private static int inputMax;
    private static int edgeMask;
    private static int keyRepeatCount;
    static int keyState;
    private static int heldCopy;
    private static int releasedMask;
    private static int heldPrev;
    private static int heldFrames;
    private static boolean touchActive;
    private static boolean pointerDown;
    private static boolean keyLocked;
    public static boolean fireRequested;
    public static boolean flashOn;
    private static int[] pageSizes;
    private static int pageIndexStart;
    private static int canvasHeight2;
    private static String bodyText;
    private static int lineCount;
    private static int saveCount;
    private static int bufferBaseHeight;
    private static int bufferHeight;
    private static Image backgroundImage;
    private static Graphics backgroundGfx;
    private static boolean bufferReady2;
    private static int[] lineStarts;
    private static int lineTotal;
    private static String[] mimeTypes;
    private static int[] loopScreens;
    private static int[] soundChannelIds;
    private static Player currentPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static int[] soundLengths;
    private static boolean soundLooping;
    private static boolean soundEnabledA;
    private static boolean loopOnly;
    private static int currentTrack;
    private static int activeTrack;
    private static int nextTrack;
    private static int maxTracks;
    private static final byte[] trackKinds;

    private static byte[] keyMap2;
    private static Actor trackPlayer;
    private static boolean trackPlaying;
    private static boolean trackLoop;
    public static int lastSaveSlot;
    private static int itemIndex;
    private static int itemTotal;
    private static String[] itemText;
    private static int[] itemKind;
    public static int currentLevel;
    private static int cacheCount;

    private static int cacheHead;
    public static Graphics screenGraphics = null;
    private static Graphics offscreenGraphics = null;
    static int canvasWidth = 128;
    static int canvasHeight = 160;
    private static Display display;
    private static MIDlet midlet;
    private static long startTime;
    static World instance;
    private static Hashtable keyMap;
    private static Hashtable keyMapAlt;
    /**
     * These levels are quarter steps of 256: 64, 128, 192 and 256.
     */
    private static int alphaLevel = 256;
    private static Random random;
    private static int gammaLevel = 256;
    private static int quarterLevel = 64;
    private static int halfLevel = 128;
    private static int threeQuarterLevel = 192;
    private static int fullLevel = 256;
    private static int maxIndex = 804;
    private static String archiveName;
    private static InputStream archiveStream;
    private static int archiveMode;
    private static byte[] archiveBytes;
    private static int archivePos;
    private static int bytesRead;

    private static short pendingCode;
    private static int[] codeTable;

    private static short pendingFlags;
    private static short[] flagTable;

    private static int frameCounter;

    private static int frameLimit;
    private static boolean frameSkipped;

    private static byte[] scratchBuffer;

    private static int bytesRead2 = 0;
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
        titleY = 83;
        // The back buffer is created when the class loads, before any World exists, at the same
        // 128x160 size as the default canvasWidth and canvasHeight.
        backBufferGraphics = (backBuffer = Image.createImage(128, 160)).getGraphics();
        animTick = 0;
        cameraBounds = new int[4];
        inputMode = 1;
        inputFlagB = 2;
        altLockFlags = 4;
        soundOn = false;
        enemyBuffer = new int[500];
        activeSlot = -1;
        hitAreaBounds = new int[3];
        timeoutMs = 0L;
        fadeIn = false;
        fadeOut = false;
        fadeStart = 0L;
        // Of the nine entries, indices 0 to 2 hold 0 and indices 3 to 8 hold 1.
        difficultyTable = new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1 };
        int[] zoneOffsets = { 0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1,
                55, 57, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        pageCounts = new int[3];
        debugMode = false;
        currentLevel2 = -1;
        messageTimer = 0;
        levelName = null;
        flagBits = 0;
        flags = 0;
        counters = new int[6];
        optionIds = new int[] { 92, 93, 94 };
        formationTable = new int[][] { { 95, 97, 101 }, { 95, 97, 99 }, { 95, 97, 101 }, { 95, 97, 99 },
                { 95, 97, 101 }, { 95, 97, 99 } };
        // Both tables have six rows, so the same row index serves each.
        slotValues = new int[][] { { 20, 170, 5 }, { 41, 135, 2 }, { 30, 450, 6 }, { 37, 330, 5 }, { 20, 300, 6 },
                { 7, 180, 13 } };
        levelThresholds = new int[] { 200, 300, 500 };
        int[] thresholdsA = { 50, 100, 150 };
        int[] thresholdsB = { 150, 200, 300 };
        int[] thresholdsC = { 100, 150, 200 };
        int[] thresholdsD = { 50, 100, 150 };
        elapsedMs = -1L;
        finished = false;
        subPhase = 0;
        subPhaseAlt = 0;
        int[] unitFlags = { 1, 1, 1, 0, 0, 0, 0 };
        unitTypes = new int[] { 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        uiItems = new Actor[4];
        elapsedSeconds = 1;
        bonusCount = 0;
        // dialogTable and moveTable are one shared array object, so a change made through either
        // name is seen through the other.
        dialogTable = moveTable = new int[][] { { 67, 91, 4, 5, 28 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 },
                { 9 }, { 2, 91, 4, 5, 28 }, { 29, 30, 31 }, { 14, 15 }, { 67, 91, 4, 5, 28, 64 },
                { 2, 91, 4, 5, 28, 64 }, { 62, 61, 63, 6 }, { 1, 3, 103 }, { 112, 113, 114, 115 } };
        // This table has the same eleven rows as moveTable, minus the trailing entries. Row 0 is
        // {67, 91, 4, 5} here against {67, 91, 4, 5, 28} there, and rows 6 and 7 are empty here.
        moveTableShort = new int[][] { { 67, 91, 4, 5 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 }, { 9 },
                { 2, 91, 4, 5 }, { 29, 30, 31 }, { 14, 15 }, new int[0], new int[0], { 62, 61, 63, 6 },
                { 1, 3, 103 }, { 112, 113, 114, 115 } };
        lastCommand = -1;
        stunned = false;
        pauseRequested = false;
        gameOver = false;
        difficulty = 1;
        retryCount = 0;
        soundVolume = 60;
        hideTimeout = 44;
        defaultSpeed = 60;
        dangerTimeout = 44;
        animSeq = new byte[] { 0, 3, 0, 3, 1, 4, 0, 3, 2, 3, 2, 3, 2, 3 };
        animSeqAlt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        drawEnabled = true;
        maxActors = 300;
        // The pool size is written here as a literal, while effectPool, effectTimers and the
        // saved-state arrays use maxActors. All of them must stay at the same length.
        actorPool = new Actor[300];
        effectPool = new Actor[maxActors];
        effectTimers = new int[maxActors];
        freeSlotCount = 0;
        maxSprites = 10;
        // The 10 entries here match maxSprites, which is also written as a literal.
        pendingObjects = new Actor[10];
        // The buffer holds 14 bytes per actor slot, so 300 slots take 4200 bytes. savedActorFlags
        // keeps one byte per slot.
        savedActorState = new byte[maxActors * 14];
        savedActorFlags = new byte[maxActors];
        levelNames = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
        levelUnlocked = new int[30];
        levelFileNames = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
        // The three dialog arrays run in parallel, with 9 slots each indexed the same way.
        dialogLines = new String[9][];
        dialogData = new byte[9][];
        dialogOffsets = new short[9][];
        dialogLineCount = 5;
        dialogIndex = 0;
        dialogSpeed = 6;
        dialogActive = false;
        isFading = false;
        cellY = new int[] { 6, 2, 2, 0, 2, 2, 4, 4 };
        cellCost = new int[] { 39, 42, 45, 48, 51, 54, 57, 60, 63, 66 };
        saveData = new byte[512];
        int[] sizeParams = { 2, 1, 1, 32 };
        touchActive = false;
        int[] limitParams = { 1024, 2, 2, 1024 };
        pointerDown = false;
        keyLocked = false;
        fireRequested = false;
        flashOn = false;
        pageSizes = new int[] { 0, 6, 8, 13 };
        lineCount = -1;
        saveCount = 2;
        lineStarts = new int[400];
        boolean[] trackEnabled = { false, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true };
        // The order of entries here fixes the index that selects each MIME type.
        mimeTypes = new String[] { "audio/x-wav", "audio/midi", "audio/amr", "audio/mp3" };
        loopScreens = new int[] { 0, 8, 16, 17, 18, 9, 10, 11, 12, 13, 14, 15, 19, 20 };
        soundChannelIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
        // soundStreams, soundLengths, trackKinds and the local trackEnabled all have 21 entries,
        // one per track index. They must grow together.
        soundStreams = new ByteArrayInputStream[21];
        soundLengths = new int[21];
        soundLooping = false;
        soundEnabledA = true;
        loopOnly = true;
        activeTrack = -1;
        nextTrack = -1;
        maxTracks = 6;
        trackKinds = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 4, 2, 3, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2 };
        keyMap2 = new byte[] { 1, 2, 3, 4, 5 };
        trackPlaying = true;
        trackLoop = false;
        itemText = new String[15];
        itemKind = new int[15];
        cacheCount = 0;
    }

    /**
     * Playback state comes from Background, not from the player fields kept here.
     */
    private static boolean isPlaying() {
        return Background.isActive();
    }

    /**
     * The MIDlet and the Display arrive as Object and are cast here. Passing any other type throws
     * ClassCastException.
     */
    World(Object midletObject, Object displayObject) {
        // instance is set first, so static code can reach this canvas from the start. A second
        // construction replaces the reference.
        instance = this;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        World canvas = this;
        // Full-screen mode is set before the canvas is made current. When display is null the
        // canvas is never shown from here.
        canvas.setFullScreenMode(true);
        if (display != null && display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }

        // key codes mapped to game actions
        keyMapAlt = new Hashtable();
        // Keys 48 to 57, 42 and 35 are the Canvas codes for the keypad digits, star and pound.
        // Each maps to an action number.
        keyMap = new Hashtable();
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(21), new Integer(18));
        keyMap.put(new Integer(22), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        // keyMapAlt is a separate table from keyMap, so the two can use the same number for
        // different keys.
        keyMapAlt.put(new Integer(20), new Integer(5));
        keyMapAlt.put(new Integer(1), new Integer(1));
        keyMapAlt.put(new Integer(6), new Integer(2));
        keyMapAlt.put(new Integer(2), new Integer(3));
        keyMapAlt.put(new Integer(5), new Integer(4));
        startTime = System.currentTimeMillis();
        running = false;
        long now = System.currentTimeMillis();
        // random is static and survives a second construction, so it is reseeded from the clock
        // instead of being replaced.
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }

        screenId = 0;
        lastDirection = -1;
        actionCode = 0;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Sound is stopped whenever the canvas is hidden, whether or not a track is playing.
     */
    public final void hideNotify() {
        if (currentTrack >= 0 && currentPlayer != null && isTrackPlaying()) {
            int track = currentTrack;
            stopSound();
        }

        stopSound();

    }

    /**
     * When the canvas is shown again, this restores cursor, timing, key and repaint state for the
     * current screen.
     */
    public final void showNotify() {
        if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32) {
            // Returning to screen 8, 17 or 21 switches to screen 14, puts the cursor on row 0 and
            // flags a redraw.
            if (screenId == 8 || screenId == 17 || screenId == 21) {
                cursorRow = 0;
                setScreen(14);
                redrawPending = true;
            }
        }

        // This test reads screenId after any switch above, so a redirect to 14 also gets the
        // URL-SUPPORT handling.
        if (screenId == 14 || screenId == 12) {
            cursorRow = screenId == 12 ? 0 : 1;
            String s = null;
            // getAppProperty returns null when the descriptor lacks the key. A missing value and
            // the value "0" are treated alike and keep the cursor on the first row.
            if ((s = instance.midlet.getAppProperty("URL-SUPPORT")) == null || s.equals("0")) {
                cursorRow = 0;
            }

            dialogIndex = 0;
        }

        // These checks run after the URL-SUPPORT reset, so a match here sets cursorRow back to 1
        // even when the property forced it to 0.
        if ((lastCommand == 7 || lastCommand == 11 || lastCommand == 0 || lastCommand == 63) && dialogOpen) {
            cursorRow = 1;
        }

        // This is the last write to cursorRow in this method, so it overrides every earlier
        // choice.
        if (screenId == 34 || screenId == 11 || lastCommand == 7) {
            cursorRow = 1;
        }

        // The frame clock restarts at show time. The key lock is cleared before the held key state
        // is reset.
        frameStartTime = System.currentTimeMillis();
        keyLocked = false;
        resetKeys();
        // Every screen except 41 is flagged for a full repaint on return.
        if (screenId != 41) {
            needsRepaint = true;
        } else {
            needsRepaint = false;
        }
    }
}
