import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas and game-loop thread in one, with all state held in static fields. screenId selects what
 * each frame does, and the value 11 ends the loop. Drawing covers a 128 x 160 screen, and the
 * camera shows a 128 x 132 part of the map.
 */
final class World extends Canvas implements GameConstants, Runnable {
    public static boolean dirty2;
    public static boolean dirty;
    public static long elapsedMs;
    public static int elapsedSeconds;
    /*-----------------摄像机相关开始--------------------*/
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
    public static int  frame;
    public static int [] cameraBounds;
    private static int scrollSpeed;
    private static int hoverIndex;
    private static boolean cameraReset;
    /*-----------------摄像机相关结束--------------------*/

    public static int menuIndex;
    public static byte soundVolume;
    public static int inputFlagB;
    public static int altLockFlags;
    public static int screenId;
    private static int previousScreen;
    public static int actionCode;
    /*-----------------帧率相关开始--------------------*/
    private static long frameStartTime;
    public static long elapsedTime;
    /*-----------------帧率相关结束--------------------*/

    private static int lastCommand;
    private static boolean needsRepaint;
    public static int cursorRow;
    private static int bonusCount;
    public static boolean gameOver;
    public static int armor;
    private static int difficulty;
    private static int retryCount;
    private static int itemIndex;
    private static byte[] keyMap2;
    private static int maxTracks;
    private static boolean finished;
    public static Actor currentTarget;
    public static Actor focusTarget;
    private static int[] enemyBuffer;
    private static int activeSlot;
    private static boolean dialogOpen;
    public static int bossHp;
    private static int bufferBaseHeight;
    private static int bufferHeight;
    private static Image backgroundImage;
    private static Graphics backgroundGfx;
    private static boolean bufferReady2;
    private static int canvasHeight2;
    public static Actor firstActor;
    private static LabelItem backdrop;
    private static int itemTotal;
    private static LabelItem textFont;
    public static LabelItem[] sprites;
    private static Image bufferImage;
    private static Image bufferImageAlt;
    private static Graphics canvasGraphics;
    public static int currentZone;
    private static int[][] dialogTable;
    private static boolean soundEnabled;
    private static int currentTrack;
    private static int activeTrack;
    private static int nextTrack;
    private static byte defaultSpeed;
    private static byte dangerTimeout;
    private static int[] pageCounts;
    public static int[] counters;
    public static boolean inMenu;
    static int currentLevel2;
    public static int[][] levelData;
    private static int bgOffset;
    private static int flags2;
    private static int flagBits;
    private static byte flags;
    private static int hitCounter;
    private static int comboCount;
    private static int mapPixelHeight;
    private static byte[] mapData;
    private static String[][] dialogLines;
    private static int dialogIndex;
    static byte[] saveData;
    
    private static MIDlet midlet;
    public static int lastSaveSlot;


