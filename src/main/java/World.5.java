import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class World extends Canvas implements GameConstants, Runnable {
    private static Sprite textFont;
    public static Sprite[] sprites;
    private static Image bufferImage;
    private static Image bufferImageAlt;
    private static Graphics canvasGraphics;
    public static int screenId;
    public static int frameCounter;
    public static long elapsedTime;
    public static boolean active;
    public static int scrollX;
    public static int scrollY;
    public static int viewX;
    public static int viewY;
    public static int coinCount;
    public static int coins;
    public static int[] stateTable;
    public static int targetX;
    public static int targetY;
    public static Actor currentTarget;
    public static Actor focusTarget;
    private static boolean dialogOpen;
    private static boolean needsRepaint;
    private static Sprite backdrop;
    static int[] difficultyTable;
    public static int stageIndex;
    private static int[] unlockedStages;
    public static boolean inMenu;
    static int selectedLevel;
    public static int bonusValue;
    private static int progressValue;
    private static byte flags;
    public static int[] counters;
    private static int[] objectiveLabels;
    private static int[][] objectiveTypes;
    private static int[][] objectiveTargets;
    private static final int[] worldScores;
    public static boolean suspended;
    private static boolean resultsSaved;
    private static int unlockCount;
    private static int[] spawnTable;
    private static Actor[] uiItems;
    public static int worldIndex;
    private static int menuMode;
    public static int menuSelection;
    private static int[][] menuItems;
    private static int dialogAction;
    private static boolean replayMode;
    private static boolean quickPlay;
    public static boolean quickPlayActive;
    private static int savedSelection;
    private static int savedScroll;
    public static int comboCount;
    public static byte playerX;
    public static byte playerY;
    private static byte savedPlayerX;
    private static byte savedPlayerY;
    public static boolean inGame;
    public static int totalScore;
    private static int savedTotalScore;
    public static int stageScore;
    private static int menuScroll;
    /**
     * Offsets in use: 6; 8 world; 10 progressValue (int); 14 flags; 15 unlockFlags (int); 19-21
     * one stage byte per world; 22; 39; 47 and 49 player position; 51 total score; 55 onward a
     * 12-byte score table per world, reaching 55 + 3 * 12 = 91.
     */
    static byte[] saveData;
    private static int unlockFlags;
    private static int[] pageOffsets;
    private static int pageIndex;
    private static int textScroll;
    private static int scrollSpeed;
    private static String stageText;
    private static int scrollStep;
    private static boolean audioEnabled;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static int currentTrack;
    public static Graphics screenGraphics = null;
    private static MIDlet midlet;

    private static void setFlag(byte bit, boolean value) {
        if (value) {
            // Shift binds tighter than &, so this is (1 << bit) & 0xff: bits 8 and above set or
            // clear nothing.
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
        // Only the first six counters are cleared.
        for (int i = 0; i < 6; i++) {
            counters[i] = 0;
        }
    }

    private static void updateResults() {
        int best = worldScores[worldIndex];
        // resultsSaved guards the whole save block, so best score, objectives, stage advance and
        // saveGame run once per results screen.
        if (!resultsSaved) {
            releaseResources();
            stopSound();
            resultsSaved = true;
            // per-world score table: 12 bytes per world, one short per stage
            if (best > readShort(saveData, 55 + worldIndex * 12 + (stageIndex << 1))) {
                writeShort(saveData, 55 + worldIndex * 12 + (stageIndex << 1), (short) best);
            }
            for (int i = 0; i < 3; i++) {
                if (objectiveTypes[stageIndex][i] == 95) {
                    // Score objective passes at 90% of its target, integer division: target 1000
                    // needs 900, target 15 needs 13.
                    int required = objectiveTargets[stageIndex][i] * 90 / 100;
                    if (stageScore >= required) {
                        completeObjective(stageIndex, i);
                    }
                } else if (objectiveTypes[stageIndex][i] == 97) {
                    int seconds;
                    // counters[2] is divided by 1000 into whole seconds; the objective passes when
                    // that is at or under the target.
                    if ((seconds = counters[2] / 1000) <= objectiveTargets[stageIndex][i]) {
                        completeObjective(stageIndex, i);
                    }
                } else if (objectiveTypes[stageIndex][i] == 101) {
                    int value;
                    if ((value = counters[5]) >= objectiveTargets[stageIndex][i]) {
                        completeObjective(stageIndex, i);
                    }
                } else {
                    int value;
                    // Unlike the other objectives, this one needs counters[3] strictly below the
                    // target.
                    if (objectiveTypes[stageIndex][i] == 99 && (value = counters[3]) < objectiveTargets[stageIndex][i]) {
                        completeObjective(stageIndex, i);
                    }
                }
            }
            // Advanced here, so everything drawn below reads objectives and targets at stageIndex
            // - 1.
            stageIndex++;
            unlockCount = 0;
            if (stageIndex == 6 && checkReward(32)) {
                unlockCount++;
            }
            if (hasMedal(0) && checkReward(64)) {
                unlockCount++;
            }
            if (hasMedal(1) && checkReward(128)) {
                unlockCount++;
            }
            if (hasMedal(2) && checkReward(256)) {
                unlockCount++;
            }
            savedPlayerX = playerX;
            savedPlayerY = playerY;
            savedTotalScore = totalScore;
            writeByte(saveData, 8, worldIndex);
            writeInt(saveData, 15, unlockFlags);
            writeInt(saveData, 10, progressValue);
            writeByte(saveData, 14, flags);
            // stage progress per world: high nibble = current stage, low nibble = furthest stage
            if ((saveData[19 + worldIndex] & 0xf) < stageIndex) {
                new StringBuffer().append("SAVE WITH LOCK: ").append(stageIndex).toString();
                if (stageIndex != 6) {
                    writeByte(saveData, 19 + worldIndex, stageIndex << 4 | stageIndex);
                } else {
                    // After the last stage (stageIndex 6) the current-stage nibble is stored as 5,
                    // so resuming reloads the final stage while the furthest nibble still records
                    // 6.
                    writeByte(saveData, 19 + worldIndex, stageIndex - 1 << 4 | stageIndex);
                }
            } else if (stageIndex != 6) {
                writeByte(saveData, 19 + worldIndex, stageIndex << 4 | saveData[19 + worldIndex] & 0xf);
            } else {
                writeByte(saveData, 19 + worldIndex, stageIndex - 1 << 4 | saveData[19 + worldIndex] & 0xf);
            }
            writeShort(saveData, 47, (short) playerX);
            writeShort(saveData, 49, (short) playerY);
            writeShort(saveData, 51, (short) totalScore);
            writeShort(saveData, 39, (short) 0);
            saveGame(true);
            playSound(6);
        }
        if (isKeyPressed(327712)) {
            needsRepaint = true;
        }
        if (!dialogOpen) {
            if (needsRepaint) {
                needsRepaint = false;
                // The stage score is folded into totalScore and saved only when frameCounter is 1.
                // It is then set to 25, so later repaints skip the addition unless frameCounter
                // returns to 1.
                if (frameCounter == 1) {
                    savedTotalScore = totalScore += stageScore;
                    writeShort(saveData, 51, (short) savedTotalScore);
                    releaseResources();
                }
                frameCounter = 25;
                canvasGraphics.setClip(0, 0, 128, 160);
                drawBackground(-1);
                textFont.setStyle(3);
                textFont.drawString(canvasGraphics, getText(0, 50), 64, 2, 17);
                textFont.setStyle(3);
                int row = 0;
                canvasGraphics.setColor(16777215);
                drawLine(canvasGraphics, 0, 20, 128, 20);
                // Each objective takes three 12-pixel rows from y = 26: a label row, a result row
                // drawn 6 pixels lower, and a row ending in the separator line.
                for (int i = 0; i < 3; i++) {
                    textFont.setStyle(1);
                    textFont.drawString(canvasGraphics, getText(0, objectiveLabels[i]), 30, 26 + row * 12, 6);
                    if (isObjectiveDone(stageIndex - 1, i + 0)) {
                        sprites[25].drawFrameAnchored(canvasGraphics, i + 23, 10, 28 + row * 12, 0, 0, 0, 6);
                    } else {
                        sprites[25].drawFrameAnchored(canvasGraphics, i + 26, 10, 28 + row * 12, 0, 0, 0, 6);
                    }
                    row++;
                    String result = "-";
                    if (objectiveTypes[stageIndex - 1][i] == 95) {
                        // E.g. stageScore 450 against a target of 500 shows "450(90%)".
                        int percent = stageScore * 100 / objectiveTargets[stageIndex - 1][i];
                        result = new StringBuffer().append(stageScore).append("(").append(percent).append("%)").toString();
                    } else if (objectiveTypes[stageIndex - 1][i] == 97) {
                        int seconds;
                        result = formatTime(seconds = counters[2] / 1000);
                    } else if (objectiveTypes[stageIndex - 1][i] == 101) {
                        int value = counters[5];
                        result = new StringBuffer().append(value).append("").toString();
                    } else if (objectiveTypes[stageIndex - 1][i] == 99) {
                        int value = counters[3];
                        result = new StringBuffer().append(value).append("").toString();
                    }
                    textFont.setStyle(3);
                    textFont.drawLabel(canvasGraphics,
                            new StringBuffer().append(getText(0, objectiveTypes[stageIndex - 1][i] + 1)).append(" ").append(result).toString(), 64,
                            26 + row * 12 + 6, 3);
                    row++;
                    row++;
                    canvasGraphics.setColor(16777215);
                    drawLine(canvasGraphics, 0, 26 + row * 12 - 6, 128, 26 + row * 12 - 6);
                }
                drawSoftKeys("", getText(0, 16));
            }
        } else {
            stopSound();
            needsRepaint = true;
            drawDialog();
        }
        if (isKeyPressed(327712)) {
            playSound(17);
            try {
                // Blocks the calling thread for one second before the state change; an
                // interruption is ignored.
                Thread.sleep(1000L);
            } catch (Exception e) {}
            // Order matters: pending rewards go first (state 41), then the next stage (state 9),
            // and only after the last stage is progress reset to stage 0 with state 24.
            if (unlockCount > 0) {
                setState(41);
                return;
            }
            if (stageIndex < 6) {
                setState(9);
                return;
            }
            stageIndex = 0;
            menuSelection = 0;
            setState(24);
        }
    }

    private static void drawProgressBar(int progress, int max) {
        setClip(screenGraphics, 13, 140, 102, 155);
        setClip(screenGraphics, 0, 0, 128, 160);
        sprites[25].drawFrame(canvasGraphics, 19, 13, 140, 0, 0, 0);
        if (progress > 0) {
            canvasGraphics.setColor(16711680);
            // Bar width is progress * 100 / 45 pixels, so 45 fills 100 pixels from x = 14;
            // progress 9 gives 20. The marker sits 8 pixels past the bar end.
            fillRect(canvasGraphics, 14, 141, progress * 100 / 45, 5);
            textFont.setStyle(3);
            textFont.drawString(canvasGraphics, "&", progress * 100 / 45 + 8, 141, 17);
        }
    }

    private static void setupSpawns(int level) {
        Actor.waveIndex = 0;
        if (level >= 0) {
            Actor.startWave(1);
        }
        Actor.spawnTimer = 0;
        Actor.spawnFlags = 0;
        // Adds the same entry spawnTable[level] level + 1 times; a negative level adds none and
        // skips startWave.
        for (int i = 0; i <= level; i++) {
            Actor.addSpawn(spawnTable[level]);
        }
        if (stageIndex == 8) {
            // Stage 8 clears spawn flag bits 1 and 4; bit 2 is set below for every stage.
            Actor.spawnFlags = (Actor.spawnFlags &= ~1) & ~4;
        }
        Actor.spawnFlags |= 2;
    }

    private static void drawStageIntro() {
        setClip(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(85);
        fillRect(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(16711680);
        textFont.setStyle(3);
        if (frameCounter > 45) {
            // After 45 frames, a stage already beaten, or stage 6 while checkReward(32) is false,
            // shows the stage details instead of the intro text.
            if (stageIndex < (saveData[19 + worldIndex] & 0xf) || stageIndex == 6 && !checkReward(32)) {
                sprites[25].drawFrame(canvasGraphics, sprites[25].getFrame(1, 0), 64, 45, 0, 0, 0);
                drawStageDetails(stageIndex);
                // The prompt blinks, visible for 5 of every 10 frames.
                if (frameCounter % 10 < 5) {
                    textFont.drawString(canvasGraphics, getText(0, 8), 64, 140, 17);
                }
                return;
            }
        }
        textFont.setStyle(3);
        if (frameCounter <= 45) {
            textFont.drawString(canvasGraphics, getText(0, 24), 64, 10, 17);
        }
        uiItems[2].x = 64;
        uiItems[2].y = 45;
        uiItems[2].setAnimation(1);
        uiItems[2].update(0, 0);
        uiItems[2].draw();
        if (frameCounter <= 45) {
            drawProgressBar(frameCounter, 45);
        } else if (frameCounter % 10 < 5) {
            textFont.drawString(canvasGraphics, getText(0, 8), 64, 140, 17);
        }
        // Loaded once from text id 78 + stageIndex and reused until stageText is set back to null.
        if (stageText == null) {
            stageText = getText(0, 78 + stageIndex);
        }
        short[] lines = textFont.wrapText(stageText, 123, false);
        textFont.drawWrappedText(canvasGraphics, stageText, lines, 64, 81, 0, 999, 3, -1, false);
        textScroll -= scrollStep;
        Drawable.textMarkStart = -1;
        Drawable.textMarkEnd = -1;
    }

    private static void drawLoading() {
        setClip(canvasGraphics, 0, 0, 128, 160);
        canvasGraphics.setColor(85);
        fillRect(canvasGraphics, 0, 0, 128, 160);
        textFont.setStyle(3);
        textFont.drawString(canvasGraphics, getText(0, 24), 64, 10, 17);
        canvasGraphics.setColor(16711680);
        if (frameCounter <= 45) {
            uiItems[2].x = 64;
            uiItems[2].y = 45;
            uiItems[2].setAnimation(1);
            uiItems[2].update(0, 0);
            uiItems[2].draw();
            drawProgressBar(frameCounter, 45);
        } else {
            setState(2);
        }
        try {
            // Work is spread over frames: resources are released on frame 2 and the backdrop loads
            // on frame 4 only if not already loaded. Exceptions are swallowed so the bar keeps
            // running to frame 45.
            if (frameCounter == 2) {
                releaseResources();
            }
            if (frameCounter == 4 && backdrop == null) {
                loadBackdrop();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void createUiItems() {
        try {
            // uiItems must hold at least four slots; all four share sprites[25].
            for (int i = 0; i < 4; i++) {
                uiItems[i] = new Actor();
                uiItems[i].sprite = sprites[25];
                if (i == 1) {
                    uiItems[1].setAnimation(0);
                }
            }
            return;
        } catch (Exception e) {
            e.toString();
            return;
        }
    }

    private static void handleMenuInput(int menu) {
        if (dialogOpen) {
            if (isKeyPressed(131072)) {
                dialogOpen = false;
                frameCounter = 0;
                // Cancelling the dialog restores the selection and scroll saved when the item was
                // chosen.
                menuSelection = savedSelection;
                menuScroll = savedScroll;
                playSound(18);
                return;
            }
            if (isKeyPressed(262144)) {
                dialogOpen = false;
                // Action 7 sets screenId directly instead of going through setState.
                if (dialogAction == 7) {
                    screenId = 11;
                    playSound(17);
                    return;
                }
                if (menuItems[menu][menuSelection] == 11) {
                    playSound(17);
                    endGame(false);
                    return;
                }
                if (menuItems[menu][menuSelection] == 0) {
                    releaseResources();
                    setState(2);
                    return;
                }
            }
        } else if (isKeyPressed(131072)) {
            replayMode = false;
            // Back on menus 0 and 3 opens the same confirmation dialog as item 7.
            if (menu != 0 && menu != 3) {
                if (menu == 2) {
                    setState(2);
                    menuSelection = 0;
                    menuMode = 9;
                } else if (menu == 4) {
                    setState(2);
                    menuSelection = 0;
                    menuMode = 9;
                } else if (menu == 9) {
                    setState(2);
                } else if (menu == 1) {
                    if (musicEnabled && isPlaying(currentTrack)) {
                        stopSound();
                    }
                    playSound(18);
                    startGameplay();
                    setState(8);
                    inGame = true;
                } else if (menu == 8) {
                    setState(2);
                }
            } else {
                dialogOpen = true;
                menuSelection = 1;
                dialogAction = 7;
                playSound(17);
            }
            // Menus 0, 3, 6 and 7 play no back sound here.
            if (menu != 0 && menu != 3 && menu != 6 && menu != 7) {
                playSound(18);
                return;
            }
        } else if (isKeyPressed(327712)) {
            savedSelection = menuSelection;
            savedScroll = menuScroll;
            if (menu == 2) {
                bufferImageAlt = null;
                bufferImage = null;
                System.gc();
                // The stage list is paged, so the absolute stage is the row plus the page's first
                // stage.
                stageIndex = menuSelection + pageOffsets[pageIndex];
                writeShort(saveData, 22, (short) 0);
                menuSelection = 0;
                playSound(17);
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {}
                setState(9);
                return;
            }
            if (menu == 4) {
                bufferImageAlt = null;
                bufferImage = null;
                worldIndex = menuSelection;
                writeByte(saveData, 22, (byte) worldIndex);
                writeShort(saveData, 22, (short) 0);
                // In replay mode, a world with unlocked stages opens the stage list (menu 2)
                // instead of starting at stage 0 from the default position 60, 44.
                if (replayMode && unlockedStages[worldIndex] != 0) {
                    replayMode = false;
                    menuSelection = 0;
                    menuMode = 2;
                    return;
                }
                replayMode = false;
                stageIndex = 0;
                savedPlayerX = 60;
                savedPlayerY = 44;
                savedTotalScore = 0;
                setState(9);
                menuSelection = 1;
                menuMode = 1;
                return;
            }
            // Items 61, 62 and 10 play their own sounds below.
            if (menuItems[menu][menuSelection] != 62 && menuItems[menu][menuSelection] != 61 && menuItems[menu][menuSelection] != 10) {
                playSound(17);
            }
            switch (menuItems[menu][menuSelection]) {
                case 0:
                    dialogOpen = true;
                    menuSelection = 1;
                    dialogAction = 0;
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
                                    stageIndex = 0;
                                    worldIndex = saveData[8];
                                    unlockedStages[0] = 0;
                                    unlockedStages[1] = 0;
                                    unlockedStages[2] = 0;
                                    writeByte(saveData, 19, unlockedStages[0]);
                                    // A stored value of 16 or more is reduced to 16 (current stage
                                    // 1, furthest 0) rather than cleared.
                                    if (saveData[20] >= 16) {
                                        writeByte(saveData, 20, 16);
                                    } else {
                                        writeByte(saveData, 20, unlockedStages[1]);
                                    }
                                    writeByte(saveData, 21, unlockedStages[2]);
                                    saveGame(true);
                                    unlockFlags = 0;
                                    writeInt(saveData, 15, unlockFlags);
                                    progressValue = 0;
                                    writeInt(saveData, 10, progressValue);
                                    flags = 0;
                                    writeByte(saveData, 14, flags);
                                    savedPlayerX = 60;
                                    savedPlayerY = 44;
                                    savedTotalScore = 0;
                                    setState(9);
                                    menuSelection = 1;
                                    menuMode = 1;
                                } else {
                                    setState(30);
                                }
                            } else {
                                setState(30);
                            }
                        } else {
                            setState(30);
                        }
                    } else {
                        setState(30);
                    }
                    quickPlay = false;
                    quickPlayActive = false;
                    return;
                case 2:
                    bufferImageAlt = null;
                    bufferImage = null;
                    // Resumes at the current-stage (high) nibble of the world's stage byte.
                    stageIndex = (saveData[19 + worldIndex] & 0xf0) >> 4;
                    // A stored position of 0 counts as unset and falls back to the start position
                    // 60, 44. The short is truncated to a byte.
                    if ((savedPlayerX = (byte) readShort(saveData, 47)) == 0) {
                        savedPlayerX = 60;
                    }
                    if ((savedPlayerY = (byte) readShort(saveData, 49)) == 0) {
                        savedPlayerY = 44;
                    }
                    savedTotalScore = readShort(saveData, 51);
                    worldIndex = saveData[8];
                    unlockFlags = readInt(saveData, 15);
                    progressValue = readInt(saveData, 10);
                    menuSelection = 0;
                    setState(9);
                    quickPlay = false;
                    quickPlayActive = false;
                    return;
                case 3:
                    savedTotalScore = 0;
                    menuSelection = 0;
                    // Each entry becomes furthest stage + 1, so every world counts as unlocked for
                    // replay even with nothing cleared.
                    unlockedStages[0] = (saveData[19] & 0xf) + 1;
                    unlockedStages[1] = (saveData[20] & 0xf) + 1;
                    unlockedStages[2] = (saveData[21] & 0xf) + 1;
                    replayMode = true;
                    menuMode = 2;
                    return;
                case 4:
                    setState(2);
                    menuMode = 8;
                    return;
                case 5:
                    menuSelection = 0;
                    setState(5);
                    return;
                case 6:
                    setState(6);
                    return;
                case 7:
                    dialogOpen = true;
                    menuSelection = 1;
                    dialogAction = 7;
                    return;
                case 10:
                    startGameplay();
                    if (musicEnabled && isPlaying(currentTrack)) {
                        stopSound();
                    }
                    playSound(18);
                    setState(8);
                    menuSelection = 0;
                    dialogAction = 10;
                    inGame = true;
                    return;
                case 11:
                    // The selection resets when the level is finished or the last stage is
                    // reached.
                    if (Actor.levelFinished || stageIndex == 6) {
                        menuSelection = 0;
                    }
                    setState(33);
                    needsRepaint = true;
                    return;
                case 28:
                    if (Shop.purchase()) {
                        // On a successful purchase flag 512 is added and saved at once, before the
                        // shop message shows.
                        addUnlockFlag(512);
                        writeInt(saveData, 15, unlockFlags);
                        saveGame(true);
                        setState(7);
                        Shop.showMessage("LOADING...", 0);
                        return;
                    }
                    break;
                case 61:
                    // Music and sound toggle independently; when both end up off, audio is
                    // disabled and currentTrack reset to 0.
                    if (musicEnabled) {
                        stopSound();
                        musicEnabled = false;
                    } else {
                        musicEnabled = true;
                        audioEnabled = true;
                        // Turning music on plays track 6 from menu 1 and track 0 elsewhere.
                        if (menu == 1) {
                            playSound(6);
                        } else {
                            playSound(0);
                        }
                    }
                    frameCounter = 0;
                    if (!musicEnabled && !soundEnabled) {
                        audioEnabled = false;
                        stopSound();
                        currentTrack = 0;
                        return;
                    }
                    break;
                case 62:
                    if (soundEnabled) {
                        soundEnabled = false;
                    } else {
                        stopSound();
                        soundEnabled = true;
                        audioEnabled = true;
                        if (isSoundActive()) {
                            stopSound();
                        }
                        playSound(17);
                    }
                    frameCounter = 0;
                    if (!musicEnabled && !soundEnabled) {
                        audioEnabled = false;
                        stopSound();
                        currentTrack = 0;
                        return;
                    }
                    break;
                case 63:
                    // The direct jump to state 301 needs all three world stage bytes at 0, all
                    // three stage-0 scores summing to 0, and saveData[6] at 0; otherwise a
                    // confirmation dialog with action 63 opens.
                    if (saveData[19] == 0) {
                        if (saveData[20] == 0) {
                            if (saveData[21] == 0) {
                                int total = 0;
                                for (int i = 0; i < 3; i++) {
                                    total += readShort(saveData, 55 + i * 12);
                                }
                                if (total == 0) {
                                    if (saveData[6] == 0) {
                                        setState(301);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    dialogOpen = true;
                    menuSelection = 1;
                    dialogAction = 63;
                    return;
                case 64:
                    if (Shop.isAvailable()) {
                        setState(7);
                        stopSound();
                        Shop.open();
                    }
                    break;
                case 67:
                    quickPlay = true;
                    quickPlayActive = true;
                    stageIndex = 0;
                    savedPlayerX = 60;
                    savedPlayerY = 44;
                    savedTotalScore = 0;
                    setState(9);
                    menuSelection = 1;
                    menuMode = 1;
                    return;
                case 91:
                    menuSelection = 0;
                    menuMode = 9;
                    return;
                case 103:
                    if (menu == 1) {
                        setState(38);
                        return;
                    }
                    menuSelection = 0;
                    setState(37);
                    return;
                case 110:
                    {
                        String appProperty;
                        // Reads the URL-SUPPORT attribute from the application descriptor.
                        openUrl((appProperty = midlet.getAppProperty("URL-SUPPORT")).trim());
                        return;
                    }
                case 111:
                    menuSelection = 0;
                    menuScroll = 0;
                    setState(39);
                    return;
                default:
                    break;
            }
        }
    }
}
