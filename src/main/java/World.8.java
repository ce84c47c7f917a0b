import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

final class World extends Canvas implements GameConstants, Runnable {
    public static LabelItem[] sprites;
    public static int screenId;
    public static long elapsedTime;
    public static boolean dirty2;
    public static int scrollX;
    public static int scrollY;
    public static int levelIndex;
    public static int menuIndex2;
    public static int coinCount;
    public static int ammo;
    public static int coins;
    public static int[] cameraBounds;
    public static int inputFlagB;
    public static int altLockFlags;
    static int[] difficultyTable;
    public static int currentZone;
    public static boolean inMenu;
    private static int messageTimer;
    private static String levelName;
    public static int[][] levelData;
    public static int actorCount;
    public static int[] counters;
    public static boolean dirty;
    public static long lastKeyTime;
    public static long elapsedMs;
    public static int elapsedSeconds;
    public static boolean gameOver;
    public static int bossHp;
    public static int bossPhase;
    public static byte soundVolume;
    public static int fadeTimer;
    public static Actor firstActor;
    public static boolean fireRequested;
    public static boolean flashOn;

    private static int maxSprites;
    private static Actor[] pendingObjects;
    private static int pendingCount;
    private static int comboCount;
    private static int mapPixelHeight;
    private static short[] layerOffsets;
    private static short[] layerWidths;
    private static int[][] scriptOffsets;
    private static byte[][][] actorScripts;
    private static boolean layerVisible;
    private static boolean isDirty;
    private static boolean isLoaded;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cellCost;
    public static Actor dialogActor;

