import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All level, map, actor-pool and HUD state is static, so only one world exists at a time. Level
 * loading is split into numbered steps, and each step's tables depend on the ones before it.
 */
final class World extends Canvas implements GameConstants, Runnable
{
    private static LabelItem bgLayer;
    private static LabelItem fgLayer;
    public static LabelItem [] sprites;
    private static Graphics canvasGraphics;
    private static int lastDirection;
    public static int actionCode;
    public static int scrollY;
    public static int levelIndex;
    public static int[] cameraBounds;
    public static int inputFlagB;
    public static int altLockFlags;
    public static Actor currentTarget;
    public static Actor focusTarget;
    private static int activeSlot;
    static int [] difficultyTable;
    public static int currentZone;
    public static boolean inMenu;
    private static boolean pausedFrameReady;
    static int currentLevel2;
    private static String levelName;
    public static int [][] levelData;
    public static int actorCount;
    public static int [] counters;
    public static boolean dirty;
    public static long lastKeyTime;
    public static long elapsedMs;
    public static int elapsedSeconds;
    private static boolean unused_pauseFlag;
    public static boolean gameOver;
    public static int bossHp;
    public static int bossPhase;
    private static Actor hudPanel;
    private static Actor healthBarSprite;
    public static byte soundVolume;
    public static byte hideTimeout;
    private static byte defaultSpeed;
    private static byte dangerTimeout;
    public static int fadeTimer;
    public static String popupText;
    public static int menuIndex;
    public static boolean needsRedraw;
    private static Actor bonusPanel;
    public static int fxTimer;
    private static int bgOffset;
    public static int score;
    public static int scoreY;
    private static byte [] animSeq;
    private static byte [] animSeqAlt;
    private static Image bufferImage2;
    private static Graphics bufferGraphics;
    private static boolean bufferReady;
    private static boolean drawEnabled;
    public static Actor firstActor;
    public static Actor focusActor;
    public static Actor levelMenu;
    public static int maxActors;
    public static Actor [] actorPool;
    public static int activeActors;
    public static Actor [] effectPool;
    private static int [] effectTimers;
    private static int freeSlotCount;
    public static byte [] savedActorState;
    public static byte [] savedActorFlags;
    private static byte [] frameData;
    private static String [] levelNames;
    private static int [] levelUnlocked;
    private static int hitCounter;
    private static int mapHeight;
    private static int comboCount;
    private static int mapPixelHeight;
    private static byte [] backTileIds;
    private static byte [] backTileFlagsData;
    private static byte [] mapData;
    private static byte [] collisionData;
    private static byte [] frontTileFlags;
    private static int backStride;
    private static int mapHeightTiles;
    private static int frontStride;
    public static int soundVolume2;
    private static final String [] levelFileNames;
    private static int [] sinTable;
    private static String [][] dialogLines;
    private static byte [][][] actorScripts;
    private static short [] layerOffsets;
    private static short [] layerWidths;
    private static int [][] scriptOffsets;
    public static Actor dialogActor;
    static byte [] saveData;
    public static int lastSaveSlot;
    private static int itemIndex;
    private static int itemTotal;
    private static int cacheHead;
    private static Random random;

