import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one world exists per running application. Every update method both
 * reads input and draws into bufferGraphics.
 */
final class World extends Canvas implements GameConstants, Runnable
{
    private static LabelItem textFont;
    public static LabelItem[] sprites;
    private static Graphics bufferGraphics;
    public static int screenId;
    public static int actionCode;
    public static long elapsedTime;
    public static boolean dirty2;
    public static int cameraX;
    public static int cameraY;
    public static int globalValue;
    public static int globalCount;
    public static int globalIndex;
    public static int globalLimit;
    public static int[] globalTable;
    private static int frameMode;
    public static int globalX;
    public static int globalY;
    public static Actor globalActor;
    private static boolean altLockFlags;
    private static boolean secondOptionChosen;
    static int[] difficultyTable;
    public static int currentLevel;
    public static boolean globalFlag;
    private static boolean animationPrimed;
    static int noticeTimer;
    private static int toastTimer;
    private static String toastText;
    public static int[][] levelData;
    public static int levelDataCount;
    /**
     * Three objective bits per level, set through setFlag and read through isFlagSet.
     */
    private static int flagBits;
    private static int[] optionIds;
    private static int[][] objectiveTextIds;
    private static int[][] objectiveTargets;
    public static boolean paused;
    public static long globalTime;
    public static long elapsedMs;
    public static int optionIndex;
    private static int[][] menuLayouts;
    private static int difficulty;
    private static int savedMenuScroll;
    public static int bossHp;
    public static int bossPhase;
    private static Actor hudPanel;
    private static Actor healthBarSprite;
    public static byte soundVolume;
    public static byte globalByte;
    public static boolean globalSwitch;
    public static int globalState;
    public static String hudLabelText;
    public static int menuIndex;
    public static boolean hudDirty;
    private static boolean altFlag;
    private static boolean showTimer;
    public static int score;
    /**
     * Forces the next renderWorld to repaint every visible tile into the wrap buffer instead of
     * only the newly exposed strips.
     */
    private static boolean fullRedraw;
    private static int lastTileLeft;
    private static int lastTileTop;
    private static int lastTileRight;
    private static int lastTileBottom;
    public static Actor firstActor;
    public static Actor gameOverMenu;
    public static Actor[] actorPool;
    public static int actorPoolCount;
    public static Actor[] effectPool;
    public static int effectCount;
    private static Actor[] pendingObjects;
    private static int pendingCount;
    private static int backStride;
    private static int mapHeightTiles;
    private static int menuScroll;
    private static boolean layerVisible;
    private static boolean isMap;
    public static Actor dialogActor;
    private static String[] popupTexts;
    private static int popupLine;
    private static int popupTimer;
    public static Graphics canvasGraphics = null;