    // Advances every running script layer by one frame and runs the track commands due at it.
    private static void runScript() {
        if (isDirty) return;
        Actor targetActor = null;
        // Holding the bit keyToMask gives key code 7 sets layerVisible while isLoaded is set. This
        // silences command 102 sounds, argument-0 text and argument-1 item selection, and stops
        // any playing sound. Single-argument commands 4 and 5 switch isLoaded.
        if (isKeyHeld(0x20000) && isLoaded) {
            layerVisible = true;
            if (isPlaying()) {
                stopSound();
            }
        }
        for (int layer = 0; layer < layerOffsets.length; layer++) {
            if (layerWidths[layer] < 0) continue;
            boolean finished = true;
            byte[][] scripts = actorScripts[layer];
            // frame is the value before the increment, so the first pass runs frame 0. A negative
            // count marks a stopped layer.
            short frame = layerWidths[layer]++;
            for (int track = 0; track < scripts.length; track++) {
                Actor actor = null;
                byte[] data = scripts[track];
                // Every record starts with a 2-byte keyFrame, so fewer than 3 bytes left means the
                // track is done.
                if (scriptOffsets[layer][track] >= data.length - 2) continue;
                byte trackType;
                switch (trackType = data[0]) {
                case 2: {
                    // The header holds a 16-bit little-endian id at bytes 2-3. For example, bytes
                    // 0x34, 0x12 give 0x1234.
                    int actorId = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
                    actor = findActorById(actorId);
                    break;
                }

                case 3: {
                    short spawnType = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                    // This packs spawnType into the high 16 bits, the layer into bits 8-15 and the
                    // track into the low 8. For example, type 5, layer 1, track 2 gives 0x50102.
                    // The key finds the actor this track already spawned, so later frames reuse it
                    // instead of spawning again. It is unique only while layer and track stay
                    // below 256.
                    int spawnKey = (spawnType << 16) + (layer << 8) + track;
                    Actor found;
                    int index = 0;
                    while (true) {
                        if (index >= pendingCount) {
                            found = null;
                            break;
                        }
                        if (pendingObjects[index] != null && pendingObjects[index].lastAction == spawnKey) {
                            found = pendingObjects[index];
                            break;
                        }
                        index++;
                    }
                    actor = found;
                    if (found == null) {
                        // spawn hands the new actor back through Actor.carriedItem, which is
                        // cleared so no later reader picks it up.
                        firstActor.spawn(0, spawnType, 0, 200);
                        actor = Actor.carriedItem;
                        Actor.carriedItem = null;
                        actor.lastAction = spawnKey;
                        actor.facingLeft = false;
                        // The actor is recorded only while fewer than maxSprites are pending.
                        if (pendingCount < maxSprites) pendingObjects[pendingCount++] = actor;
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
                // Commands of 100 and above have fixed argument sizes from cellY; lower ones are
                // parsed inline.
                short keyFrame = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                offset += 2;
                byte commandCount = data[offset++];
                for (int cmd = 0; cmd < commandCount; cmd++) {
                    byte command;
                    if ((command = data[offset++]) >= 100) {
                        int pos = offset;
                        int argSize = getCmdArg(command);
                        int next;
                        // Command 106 runs on every frame while its record is current, not only at
                        // keyFrame, so it can poll keys during the frames before the decision.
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
                                if (!layerVisible) {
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
                                cellX[0] = mask;
                                int bit;
                                // bit becomes floor(log2(mask)), e.g. 5 for mask 32. A mask of 0
                                // or 1 gives 0. The result indexes cellCost for the dialog actor's
                                // states.
                                for (bit = 0; mask >> bit > 1; bit++) {}
                                // Each listed single-bit mask gains a second bit so that two keys
                                // accept. For example, 32 (key code 53) gains 0x10000, which
                                // keyToMask gives key code 5, and 4 gains 0x4000 from key code 1.
                                // Other masks stay as they are.
                                if (cellX[0] == 32) {
                                    cellX[0] = 0x10020;
                                } else if (cellX[0] == 4) {
                                    cellX[0] = 0x4004;
                                } else if (cellX[0] == 16) {
                                    cellX[0] = 4112;
                                } else if (cellX[0] == 64) {
                                    cellX[0] = 8256;
                                } else if (cellX[0] == 256) {
                                    cellX[0] = 33024;
                                }
                                // For the dialog, cellX[0] holds the accept mask, cellX[1] the
                                // answer (0 none, 1 accept, 2 other) and cellX[2] the bit index.
                                cellX[2] = bit;
                                cellX[1] = 0;
                                if (dialogActor == null) {
                                    firstActor.spawn(12, 12, cellCost[bit], 302);
                                    dialogActor = Actor.carriedItem;
                                    dialogActor.facingLeft = false;
                                }
                                next = argSize;
                                break;
                            }

                            case 106: {
                                int yesTarget = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                pos += 2;
                                int noTarget = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                // Only the first answer counts because cellX[1] must still be 0.
                                // 0x3fc covers the bits of key codes 50-57, so any of those keys
                                // that is not in the accept mask answers 2.
                                if (frame < keyFrame) {
                                    if (isKeyHeld(cellX[0]) && cellX[1] == 0) {
                                        cellX[1] = 1;
                                        dialogActor.setState(cellCost[cellX[2]] + 1);
                                    } else if (isKeyHeld(0x3fc) && cellX[1] == 0) {
                                        cellX[1] = 2;
                                        dialogActor.setState(cellCost[cellX[2]] + 2);
                                    }
                                }
                                // At keyFrame, an unanswered dialog is treated like the second
                                // answer. If neither target is set, the dialog closes, and screen
                                // 12 is shown only when nothing was answered.
                                if (frame == keyFrame) {
                                    if (cellX[1] == 1 && yesTarget > 0) {
                                        resetSceneState();
                                        startLevel(findIndex(yesTarget));
                                        cellX[0] = 0;
                                        next = -1;
                                        break;
                                    }
                                    if (cellX[1] != 1 && noTarget > 0) {
                                        if (cellX[1] == 0) dialogActor.setState(cellCost[cellX[2]] + 2);
                                        resetSceneState();
                                        startLevel(findIndex(noTarget));
                                        cellX[0] = 0;
                                        next = -1;
                                        break;
                                    }
                                    if (yesTarget <= 0 && noTarget <= 0) {
                                        if (cellX[1] == 0) setScreen(12);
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
                                levelName = getString(1 + currentZone, stringId);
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
                        // A negative step means a dialog choice has already started another level,
                        // so runScript returns at once and skips the remaining tracks, layers and
                        // the offset save below.
                        if (next < 0) {
                            return;
                        }
                        offset += next;
                    } else {
                        switch (command) {
                        case 11: // '\013'
                        case 12: // '\f'
                        case 21: // '\025'
                        case 31: // '\037'
                        case 41: { // ')'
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
                                // Camera waypoints (11, 12) are clamped to [0, comboCount-128] by
                                // [0, mapPixelHeight-132]. Command 12 first shifts the point by
                                // (-64, -66).
                                if (command == 11 || command == 12) {
                                    if (targetX < 0) {
                                        targetX = 0;
                                    } else if (targetX > comboCount - 128) {
                                        targetX = comboCount - 128;
                                    }
                                    if (targetY < 0) {
                                        targetY = 0;
                                    } else if (targetY > mapPixelHeight - 132) {
                                        targetY = mapPixelHeight - 132;
                                    }
                                }
                                targetFrame = keyFrame;
                            }
                            // A waypoint at frame 0 on a spawned-actor track places the actor at
                            // once, so it does not glide in from its spawn position.
                            if (trackType == 3 && frame == 0 && keyFrame == 0) {
                                actor.posX = posX;
                                actor.posY = posY;
                            }
                            continue;
                        }

                        case 22: // '\026'
                        case 32: // ' '
                        case 42: // '*'
                            if (keyFrame <= frame) {
                                int state;
                                // The state byte is read unsigned, 0-255.
                                if ((state = data[offset]) < 0) state += 256;
                                actor.setState(state);
                                // Kind 9 entering state 14 becomes the active actor and starts a
                                // 60-frame fade.
                                if (actor.kind == 9 && state == 14) {
                                    actor.dead = true;
                                    actor.phase = 1;
                                    Actor.activeActor = actor;
                                    fadeTimer = 60;
                                }
                            }
                            offset++;
                            continue;

                        case 23: // '\027'
                        case 43: // '+'
                            if (keyFrame <= frame) {
                                int bits = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                                        + (data[offset + 2] & 0xff) << 16 + ((data[offset + 3] & 0xff) << 24);
                                actor.flags |= bits >> 16;
                                actor.facingLeft = (actor.flags & 1) != 0;
                            }
                            offset += 4;
                            continue;

                        case 24: // '\030'
                        case 44: // ','
                            if (keyFrame <= frame) {
                                int bits = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                                        + (data[offset + 2] & 0xff) << 16 + ((data[offset + 3] & 0xff) << 24);
                                actor.flags &= ~(bits >> 16);
                                actor.facingLeft = (bits >> 16 & 1) == 0 ? actor.facingLeft : false;
                            }
                            offset += 4;
                            continue;

                        case 34: // '"'
                        case 35: // '#'
                        case 36: { // '$'
                            int actorId = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                            offset += 2;
                            targetActor = findActorById(actorId);
                            break;
                        }

                        case 37: // '%'
                        case 38: // '&'
                        case 39: // '\''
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
                                case 4: // '\004'
                                    isLoaded = true;
                                    break;

                                case 5: // '\005'
                                    isLoaded = false;
                                    break;

                                default:
                                    break;
                                }
                            } else if (argCount == 2) {
                                switch (arg1) {
                                case 0: // '\0'
                                    bossHp = 80;
                                    break;

                                case 1: // '\001'
                                    bossHp = 28;
                                    break;

                                case 2: // '\002'
                                    bossHp = 0;
                                    break;

                                case 3: // '\003'
                                    setScreen(15);
                                    break;

                                case 4: // '\004'
                                    setScreen(13);
                                    break;

                                case 5: // '\005'
                                    try {
                                        openArchive("/5");
                                        sprites[0] = loadFont(arg2);
                                        firstActor.animation = sprites[0];
                                        resetStream();
                                    } catch (Exception exception) {
                                        String message = "" + exception;
                                    }
                                    break;

                                case 6: // '\006'
                                    if (arg2 == 0) bossPhase = 80;
                                    bossHp = 80;
                                    break;

                                default:
                                    break;
                                }
                            } else if (argCount == 3) {
                                switch (arg1) {
                                case 0: // '\0'
                                    if (!layerVisible) {
                                        playSound(17);
                                        if (loadTextItems(2, 1 + currentZone, arg2, arg3)) {
                                            setScreen(21);
                                            isDirty = true;
                                        }
                                    }
                                    break;

                                case 1: // '\001'
                                    if (!layerVisible) selectItem(arg2, 1 << arg3);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                    }
                }

                // The read position is saved only once keyFrame <= frame. Until then the same
                // record is parsed again each frame, so waypoint targets stay current and commands
                // before their frame do nothing.
                if (keyFrame == frame) {
                    scriptOffsets[layer][track] = offset;
                } else if (keyFrame < frame) {
                    scriptOffsets[layer][track] = offset;
                }
                // Any unfinished track keeps the layer alive. A finished spawned-actor track
                // unregisters its actor.
                if (scriptOffsets[layer][track] < data.length - 2) {
                    finished = false;
                } else if (trackType == 3) {
                    unregisterActor(actor);
                }
                if (targetFrame >= 0) {
                    if (trackType == 1) {
                        // Each frame moves 1/(frames left + 1) of the remaining distance, so the
                        // target is reached exactly at targetFrame. For example, 110 pixels with
                        // 10 frames left moves 10. Integer division truncates, so short distances
                        // may not move until the last frame.
                        scrollX += (targetX - scrollX) / (targetFrame - frame + 1);
                        scrollY += (targetY - scrollY) / (targetFrame - frame + 1);
                        continue;
                    }
                    actor.posX += (targetX - actor.posX) / (targetFrame - frame + 1);
                    actor.posY += (targetY - actor.posY) / (targetFrame - frame + 1);
                    actor.isInRange();
                }
            }

            // The layer stops only after every one of its tracks has run out.
            if (finished) stopLevel(layer);
        }

    }

    private static int getCmdArg(int index) {
        return cellY[index - 100];
    }

    static byte[] saveData;

    /**
     * With flag true, this writes 512 bytes of saveData, adding the first record to an empty store
     * or overwriting record 1. With flag false, it reads record 1 into saveData and leaves it
     * untouched when the store is empty. saveData must hold at least 512 bytes. Failures are
     * silently ignored.
     */
    private static void saveGame(boolean flag) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("/DarkKnightRises.sav", true);
            if (recordstore.getNumRecords() <= 0) {
                if (!flag) {
                    recordstore.closeRecordStore();
                    return;
                }
                recordstore.addRecord(saveData, 0, 512);
            } else if (flag) {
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

    private static int flags2;

    public static boolean isFlagClear(int i) {
        if ((flags2 & i) == 0) return true;
        return false;
    }

    /**
     * Only the low 16 bits can be set.
     */
    private static void setFlag(int i) {
        flags2 |= i & 0xffff;
    }

    // Maps a key code (sign ignored) to its input bit; 48-57 are the number keys, 35 and 42 '#' and '*'.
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
        case 35:
            return 1024;
        case 42:
            return 2048;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        default:
            return 0;
        }
    }

    private static int heldKeys;
    private static int inputMax;
    private static int edgeMask;
    private static int keyRepeatCount;
    private static int heldCopy;
    private static int releasedMask;
    private static int heldPrev;
    private static int heldFrames;
    private static boolean keyLocked;

    protected final void keyPressed(int key) {
        // Further presses are ignored until a release, so only one key registers at a time.
        if (keyLocked) return;
        keyLocked = true;
        inputMax |= keyToMask(key);
        // On screen 8 with active entries, any key other than key codes 6 and 7 (sign ignored) or
        // the dialog accept mask clears all input.
        if (hasActiveEntries() && inputMax != 0x20000 && inputMax != 0x40000 && (cellX[0] & inputMax) == 0 && screenId == 8) {
            resetKeys();
            return;
        }
        keyRepeatCount |= inputMax;
        // In fast mode, a press touching 0x2040 or 0x1010 is dropped.
        if ((((edgeMask |= inputMax) & 0x2040) != 0 || (edgeMask & 0x1010) != 0) && Actor.fastMode) {
            edgeMask = 0;
            inputMax = 0;
            keyRepeatCount = 0;
        }
        if ((edgeMask & 0x4004) != 0 && firstActor != null
                && (firstActor.state == 1 || firstActor.state == 0 || firstActor.state == 8) && screenId == 8) {
            fireRequested = true;
        }
        // In zone 1 on screen 8, presses touching 0x1010 or bit 2 are discarded.
        if (currentZone == 1 && ((edgeMask & 0x1010) != 0 || (edgeMask & 2) != 0) && screenId == 8) {
            resetKeys();
            return;
        }
        if ((edgeMask & 0x4004) != 0) {
            flashOn = true;
        } else {
            flashOn = false;
        }
        if ((edgeMask & 8) == 0) {
            int mask = edgeMask;
        }
        if ((edgeMask & 0x2040) == 0 && edgeMask != 8) {
            int mask = edgeMask;
        }
        if ((edgeMask & 0x1010) == 0 && edgeMask != 2) {
            int mask = edgeMask;
        }
    }

    protected final void keyReleased(int key) {
        // Any release clears all press state, whichever key it was, and adds that key's bit to
        // releasedMask.
        keyLocked = false;
        edgeMask = 0;
        keyRepeatCount = 0;
        inputMax = 0;
        releasedMask |= keyToMask(key);
    }

    public static boolean isKeyPressed(int i) {
        if ((keyRepeatCount & i) != 0) return true;
        return false;
    }

    public static boolean isKeyHeld(int i) {
        if ((heldKeys & i) != 0) return true;
        return false;
    }

    public static boolean isKeyReleased(int i) {
        if ((heldCopy & i) != 0) return true;
        return false;
    }

    public static boolean isKeyHeldFirst(int i) {
        // This is true only while the held set is unchanged from the previous frame and has been
        // held for fewer than 5 frames.
        if ((heldKeys & i) != 0 && heldKeys == heldPrev && heldFrames < 5) {
            return true;
        }
        return false;
    }

    public static void resetKeys() {
        edgeMask = 0;
        keyRepeatCount = 0;
        heldKeys = 0;
        heldCopy = 0;
        inputMax = 0;
        releasedMask = 0;
    }
}