    private static void setupHud()
    {
      hudPanel = null;
      hudPanel = new Actor();
      hudPanel.sprite = sprites[16];
      healthBarSprite = null;
      healthBarSprite = new Actor();
      healthBarSprite.sprite = sprites[16];

      byte soundVolumeOld = soundVolume;
      if (isFlagSet(3))
        soundVolume = 100;
      else
        soundVolume = (byte) 60;

      // rescale the current value to the new maximum
      Actor.counters[1] = (Actor.counters[1] * soundVolume) / soundVolumeOld;

      // The HUD frame depends on the cap (60 or not), on zone 1 and on flag 2.
      if (soundVolume == 60)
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

    public static void advanceTurn()
    {
      score++;
      needsRedraw = true;
    }
    
    public static void increaseStat()
    {
      // This adds 20 but never goes past the cap. For example, 50 with a cap of 60 becomes 60.
      if (Actor.counters[1] < soundVolume - 20)
      {
        Actor.counters[1] += 20;
      }
      else
      {
        Actor.counters[1] = soundVolume;
      }
      needsRedraw = true;
      return;
    }

    public static void showStatusFrame()
    {
      // Caps other than 60 or 80 leave the frame unchanged, but a redraw is still requested.
      if (soundVolume == 60)
      {
        hudPanel.setState(27);
      }
      else
      if (soundVolume == 80) 
      { 
        hudPanel.setState(28);
      }
        needsRedraw = true;
    }

    private static void drawTileRange(int minCol, int minRow, int maxCol, int maxRow)
    {
      int row;
      int col;
      for(row = minRow; row <= maxRow; row++)
      {
       // The 144x144 buffer holds 12 by 12 tiles of 12 pixels and wraps. For example, column 13
       // lands in cell 1, at x = 12.
       int rowInTile = row % 12;
       for(col = minCol; col <= maxCol; col++)
        {
          int colInTile = col % 12;
          // When difficultyTable is 5 for the zone, the front layer is neither loaded nor drawn.
          if(difficultyTable[currentZone] != 5)
          {
            Graphics tileGfx = bufferGraphics;
            int tileIndex = col % frontStride + row * frontStride;
            int drawY = rowInTile * 12;
            int drawX = colInTile * 12;
            Graphics target = tileGfx;
            // Tile id 255 is empty and is not drawn.
            if((collisionData[tileIndex] & 0xff) != 255)
            {
              int flipBits = 0;
              int tileId = collisionData[tileIndex] & 0xff;
              int packed;
              int bits;
              // two flip bits per tile, four tiles packed into one byte
              if((bits = (packed = frontTileFlags[tileIndex >> 2] & 0xff) >> (3 - (tileIndex & 3) << 1) & 3) != 0)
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
                // Each flipped axis moves the draw point one 12-pixel tile along that axis.
                // drawTile receives the same flip bits.
                if((flipBits & 1) != 0)
                {
                 drawX += 12;
                }
                if((flipBits & 2) != 0)
                {
                 drawY += 12;
                }
              fgLayer.drawTile(target, tileId, drawX, drawY, flipBits, 0, 0);
            }
          }
          Graphics tileGfx = bufferGraphics;
          int tileIndex = col + row * backStride;
          int drawY = rowInTile * 12;
          int drawX = colInTile * 12;
          Graphics target = tileGfx;
          // Only the back layer index is checked against the array length before reading.
          if(tileIndex >= 0 && tileIndex < backTileIds.length && (backTileIds[tileIndex] & 0xff) != 255)
          {
            int flipBits = 0;
            int tileId = backTileIds[tileIndex] & 0xff;
            int packed;
            int bits;
            if((bits = (packed = backTileFlagsData[tileIndex >> 2] & 0xff) >> (3 - (tileIndex & 3) << 1) & 3) != 0)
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
            bgLayer.drawTile(target, tileId, drawX, drawY, flipBits, 0, 0);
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
      // This clips to the target rectangle and offsets the image so that buffer point (originX,
      // originY) lands at (x, y).
      setClipRect(x, y, clipW, clipH);
      canvasGraphics.drawImage(bufferImage2, x - originX, y - originY, 0);
    }

    public static void registerActor(Actor actor)
    {
        // -98 marks an actor with no saved-object record.
        actor.hitCount2 = -98;
        // Freed slots are reused first, newest first. When there are no free slots and the pool is
        // full, the actor is dropped without notice.
        if (freeSlotCount > 0)
            actorPool[effectTimers[--freeSlotCount]] = actor;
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

        // Only actors tied to a saved object get their saved flag set to -99.
        if (actor.hitCount2 != -98)
          savedActorFlags[actor.hitCount2] = -99;

        actorPool[slot].release();
        actorPool[slot] = null;
        // activeActors does not shrink, so loops over the pool must skip null slots.
        effectTimers[freeSlotCount++] = slot;
        return;
      }
      return;
    }

    public static Actor findActorById(int id)
    {
        // The first kind-0 actor is not in the pool, so it is checked separately.
        if(firstActor != null && firstActor.lastAction == id)
        {
          return firstActor;
        }
        for(int i = 0; i < activeActors; i++)
        {
          if(actorPool[i] != null && actorPool[i].lastAction == id)
          {
            return actorPool[i];
          }
        }
        return null;
    }

    public static void saveActorState(Actor actor, int slot)
    {
        // Record layout, 14 bytes per slot: state, contact, posX (2 bytes), posY (2 bytes), phase
        // (4 bytes), flags (4 bytes). For example, slot 3 starts at byte 42. State and contact are
        // cut to a byte, and positions to a short.
        savedActorState[slot * 14] = (byte) actor.state;
        savedActorState[slot * 14 + 1] = (byte) actor.contact;
        writeShort(savedActorState, slot * 14 + 2, (short) actor.posX);
        writeShort(savedActorState, slot * 14 + 4, (short) actor.posY);
        writeInt(savedActorState, slot * 14 + 6, actor.phase);
        writeInt(savedActorState, slot * 14 + 10, actor.flags);
    }

    private static void loadLevelObjects(boolean loadSavedData)
    {
        Actor ld;
        int pos = 0;
        int objIndex = 0;
        short [] values = new short[20];

        Actor.resetStatics();
        actorCount = 0;
        levelData = new int[10][];
        if (!loadSavedData)
            for (int i = 0; i < maxActors; i++)
                savedActorFlags[i] = 0;

        for (; pos < frameData.length;)
        {
            // Each record is a count byte followed by that many little-endian shorts. The count
            // must not exceed 20, the size of values. The high byte is not masked, so bytes 0xFF,
            // 0xFF give -1.
            byte count = frameData[pos++];
            for (int i = 0; i < count; i++)
                values[i] = (short) ((frameData[pos++] & 0xff) + (frameData[pos++] << 8));

            ld = new Actor(values);
            // objIndex counts only objects of nonzero kind. A save therefore only matches when it
            // is loaded against the same frameData order.
            if (ld.kind != 0)
            {
                ld.hitCount2 = objIndex++;
                if (!loadSavedData)
                    saveActorState(ld, objIndex - 1);
                else
                {
                    // -99 marks an object removed in the saved game
                    if (savedActorState[(objIndex - 1) * 14] == -99)
                        continue;

                    ld.state = savedActorState[(objIndex - 1) * 14] & 0xff;
                    ld.contact = savedActorState[(objIndex - 1) * 14 + 1] & 0xff;
                    ld.posX = readShort(savedActorState, (objIndex - 1) * 14 + 2);
                    ld.posY = readShort(savedActorState, (objIndex - 1) * 14 + 4);
                    ld.phase = readInt(savedActorState, (objIndex - 1) * 14 + 6);
                    ld.flags = readInt(savedActorState, (objIndex - 1) * 14 + 10);
                }
            }

            ld.useBox();
            // The first kind-0 object becomes firstActor and is never put in the pool. Kind 23
            // takes a save slot but is not registered.
            if (ld.kind == 0)
            {
                if (firstActor == null)
                    firstActor = ld;
                continue;
            }
            if (ld.kind != 23)
            {
                registerActor(ld);
                // registerActor resets hitCount2 to -98, so the save slot is written back here.
                actorPool[activeActors - 1].hitCount2 = objIndex - 1;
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
          if (bufferImage2 == null)
          {
            // The buffer is 144 pixels square, which is 12 tiles of 12 pixels, matching the wrap
            // in drawTileRange.
            bufferImage2 = Image.createImage(144, 144);
          }
          if (bufferGraphics == null)
          {
            bufferGraphics = bufferImage2.getGraphics();
          }
          bufferReady = true;
        }
        else if (step == 3)
        {
          int zone = currentZone;
          if (difficultyTable[zone] != 5)
          {
            openArchive(levelFileNames[zone]);
            collisionData = readLevelData(7);

            short frontTable = 9;
            byte[] frontBytes;
            frontTileFlags = frontBytes = readChunk(frontTable);
            frontStride = hitCounter;
            int mapHeightCopy = mapHeight;

            // Each readLevelData call overwrites hitCounter and mapHeight, so each width is copied
            // out straight after the read it belongs to.
            resetStream();
          }
          openArchive(levelNames[zone]);
          mapData = readLevelData(1);

          soundVolume2 = hitCounter;
          backStride = hitCounter;
          mapHeightTiles = mapHeight;

          byte backTable = 3;
          backTileIds = readLevelData(backTable);
          int backTable2 = 5;
          byte[] backBytes;
          backTileFlagsData = backBytes = readChunk(backTable2);

          // These are pixel sizes taken from the last table read. For example, 40 tiles give 480
          // pixels.
          comboCount = hitCounter *12;
          mapPixelHeight = mapHeight *12;
          
          resetStream();

          for (int i1 = 0; i1 < mapData.length; i1++)
          {
            // A stored -1 (0xFF) becomes tile 0 in the map.
            if (mapData[i1] == -1)
            {
              mapData[i1] = 0;
            }
          }
          activeSlot = -1;
        }
        else
        if (step < 8)
        {
          int sub = step - 4;
          
          switch (sub)
          {
            case 0:
            {
              openArchive("/13");
              // The back-layer set is at index zone * 2 and the front-layer set at zone * 2 + 1.
              // For zone 3 these are 6 and 7.
              bgLayer = loadFont(animSeq[currentZone << 1]);
              break;
            }
            case 1:
            {
              if (difficultyTable[currentZone] != 5)
              {
                fgLayer = loadFont(animSeq[(currentZone << 1) + 1]);
              }
              byte fontSize;

              if ((fontSize = animSeqAlt[currentZone << 1]) > 0)
              {
                fgLayer.setLevel(fontSize);
              }

              bufferReady = true;
              resetStream();
              break;
            }
            case 2:
            {
              byte v = animSeqAlt[currentZone << 1];
              bgLayer.setLevel(v);
              bgLayer.setBounds(v, 0, -1, -1);
              LabelItem bgLabel;
              (bgLabel = bgLayer).refresh(true);
              break;
            }
            case 3:
            {
              if (difficultyTable[currentZone] != 5)
              {
                byte v = animSeqAlt[(currentZone << 1) + 1];
                fgLayer.setLevel(v);
                fgLayer.setBounds(v, 0, -1, -1);
                LabelItem fgLabel;
                (fgLabel = fgLayer).refresh(true);
              }
              break;
            }
          }

          // A collection runs after each of steps 4 to 7, between the large tile loads.
          System.gc();
        }
        else
        if (step == 8)
        {
          int zone = currentZone;
          Actor.isActive = false;
          Actor.needsRedraw = false;
          pausedFrameReady = false;
          lastSaveSlot = -1;
          openArchive(levelNames[zone]);
          byte[] objectBytes = readChunk(0);
          byte[] scriptBytes = readChunk(6);
          resetStream();

          frameData = objectBytes;
          byte [] offsets = scriptBytes;

          int pos = 0;
          short scriptCount;
          short levelCount;
          pos++;
          // Script table layout: the first byte is the level count. Each level has a little-endian
          // layer offset, a group count byte and two skipped bytes. The counts are signed bytes,
          // so they must stay at or below 127.
          actorScripts = new byte[ levelCount = (short) offsets[0] ][][];
          layerOffsets = new short[levelCount];
          scriptOffsets = new int[levelCount][];

          for (int i1 = 0; i1 < levelCount; i1++)
          {
            layerOffsets[i1] = (short) ((offsets[pos] & 0xff) + ((offsets[pos + 1] & 0xff) << 8));
            pos += 2;
            byte groupCount;
            groupCount = offsets[pos++];
            pos += 2;
            
            actorScripts[i1] = new byte[groupCount][];
            scriptOffsets[i1] = new int[groupCount];

            for (int j1 = 0; j1 < groupCount; j1++)
            {
              int start = pos;
              byte idx = offsets[pos++];
              pos++;
              
              // Each group header is an index byte and one skipped byte, plus two more bytes when
              // the index is 2 or 3, followed by a little-endian script count.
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
              
              int p2 = pos;
              // skip over the commands to find the script's length
              for (int k1 = 0; k1 < scriptCount; k1++)
              {
                pos += 2;
                byte opCount = offsets[pos++];
                for (int l1 = 0; l1 < opCount; l1++)
                {
                  byte op = 0;
                  
                  // Opcodes from 100 up take their argument length from getCmdArg. Only the
                  // opcodes listed below have fixed argument bytes, and any other opcode has none.
                  if ((op = offsets[pos++]) >= 100)
                  {
                    pos += getCmdArg(op);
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
                        // This gives 4, 6 and 8 argument bytes for opcodes 34, 35 and 36.
                        pos += ((((op - 34) % 3) + 1) << 1) + 2;
                        break;
                      }
                      case 37:
                      case 38:
                      case 39:
                      {
                        // This gives 2, 4 and 6 argument bytes for opcodes 37, 38 and 39.
                        pos += (((op - 34) % 3) + 1) << 1;
                        break;
                      }
                    }
                  }
                }
              }
              int scriptSize = pos - start;
              actorScripts[i1][j1] = new byte[scriptSize + 2];
              // The command list starts 4 bytes after the group start, or 6 bytes when the index
              // is 2 or 3.
              scriptOffsets[i1][j1] = p2 - start;
              System.arraycopy(offsets, start, actorScripts[i1][j1], 0, scriptSize);
              
              // the command list offset is appended little-endian
              actorScripts[i1][j1][scriptSize] = (byte) scriptOffsets[i1][j1];
              actorScripts[i1][j1][scriptSize + 1] = (byte) (scriptOffsets[i1][j1] >> 8);
            }
          }
          layerWidths = new short[levelCount];
          resetSceneState(); 
        }
        // mark which sprite sets the level's objects need
        else if (step == 9)
        {
          // Archive "/5" stays open through steps 10 to 39 and is closed at step 40.
          openArchive("/5");

          for (int lvlcount = 0; lvlcount < 30; lvlcount++)
          {
            levelUnlocked[lvlcount] = 0;
          }
          short values[] = new short[20];
          int pointer = 0;
          do
          {
            if (pointer >= frameData.length)
            {
              break;
            }
            int k2 = frameData[pointer++];
            for (int l2 = 0; l2 < k2; l2++)
            {
              values[l2] = (short) ((frameData[pointer++] & 0xff) + (frameData[pointer++] << 8));
            }

            // This marks which of the 30 sprite sets the level's objects use. Object types missing
            // from frameTable, or mapped to -1, mark nothing.
            if (values[0] < Actor.frameTable.length && Actor.frameTable[values[0]] != -1)
            {
              levelUnlocked[Actor.frameTable[values[0]]] = 1;
            }
          } while (true);
        }
        else 
        if (step < 40)
        {
          int even = step - 10;
          if (levelUnlocked[even] == 1)
          {
            // Zone 1 takes set 0 from font 28.
            if( even == 0 && currentZone == 1)
            {
              sprites[even] = loadFont(28);
            }
            else
            {
              sprites[even] = loadFont(even);
            }
            
            // Sets 0, 8 and 22 skip prepareTiles here. Step 41 adjusts them instead.
            if(even != 0 && even != 8 && even != 22)
            {
              sprites[even].prepareTiles(0);
            }
          }
        }
        else
        if (step == 40)
        {
          sprites[13] = loadFont(13);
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
            sprites[22].setBounds(0, 0, -1, -1);
          }
          if (sprites[8] != null)
          {
            sprites[8].setHidden(true);
          }
          if (sprites[12] != null)
          {
            sprites[12].setBounds(0, 0, -1, -1);
            LabelItem label;
            (label = sprites[12]).refresh(true);
          }
        }
        else
        if (step == 42 || step == 43)
        {
          // Steps 42 and 43 do no work.
          return false;
        }
        else if (step == 44)
        {
          // Objects are placed before set 8 gets its two animation chunks from "/14".
          loadLevelObjects(false);
          if (sprites[8] != null)
          {
            openArchive("/14");
            byte[] animData;
            animData = readChunk(0);
            sprites[8].loadData(0, animData);
            animData = readChunk(1);
            sprites[8].loadData(1, animData);
            resetStream();
          }
        }
        else if (step > 44)
        {
          // Only a step above 44 returns true. Every other step returns false, including one that
          // throws.
          return true;
        }
      } catch (Exception exception1)
      {
          new StringBuffer().append("ERROR while creating level : ").append(exception1).append(" during step : ").append(step).toString();
      }
      return false;
    }