    private static void updateResultScreen()
    {
        prepareScreen(1);
        textFont.setStyle(1);
        // Screen 12 shows the restart or quit choice. Any other screen shows the text for
        // optionIndex with two soft keys.
        if (screenId == 12)
        {
            setMenuLength(menuLayouts[5].length);
            int top = 14;
            int panelY = 81;
            int centerX = 64;
            int layout = 5;
            drawPanel(5, 81, 14);
            drawPanelItems(5, 64, 81);
            setClipRect(bufferGraphics, 0, 0, 128, 160);
        }
        else
        {
            textFont.drawText(bufferGraphics, getText(0, 45 + optionIndex), 64, 80, 3);
        }
        if (screenId == 12)
        {
            canvasGraphics.setColor(16777215);
            drawLine(canvasGraphics, 0, 50, 128, 50);
            drawLine(canvasGraphics, 0, 126, 128, 126);
            textFont.setStyle(3);
            textFont.drawText(bufferGraphics, getText(0, 12), 64, 66, 3);
            if (isKeyHeld(327712))
            {
                // Restarting waits one second so the confirm sound can play. An interrupted sleep
                // simply ends the wait early.
                if (optionIndex == 0)
                {
                    optionIndex = 0;
                    resetKeys();
                    playSound(17);
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e)
                    {
                    }
                    startGame(true);
                    return;
                }
                resetKeys();
                playSound(18);
                // Leaving for screen 35 resets the action code, the cursor and the scroll, so the
                // menu opens at the top.
                setScreen(35);
                actionCode = 0;
                optionIndex = 0;
                menuScroll = 0;
                return;
            }
        }
        else
        {
            textFont.setStyle(0);
            textFont.drawText(bufferGraphics, getText(0, 25), 64, 120, 3);
            drawSoftKeys(getText(0, 15), getText(0, 14));
            if (isKeyHeld(131072))
            {
                setScreen(35);
                actionCode = 0;
                return;
            }
            if (isKeyHeld(262144))
            {
                startGame(true);
            }
        }
    }

    private static void drawObjectives(int level)
    {
        textFont.setStyle(3);
        textFont.drawString(bufferGraphics, getText(0, 103), 64, 10, 17);
        int row = 0;
        bufferGraphics.setColor(16777215);
        drawLine(bufferGraphics, 0, 31, 128, 31);
        // Each objective takes three 11-pixel rows, a name row and two for the value, followed by
        // a separator line.
        for (int objective = 0; objective < 3; objective++)
        {
            textFont.setStyle(1);
            textFont.drawString(bufferGraphics, getText(0, optionIds[objective]), 25, 35 + row * 11, 6);
            // completed objectives use the icons from frame 23, open ones from frame 26
            if (isFlagSet(level, objective + 0))
            {
                sprites[25].drawAnchored(bufferGraphics, objective + 23, 5, 37 + row * 11, 0, 0, 0, 6);
            }
            else
            {
                sprites[25].drawAnchored(bufferGraphics, objective + 26, 5, 37 + row * 11, 0, 0, 0, 6);
            }
            row++;
            textFont.setStyle(3);
            int padding = 0;
            String value = "-";
            if (objectiveTextIds[level][objective] == 95)
            {
                // Shows 90% of the first target together with the percentage this works out to
                // after integer rounding. For example, 200 gives "180(90%)", but 15 gives 13 and
                // "13(86%)".
                int target = 90 * objectiveTargets[level][0] / 100;
                value = new StringBuffer().append(target).append("(").append(target * 100 / objectiveTargets[level][0]).append("%)").toString();
            }
            else if (objectiveTextIds[level][objective] == 97)
            {
                int target = objectiveTargets[level][1];
                value = formatTime(target);
            }
            else if (objectiveTextIds[level][objective] == 101 || objectiveTextIds[level][objective] == 99)
            {
                int target = objectiveTargets[level][2];
                value = new StringBuffer().append(target).append("").toString();
            }
            textFont.drawText(bufferGraphics, new StringBuffer().append(getText(0, objectiveTextIds[level][objective])).append(" ").append(value).toString(), 64,
                    35 + row * 11 + 5, 3);
            row++;
            row++;
            bufferGraphics.setColor(16777215);
            drawLine(bufferGraphics, 0, 35 + row * 11 - 4, 128, 35 + row * 11 - 4);
        }
    }

    private static void updateDialog()
    {
        if (dirty2)
            altLockFlags = true;
        // The first option can be selected only when a continue is available or on level 6.
        // Otherwise the cursor is held on the second option.
        if (Actor.continueAvailable || currentLevel == 6)
        {
            if (isKeyHeld(16388))
            {
                if (optionIndex != 0)
                    playSound(16);
                altLockFlags = true;
                optionIndex = 0;
            }
            else
            if (isKeyHeld(33024))
            {
                if (optionIndex != 1)
                    playSound(16);
                altLockFlags = true;
                optionIndex = 1;
            }
        }
        else
        {
            optionIndex = 1;
        }
        // altLockFlags requests a full repaint of the dialog. Key presses set it so the cursor
        // moves on the next frame.
        if (altLockFlags)
        {
            setClipRect(bufferGraphics, 0, 0, 128, 160);
            boolean wasDirty = dirty2;
            bufferGraphics.setColor(85);
            fillRect(bufferGraphics, 0, 0, 128, 160);
            drawSoftKeys(getText(0, 17), getText(0, 16));
            textFont.setStyle(3);
            textFont.drawText(bufferGraphics, getText(0, 84), 64, 44, 3);
            sprites[25].drawAnchored(bufferGraphics, 17, 31, 79 + optionIndex * 30 + 7, 0, 0, 0, 3);
            // the first option is greyed out while it cannot be chosen
            if (!Actor.continueAvailable && currentLevel != 6)
                textFont.setStyle(2);
            else
                textFont.setStyle(3);
            textFont.drawString(bufferGraphics, getText(0, 85), 64, 83, 3);
            textFont.setStyle(3);
            textFont.drawString(bufferGraphics, getText(0, 86), 64, 113, 3);
            drawSoftKeys(getText(0, 17), null);
            altLockFlags = false;
        }
        // The choice is kept in secondOptionChosen for the next screen, which opens with the
        // second option highlighted.
        if (isKeyHeld(327712))
        {
            altLockFlags = true;
            if (optionIndex == 0)
                secondOptionChosen = false;
            else
                secondOptionChosen = true;
            optionIndex = 1;
            playSound(17);
            setScreen(34);
        }
        if (isKeyHeld(131072))
        {
            altLockFlags = true;
            // Backing out restores the difficulty selection and scroll position of screen 14.
            optionIndex = difficulty;
            menuScroll = savedMenuScroll;
            setScreen(14);
            playSound(18);
            resetKeys();
        }
    }

    private static void updateMenu()
    {
        if (dirty2)
            altLockFlags = true;
        if (isKeyHeld(16388))
        {
            if (optionIndex != 0)
                playSound(16);
            altLockFlags = true;
            optionIndex = 0;
        }
        else
        if (isKeyHeld(33024))
        {
            if (optionIndex != 1)
                playSound(16);
            altLockFlags = true;
            optionIndex = 1;
        }
        if (altLockFlags)
        {
            bufferGraphics.setColor(85);
            fillRect(bufferGraphics, 0, 0, 128, 160);
            // A full redraw also moves the highlight back to the second option.
            if (dirty2)
            {
                bufferGraphics.setColor(85);
                fillRect(bufferGraphics, 0, 0, 128, 160);
                drawSoftKeys(getText(0, 17), getText(0, 16));
                optionIndex = 1;
            }
            drawPanelChoices(5, 64, 86);
            setClipRect(bufferGraphics, 0, 0, 128, 160);
            textFont.setStyle(3);
            if (!secondOptionChosen)
                textFont.drawText(bufferGraphics, getText(0, 87), 64, 66, 3);
            else
                textFont.drawText(bufferGraphics, getText(0, 88), 64, 66, 3);
            altLockFlags = false;
        }
        drawSoftKeys(getText(0, 17), null);
        if (isKeyHeld(327712))
        {
            // Option 0 starts the game. Whether startGame gets true or false depends on the choice
            // made on the previous dialog.
            if (optionIndex == 0)
            {
                if (!secondOptionChosen)
                {
                    optionIndex = 0;
                    resetKeys();
                    playSound(17);
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e)
                    {
                    }
                    startGame(true);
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
                    startGame(false);
                }
            }
            else
            {
                altLockFlags = true;
                optionIndex = 0;
                playSound(18);
                setScreen(33);
                resetKeys();
            }
        }
        if (isKeyHeld(131072))
        {
            altLockFlags = true;
            optionIndex = 0;
            playSound(18);
            setScreen(33);
            resetKeys();
        }
    }

    /**
     * Insertion sort by z into effectPool, which must have room for effectCount + 1 entries.
     * Actors with equal z keep the order they were added in, because the scan stops only at a
     * strictly larger z.
     */
    private static void addToRenderList(Actor actor)
    {
        int insertIndex;
        for (insertIndex = 0; insertIndex < effectCount && effectPool[insertIndex].z < actor.z; insertIndex++)
            ;

        for (int j = effectCount; j > insertIndex; j--)
            effectPool[j] = effectPool[j - 1];

        effectPool[insertIndex] = actor;
        effectCount++;
    }

    private static void updateGame()
    {
        // The countdown only runs on screen 8, but reaching zero switches to screen 12 from any
        // screen.
        if (paused && elapsedMs > 0L && screenId == 8)
            elapsedMs -= elapsedTime;
        if (paused && elapsedMs <= 0L)
            setScreen(12);
        if (isKeyHeld(2048))
            Actor.blinkOn = !Actor.blinkOn;
        // While script entries are active, the script runs instead of the actor updates and the
        // game-over menu is removed.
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
            // Zones work only when difficultyTable[currentLevel] is 5. levelData[j][4] records
            // whether firstActor was inside zone j, so waking and releasing happen once per entry
            // and once per exit.
            if (difficultyTable[currentLevel] == 5)
            {
                for (int j = 0; j < levelDataCount; j++)
                {
                    int zone[] = levelData[j];
                    if (Actor.intersects(zone, firstActor.bounds))
                    {
                        // entering a zone wakes the matching actors inside it
                        if (levelData[j][4] == 0)
                        {
                            levelData[j][4] = 1;
                            for (int l = 0; l < actorPoolCount; l++)
                                if (actorPool[l] != null && (actorPool[l].flags & 0x100) == 0 && (actorPool[l].kind == 17 && actorPool[l].health == 28
                                        || actorPool[l].kind == 9 && actorPool[l].health == 38
                                        || actorPool[l].kind == 4 && (actorPool[l].health == 47 || actorPool[l].health == 49)) && Actor.intersects(zone, actorPool[l].bounds)
                                        && (actorPool[l].flags & 0x10) == 0)
                                    actorPool[l].flags |= 0x10;

                        }
                    }
                    else
                    if (levelData[j][4] != 0)
                    {
                        levelData[j][4] = 0;
                        // On leaving a zone, forced wake flag 0x10 is cleared on every actor
                        // inside it except kind 22. A partner is released by clearing its 0x100
                        // flag.
                        for (int l = 0; l < actorPoolCount; l++)
                            if (actorPool[l] != null && (actorPool[l].flags & 0x100) == 0 && actorPool[l].kind != 22 && Actor.intersects(zone, actorPool[l].bounds) && (actorPool[l].flags & 0x10) != 0)
                            {
                                actorPool[l].flags &= ~0x10;
                                if (actorPool[l].partner != null)
                                {
                                    actorPool[l].partner.flags &= ~0x100;
                                    actorPool[l].partner = null;
                                }
                            }

                    }
                }
            }
            for (int l = 0; l < actorPoolCount; l++)
            {
                if (actorPool[l] != null)
                    actorPool[l].computeDistance();
                // An actor updates when it is not suppressed by 0x100 and is either near
                // (distanceClass below 2, without 0x20) or forced awake by 0x10.
                if (actorPool[l] != null && (actorPool[l].flags & 0x100) == 0
                        && (actorPool[l].distanceClass < 2 && (actorPool[l].flags & 0x20) == 0 || (actorPool[l].flags & 0x10) != 0))
                {
                    actorPool[l].update();
                    // The null checks are repeated after update(), so partner and child are
                    // reached only while the slot still holds an actor.
                    if (actorPool[l] != null && actorPool[l].partner != null)
                        actorPool[l].partner.update();
                    if (actorPool[l] != null && actorPool[l].child != null)
                        actorPool[l].child.update();
                }
            }

        }
        // Draining every script entry here completes the sequence within this one frame.
        if (layerVisible)
        {
            while (hasActiveEntries())
                runScript();

            layerVisible = false;
        }
        if (!animationPrimed)
        {
            // draw every frame of animation 89 once so that it is loaded before play
            if (sprites[8] != null)
            {
                for (int j1 = 0; j1 < sprites[8].getFrameCount(89); j1++)
                    sprites[8].drawAnimationFrame(bufferGraphics, 89, j1, 64, 80, 0, 0, 0);

            }
            animationPrimed = true;
        }
        renderWorld();
        if (dialogActor != null)
        {
            dialogActor.update();
            dialogActor.render();
        }
        if (isKeyHeld(262144))
        {
            optionIndex = 0;
            setScreen(14);
        }
        endFrame(frameMode);
    }

    private static void renderWorld() {
        int scrollX = cameraX;
        int scrollY = cameraY;
        int tempScrollX = scrollX;
        // Java integer division truncates toward zero, so a negative scrollY is shifted down one
        // tile first to floor the start tile. For example, -5 becomes -17, and -17 / 12 gives tile
        // -1 instead of 0. The end tile is also computed from the shifted value.
        if (scrollY < 0)
            scrollY -= 12;
        int startTileX;
        int drawStartTileX = startTileX = tempScrollX / 12;
        int endTileX;
        int drawEndTileX = endTileX = (tempScrollX + 128 - 1) / 12;
        int startTileY = scrollY / 12;
        int endTileY = (scrollY + 132 - 1) / 12;
        if (scrollY < 0)
            scrollY += 12;

        if (startTileX < 0) {
            startTileX = 0;
            drawStartTileX = 0;
        } else if (startTileX > backStride - 1)
            startTileX = backStride - 1;

        // Tile rows above the map are kept only when difficultyTable[currentLevel] is 3. Otherwise
        // the start row is clamped to 0.
        if (startTileY < 0 && difficultyTable[currentLevel] != 3)
            startTileY = 0;
        else if (startTileY > mapHeightTiles - 1)
            startTileY = mapHeightTiles - 1;

        // only the newly exposed tile columns and rows are drawn into the buffer
        if (!fullRedraw && (startTileX != lastTileLeft || endTileX != lastTileRight)) {
            // If the new column range overlaps the last one, only the strip on the new side is
            // drawn, across the full new row range. Without overlap, the whole view is redrawn.
            if (endTileX >= lastTileLeft && startTileX <= lastTileRight) {
                if (startTileX < lastTileLeft) {
                    // Narrowing drawStartTileX or drawEndTileX here stops the row strip below from
                    // drawing again the columns this column strip has just covered.
                    drawStartTileX = lastTileLeft;
                    drawTileRange(startTileX, startTileY, lastTileLeft - 1, endTileY);
                } else if (endTileX > lastTileRight) {
                    drawEndTileX = lastTileRight;
                    drawTileRange(lastTileRight + 1, startTileY, endTileX, endTileY);
                }
            } else
                fullRedraw = true;
        }
        if (!fullRedraw && (startTileY != lastTileTop || endTileY != lastTileBottom)) {
            if (endTileY >= lastTileTop && startTileY <= lastTileBottom) {
                if (startTileY < lastTileTop)
                    drawTileRange(drawStartTileX, startTileY, drawEndTileX, lastTileTop - 1);
                else if (endTileY > lastTileBottom)
                    drawTileRange(drawStartTileX, lastTileBottom + 1, drawEndTileX, endTileY);
            } else
                fullRedraw = true;
        }
        if (fullRedraw) {
            fullRedraw = false;
            drawTileRange(startTileX, startTileY, endTileX, endTileY);
        }
        // These bounds are what the next frame compares against, so they must be stored after
        // every redraw path, including the full one.
        lastTileLeft = startTileX;
        lastTileTop = startTileY;
        lastTileRight = endTileX;
        lastTileBottom = endTileY;

        // the background buffer wraps every 144 pixels in both directions
        int yOffset = scrollY;
        int xOffset = tempScrollX;
        // Java % keeps the sign of the dividend, so a negative offset is moved into 0..143 first.
        // For example, -5 becomes 139.
        if (yOffset < 0)
            yOffset = (yOffset % 144) + 144;
        int x1 = xOffset % 144;
        int y1 = yOffset % 144;
        int x2 = (xOffset + 128) % 144;
        int y2 = (yOffset + 132) % 144;
        // When the view crosses the wrap, x2 falls below x1. For example, x1 = 100 gives x2 = 228
        // % 144 = 84, so 44 columns come from buffer x 100..143 and 84 columns from buffer x 0 at
        // screen x 44.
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
        setViewport(0, 28, 128, 132);

        // The render list is rebuilt from scratch every frame.
        effectCount = 0;
        for (int k = 0; k < actorPoolCount; k++) {
            Actor actor;
            if (actorPool[k] != null && ((actor = actorPool[k]).flags & 0x80) == 0) {
                // An actor out of range is skipped unless flag 0x10 or 0x100 is set. If it is the
                // pending target, its child is cleared, and the pending state is reset unless
                // firstActor.health is 230 or 231.
                if (!actor.isInRange() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
                    if (actor == Actor.pendingTarget) {
                        Actor.pendingTarget.clearChild();
                        if (firstActor.health != 230 && firstActor.health != 231) {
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
            for (int l = 0; l < pendingCount; l++)
            {
                Actor actor;
                if (pendingObjects[l] != null && (actor = pendingObjects[l]).isInRange() && (actor.flags & 0x80) == 0)
                    addToRenderList(actor);
            }
        }
        // firstActor is sorted in with the rest, so its z decides what it overlaps.
        if ((firstActor.flags & 0x80) == 0)
            addToRenderList(firstActor);
        for (int i1 = 0; i1 < effectCount; i1++) {
            Actor actor;
            (actor = effectPool[i1]).render();
            if (actor.child != null && actor.child.isInRange() && (actor.child.flags & 0x80) == 0)
                actor.child.render();
            if (actor.kind == 21) {
                if (actor.health != 8 && actor.health != 0 && !hasActiveEntries() && screenId == 8) {
                    sprites[16].drawFrame(bufferGraphics, 76, 66, 156, 0, 0, 0);
                    if (actor.energy < 90) {
                        bufferGraphics.setColor(actionCode % 2 == 0 ? 16711680 : 16777215);
                        // The bar is 83 pixels wide at energy 900. For example, energy 450 gives
                        // 450 * 83 / 900 = 41 pixels. Below 90 it alternates red and white each
                        // frame, below 450 it is yellow, and above that it is green.
                        fillRect(bufferGraphics, 25, 155, actor.energy * 83 / 900, 2);
                    } else
                    if (actor.energy < 450) {
                        bufferGraphics.setColor(16776960);
                        fillRect(bufferGraphics, 25, 155, actor.energy * 83 / 900, 2);
                    } else {
                        bufferGraphics.setColor(65280);
                        fillRect(bufferGraphics, 25, 155, actor.energy * 83 / 900, 2);
                    }
                }
            }
        }
        if (!hasActiveEntries()) {
            int hudColor;
            if (currentLevel == 2)
                hudColor = 793876;
            else
                hudColor = 989744;
            if (hudDirty || hudPanel.health == 27 || hudPanel.health == 28) {
                setClipRect(bufferGraphics, 0, 0, 128, 28);
                bufferGraphics.setColor(hudColor);
                fillRect(bufferGraphics, 0, 0, 128, 28);
                fillRect(bufferGraphics, 0, 0, 128, 0);
                fillRect(bufferGraphics, 0, 28, 128, 0);
                bufferGraphics.setColor(2404825);
                // soundVolume serves as the maximum of counters[1]: 100 with upgrade 3, 60
                // otherwise. The counter is clamped to it before the bar is scaled.
                if (soundVolume == 0)
                    soundVolume = 60;
                if (hasUpgrade(3))
                    soundVolume = 100;
                else
                    soundVolume = 60;
                if (Actor.counters[1] > soundVolume)
                    Actor.counters[1] = soundVolume;
                setClipRect(bufferGraphics, 0, 0, 128, 160);
                hudPanel.setPosition(0, 0);
                hudPanel.paint();
                int box[] = healthBarSprite.getBoundingBox();
                // The bar width is proportional to counters[1] out of soundVolume. For example, a
                // 50-pixel box at 30 of 60 draws 25 pixels.
                int barWidth = (box[2] - box[0]) * Actor.counters[1] / soundVolume;
                // a non-empty bar stays at least two pixels wide
                setClipRect(bufferGraphics, box[0], box[1], Actor.counters[1] != 0 && barWidth <= 1 ? 2 : barWidth, box[3] - box[1]);
                healthBarSprite.setPosition(0, 0);
                healthBarSprite.paint();
                setClipRect(bufferGraphics, 0, 0, 128, 160);
                hudDirty = false;
                int wid = 0;
                // With upgrade 0 the score area starts 20 pixels further left to make room for
                // "/target".
                if (hasUpgrade(0))
                    wid = 20;
                setClipRect(bufferGraphics, 90 - wid, 0, 128 - (90 - wid), 28);
                bufferGraphics.setColor(hudColor);
                fillRect(bufferGraphics, 90 - wid, 0, 38, 28);
                sprites[16].drawFrame(bufferGraphics, 94, 90 - wid, 14, 0, 0, 0);
                textFont.setStyle(3);
                if (hasUpgrade(0)) {
                    textFont.drawString(bufferGraphics, new StringBuffer().append(" ").append(score).append("/").append(objectiveTargets[currentLevel][0]).toString(),
                            110 - wid, 14, 6);
                } else {
                    textFont.drawString(bufferGraphics, new StringBuffer().append(" ").append(score).toString(), 110 - wid, 14, 6);
                }
                altFlag = false;
                showTimer = false;
            }
            if (hudLabelText != null && menuIndex != 0) {
                bufferGraphics.setColor(0);
                fillRect(bufferGraphics, 0, 115, 128, 45);
                textFont.drawText(bufferGraphics, hudLabelText, 64, 122, 17);
                if (menuIndex > 0)
                    menuIndex--;
                if (menuIndex == 0) {
                    hudLabelText = null;
                    hudDirty = true;
                }
            }
            if (paused && screenId != 14) {
                setClipRect(bufferGraphics, 0, 0, 128, 160);
                bufferGraphics.setColor(0);
                bufferGraphics.setColor(16776960);
                textFont.setStyle(1);
                int savedStyle = textFont.getStyle();
                textFont.drawString(bufferGraphics, new StringBuffer().append(getText(0, 59)).append(":").append(elapsedMs / 1000L).toString(), 2, 42, 20);
                textFont.setStyle(savedStyle);
            }
        }
        if (actionCode < 45) {
            int level = currentLevel;
        }
        // bossPhase moves toward bossHp by at most 20 per frame and snaps once within 20, so 0
        // toward 80 runs 20, 40, 60, 80. The step from 0 to exactly 28 is taken in one frame.
        if (bossHp != bossPhase) {
            int diff;
            if ((diff = bossHp - bossPhase) > -20 && diff < 20)
                bossPhase = bossHp;
            else
            if (bossHp == 28 && bossPhase == 0) {
                bossPhase = 28;
            } else
                bossPhase += diff > 0 ? 20 : -20;
        }
        bufferGraphics.setClip(0, 0, 128, 160);
        // Black bars of height bossPhase close in from the top and bottom. While they are no
        // taller than the 28-pixel HUD, the HUD is marked for repaint so it is restored as they
        // retreat.
        if (bossPhase > 0) {
            bufferGraphics.setColor(0);
            fillRect(bufferGraphics, 0, 0, 128, bossPhase);
            fillRect(bufferGraphics, 0, 160 - bossPhase, 128, bossPhase);
            if (bossPhase <= 28)
                hudDirty = true;
        }
        if (hasActiveEntries() && isMap) {
            drawSoftKeys(getText(0, 19), "");
        }
        if (noticeTimer >= 0) {
            // blinks the notice for two cycles of eight frames
            if (++noticeTimer % 8 < 4) {
                int savedStyle = textFont.getStyle();
                textFont.setStyle(3);
                textFont.drawString(bufferGraphics, getText(0, 66), 120, 50, 24);
                textFont.setStyle(savedStyle);
            }
            if (noticeTimer >= 16)
                noticeTimer = -1;
        }
        // toastText is drawn while toastTimer is 0 or more, and is dropped as soon as the timer
        // goes negative.
        if (toastTimer >= 0 && toastText != null) {
            textFont.setStyle(0);
            int savedStyle = textFont.getStyle();
            textFont.setStyle(1);
            textFont.drawString(bufferGraphics, toastText, 64, 147, 33);
            textFont.setStyle(savedStyle);
            toastTimer--;
        } else {
            toastText = null;
        }
        if (popupTimer > 0 && popupTexts[0] != null) {
            String popupText = popupTexts[0];
            // wrapLines returns the line count in element 0. The popup text wraps at 85 pixels.
            short[] lineBreaks = textFont.wrapLines(popupText, 85, false);
            short lineCount = lineBreaks[0];
            bufferGraphics.setColor(16777215);
            fillRect(bufferGraphics, 0, 130, 128, 30);
            bufferGraphics.setColor(0);
            fillRect(bufferGraphics, 1, 131, 126, 28);
            textFont.drawLines(bufferGraphics, popupText, lineBreaks, 64, 138, popupLine, 1, 1, -1, false);
            popupTimer--;
            // advances to the next line every 12 frames
            if (popupLine < lineCount - 1 && popupTimer <= 0) {
                popupLine++;
                popupTimer = 12;
            }
        }
        bufferGraphics.setClip(0, 153, 11, 7);
        sprites[16].drawFrame(bufferGraphics, 96, 11, 158, 0, 0, 0);
        sprites[16].drawFrame(bufferGraphics, 96, 11, 158, 0, 0, 0);
        bufferGraphics.setClip(0, 0, 128, 160);
    }

    /**
     * Three flag bits per level: level i, objective j is bit i * 3 + j. For example, level 2,
     * objective 1 is bit 7.
     */
    private static boolean isFlagSet(int i, int j) {
        if ((flagBits & 1 << i * 3 + j) != 0)
            return true;
        else
            return false;
    }

    /**
     * Checks objective j on all six levels, which uses bits 0..17.
     */
    private static boolean allFlagsSet(int j) {
        for (int i = 0; i < 6; i++)
            if (!isFlagSet(i, j))
                return false;

        return true;
    }

    private static void setFlag(int i, int j) {
        // The mask keeps only the low 20 bits.
        flagBits |= 1 << i * 3 + j & 0xfffff;
    }

}