    public final void run() {
        // Setting screenId to 11 from any code path ends this loop, which then destroys the
        // MIDlet.
        while (screenId != 11) {
            frameStartTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            // Only screen 8 is paced, to about 83 ms per frame (roughly 12 frames a second). Other
            // screens repaint as fast as serviceRepaints returns.
            if (screenId == 8) {
                elapsedTime = System.currentTimeMillis() - frameStartTime;

                // If the clock has not moved since frameStartTime (elapsedTime of 0), no sleep
                // happens this frame.
                while (elapsedTime > 0L && elapsedTime < 83L) {
                    try {
                        long sleepMs = 83L - elapsedTime;

                        // screenId can change during the repaint, so a switch to screen 9 or 1
                        // shortens the wait to 10 ms slices.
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
            // counters[2] adds up the wall-clock milliseconds of paced frames on screen 8, but
            // only while hasActiveEntries() is false.
            if (screenId == 8 && !hasActiveEntries() && System.currentTimeMillis() > frameStartTime) {
                counters[2] += System.currentTimeMillis() - frameStartTime;
            }
        }
        GloftTDKM.instance.destroyApp(true);
    }

    public static void onStart() {
    }

    public static boolean canNavigate() {
        // Picks one entry of keyMap2 at random. It is played at once, except on screen 14, where
        // it is only stored in activeTrack and nextTrack.
        byte key = keyMap2[randomInRange(0, 5)];

        // Returns false without changing anything while track 1 to 5 is playing, so that music is
        // not cut off.
        if (isPlaying() && (currentTrack == 1 || currentTrack == 2 || currentTrack == 3
                || currentTrack == 4 || currentTrack == 5)) {
            return false;
        }

        if (screenId == 14) {
            int unused = 1;
            byte savedKey = key;
            activeTrack = key;
            nextTrack = maxTracks;
        } else {
            setPlayTrack(key);
        }
        return true;
    }

    /**
     * Runs the side effects of leaving screenId for newScreen. previousScreen is only updated at
     * the end, so checks above that point see the screen before the current one. newScreen may be
     * redirected before it is stored.
     */
    public static void setScreen(int newScreen) {
        if (newScreen != 9 && newScreen != 32) {
            if (newScreen != 12 && newScreen != 13) {
                if (newScreen == 15) {
                    finished = false;
                } else if (newScreen != 8 && newScreen != 21 || screenId != 9) {
                    // Going to 8 when the screen before the current one was 17 returns to 17
                    // instead, for example 17, then 14, then 8.
                    if (newScreen == 8 && previousScreen == 17) {
                        newScreen = 17;
                    } else if (newScreen == 8
                            && (previousScreen == 21 || (previousScreen == 39 || previousScreen == 38
                            || previousScreen == 5 || previousScreen == 33)
                            && (itemIndex != itemTotal || lastSaveSlot == 0))) {
                        newScreen = 21;
                    }
                } else {
                    dirty = false;
                    elapsedMs = -1L;
                    if (currentZone < 6) {
                        menuIndex = 0;
                    }
                    bossHp = 0;
                }
            } else {
                stopSound();
                playSound(7);
                cursorRow = 0;
            }
        } else {
            try {
                // Screens 9 and 32 hold the caller for one second before the sound stops.
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
            stopSound();
        }

        // Screens that draw through the off-screen background buffer
        if (newScreen == 6 || newScreen == 20 || newScreen == 24 || newScreen == 25 || newScreen == 9) {
            // The off-screen buffer is 128 x 134 (112 + 22). A new image is made on every entry to
            // these screens.
            bufferBaseHeight = 112;
            bufferHeight = 22 + bufferBaseHeight;
            backgroundGfx = (backgroundImage = Image.createImage(128, bufferHeight)).getGraphics();
            bufferReady2 = true;
            canvasHeight2 = bufferHeight;
        }

        // Put the application version in place of the "X.X.X" marker
        if (newScreen == 6) {
            String text = getString(0, 26);
            String version = GloftTDKM.instance.getAppProperty("MIDlet-Version");
            int markerIndex;
            if ((markerIndex = text.indexOf("X.X.X")) != -1) {
                // Only the first marker is replaced. The +5 skips the five characters of "X.X.X",
                // and a space is put before the version. If the MIDlet-Version property is absent,
                // StringBuffer appends the text "null".
                dialogLines[0][26] = new StringBuffer().append(text.substring(0, markerIndex)).append(" ").append(version)
                        .append(text.substring(markerIndex + 5)).toString();
            }
        }

        if (newScreen == 2) {
            // saveData byte 8 holds elapsedSeconds, and byte 6 chooses bonusCount 0 or 3.
            elapsedSeconds = saveData[8];
            if (saveData[6] == 0) {
                bonusCount = 0;
            } else {
                bonusCount = 3;
            }
            cursorRow = 0;
            dialogIndex = 0;
            // Coming from any listed screen keeps the current music. From any other screen, the
            // sound stops and track 0 restarts if sound is enabled.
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
                    if (soundEnabled) {
                        setPlayTrack(0);
                    }
                    break;
            }
        }

        if (newScreen == 14 || newScreen == 7) {
            // Precedence: coming from 8 or 21 always matches, but coming from 17 matches only when
            // going to 14.
            if (screenId == 8 || screenId == 21 || screenId == 17 && newScreen != 7) {
                cursorRow = 1;
                String urlSupport;
                // With no URL-SUPPORT property, or with the value "0", the menu starts on row 0
                // instead of row 1.
                if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0")) {
                    cursorRow = 0;
                }
                dialogIndex = 0;
            }
            stopSound();
            if (newScreen == 14 && (screenId == 8 || screenId == 21 || screenId == 17)) {
                playSound(17);
            }
        }

        // Screens 7 and 9 drop their image references before the change so the memory can be
        // reclaimed.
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
            releaseLevel();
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
        actionCode = 0;
        // previousScreen has to be stored before screenId is overwritten, because the redirect on
        // the next change reads it.
        previousScreen = screenId;
        screenId = newScreen;
        resetKeys();
        needsRepaint = true;
    }

    public static void reset2() {
        stopSound();
    }

    private static void setClipRect(int x, int y, int w, int h) {
        canvasGraphics.setClip(x, y, w, h);
    }

    /**
     * Calls updateCamera with inputFlagB as the mask, so the camera snaps onto firstActor instead
     * of easing. This only happens if inputFlagB is non-zero.
     */
    private static void resetCamera() {
        scrollY = 0;
        scrollX = 0;
        menuIndex2 = 0;
        levelIndex = 0;
        cursorY = 0;
        cursorX = 0;
        cameraReset = false;
        scrollSpeed = 0;
        updateCamera(inputFlagB);
    }

    /**
     * levelIndex and menuIndex2 are the camera's target left and top. scrollX and scrollY move
     * toward them each call. A mask bit shared with inputFlagB makes the camera snap and clears
     * the extra limits (coinCount, ammo, coins, frame).
     */
    public static void updateCamera(int mask) {
        if ((mask & inputFlagB) != 0) {
            firstActor.updateBounds();
            currentTarget = firstActor;
            Actor.activeActor = null;
            focusTarget = null;
            focusY = 0;
            focusX = 0;
        }
        if (!cameraReset) {
            boolean tracking;
            if (currentTarget.kind == 4 && currentTarget.state == 6) {
                // Centers the view on the actor: 128 / 2 = 64.
                levelIndex = currentTarget.posX - 64;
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
                    // anchorX 0 fixes both axes at an offset from the target, taken from
                    // attackBounds[2..3] minus the focus position.
                    switch (focusTarget.anchorX) {
                        case 0:
                            levelIndex = currentTarget.posX - (focusTarget.attackBounds[2] - focusTarget.posX);
                            menuIndex2 = currentTarget.posY - (focusTarget.attackBounds[3] - focusTarget.posY);
                            tracking = true;
                            instantY = instantX = true;
                            break;
                        case 2:
                            int offX = focusTarget.attackBounds[2] - focusTarget.posX;
                            int offY = focusTarget.attackBounds[3] - focusTarget.posY;
                            // An offset of 1 freezes that axis at its last target. An offset of 0
                            // or less leaves the axis to the normal follow below.
                            if (offX == 1) {
                                instantX = true;
                            } else if (offX > 1) {
                                levelIndex = currentTarget.posX - offX;
                                instantX = true;
                            }
                            if (offY == 1) {
                                instantY = true;
                            } else if (offY > 1) {
                                menuIndex2 = currentTarget.posY - offY;
                                instantY = true;
                            }
                    }
                }
                if (!instantX) {
                    // A second actor within 64 px (128 px for Actor.pendingTarget) makes the
                    // camera frame the midpoint of the two. In zone 1 the midpoint sits 32 px from
                    // the left instead of 64 px.
                    if (Actor.activeActor != null && (Math.abs(Actor.activeActor.posX - currentTarget.posX) < 64
                            || Actor.activeActor == Actor.pendingTarget && Math.abs(Actor.activeActor.posX - currentTarget.posX) < 128)) {
                        Actor cur = currentTarget;
                        levelIndex = (Actor.activeActor.posX + currentTarget.posX) / 2 - 64;
                        if (currentZone == 1) {
                            Actor cur2 = currentTarget;
                            levelIndex = (Actor.activeActor.posX + currentTarget.posX) / 2 - 32;
                        }
                    } else {
                        // These states center the actor. Otherwise the actor is placed 96 px from
                        // the left when facing left and 32 px from the left otherwise, which
                        // leaves more room ahead of the actor.
                        levelIndex = currentTarget == firstActor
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
                    Actor cur = currentTarget;
                    // When snapping or crouched, the actor sits 87 px below the top of the view.
                    if (Actor.crouched || (mask & inputFlagB) != 0) {
                        menuIndex2 = currentTarget.posY - 87;
                    } else if (currentTarget.state == 209 || currentTarget.state == 208) {
                        menuIndex2 = currentTarget.posY + 66;
                    } else if (currentTarget.state == 32 || currentTarget.state == 33) {
                        menuIndex2 = currentTarget.posY - 66;
                    } else if (currentTarget.state != 56 && currentTarget.state != 102
                            && currentTarget.state != 105 && currentTarget.state != 106
                            && currentTarget.state != 48 && currentTarget.state != 49
                            && currentTarget.state != 50 && currentTarget.state != 51
                            && currentTarget.state != 52 && currentTarget.state != 78
                            && currentTarget.state != 79 && currentTarget.state != 94
                            && currentTarget.state != 61 && (currentTarget.state != 42
                            || currentTarget.partner == null || currentTarget.partner.kind != 17)) {
                        // Any other state except 55 keeps the previous vertical target.
                        if (currentTarget.state == 55) {
                            menuIndex2 = currentTarget.posY - 88;
                        }
                    } else {
                        menuIndex2 = currentTarget.posY - 66;
                    }
                    // Keeps the collision box at least 24 px inside the 132 px view. For example,
                    // with menuIndex2 = 100 and a box top of 110 (less than 124), menuIndex2
                    // becomes 86.
                    if (currentTarget.collideBox[1] < menuIndex2 + 24) {
                        menuIndex2 = currentTarget.collideBox[1] - 24;
                    } else if (currentTarget.collideBox[3] > menuIndex2 + 132 - 24) {
                        menuIndex2 = currentTarget.collideBox[3] + 24 - 132;
                    }
                }
                // anchorX 1 keeps the view inside the focus rectangle. If the rectangle is smaller
                // than the view, the left and top edges win.
                if (focusTarget != null && focusTarget.bounds != null && focusTarget.anchorX == 1) {
                    int minX = focusTarget.bounds[0];
                    int minY = focusTarget.bounds[1];
                    int maxX = focusTarget.bounds[2];
                    int maxY = focusTarget.bounds[3];
                    if (levelIndex < minX) {
                        levelIndex = minX;
                    } else if (levelIndex + 128 > maxX) {
                        levelIndex = maxX - 128;
                    }
                    if (menuIndex2 < minY) {
                        menuIndex2 = minY;
                    } else if (menuIndex2 + 132 > maxY) {
                        menuIndex2 = maxY - 132;
                    }
                }
                // scrollSpeed goes up by 1 each call, to at most 14, while the target's worldX
                // keeps changing. It drops back to 7 once worldX stays the same.
                if (hoverIndex != currentTarget.worldX) {
                    if (scrollSpeed < 14) {
                        scrollSpeed++;
                    }
                } else {
                    scrollSpeed = 7;
                }
                hoverIndex = currentTarget.worldX;
            }
            if ((mask & inputFlagB) != 0) {
                scrollX = levelIndex;
                scrollY = menuIndex2;
                cursorX = 0;
                cursorY = 0;
                frame = 0;
                ammo = 0;
                coins = 0;
                coinCount = 0;
            } else {
                // A target that is still, with no second actor and not in a tracking state, stops
                // horizontal scrolling, unless the mask hits altLockFlags.
                if (currentTarget.velX == 0 && (mask & altLockFlags) == 0) {
                    Actor cur = currentTarget;
                    if (Actor.activeActor == null && !tracking) {
                        cursorX = 0;
                    } else {
                        cursorX = clampStep(levelIndex - scrollX, scrollSpeed);
                    }
                } else {
                    cursorX = clampStep(levelIndex - scrollX, scrollSpeed);
                }
                cursorY = clampStep(menuIndex2 - scrollY, 14);
                scrollX += cursorX;
                scrollY += cursorY;
            }
        }
        // comboCount serves as the map's pixel width and mapPixelHeight as its height. The map
        // edges are applied before the extra limits.
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > comboCount - 128) {
            scrollX = comboCount - 128;
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY > mapPixelHeight - 132) {
            scrollY = mapPixelHeight - 132;
        }
        if (!hasActiveEntries()) {
            // coinCount, ammo, coins and frame are optional left, right, top and bottom limits. A
            // value of 0 turns a limit off. They apply only while hasActiveEntries() is false.
            if (coinCount > 0 && scrollX < coinCount) {
                scrollX = coinCount;
            } else if (ammo > 0 && scrollX > ammo - 128) {
                scrollX = ammo - 128;
            }
            if (coins > 0 && scrollY < coins) {
                scrollY = coins;
            } else if (frame > 0 && scrollY > frame - 132) {
                scrollY = frame - 132;
            }
        }
        // cameraBounds holds left, top, right and bottom, with right and bottom one past the view.
        cameraBounds[0] = scrollX;
        cameraBounds[1] = scrollY;
        cameraBounds[2] = scrollX + 128;
        cameraBounds[3] = scrollY + 132;
    }

    /**
     * Moves half the remaining distance, rounded toward zero and capped at maxStep. A delta of 45
     * with a cap of 14 gives 14, a delta of 3 gives 1, and a delta of 1 gives 0. The camera
     * settles within 1 px of its target.
     */
    private static int clampStep(int delta, int maxStep) {
        int clamped = delta / 2;
        if (clamped > maxStep) {
            clamped = maxStep;
        } else if (clamped < -maxStep) {
            clamped = -maxStep;
        }
        return clamped;
    }

    /**
     * Tiles are 12 px. Each edge of the focus rectangle gets a wall two tiles thick of value 20.
     * An edge is skipped when left or right (top or bottom) is tile 0, which keeps the left - 1
     * and top - 1 writes off the map.
     */
    public static void markBlockedTiles(Actor target) {
        focusTarget = target;
        if (target.anchorX == 1) {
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
                // Corner tiles are saved twice. restoreTiles undoes them last-in, first-out, so
                // the original value is what remains.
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
        // only for anchorX 1, matching how they were set.
        if (focusTarget.anchorX == 1) {
            restoreTiles();
        }
        focusTarget = null;
    }

    // Blocks a map tile, keeping its old value and index so restoreTiles can undo it
    private static void saveTile(int x, int y, int value) {
        // hitCounter serves as the row width in tiles. An index past the end of mapData is
        // ignored. Each saved tile uses two slots of enemyBuffer.
        int index;
        if ((index = x + y * hitCounter) >= mapData.length) {
            return;
        }
        // Pre-increment leaves slot 0 unused, so activeSlot 0 means nothing is saved. The value is
        // pushed before the index.
        enemyBuffer[++activeSlot] = mapData[index];
        enemyBuffer[++activeSlot] = index;
        mapData[index] = 20;
    }

    private static void restoreTiles() {
        while (activeSlot > 0) {
            // Pops the index and then the value, the reverse of the push order in saveTile.
            // activeSlot ends at 0.
            int index = enemyBuffer[activeSlot--];
            mapData[index] = (byte) enemyBuffer[activeSlot--];
        }
    }
    /**
     * second is drawn on the left and first on the right. If either label equals string 19, both
     * sides use frame 14.
     */
    public static void drawSoftKeys(String first, String second) {
        String firstKey = first;
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(16777215);

        if (second != null && second != "") {
            second.length();

            if (second != null && second.equals(getString(0, 19))
                    || firstKey != null && firstKey.equals(getString(0, 19))) {
                sprites[25].drawSprite(canvasGraphics, 14, 3, 147, 0, 0, 0, 4);
            } else {
                if ((bonusCount == 0 || bonusCount == 3) && screenId == 2) {
                    boolean open = dialogOpen;
                }
                sprites[25].drawSprite(canvasGraphics, 15, 1, 146, 0, 0, 0, 4);
            }
        }

        if (firstKey != null && firstKey != "") {
            if (second != null && second.equals(getString(0, 19))
                    || firstKey != null && firstKey.equals(getString(0, 19))) {
                sprites[25].drawSprite(canvasGraphics, 14, 126, 147, 0, 0, 0, 8);
                return;
            }

            firstKey.length();
            if ((bonusCount == 0 || bonusCount == 3) && screenId != 14 && screenId != 38
                    && screenId != 5 && screenId != 33 && screenId != 34
                    && screenId != 25 && screenId != 39 && screenId != 40
                    && !dialogOpen) {
                sprites[25].drawSprite(canvasGraphics, 22, 127, 146, 0, 0, 0, 8);
                return;
            }

            if (screenId != 24 && screenId != 25) {
                sprites[25].drawSprite(canvasGraphics, 16, 127, 146, 0, 0, 0, 8);
            }
        }
    }
    
    /**
     * Yes/no dialog for lastCommand: 7 quits, 11 restarts the level, 0 goes to screen 35, and 63
     * wipes progress. cursorRow 0 means yes. lastCommand -1 closes the dialog.
     */
    private static void handleInput() {
        if (isKeyHeld(16388) || isKeyHeld(33024)) {
            needsRepaint = true;
        }

        if (needsRepaint) {
            drawFrame(1);
            moveCursor(dialogTable[5].length);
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
            textFont.setAlign(3);
            textFont.drawText(canvasGraphics, label, 64, 75, 3);
            needsRepaint = false;
        }

        if (isKeyHeld(327712)) {
            needsRepaint = true;
            if (cursorRow == 0) {
                resetKeys();
                if (lastCommand == 7) {
                    dialogOpen = false;
                    cursorRow = 0;
                    // Setting screenId directly skips setScreen's side effects and ends the run
                    // loop, which then destroys the MIDlet.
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
                        actionCode = 0;
                    } else if (lastCommand == 63) {
                        if ((flags2 & 0x200) != 0) {
                            flags2 = 0x200;
                        } else {
                            flags2 = 0;
                        }
                        currentZone = 0;
                        elapsedSeconds = 1;
                        writeByte(saveData, 8, elapsedSeconds);
                        pageCounts[0] = 0;
                        pageCounts[1] = 0;
                        pageCounts[2] = 0;
                        writeByte(saveData, 19, pageCounts[0]);
                        writeByte(saveData, 20, pageCounts[1]);
                        writeByte(saveData, 21, pageCounts[2]);
                        flags2 = 0;
                        writeInt(saveData, 15, flags2);
                        flagBits = 0;
                        writeInt(saveData, 10, flagBits);
                        flags = 0;
                        putByte(saveData, 14, flags);
                        writeByte(saveData, 6, 0);
                        saveGame(true);
                        for (int row = 0; row < 6; row++) {
                            for (int col = 0; col < 3; col++) {
                                // Clears three blocks of 12 bytes, each holding six shorts, from
                                // offset 55 to 90. For example, col 2 and row 5 gives 55 + 24 + 10
                                // = 89, so that short covers bytes 89 and 90.
                                writeShort(saveData, 55 + col * 12 + (row << 1), (short) 0);
                            }
                        }
                        saveGame(true);
                        defaultSpeed = 60;
                        dangerTimeout = 44;
                        bgOffset = 0;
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
                    // saved in difficulty and retryCount.
                    cursorRow = difficulty;
                    dialogIndex = retryCount;
                }
                resetKeys();
            }
            lastCommand = -1;
        }

        if (isKeyHeld(131072)) {
            playSound(18);
            needsRepaint = true;
            lastCommand = -1;
            dialogOpen = false;
            if (screenId != 14) {
                cursorRow = 0;
            } else {
                cursorRow = difficulty;
                dialogIndex = retryCount;
            }
            resetKeys();
        }
    }
    
    private static void loadAssets() {
        try {
            if (backdrop == null) {
                openArchive("/4");
                (backdrop = loadFont(0)).setBounds(0, 0, -1, -1);
                backdrop.setData(null, 0, 0);
                resetStream();
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }
    
    private static void drawTitleScreen() {
        drawFrame(-1);
        canvasGraphics.setClip(0, 0, 128, 160);
        int titleId = 57;
        if (screenId == 301) {
            titleId = 70;
        } else if (screenId == 302) {
            titleId = 71;
        }
        textFont.setAlign(3);
        textFont.drawText(canvasGraphics, getString(0, titleId), 64, 80, 3);

        if (screenId == 30) {
            drawSoftKeys(getString(0, 15), getString(0, 14));
        } else if (screenId == 302) {
            drawSoftKeys(null, getString(0, 14));
        } else {
            drawSoftKeys(getString(0, 17), null);
        }

        if (isKeyHeld(131072)) {
            // On screen 302 this key does nothing.
            if (screenId == 301) {
                setScreen(2);
                bonusCount = 8;
                resetKeys();
                playSound(18);
                return;
            }
            if (screenId != 302) {
                setScreen(2);
                cursorRow = 0;
                bonusCount = 9;
                playSound(18);
                return;
            }
        } else if (isKeyHeld(262144) && screenId == 302) {
            setScreen(2);
            bonusCount = 8;
            resetKeys();
            playSound(17);
            return;
        } else if (isKeyHeld(262144) && screenId == 30) {
            setScreen(2);
            if ((flags2 & 0x200) != 0) {
                flags2 = 0x200;
            } else {
                flags2 = 0;
            }
            currentZone = 0;
            pageCounts[0] = 0;
            pageCounts[1] = 0;
            pageCounts[2] = 0;
            writeByte(saveData, 19, 0);
            writeByte(saveData, 20, 0);
            writeByte(saveData, 21, 0);
            flags2 = 0;
            writeInt(saveData, 15, flags2);
            flagBits = 0;
            writeInt(saveData, 10, flagBits);
            flags = 0;
            putByte(saveData, 14, flags);
            saveGame(true);
            defaultSpeed = 60;
            dangerTimeout = 44;
            bgOffset = 0;
            playSound(17);
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
            // setScreen(9) adds its own one-second pause, so this path waits about two seconds.
            // elapsedSeconds is read again after the save, because setScreen(2) read it earlier.
            setScreen(9);
            cursorRow = 1;
            bonusCount = 1;
            elapsedSeconds = saveData[8];
        }
    }
    
}