    private static void unloadLevel()
    {
        clearActors();
        frameData = null;
        bufferGraphics = null;
        bufferImage2 = null;
        Actor.resetStatics();
        actorScripts = null;
        layerOffsets = null;
        layerWidths = null;
        scriptOffsets = null;
        System.gc();
        backTileIds = null;
        backTileFlagsData = null;
        mapData = null;
        collisionData = null;
        frontTileFlags = null;

        bgLayer = null;
        fgLayer = null;

        if (healthBarSprite != null)
        {
            healthBarSprite.sprite = null;
            healthBarSprite = null;
        }

        // Sets 16 and 25 survive across levels. setupHud relies on set 16.
        for (int i = 0; i < 30; i++)
            if (sprites[i] != null && i != 16 && i != 25)
                sprites[i] = null;

        for (int i = 0; i < maxActors; i++)
            if (effectPool[i] != null)
            {
                effectPool[i].sprite = null;
                effectPool[i] = null;
            }

        for (int i = 1; i < 9; i++)
            dialogLines[i] = null;

        if (currentTarget != null)
            currentTarget.sprite = null;
        currentTarget = null;
        bonusPanel = null;
        actorCount = 0;
        levelData = null;
        LabelItem.releaseCache(0);
        LabelItem.releaseCache(1);
        LabelItem.releaseCache(3);
        LabelItem.releaseCache(4);
        LabelItem.releaseCache(5);
        currentLevel2 = -1;
        levelName = null;
        dialogActor = null;
        System.gc();
    }

