import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the whole game as a state machine on screenId. Each paint call is one frame: it
 * draws into backBuffer, rolls the key state over, sleeps for the rest of the frame time and then
 * copies the buffer to the screen.
 */
final class World extends Canvas implements GameConstants, Runnable {
    private static Sprite textFont;
    public static Sprite[] sprites;
    private static Graphics canvasGraphics;
    private long lastFrameTime;
    private static int titleY;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    public static int screenId;
    private static int lastDirection;
    public static int actionCode;
    public static long lastTime;
    public static boolean dirty2;
    private static int animTick;
    public static int frame;
    public static int currentTile;
    public static int inputFlagB;
    public static int altLockFlags;
    public static int fxTimer;
    public static int scrollX;
    public static int scrollY;
    public static int[] statTable;
    public static int menuIndex2;
    public static int elapsedTime;
    public static Actor currentTarget;
    public static Actor focusTarget;
    private static boolean dialogOpen;
    private static Sprite currentPanel;
    private static boolean needsRepaint;
    private static int[] hitAreaBounds;
    private static long timeoutMs;
    private static Sprite backdrop;
    private static long fadeStart;
    static int[] scoreTable;
    public static int currentZone;
    private static int[] pageCounts;
    public static boolean gameOver;
    static int coins;
    public static int[][] levelData;
    public static int levelIndex;
    private static int flagBits;
    private static byte flags;
    public static boolean dirty;
    public static long elapsedMs;
    private static int remainingRewards;
    private static int rewardIndex;
    public static int elapsedSeconds;
    private static int bonusCount;
    public static int cursorRow;
    private static int[][] moveTable;
    private static int[][] dialogTable;
    private static int[][] moveTableShort;
    public static boolean inMenu;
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
    public static String statusText;
    public static boolean redrawPending;
    public static int score;
    private static int bgOffset;
    public static int ammo;
    public static Actor firstActor;
    public static Actor focusActor;
    private static short[] frameOffsets;
    private static int[] sinTable;
    private static int dialogIndex;
    private static boolean skippable;
    private static boolean layerVisible;
    static byte[] saveData;
    private static int flags2;
    private static int heldKeys;
    private static int inputMax;
    private static int releasedMask;
    private static int keyRepeatCount;
    static int keyState;
    private static int heldCopy;
    private static int keyHeldMask;
    private static int heldPrev;
    private static int heldFrames;
    private static int[] pageSizes;
    private static int pageIndexStart;
    private static String popupText;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static int activeTrack;
    private static int nextTrack;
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
    private static int stageTimer;
    public static Graphics screenGraphics = null;
    private static MIDlet midlet;
    private static InputStream archiveStream;
    private static int bytesRead;
    private static int bytesRead2 = 0;

