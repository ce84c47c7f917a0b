import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class World extends Canvas
		implements GameConstants, Runnable {
	private static LabelItem textFont;
	public static LabelItem[] sprites;
	private static Graphics canvasGraphics;
	public static int screenId;
	public static int actionCode;
	public static long elapsedTime;
	public static boolean dirty2;
	public static int scrollX;
	public static int menuIndex2;
	public static int coinCount;
	public static int coins;
	private static boolean cameraReset;

	private static boolean dialogOpen;
	private static int[] hitAreaBounds;

	private static LabelItem backdrop;
	public static int currentZone;
	private static int[] pageCounts;

	public static boolean inMenu;

	static int currentLevel2;
	public static int[][] levelData;
	public static int actorCount;
	public static int[] counters;
	public static boolean dirty;
	public static int elapsedSeconds;

	private static int bonusCount;
	public static int cursorRow;

	private static int[][] dialogTable;
	public static int bossHp;
	public static byte soundVolume;

	public static Actor firstActor;

	private static Actor[] pendingObjects;
	private static int pendingCount;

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

	private static boolean isLoaded;
	private static boolean isFading;
	private static int[] cellX;
	static byte[] saveData;
	private static int pageSizes[];
	private static int pageIndexStart;
	private static boolean firstSettingOn;
	private static boolean secondSettingOn;
	public static int currentLevel;

	// Octagonal approximation of the length of (dx, dy)
	public static int approxDistance(int dx, int dy) {
		if (dx == 0 && dy == 0)
			return 0;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		int minimum = dx > dy ? dy : dx;
		// This is about 5/8 of the shorter side plus the longer side. For (10, 10) it gives 20 - 5
		// - 2 + 1 = 14, against a true length of about 14.14. With one axis at zero the result is
		// exact.
		int distance = dx + dy - (minimum >> 1) - (minimum >> 2) + (minimum >> 3);
		return distance;
	}

	// Builds a font from the given resource chunk
	private static LabelItem loadFont(int chunkIndex) {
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
		dialogData[blockIndex] = readChunk(blockIndex);

		resetStream();

		// Little-endian string count
		byte[] data = dialogData[blockIndex];
		// The count is read from the first four bytes in little-endian order, the same byte order
		// that readInt and writeInt use.
		int count = ((data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 |
				(data[1] & 0xFF) << 8 | (data[0] & 0xFF));

		// Instantiate the offsets array based on the count
		dialogOffsets[blockIndex] = new short[count + 1];

		// Position of the first table entry
		int offset = 4;

		// String data starts right after the offset table
		int finalOffset = offset + count * 4;

		// The first string begins at the start of the string data
		dialogOffsets[blockIndex][0] = (short) finalOffset;

		// Loop through all the strs
		for (int i = 0; i < count; i++)
		{
			// Each entry is relative to the start of the string data
			dialogOffsets[blockIndex][i + 1] = (short) ((( data[(offset + 3 )] & 0xFF) << 24 | ( data[(offset + 2 )] & 0xFF) << 16
					| ( data[(offset + 1 )] & 0xFF) << 8 | ( data[offset] & 0xFF)) + finalOffset);

			// Advance to the next table entry
			offset += 4;
		}
	}

	static String getString(int table, int index) {
		String text;
		// An index outside the table, a zero-length entry and a decoding failure all return an
		// empty string instead of throwing.
		if (index >= 0 && index < dialogOffsets[table].length) {
			int length;
			// The offsets were stored as shorts, so they are masked to 0..65535 before
			// subtracting. A zero length returns "" without decoding.
			if ((length = (dialogOffsets[table][index + 1] & '\uffff')
					- (dialogOffsets[table][index] & '\uffff')) == 0)
				return "";
			try {
				return text = new String(dialogData[table],
						dialogOffsets[table][index], length,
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

	/**
	 * Writes little-endian and returns the next free position. writeInt at position 10 returns 14.
	 */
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
		// The short cast sign-extends values at or above 0x8000.
		return (short) (buffer[pos++] & 0xFF | (buffer[pos] & 0xFF) << 8);
	}

	private static int readInt(byte[] buffer, int pos) {
		return buffer[pos++] & 0xFF | (buffer[pos++] & 0xFF) << 8
				| (buffer[pos++] & 0xFF) << 16 | (buffer[pos] & 0xFF) << 24;
	}

	private static String getMenuText(int menu, int item) {
		// dialogTable maps a menu item to its string index in table 0.
		return getString(0, dialogTable[menu][item]);
	}

	private static void drawFrame(int mode) {
		// The clip is reset to the full 128x160 screen before clearing, so earlier clipping cannot
		// leave stale pixels.
		canvasGraphics.setClip(0, 0, 128, 160);
		canvasGraphics.setColor(85);
		fillRect(canvasGraphics, 0, 0, 128, 160);
		if (mode == 1 && screenId != 12 && screenId != 13 && screenId != 14) {
			// The backdrop is loaded on first use. Screens 12 to 14 never draw it.
			if (backdrop == null)
				loadAssets();
			int current = screenId;
			backdrop.paintFrame(canvasGraphics, 1, 64, 80, 0, 0, 0);
		}
	}

	private static void setMenuLayout(int menu, int x, int y) {

		// if menu is 0,1,2,3,4,5, or 10
		if (menu == 0 || menu == 1 || menu == 2 || menu == 3 || menu == 4
				|| menu == 5 || menu == 10) {
			int length = dialogTable[menu].length;
			// Only menus 0, 1 and 3 use the scrolling window. Menu 10 and the others list every
			// item.
			if ((menu != 0 && menu != 3 && menu != 1 && menu != 10) || menu == 10)
				dialogActive = false;
			else {
				dialogActive = true;
				// A list longer than the current window gets a window of 6 rows.
				if (length > dialogSpeed) {
					dialogSpeed = 6;
					return;
				}
			}
		} else if (menu == 999) {
			int offset = 0;
			canvasGraphics.setClip(0, 0, 128, 160);
			sprites[25].paintAnimFrame(canvasGraphics, 2, 0, 6, 88, 0, 0, 0);
			sprites[25].paintAnimFrame(canvasGraphics, 3, 0, 122, 88, 0, 0, 0);
		}
	}

	private static void resetMenuItem(int menu, int x, int y) {
		setMenuLayout(menu, y, 0);
	}

	private static void refreshMenu(int menu, int x, int y) {
		int savedY = y;
		int savedX = x;
		int savedMenu = menu;
		setMenuLayout(menu, savedY, 0);
		drawMenu(menu, x, y);
	}

	private static void drawMenu(int menu, int x, int y) {
		x -= 15;
		if (menu == 2) {
			// Level list with three flags per row
			textFont.setPalette(3);
			textFont.drawString(canvasGraphics, getString(0, 3), 64, 20, 17);
			// This is the smaller of pageCounts[elapsedSeconds] and the page size. Rows at or past
			// it are drawn with palette 2.
			int unlocked = pageCounts[elapsedSeconds] - 1 < pageSizes[pageIndexStart + 1] ? pageCounts[elapsedSeconds]
					: pageSizes[pageIndexStart + 1];
			int shown = 0;
			for (int row = 0; row < pageSizes[pageIndexStart + 1]; row++) {
				// Rows above the visible window shift y up by one row height, which keeps the
				// cursor row on screen. At most dialogLineCount rows are drawn.
				if (cursorRow - row > dialogLineCount - 1) {
					y -= 16;
				} else if (++shown <= dialogLineCount) {
					int rowY = y + row * 16;
					if (cursorRow == row)
						sprites[25].paintFrameAnchored(canvasGraphics, 17, 41, rowY + 4 + 1, 0, 0,
								0, 3);
					// Level numbers are 1-based and offset by the page start. A page starting at
					// 10 labels row 0 as "11".
					String label = new StringBuffer().append(getMenuText(2, 0))
							.append(" ").append(
									row + pageSizes[pageIndexStart] + 1)
							.toString();
					if (row < unlocked)
						textFont.setPalette(3);
					else
						textFont.setPalette(2);
					textFont.drawString(canvasGraphics, label, 54, rowY, 3);
					for (int flag = 0; flag < 3; flag++)
						if (isFlagSet(row, flag + 0))
							sprites[25].paintFrameAnchored(canvasGraphics, flag + 23,
									85 + flag * 13,
									rowY + (screenId == 2 ? 0 : 2), 0, 0, 0, 6);
						else
							sprites[25].paintFrameAnchored(canvasGraphics, flag + 26,
									85 + flag * 13,
									rowY + (screenId == 2 ? 0 : 2), 0, 0, 0, 6);
				}
			}
			if (unlocked > dialogLineCount) {
				sprites[25].paintFrame(canvasGraphics, 1, 64, 36, 0, 0, 0);
				sprites[25].paintFrame(canvasGraphics, 2, 64, 134, 0, 0, 0);
			}
		} else {
			int padding = 0;
			if (bonusCount == 8 && !dialogOpen) {
				textFont.setPalette(3);
				textFont.drawString(canvasGraphics, getString(0, 4), 64, y - 42 - 3, 17);
			}
			if (screenId == 14 && dialogActive
					&& dialogTable[menu].length > dialogSpeed) {
				sprites[25].paintFrame(canvasGraphics, 1, 64, 10, 0, 0, 0);
				sprites[25].paintFrame(canvasGraphics, 2, 64, 130, 0, 0, 0);
			}
			int drawn = 0;
			int end;
			// In windowed mode only dialogSpeed items from dialogIndex are drawn. Otherwise the
			// whole list is drawn and the window offset is reset.
			if (dialogActive)
				end = dialogIndex + dialogSpeed;
			else {
				end = dialogTable[menu].length;
				dialogIndex = 0;
			}
			for (int item = dialogIndex; item < dialogTable[menu].length
					&& item < end; item++)
				// Entries 28 and 64 of menus 0 and 3 are only listed when available
				if (menu != 0 && menu != 3
						|| (Background.firstEntryAvailable() || dialogTable[menu][item] != 28)
								&& (Background.secondEntryAvailable() || dialogTable[menu][item] != 64)) {
					int screen = screenId;
					int rowY = y + drawn * 19;
					if (screenId == 14) {
						int compactScreen = screenId;
						rowY = y + drawn * 18;
					}
					if ((item != dialogIndex || cursorRow == 0
							|| menu != 0 && menu != 3 && menu != 2 && menu != 6 && menu != 7)
							&& (item + 1 >= dialogTable[menu].length
									|| item + 1 >= end
									|| drawn + 1 > dialogSpeed)) {
						int selected = cursorRow;
						int[][] table = dialogTable;
					}
					int iconFrame = menu == 0 || menu == 3 || menu == 9 ? 18 : 17;
					if (menu != 5 && cursorRow == item)
						if (screenId == 14)
							sprites[25].paintFrameAnchored(canvasGraphics, iconFrame, 32,
									rowY + 5 + 7, 0, 0, 0, 3);
						else if (menu == 0 || menu == 3 || menu == 9)
							if (dialogTable[menu][item] == 28
									|| dialogTable[menu][item] == 64) {
								canvasGraphics.setColor(16777215);
								if (!Background.secondEntryAvailable()
										&& dialogTable[menu][item] == 28)
									fillRect(canvasGraphics, 18, 140,
											92, 16);
								else if (Background.secondEntryAvailable()
										&& dialogTable[menu][item] == 64)
									fillRect(canvasGraphics, 18, 140,
											92, 16);
								else if (dialogTable[menu][item] == 28)
									fillRect(canvasGraphics, 18, 124,
											92, 16);
							} else
								sprites[25].paintFrameAnchored(canvasGraphics, iconFrame, 128, rowY
										+ (4 - 4), 0, 0, 0, 10);
						else if (menu == 10)
							sprites[25].paintFrameAnchored(canvasGraphics, iconFrame, 34,
									rowY + 4 + 1, 0, 0, 0, 3);
						else
							sprites[25].paintFrameAnchored(canvasGraphics, iconFrame, 32,
									rowY + 4 + 1, 0, 0, 0, 3);
					String text = getMenuText(menu, item);
					if (menu == 0 || menu == 3 || menu == 9)
						textFont.setPalette(cursorRow == item ? 4 : 3);
					else
						textFont.setPalette(3);
					if ((menu == 0 || menu == 3)
							&& (Background.firstEntryAvailable() && dialogTable[menu][item] == 28 || Background
									.secondEntryAvailable() && dialogTable[menu][item] == 64))
						textFont.setPalette(1);
					if (dialogTable[menu][item] == 62)
						if (screenId == 14)
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, secondSettingOn ? 21 : 22)).toString(), 64,
									rowY + 4 + 5, 3);
						else
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, secondSettingOn ? 21 : 22)).toString(), 64,
									rowY, 3);
					else if (dialogTable[menu][item] == 61)
						if (screenId == 14)
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, firstSettingOn ? 21 : 22)).toString(), 64,
									rowY + 4 + 5, 3);
						else
							textFont.drawString(canvasGraphics, new StringBuffer().append(
									text).append(": ").append(
									getString(0, firstSettingOn ? 21 : 22)).toString(), 64,
									rowY, 3);
					else if (menu == 4) {
						int palette = textFont.getPalette();
						if (item == 2
								&& (saveData[20] < 16 && menu == 4))
							textFont.setPalette(2);
						if (screenId == 14)
							textFont.drawString(canvasGraphics, text, 64,
									rowY + 4, 3);
						else if (menu == 4)
							textFont.drawString(canvasGraphics, text, 64, rowY + 4
									- 4, 3);
						else
							textFont.drawString(canvasGraphics, text, 118,
									rowY + 4, 10);
						textFont.setPalette(palette);
					} else {
						if (menu == 5) {
							if (cursorRow == item)
								sprites[25].paintFrameAnchored(canvasGraphics, 17, 52, rowY + 7,
										0, 0, 0, 3);
							textFont.drawString(canvasGraphics, text, 64,
									rowY + 4, 3);
						} else if (screenId == 14)
							textFont.drawString(canvasGraphics, text, 64, rowY + 4 + 5, 3);
						else if (menu == 0 || menu == 3 || menu == 9)
							if (!Background.secondEntryAvailable() && dialogTable[menu][item] == 28)
								textFont.drawString(canvasGraphics, text, 64, 144, 17);
							else if (Background.secondEntryAvailable()
									&& dialogTable[menu][item] == 64)
								textFont.drawString(canvasGraphics, text, 64, 144,
										17);
							else if (dialogTable[menu][item] == 28)
								textFont.drawString(canvasGraphics, text, 64, 128, 17);
							else
								textFont.drawString(canvasGraphics, text, 118, rowY
										+ 4, 10);
						else if (menu == 10) {
							textFont.setPalette(3);
							if (isEntryLocked(item))
								textFont.setPalette(1);
							if (currentZone == 1 && item == 1)
								textFont.setPalette(2);
							textFont.drawString(canvasGraphics, text, x, rowY + 3,
									3);
						} else
							textFont.drawString(canvasGraphics, text, 64, rowY,
									3);
						// Records the y position of entry 28 and whether it is selected, in
						// hitAreaBounds[0] and hitAreaBounds[2].
						if (Background.firstEntryAvailable() && dialogTable[menu][item] == 28) {
							hitAreaBounds[0] = rowY + 4;
							if (cursorRow == item)
								hitAreaBounds[2] = 1;
							else
								hitAreaBounds[2] = 0;
						}
					}
					drawn++;
					// Menus 0 and 3 stop after one window of rows. In windowed mode the row
					// counter wraps at dialogSpeed.
					if ((menu == 0 || menu == 3) && drawn >= dialogSpeed)
						break;
					if (dialogActive)
						drawn %= dialogSpeed;
				}
		}
		// The left soft key shows string 17 only for the listed menus or while a dialog is open,
		// and is empty otherwise.
		drawSoftKeys(
				menu == 1 || menu == 8 || menu == 2 || menu == 9 || menu == 4 || menu == 0
						|| menu == 3 || dialogOpen ? getString(0, 17) : null,
				menu == 1 || menu == 0 || menu == 8 || menu == 2 || menu == 4 || menu == 5
						|| menu == 3 ? getString(0, 60) : getString(0, 16));
	}

	private static void moveCursor(int itemCount) {
		if (itemCount <= 0)
			return;
		if (isKeyHeld(16388)) {
			if (itemCount > 1)
				playSound(16);
			// In menu state 4 the cursor clamps at 0 and does not wrap around.
			if (bonusCount == 4) {
				if (--cursorRow < 0)
					cursorRow = 0;
				return;
			} else {
				cursorRow--;
				// On screen 39 in zone 1, row 1 is stepped over in both directions. Menu 10 draws
				// that same item with palette 2.
				if (currentZone == 1 && cursorRow == 1 && screenId == 39)
					cursorRow--;
				if (cursorRow < 0) {
					cursorRow = itemCount - 1;
					dialogIndex = 0;
				} else {
					cursorRow %= itemCount;
				}
				if (cursorRow < dialogIndex)
					dialogIndex--;
				else if (cursorRow > dialogSpeed - 1 && cursorRow == itemCount - 1)
					dialogIndex += cursorRow - dialogSpeed + 1;
				// Skip entries that are not available
				if (screenId == 2 && (bonusCount == 0 || bonusCount == 3)
						&& (!Background.firstEntryAvailable()
								&& dialogTable[bonusCount][cursorRow] == 28 || !Background
								.secondEntryAvailable() && dialogTable[bonusCount][cursorRow] == 64))
					cursorRow = (cursorRow += itemCount - 1) % itemCount;
				return;
			}
		} else {
			if (isKeyHeld(33024)) {
				if (itemCount > 1)
					playSound(16);
				if (bonusCount == 4) {
					// Going down in state 4 stops at row 1 until saveData[20] reaches 16. This
					// matches the greyed-out item 2 in menu 4.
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
				if (cursorRow >= dialogSpeed) {
					dialogIndex++;
					// The window advances one row at a time but never past the end, so dialogIndex
					// + dialogSpeed stays at or below itemCount.
					if (dialogIndex + dialogSpeed > itemCount)
						dialogIndex--;
				}
				if (cursorRow == 0)
					dialogIndex = 0;
				// Skip entries that are not available
				if (screenId == 2 && (bonusCount == 0 || bonusCount == 3)
						&& (!Background.firstEntryAvailable()
								&& dialogTable[bonusCount][cursorRow] == 28 || !Background
								.secondEntryAvailable() && dialogTable[bonusCount][cursorRow] == 64))
					cursorRow = ++cursorRow % itemCount;
				return;
			} else {
				return;
			}
		}
	}

	private static void resetSceneState() {
		isDirty = false;
		// A width of -1 marks a layer as inactive. startLevel sets 0, which hasActiveEntries
		// treats as active, and stopLevel sets -2.
		for (int layer = 0; layer < layerWidths.length; layer++)
			layerWidths[layer] = -1;
		// This assumes actorScripts and scriptOffsets have at least as many layers as
		// layerOffsets.
		for (int layer = 0; layer < layerOffsets.length; layer++) {
			byte[][] scripts;
			for (int view = (scripts = actorScripts[layer]).length; view-- > 0;) {
				byte[] script = scripts[view];
				// Little-endian offset stored in the last two bytes
				scriptOffsets[layer][view] = (script[script.length - 2] & 0xFF)
						+ ((script[script.length - 1] & 0xFF) << 8);
			}
		}
	}

	public static void startLevel(int level) {
		currentLevel = level;
		cameraReset = true;
		layerWidths[level] = 0;
		bossHp = 28;
		isFading = false;
		resetKeys();
		// cellX is allocated only once, so cellX[1] starts at -1 only for the first level started.
		// Later levels keep the previous values.
		if (cellX == null) {
			cellX = new int[4];
			cellX[1] = -1;
		}
		isLoaded = false;

		// firstActor must already exist, because its velocity is cleared here.
		firstActor.velX = 0;
		firstActor.velY = 0;
	}

	private static void stopLevel(int level) {
		cameraReset = false;
		layerWidths[level] = -2;
		bossHp = 0;
		// Clears the references before resetting the count, so stopped levels hold no pending
		// actors.
		for (int i = 0; i < pendingCount; i++)
			pendingObjects[i] = null;
		pendingCount = 0;
	}

	private static void clearPending() {
		isDirty = false;
	}

	public static int findIndex(int value) {
		for (int i = 0; i < layerOffsets.length; i++)
			if (layerOffsets[i] == value)
				return i;
		// Returns -1 when no layer has this offset. Otherwise it returns the first match.
		return -1;
	}

	public static boolean hasActiveEntries() {
		// While isDirty is set, no layer counts as active. A null width table also yields false.
		if (isDirty)
			return false;
		if (layerWidths != null) {
			for (int i = 0; i < layerWidths.length; i++)
				if (layerWidths[i] >= 0)
					return true;
		}
		return false;
	}
}