    private static void startLevel(boolean fromSave)
    {
      Actor.isActive = false;
      if ((dirty))
      {
        dirty = false;
        elapsedMs = -1L;
      }
      if ((unused_pauseFlag) && !fromSave && currentZone == 0)
      {
        gameOver = true;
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
        
        short saveFlag;
        
          // A zero at byte 22 means no checkpoint was saved. Fresh starts write zero there, so
          // later loads take the reset path. counters[2] is stored divided by 1000.
          if ((saveFlag = (readShort(saveData, 22))) != 0)
          {
            firstActor.posX = readShort(saveData, 23);
            firstActor.posY = readShort(saveData, 25);
            firstActor.facingLeft = readShort(saveData, 27) == 1;
            Actor.inputFlags = readShort(saveData, 29);
            Actor.actionCode = readShort(saveData, 31);
            counters[0] = readShort(saveData, 39);
            counters[3] = readShort(saveData, 41);
            counters[2] = readShort(saveData, 43) * 1000;
            soundVolume = (byte) readShort(saveData, 33);
            hideTimeout = (byte) readShort(saveData, 35);
            fxTimer = (byte) readShort(saveData, 37);
            counters[5] = readShort(saveData, 53);
          }
          else
          {
            int savedCounter = counters[1];
            resetCounters();
            counters[1] = savedCounter;
            setupDisplay(currentZone);
            soundVolume = defaultSpeed;
            hideTimeout = dangerTimeout;
            fxTimer = bgOffset;
          }
        }
        else
        {
          // Starting zone 6 without a save builds no level. It unloads, sets zone 5 and switches
          // to screen 9.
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
            setupDisplay(currentZone);
            writeShort(saveData, 22, (short) 0);
            soundVolume = defaultSpeed;
            hideTimeout = dangerTimeout;
            fxTimer = bgOffset;
          }
        }
        // The counter starts full, at the cap just chosen.
        Actor.counters[1] = soundVolume;
        