    /**
     * One frame for the current screen. actionCode is incremented on every call, and screens use
     * it as a step counter. The loading screens run one load step per value of actionCode, and
     * blinking text tests actionCode % 10.
     */
    public final void paint(Graphics graphics) {
        try {
            // All drawing in this frame goes to the back buffer, both through canvasGraphics and
            // through Actor.graphics.
            Graphics aG1 = backBufferGraphics;
            canvasGraphics = aG1;
            Actor.graphics = aG1;
            actionCode++;
            // nextTrack is a countdown in frames. activeTrack, where -1 means nothing is pending,
            // is played once the countdown reaches zero.
            if(nextTrack > 0) {
                nextTrack--;
            }
            // On screen 14 the pending track is dropped without being played, but it is still
            // cleared.
            if (activeTrack != -1 && nextTrack == 0){
                if (screenId != 14){
                    playSound(activeTrack);
                }
                activeTrack = -1;
            }
            switch(screenId)
            {
            case 0: // '\0'
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                fillRect(canvasGraphics, 0, 0, 128, 160);
                try
                {
                    if(currentPanel == null)
                        openArchive("/5");
                    currentPanel = loadFont(29);
                    currentPanel.initSlot(0, 0, -1, -1);
                    currentPanel.setOrigin(null,0, 0);
                    resetStream();
                }
                catch(Exception exception) { }
                if(dirty2)
                {
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                }
                currentPanel.drawSprite(canvasGraphics, 0, 64, 80, 0, 0, 0);
                // Zero means unset, so the splash start time is taken only once.
                if(timeoutMs == 0L)
                    timeoutMs = System.currentTimeMillis();
                setScreen(1);
                break;

            case 1: // '\001'
                canvasGraphics.setClip(0, 0, 128, 160);
                cursorRow = 0;
                if(dirty2)
                {
                    // dirty2 backdates the start by 2000 ms, so only about one more second of the
                    // 3000 ms wait remains.
                    timeoutMs = System.currentTimeMillis() - 2000L;
                    setScreen(1);
                }
                canvasGraphics.setColor(0);
                fillRect(canvasGraphics, 0, 0, 128, 160);
                currentPanel.drawSprite(canvasGraphics, 0, 64, 80, 0, 0, 0);
                if(needsRepaint)
                    needsRepaint = false;
                screenGraphics = canvasGraphics;
                // The loading work is spread over frames: frame 1 loads the font from "/2", frame
                // 2 loads string table 0, and from frame 4 the screen waits for the timeout.
                if(actionCode == 1)
                {
                    String bgData = "/2";
                    sprites = new Sprite[30];
                    openArchive(bgData);
                    seekPosition(0);
                    // bytesRead2 is zeroed so that only what readValue leaves in it is added to
                    // bytesRead.
                    bytesRead2 = 0;
                    Object data = readValue(archiveStream);
                    bytesRead += bytesRead2;
                    frameOffsets = (short[])data;
                    textFont = loadFont(1);
                    textFont.setData(frameOffsets);
                    textFont.fontColor = 1;
                    if(textFont != null)
                    {
                        for(int k = 0; k < textFont.count; k++)
                            textFont.initSlot(k, 0, -1, -1);

                        textFont.finishLoad(true);
                    }
                    resetStream();
                } else if(actionCode == 2)
                {
                    loadStringTable(0);
                } else if(actionCode != 3)
                    if(actionCode >= 4 && !dirty2 && System.currentTimeMillis() - timeoutMs > 3000L)
                        setScreen(26);
                System.gc();
                break;

            case 2: // '\002'
                // Plays sound 0 once, at least 1000 ms after fadeStart was set by screen 7.
                // Clearing fadeStart lets screen 7 arm it again.
                if(screenId == 2 && lastDirection == 7 && System.currentTimeMillis() - fadeStart >= 1000L)
                {
                    playSound(0);
                    fadeStart = 0L;
                }
                if(dirty2)
                    needsRepaint = true;
                if(!dialogOpen)
                {
                    if(needsRepaint)
                    {
                        // Marks the hit area as empty before the menu is drawn again.
                        hitAreaBounds[0] = -1;
                        hitAreaBounds[1] = hitAreaBounds[2] = 0;
                        if(lastDirection != 35)
                            drawFrame(1);
                        else
                            backdrop.drawSprite(canvasGraphics, 1, 64, 80, 0, 0, 0);

                        textFont.setStyle(0);
                        int c = bonusCount;
                        int j;
                        // Vertical position of the menu depends on bonusCount: 2 gives 50, 4 gives
                        // 80, 0, 3, 6 and 7 give 60, and anything else gives 70.
                        if(bonusCount == 2)
                            j = 50;
                        else
                        if(bonusCount == 4)
                            j = 80;
                        else
                        if(bonusCount == 0 || bonusCount == 3 || bonusCount == 6 || bonusCount == 7)
                            j = 60;
                        else
                            j = 70;
                        refreshMenu(c, 64, j);
                        textFont.setStyle(0);
                        needsRepaint = false;
                    }
                    // Any of these key masks forces a redraw on the next frame.
                    if(isKeyHeld(16388) || isKeyHeld(33024) || isKeyHeld(32) || isKeyHeld(0x20000) || isKeyHeld(0x40000) || isKeyHeld(0x10000))
                        needsRepaint = true;
                }
                if(dialogOpen)
                    handleInput();
                else
                {
                    // This is the smaller of pageCounts[elapsedSeconds] and the start of the next
                    // page. For the paged menu (bonusCount 2) the start of this page is then
                    // subtracted to get its entry count. For example, page starts 4 and 8 with a
                    // total of 6 give 6 - 4 = 2 entries. Other menus use the length of their
                    // dialogTable row.
                    int menuLimit = pageCounts[elapsedSeconds] - 1 >= pageSizes[pageIndexStart + 1] ? pageSizes[pageIndexStart + 1] : pageCounts[elapsedSeconds];
                    if(bonusCount == 2)
                        menuLimit -= pageSizes[pageIndexStart];
                    else
                        menuLimit = dialogTable[bonusCount].length;
                    moveCursor(menuLimit);
                }
                handleMenuInput(bonusCount);
                break;

            case 5: // '\005'
                if(needsRepaint)
                {
                    needsRepaint = false;
                    // Leaving lastDirection as 14 draws the frame with -1 instead of 1.
                    drawFrame(lastDirection == 14 ? -1 : 1);
                    resetMenuItem(999, 64, 70);
                    textFont.setStyle(3);
                    textFont.drawText(canvasGraphics, getString(0, 5), 64, 15, 17);
                    textFont.setStyle(3);
                    int i = textFont.getHeight();
                    textFont.fontColor = 2;
                    textFont.drawTextAt(canvasGraphics, getString(0, 32 + cursorRow), 64, 88, 3);
                    textFont.fontColor = i;
                    textFont.drawTextAt(canvasGraphics, new StringBuffer().append(cursorRow + 1).append(" / ").append(12).toString(), 64, 155, 33);
                    textFont.setStyle(0);
                    drawSoftKeys(getString(0, 17), null);
                }
                if(isKeyHeld(8256) || isKeyHeld(4112) || isKeyHeld(0x20000))
                    needsRepaint = true;
                if(isKeyHeld(8256))
                {
                    // Pages wrap from 11 back to 0. The counter below shows cursorRow + 1 out of
                    // 12.
                    cursorRow = ++cursorRow % 12;
                    playSound(16);
                } else
                if(isKeyHeld(4112))
                {
                    // Going up from page 0 wraps to page 11.
                    cursorRow = cursorRow <= 0 ? 11 : cursorRow - 1;
                    playSound(16);
                }
                if(isKeyHeld(0x20000))
                {
                    // Returning restores the cursor and dialogIndex saved in difficulty and
                    // retryCount.
                    setScreen(lastDirection);
                    playSound(18);
                    cursorRow = difficulty;
                    dialogIndex = retryCount;
                }
                break;

            case 6: // '\006'
            case 20: // '\024'
                drawScreen();
                break;

            case 7: // '\007'
            {
                Background.draw(canvasGraphics);
                int i = 0;
                // Maps the first matching key mask, in this order, to a code for
                // Background.tryEnter. The code is 0 when no key matches.
                if(isKeyHeld(16388))
                    i = 21;
                else
                if(isKeyHeld(33024))
                    i = 32;
                else
                if(isKeyHeld(4112))
                    i = 23;
                else
                if(isKeyHeld(8256))
                    i = 24;
                else
                if(isKeyHeld(0x20000))
                    i = 26;
                else
                if(isKeyHeld(0x50020))
                    i = 25;
                if(Background.tryEnter(i))
                {
                    // fadeStart is only set if it is unset, so the delay before sound 0 on screen
                    // 2 counts from the first entry.
                    if(fadeStart == 0L)
                        fadeStart = System.currentTimeMillis();
                    setScreen(2);
                }
                break;
            }

            case 8: // '\b'
                updateGame();
                break;

            case 9: // '\t'
                drawResultScreen();
                // Continues only once loadLevelStep reports the level ready for this actionCode
                // and a confirm key is held.
                if(loadLevelStep(actionCode) && isKeyHeld(65568))
                {
                    playSound(17);
                    writeByte(saveData, 6, 1);
                    // Byte 19 + elapsedSeconds keeps currentZone in the high nibble and its low
                    // nibble unchanged. For example, zone 3 with low nibble 5 gives 0x35. Screen
                    // 32 reads the low nibble back as a page count.
                    writeByte(saveData, 19 + elapsedSeconds, currentZone << 4 | readByte(saveData, 19 + elapsedSeconds) & 0xf);
                    saveGame(true);
                    writeShort(saveData, 22, (short)0);
                    // Restores the starting values before the level begins. speedTable[1] must
                    // follow soundVolume, because screen 39 later rescales it by the ratio of
                    // volumes.
                    soundVolume = defaultSpeed;
                    hideTimeout = dangerTimeout;
                    score = bgOffset;
                    Actor.speedTable[1] = soundVolume;
                    resetCamera();
                    setupHud();
                    bossPhase = 100;
                    bossHp = 0;
                    stageTimer = 0;
                    setScreen(8);
                    setupDisplay(currentZone);
                    // Zone 5 uses fixed stage values of 3; other zones look theirs up by
                    // elapsedSeconds.
                    if(currentZone == 5)
                    {
                        Actor.stageValueA = 3;
                        Actor.stageValueB = 3;
                    } else
                    {
                        Actor.stageValueA = Actor.stageValuesA[elapsedSeconds];
                        Actor.stageValueB = Actor.stageValuesB[elapsedSeconds];
                    }
                    releaseImages();
                    popupText = null;
                }
                System.gc();
                break;

            case 12: // '\f'
            case 13: // '\r'
                drawMenu();
                break;

            case 14: // '\016'
                // Marks a track as playing so that screen 21 stops the sound when it next redraws.
                trackPlaying = true;
                if(!dialogOpen)
                {
                    if(dirty2)
                        needsRepaint = true;
                    if(needsRepaint)
                    {
                        drawFrame(-1);
                        textFont.setStyle(0);
                        refreshMenu(1, 64, 15);
                        needsRepaint = false;
                    }
                    if(isKeyHeld(16388) || isKeyHeld(33024) || isKeyHeld(32) || isKeyHeld(0x20000) || isKeyHeld(0x40000) || isKeyHeld(0x10000))
                        needsRepaint = true;
                }
                if(dialogOpen)
                    handleInput();
                // actionCode restarts from 0 on any frame where a key was held.
                if(heldKeys != 0)
                    actionCode = 0;
                if(!dialogOpen)
                {
                    moveCursor(dialogTable[1].length);
                }
                handleMenuInput(1);
                break;

            case 15: // '\017'
                updateLevel();
                break;

            case 18: // '\022'
                if(dirty2)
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
                        backdrop = loadFont(0);
                        backdrop.initSlot(0, 0, -1, -1);
                        backdrop.setOrigin(null, 0, 0);
                        resetStream();
                    }
                }
                catch(Exception exception1)
                {
                    exception1.toString();
                }
                backdrop.drawSprite(canvasGraphics, 0, 64, 80, 0, 0, 0);
                textFont.setStyle(3);
                // The prompt is visible on 4 of every 10 frames, when actionCode % 10 is 6 to 9.
                if(actionCode % 10 > 5)
                    textFont.drawText(canvasGraphics, getString(0, 8), 64, 132, 17);
                if(isKeyHeld(65568))
                {
                    playSound(17);
                    setScreen(2);
                }
                break;

            case 19: // '\023'
                textFont.setStyle(0);
                if(actionCode % 10 < 5)
                    textFont.drawTextAt(canvasGraphics, getString(0, 55), 64, 120, 17);
                drawSoftKeys(getString(0, 17), getString(0, 16));
                if(isKeyHeld(0x50020))
                {
                    // A page can be opened only if its start index is below the total count.
                    // pageIndexStart and bonusCount 2 then make screen 2 show that page.
                    if(pageSizes[cursorRow] < pageCounts[elapsedSeconds])
                    {
                        pageIndexStart = cursorRow;
                        cursorRow = 0;
                        setScreen(2);
                        bonusCount = 2;
                    }
                } else
                if(isKeyHeld(0x20000))
                    setScreen(2);
                else
                if(isKeyHeld(4112) && cursorRow > 0)
                    cursorRow--;
                else
                if(isKeyHeld(8256) && cursorRow < 2 && pageCounts[elapsedSeconds] > pageSizes[cursorRow + 1])
                    cursorRow++;
                break;

            case 21: // '\025'
                if(isKeyHeld(0x20000) || isKeyHeld(0x50020))
                    needsRepaint = true;
                if(needsRepaint)
                {
                    needsRepaint = false;
                    canvasGraphics.setClip(0, 0, 128, 160);
                    // Stops the track started on screen 14 only once, before this screen first
                    // draws.
                    if(trackPlaying)
                    {
                        stopSound();
                        trackPlaying = false;
                    }
                    int i = 0;
                    int n = 0;
                    switch(lastSaveSlot)
                    {
                    case 0: // '\0'
                    case 4: // '\004'
                    case 5: // '\005'
                        i = textFont.measureText(itemText[0]);
                        // Places the text box so that its bottom leaves 18 px at the foot of the
                        // screen. For example, a text height of 40 gives a top at y 102.
                        n = 160 - i - 13 - 5;
                        canvasGraphics.setColor(0);
                        fillRect(canvasGraphics, 0, n - 3, 128, 160 - i);
                        drawSelectionBar(0, n - 1, 128, i + 4);
                        textFont.setStyle(3);
                        String s = itemText[0];
                        short[] lines = textFont.wrapLines(s, 124, false);
                        // cacheCount is the first visible line; three lines are shown at a time.
                        textFont.drawWrapped(canvasGraphics, s, lines, 64, n + (i >> 1), cacheCount, 3, 3, -1, false);
                        if(actionCode % 10 < 5)
                        {
                            int k = textFont.getStyle();
                            textFont.setStyle(0);
                            textFont.drawText(canvasGraphics, getString(0, 8), 64, 145, 17);
                            textFont.setStyle(k);
                        }
                        if(isKeyHeld(65568))
                        {
                            // lines[0] is used as the line count. A confirm either closes the box
                            // after the last page or scrolls by three lines.
                            if(cacheCount >= lines[0] - 3)
                            {
                                cacheCount = 0;
                                lastSaveSlot = -1;
                                if(lastSaveSlot == 5)
                                    setScreen(15);
                                else
                                    setScreen(8);
                            } else
                            {
                                if(cacheCount < lines[0] - 3)
                                    cacheCount = cacheCount + 3;
                                playSound(16);
                            }
                            needsRepaint = true;
                        }
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                        int l = 0;
                        paintBackground(canvasGraphics, 0, 0, 128, 160);
                        // For these slots, the item kind picks the portrait state. l is always 30
                        // - i, so for kind 1 posY = l + i - 4 is always 26.
                        i = textFont.measureText(itemText[itemIndex]);
                        if(itemKind[itemIndex] == 1)
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(34);
                            trackPlayer.posY = l + i - 4;
                            trackLoop = false;
                        }
                        else if(itemKind[itemIndex] == 2)
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(32);
                            trackPlayer.posY = 0;
                            trackLoop = false;
                        }
                        else if(itemKind[itemIndex] == 3)
                        {
                            l = 160 - i - 130;
                            trackPlayer.posY = 0;
                            trackPlayer.setState(33);
                            trackLoop = false;
                        }
                        else if(itemKind[itemIndex] == 4)
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(56);
                            trackPlayer.posY = 0;
                            trackLoop = false;
                        }
                        else if(itemKind[itemIndex] == 5)
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(57);
                            trackPlayer.posY = 0;
                            trackLoop = false;
                        }
                        else if(itemKind[itemIndex] == 6)
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(58);
                            trackPlayer.posY = 0;
                            trackLoop = false;
                        }
                        else if(itemKind[itemIndex] == 7)
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(59);
                            trackPlayer.posY = 0;
                            trackLoop = false;
                        }
                        else if(itemKind[itemIndex] == 8)
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(57);
                            trackPlayer.posY = 0;
                            // Only kind 8 sets trackLoop. This centres the text at x 64 instead of
                            // starting it at x 30 beside the portrait.
                            trackLoop = true;
                        } else
                        {
                            l = 160 - i - 130;
                            trackPlayer.setState(33);
                            trackPlayer.posY = 0;
                            trackLoop = false;
                        }
                        canvasGraphics.setColor(0);
                        fillRect(canvasGraphics, 0, 160 - i, 128, i);
                        drawSelectionBar(0, l, 128, i);
                        trackPlayer.draw(0, 0);
                        textFont.setStyle(3);
                        String s1 = itemText[itemIndex];
                        // Wraps at 85 px to leave room for the portrait on the left.
                        short[] lines1 = textFont.wrapLines(s1, 85, false);
                        if(!trackLoop)
                            textFont.drawWrapped(canvasGraphics, s1, lines1, 30, l + 8, cacheCount, 1, 20, -1, false);
                        else
                            textFont.drawWrapped(canvasGraphics, s1, lines1, 64, l + 8, cacheCount, 1, 5, -1, false);
                        if(actionCode % 10 < 5)
                        {
                            int i1 = textFont.getStyle();
                            textFont.setStyle(0);
                            textFont.setStyle(i1);
                        }
                        if(isKeyHeld(65568))
                        {
                            playSound(17);
                            // On the last line of an item, a confirm moves to the next item.
                            // Otherwise it scrolls by one line. itemIndex can reach itemTotal,
                            // which ends the sequence.
                            if(itemIndex < itemTotal && cacheCount >= lines1[0] - 1)
                            {
                                itemIndex++;
                                cacheCount = 0;
                            } else
                            if(cacheCount < lines1[0] - 1)
                                cacheCount++;
                            needsRepaint = true;
                        }
                        // A skippable sequence can be ended at once. itemIndex is set to itemTotal
                        // so the sequence counts as finished.
                        if(skippable && isKeyHeld(0x20000))
                        {
                            layerVisible = true;
                            itemIndex = itemTotal;
                            clearPending();
                            finishDialog();
                        } else
                        {
                            if(skippable)
                                drawSoftKeys(getString(0, 19), "");
                            // Stays on this screen until every item has been shown.
                            if(itemIndex != itemTotal)
                                break;
                            if(lastSaveSlot == 1)
                            {
                                // Finishing slot 1 in zone 6 resets the zone and returns to the
                                // main menu instead of the game.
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
                            if(lastSaveSlot == 3)
                            {
                                setScreen(15);
                                break;
                            }
                            if(skippable)
                                clearPending();
                            else
                            if(currentLevel >= 0)
                                startLevel(currentLevel);
                            else
                            if(Actor.current != null && Actor.current.type == 21 && Actor.current.phase == 0)
                                Actor.current.setState(0);
                        }
                        setScreen(8);
                        break;

                    default:
                        break;
                    }
                    redrawPending = true;
                }
                // The corner indicator blinks, drawn on 5 of every 10 frames. Otherwise its 8 by 8
                // area is cleared to black.
                if(actionCode % 10 < 5)
                    sprites[16].drawSpriteAt(canvasGraphics, 63, 0, 120, 3, 0, 0, 0);
                else
                {
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 119, 2, 8, 8);
                }
                if(isKeyHeld(0x40000))
                {
                    cursorRow = 0;
                    setScreen(14);
                }
                // Limits the icon to the 11 by 7 corner, then restores the full-screen clip for
                // later drawing.
                canvasGraphics.setClip(0, 153, 11, 7);
                sprites[16].drawSprite(canvasGraphics, 96, 11, 158, 0, 0, 0);
                sprites[16].drawSprite(canvasGraphics, 96, 11, 158, 0, 0, 0);
                canvasGraphics.setClip(0, 0, 128, 160);
                break;

            case 23: // '\027'
                // Drops the reference to the splash panel so that its image can be collected.
                if(currentPanel != null)
                    currentPanel = null;
                if(isKeyHeld(16388) || isKeyHeld(33024))
                    needsRepaint = true;
                if(needsRepaint)
                {
                    drawFrame(1);
                    moveCursor(dialogTable[5].length);
                    refreshMenu(5, 64, 90);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    textFont.setStyle(3);
                    textFont.drawTextAt(canvasGraphics, getString(0, 20), 64, 66, 3);
                    needsRepaint = false;
                }
                if(isKeyHeld(0x50020))
                {
                    // Row 0 turns sound, music and effects on; any other row turns them all off.
                    if(cursorRow == 0)
                    {
                        soundEnabled = true;
                        musicEnabled = true;
                        effectsEnabled = true;
                    } else
                    {
                        soundEnabled = false;
                        musicEnabled = false;
                        effectsEnabled = false;
                    }
                    setScreen(32);
                    // Restarts the step counter so that loading screen 32 runs its steps from the
                    // beginning.
                    actionCode = 0;
                }
                break;

            case 24: // '\030'
            case 25: // '\031'
                drawScreen();
                break;

            case 26: // '\032'
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                textFont.setStyle(3);
                // Each splash image restarts its 3000 ms timer on its first frame: actionCode 1
                // for the first image, 16 for the second, and 24 at the hand-off.
                if(actionCode == 1 || actionCode == 16 || actionCode == 24)
                {
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                    timeoutMs = System.currentTimeMillis();
                }
                if(dirty2)
                {
                    needsRepaint = true;
                    canvasGraphics.setColor(0);
                    timeoutMs = System.currentTimeMillis() - 1000L;
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                    // On a redraw request the boundary frames are stepped back one, so their setup
                    // runs again on the next frame.
                    if(actionCode == 1 || actionCode == 16 || actionCode == 24)
                        actionCode--;
                    if(actionCode < 16)
                    {
                        currentPanel.drawSprite(canvasGraphics, 1, 64, 80, 0, 0, 0);
                    } else if(actionCode < 24)
                    {
                        currentPanel.drawSprite(canvasGraphics, 2, 64, 80, 0, 0, 0);
                    }
                }
                if(actionCode < 16)
                {
                    if(actionCode == 1 || needsRepaint)
                    {
                        fillRect(canvasGraphics, 0, 0, 128, 160);
                        try
                        {
                            if(currentPanel == null)
                            {
                                openArchive("/5");
                                currentPanel = loadFont(29);
                                currentPanel.initSlot(0, 0, -1, -1);
                                currentPanel.setOrigin(null,0, 0);
                                resetStream();
                            }
                        }
                        catch(Exception exception2)
                        {
                            exception2.toString();
                        }
                        currentPanel.drawSprite(canvasGraphics, 1, 64, 80, 0, 0, 0);
                        needsRepaint = false;
                    }
                    // Frame 2 of the splash loads the sprites from "/6" and sets up the sprite
                    // cache behind the first image.
                    if(actionCode == 2)
                        try
                        {
                            openArchive("/6");
                            sprites[25] = loadFont(25);
                            sprites[25].prepareTiles(2);
                            resetStream();
                            Sprite.initCache(2, 10);
                            initSprites();
                        }
                        catch(Exception exception3)
                        {
                            exception3.toString();
                        }
                    // Hold the splash for at least three seconds
                    if(actionCode == 15 && System.currentTimeMillis() - timeoutMs < 3000L)
                        actionCode--;
                    break;
                }
                // From frame 24 the splash hands over to the sound choice on screen 23.
                if(actionCode >= 24 && !needsRepaint)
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
                // Holds the second image until 3000 ms have passed, the same way as the first.
                if(actionCode == 23 && System.currentTimeMillis() - timeoutMs < 3000L)
                    actionCode--;
                needsRepaint = false;
                break;

            case 27: // '\033'
                canvasGraphics.setClip(0, 0, 128, 160);
                canvasGraphics.setColor(0);
                fillRect(canvasGraphics, 0, 0, 128, 160);
                textFont.setStyle(3);
                textFont.drawTextAt(canvasGraphics, getString(0, 54), 64, 80, 3);
                drawSoftKeys("", getString(0, 16));
                if(isKeyHeld(0x40000))
                {
                    // When available, sets flag 512, writes flags2 to offset 15 of saveData and
                    // saves before leaving for screen 7. Otherwise it returns to the menu.
                    if(isAvailable())
                    {
                        setFlag(512);
                        writeInt(saveData, 15, flags2);
                        saveGame(true);
                        setScreen(7);
                        Background.showText("LOADING...", 0);
                        break;
                    }
                    setScreen(2);
                }
                break;

            case 30: // '\036'
            case 301:
            case 302:
                drawTitleScreen();
                break;

            case 32: // ' '
                try
                {
                    // Loading steps are keyed to actionCode: 2 reads the save, 3 grants unlocks, 4
                    // loads tables and menus, 8 loads sprites[16], 10 creates the portrait actor,
                    // and anything above 10 finishes.
                    if(actionCode == 2)
                    {
                        saveData[8] = 1;
                        saveGame(false);
                        elapsedSeconds = readByte(saveData, 8);
                        flags2 = readInt(saveData, 15);
                        flagBits = readInt(saveData, 10);
                        flags = readByte(saveData, 14);
                        // Each page count is the low nibble of its save byte plus one, so a zero
                        // byte gives 1.
                        pageCounts[0] = (readByte(saveData, 19) & 0xf) + 1;
                        pageCounts[1] = (readByte(saveData, 20) & 0xf) + 1;
                        pageCounts[2] = (readByte(saveData, 21) & 0xf) + 1;
                    } else
                    if(actionCode == 3)
                    {
                        // Each unlock is granted only while its flag is clear. Screen 41 uses the
                        // same rules, one reward at a time.
                        if(pageCounts[1] >= 6 && isFlagClear(32))
                            setFlag(32);
                        if(allFlagsSet(0) && isFlagClear(64))
                            setFlag(64);
                        if(allFlagsSet(1) && isFlagClear(128))
                            setFlag(128);
                        if(allFlagsSet(2) && isFlagClear(256))
                            setFlag(256);
                        writeInt(saveData, 15, flags2);
                        loadStringTable(8);
                    } else
                    if(actionCode == 4)
                    {
                        openArchive("/1");
                        seekPosition(0);
                        sinTable = new int[256];
                        // Reads exactly 256 ints from "/1" into sinTable.
                        for(int i2 = 0; i2 < 256; i2++)
                            sinTable[i2] = readStreamInt();

                        resetStream();
                        String s;
                        if((s = ((MIDlet)GloftTDKM.instance).getAppProperty("HAS-BLOOD")) != null)
                            s.equals("1");
                        Background.init(GloftTDKM.instance, GloftTDKM.gameCanvas, 128, 160);
                        // The menus come from moveTable when isAvailable holds, and from
                        // moveTableShort otherwise.
                        if(!isAvailable())
                            dialogTable = moveTableShort;
                        else
                            dialogTable = moveTable;
                        String s1;
                        // Without URL support the first entry of menu 1 (item 110) is dropped
                        if((s1 = midlet.getAppProperty("URL-SUPPORT")) == null || s1.equals("0"))
                        {
                            int i2 = 1;
                            int j2 = 110;
                            int k2 = 0;
                            for(int i3 = 0; i3 < dialogTable[i2].length; i3++)
                                if(dialogTable[i2][i3] == j2)
                                    k2 = 1;

                            // The copy always removes index 0, wherever 110 was found, so 110 is
                            // expected first in row 1. The new array replaces the row in moveTable
                            // or moveTableShort itself, because dialogTable refers to the same
                            // outer array.
                            if(k2 != 0)
                            {
                                int ai2[] = new int[dialogTable[i2].length - 1];
                                for(int k3 = 0; k3 < dialogTable[i2].length; k3++)
                                    if(k3 < dialogTable[i2].length - 1)
                                        ai2[k3] = dialogTable[i2][k3 + 1];

                                dialogTable[i2] = ai2;
                            }
                        }
                    } else
                    if(actionCode == 6);
                    else
                    if(actionCode == 8)
                    {
                        openArchive("/6");
                        sprites[16] = loadFont(16);
                        sprites[16].prepareTiles(2);
                        Sprite.initCache(2, 10);
                        resetStream();
                    } else
                    if(actionCode == 10)
                    {
                        trackPlayer = new Actor();
                        trackPlayer.animation = sprites[16];
                        trackPlayer.posX = 10;
                        loadSoundClips();
                    } else
                    if(actionCode > 10)
                    {
                        actionCode = 0;
                        setScreen(18);
                        // After the last step, the title screen 18 opens and track 0 is requested.
                        setPlayTrack(0);
                    }
                }
                catch(Exception exception4)
                {
                    exception4.toString();
                }
                // The progress bar is drawn only while a step is in progress.
                if(actionCode > 0)
                {
                    canvasGraphics.setColor(85);
                    fillRect(canvasGraphics, 0, 0, 128, 160);
                    canvasGraphics.setColor(0xffffff);
                    drawRect(canvasGraphics, 13, 138, 102, 6);
                    canvasGraphics.setColor(0);
                    fillRect(canvasGraphics, 14, 139, 100, 5);
                    canvasGraphics.setColor(0xff0000);
                    // The bar width is 102 * actionCode / 10, for example 51 px at step 5. The "&"
                    // marker sits at its right end.
                    fillRect(canvasGraphics, 14, 139, 102 * actionCode / 10, 5);
                    textFont.setStyle(3);
                    textFont.drawText(canvasGraphics, "&", 102 * actionCode / 10 + 12, 139, 17);
                    textFont.setStyle(3);
                    textFont.drawText(canvasGraphics, getString(0, 24), 64, 10, 17);
                }
                break;

            case 33: // '!'
                updateDialog();
                break;

            case 34: // '"'
                drawInfoScreen();
                break;

            case 35: // '#'
                drawStatusScreen();
                break;

            case 37: // '%'
            case 38: // '&'
                // Screen 38 shows the stats for currentZone only. Screen 37 lets the player page
                // through six entries.
                if(screenId == 38)
                {
                    if(needsRepaint)
                    {
                        needsRepaint = false;
                        drawFrame(-1);
                        drawStats(currentZone);
                        drawSoftKeys(getString(0, 17), null);
                    }
                    if(isKeyHeld(0x20000))
                    {
                        setScreen(lastDirection);
                        playSound(18);
                    }
                    break;
                }
                if(needsRepaint)
                {
                    needsRepaint = false;
                    drawFrame(-1);
                    drawStats(cursorRow);
                    textFont.drawTextAt(canvasGraphics, getString(0, 104 + cursorRow), 64, 155, 33);
                    sprites[25].drawSpriteAt(canvasGraphics, 2, 0, 24, 152, 0, 0, 0);
                    sprites[25].drawSpriteAt(canvasGraphics, 3, 0, 104, 152, 0, 0, 0);
                    drawSoftKeys(getString(0, 17), null);
                }
                if(isKeyHeld(8256) || isKeyHeld(4112) || isKeyHeld(0x20000))
                    needsRepaint = true;
                if(isKeyHeld(8256))
                {
                    // Entries wrap from 5 back to 0.
                    cursorRow = ++cursorRow % 6;
                    playSound(16);
                } else
                if(isKeyHeld(4112))
                {
                    cursorRow = cursorRow <= 0 ? 5 : cursorRow - 1;
                    playSound(16);
                }
                if(isKeyHeld(0x20000))
                {
                    setScreen(lastDirection);
                    playSound(18);
                    cursorRow = 0;
                    dialogIndex = 0;
                    // Leaving resets the cursor and dialogIndex and sets bonusCount to 9 for the
                    // menu that is returned to.
                    bonusCount = 9;
                }
                break;

            case 39: // '\''
            case 40: // '('
                // Screen 40 shows the title and wrapped description for the option at cursorRow.
                if(screenId == 40)
                {
                    if(needsRepaint)
                    {
                        needsRepaint = false;
                        drawFrame(-1);
                        textFont.setStyle(3);
                        textFont.drawText(canvasGraphics, getString(0, 112 + cursorRow), 64, 20, 17);
                        String s2 = getString(0, 116 + cursorRow);
                        short[] ai3 = textFont.wrapLines(s2, 112, false);
                        textFont.drawWrapped(canvasGraphics, getString(0, 116 + cursorRow), ai3, 64, 80, 0, 999, 3, -1, false);
                        drawSoftKeys(getString(0, 17), null);
                    }
                    if(isKeyHeld(0x20000))
                    {
                        setScreen(lastDirection);
                        playSound(18);
                    }
                    break;
                }
                if(needsRepaint)
                {
                    needsRepaint = false;
                    drawFrame(-1);
                    textFont.setStyle(3);
                    textFont.drawText(canvasGraphics, getString(0, 111), 64, 20, 17);
                    refreshMenu(10, 89, 55);
                    drawSoftKeys(getString(0, 17), getString(0, 16));
                }
                if(isKeyHeld(16388) || isKeyHeld(33024) || isKeyHeld(32) || isKeyHeld(0x20000) || isKeyHeld(0x40000) || isKeyHeld(0x10000))
                    needsRepaint = true;
                moveCursor(dialogTable[10].length);
                if(isKeyHeld(0x50020))
                {
                    // Option 0 can be toggled once the low nibble of save byte 20 is at least 6.
                    // Each later option needs allFlagsSet for the option before it. A locked
                    // option opens its description on screen 40 instead.
                    if(cursorRow == 0 && (readByte(saveData, 20) & 0xf) >= 6)
                    {
                        if(isFlagSet(cursorRow))
                            setOption((byte)cursorRow, false);
                        else
                            setOption((byte)cursorRow, true);
                    } else
                    if(cursorRow != 0 && allFlagsSet(cursorRow - 1))
                    {
                        if(isFlagSet(cursorRow))
                            setOption((byte)cursorRow, false);
                        else
                            setOption((byte)cursorRow, true);
                        if(cursorRow == 2 || cursorRow == 3)
                        {
                            // soundVolume becomes 100 when flag 3 is set and 60 otherwise.
                            byte byte0 = soundVolume;
                            if(isFlagSet(3))
                                soundVolume = 100;
                            else
                                soundVolume = 60;
                            // Rescales speedTable[1] by the new volume over the old one. The
                            // multiply comes first so the integer result keeps its precision: 30
                            // at volume 60 becomes 50 at volume 100.
                            Actor.speedTable[1] = Actor.speedTable[1] * soundVolume / byte0;
                            if(soundVolume == 60)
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
                if(isKeyHeld(0x20000))
                {
                    setScreen(14);
                    cursorRow = difficulty;
                    dialogIndex = retryCount;
                    playSound(18);
                }
                break;

            case 41: // ')'
                // A redraw request shows the same reward again without evaluating the flags a
                // second time.
                if(dirty2)
                {
                    drawFrame(-1);
                    textFont.drawTextAt(canvasGraphics, getString(0, 124), 64, 13, 3);
                    textFont.drawTextAt(canvasGraphics, getString(0, 120 + rewardIndex), 64, 45, 3);
                    textFont.drawTextAt(canvasGraphics, getString(0, 116 + rewardIndex), 64, 107, 3);
                    drawSoftKeys(null, getString(0, 60));
                    dirty2 = false;
                }
                if(needsRepaint)
                {
                    needsRepaint = false;
                    drawFrame(-1);
                    boolean flag = false;
                    rewardIndex = 0;
                    // Grants at most one reward per redraw, in this order: 32, then 64, 128 and
                    // 256. rewardIndex selects the matching title string (120 + rewardIndex) and
                    // text string (116 + rewardIndex).
                    if(currentZone == 6 && isFlagClear(32))
                    {
                        setFlag(32);
                        flag = true;
                        rewardIndex = 0;
                    } else if(allFlagsSet(0) && isFlagClear(64))
                    {
                        setFlag(64);
                        flag = true;
                        rewardIndex = 1;
                    } else if(allFlagsSet(1) && isFlagClear(128))
                    {
                        setFlag(128);
                        flag = true;
                        rewardIndex = 2;
                    } else if(allFlagsSet(2) && isFlagClear(256))
                    {
                        setFlag(256);
                        flag = true;
                        rewardIndex = 3;
                    }
                    // flags2 is written back to offset 15 of saveData even when nothing new was
                    // granted.
                    writeInt(saveData, 15, flags2);
                    if(flag)
                    {
                        textFont.drawTextAt(canvasGraphics, getString(0, 124), 64, 13, 3);
                        textFont.drawTextAt(canvasGraphics, getString(0, 120 + rewardIndex), 64, 45, 3);
                        textFont.drawTextAt(canvasGraphics, getString(0, 116 + rewardIndex), 64, 107, 3);
                    }
                    drawSoftKeys(null, getString(0, 60));
                }
                if(isKeyHeld(0x50020))
                {
                    playSound(17);
                    // Each confirm shows the next reward until remainingRewards runs out.
                    if(remainingRewards > 1)
                    {
                        needsRepaint = true;
                        remainingRewards--;
                        break;
                    }
                    remainingRewards = 0;
                    // After the last reward, zones below 6 continue to the result screen. Zone 6
                    // resets to zone 0 and goes to screen 24.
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
            // canvasGraphics is only valid during a frame, so it is cleared once the screen's work
            // is done.
            canvasGraphics = null;
            // While dirty2 is set, the screen is redrawn on each of the next animTick frames.
            // Starting from 5, that gives five redraws, then dirty2 is cleared and animTick is set
            // back to 5.
            if(dirty2)
                if(animTick <= 0)
                {
                    dirty2 = false;
                    animTick = 5;
                } else
                {
                    animTick--;
                    needsRepaint = true;
                }
            // Roll the key state over to the next frame
            if(heldKeys != 0)
            {
                // heldPrev keeps the last non-empty key set, and heldFrames counts the frames
                // since it was seen.
                heldPrev = heldKeys;
                heldFrames = 0;
            }
            heldFrames++;
            // These tests use last frame's keyRepeatCount before it is overwritten. keyState
            // becomes -1 when releasedMask changed and otherwise counts up while keys are down.
            if(keyRepeatCount != releasedMask)
                keyState = -1;
            if(keyRepeatCount != 0)
                keyState++;
            keyRepeatCount = releasedMask;
            // Keys gathered since the last frame become this frame's state, and the gathering
            // masks are emptied for the next frame.
            heldKeys = inputMax;
            heldCopy = keyHeldMask;
            inputMax = 0;
            keyHeldMask = 0;
        } catch(Exception exception)
        {
            exception.toString();
        }
        // Sleep for the rest of the frame time
        try
        {
            long l2 = System.currentTimeMillis();
            // Clamping to the current time keeps the elapsed time from going negative if the clock
            // steps back.
            lastFrameTime = Math.min(lastFrameTime, l2);
            // titleY is the frame budget in ms. The sleep covers what is left of it, and always at
            // least 1 ms. For example, with a budget of 60 and 45 ms used, the sleep is 15 ms.
            Thread.sleep(Math.max(1L, titleY - (l2 - lastFrameTime)));
            lastFrameTime = System.currentTimeMillis();
        }
        catch(Exception exception5) { }
        // The back buffer is shown even when an exception cut the frame short.
        graphics.drawImage(backBuffer, 0, 0, 0);
    }
}