        resetSceneState();
        resetCamera();
        setupHud();
        Actor.hazardCount = Actor.lookupTableB[elapsedSeconds];
        Actor.ammo = Actor.flagTable[elapsedSeconds];
        lastDirection = -1;
        bossPhase = 100;
        bossHp = 0;
        cacheHead = 0;
        setScreen(8);
        needsRedraw = true;
        if ((fromSave) && (focusActor == null))
        {
          elapsedMs = lastKeyTime;
        }
        else
        {
          dirty = false;
          elapsedMs = -1L;
        }
        Actor.animVariant = -1;
        
        if (!(fromSave))
        {
          score = 0;
          scoreY = 0;
        }
        else
        {
          // A loaded game takes its score from scoreY.
          score = scoreY;
        }
        bossHp = 0;
        cacheHead = 0;
        dialogActor = null;
        currentLevel2 = -1;
        itemTotal = 0;
        itemIndex = 0;
    }

    private static byte[] readLevelData(int count)
    {
        byte[] data = readChunk(count);
        // The width and height are read from the chunk right after the data chunk.
        seekPosition(count + 1);
        hitCounter = readWord();
        mapHeight = readWord();
        return data;
    }

    public static int getTile(int x, int y)
    {
        // Cells outside the map, including rows above it, read as tile 20.
        if (x < 0 || x >= hitCounter || y >= mapHeight)
        {
            return 20;
        }
        return y >= 0 ? mapData[x + y * hitCounter] : 20;
    }

    public static void setTile(int x, int y, int tile)
    {
        // Writes outside the map are ignored.
        if (x < 0 || y < 0 || x >= hitCounter || y >= mapHeight)
        {
            return;
        }
        mapData[x + y * hitCounter] = (byte) (tile);
    }

    public static int sinFixed(int angle)
    {
        for (; angle < 0; angle += 360)
        {
        }
        // The table holds 256 entries per full circle. For example, 90 degrees gives (90 << 8) /
        // 360 = 64, and 450 degrees reduces to 90 and also gives 64. Negative angles are first
        // raised by 360 until they are not negative.
        return sinTable[(angle % 360 << 8) / 360];
    }

    public static int cosFixed(int angle)
    {
          return sinFixed(90 - angle);
    }

    // the lower bound is always 0; the first argument is ignored
    public static int randomInRange(int min2, int max2)
    {
      int min = 0;
      int max = max2;
      
      if(max2 == min)
      {
        return max2;
      }
      else
      {
        int rndInt = random.nextInt();
        if(rndInt < 0) {
          rndInt = -rndInt;
        }
        // For a positive max2 the result lies in [0, max2). A max2 of 0 returns 0 without drawing
        // a number.
        return min + (rndInt % (max - min)); 
      }
    }
}
