/*
 * Extends Board with static caches of module graphics and with text layout that depends on the
 * current screen. initCache and releaseCache manage six cache slots, each holding keys and the
 * boards that own them. Clearing a slot nulls each cached module's RGB array or image in its
 * board's per-palette storage. prepareTiles allocates that storage and records the slot. The
 * layout methods fill four ints with left, top, right and bottom, and the text methods pick a wrap
 * width from World's screen state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelItem extends Board
{
	private String wrappedText;

	/**
	 * Six slots, so resource IDs passed to initCache and releaseCache must be 0 to 5.
	 */
	static
	{
		cacheKeys = new short[6][];
		cacheBoards = new Board[6][];
		cachePos = new int[6];
		cacheSizes = new int[6];
	}

	//cache boards
	public static void initCache(int nResID, int nSize)
	{
		// Clearing first frees module data held by an earlier cache in the same slot.
		clearCacheSlot(nResID);
		cacheSizes[nResID] = nSize;
		cacheKeys[nResID] = new short[nSize];
		cacheBoards[nResID] = new Board[nSize];
		for (int i = 0; i < cacheKeys[nResID].length; i++)
		{
			// -1 marks an empty entry.
			cacheKeys[nResID][i] = -1;
		}
	}

	public static void releaseCache(int nResID)
	{
		clearCacheSlot(nResID);
	}

	private static void clearCacheSlot(int slot)
	{
		// The null check makes clearing a slot that was never initialised a no-op.
		for (int i = 0; cacheKeys[slot] != null && i < cacheKeys[slot].length; i++)
		{
			short key = cacheKeys[slot][i];
			cacheKeys[slot][i] = -1;
			if (cacheBoards[slot][i] != null)
			{
				Board bd = cacheBoards[slot][i];
				// A key packs the module ID in its low 10 bits and the palette ID above them; 0x0805
				// gives module 5, palette 2.
				final int nModuleID = key & 0x03ff;
				final int nPaletteID = key >> 10;
				if ((bd.flags & 1) != 0)
				{
					if (bd.moduleRgb != null && nPaletteID < bd.moduleRgb.length)
					{
						if (nModuleID == -1) // delete the entire palette
						{
							bd.moduleRgb[nPaletteID] = null;
						}
						else
						{
							if (bd.moduleRgb[nPaletteID] != null)
							{
								bd.moduleRgb[nPaletteID][nModuleID] = null;
							}
						}
					}
				}
				else
				{
					if (bd.moduleImages != null && nPaletteID < bd.moduleImages.length)
					{
						if (nModuleID == -1) // delete the entire palette
						{
							bd.moduleImages[nPaletteID] = null;
						}
						else
						{
							if (bd.moduleImages[nPaletteID] != null)
							{
								bd.moduleImages[nPaletteID][nModuleID] = null;
							}
						}
					}
				}
				// Dropping the board reference lets its emptied storage be reclaimed by the
				// collector requested below.
				cacheBoards[slot][i] = null;
			}
		}
		System.gc();
	}

	final void prepareTiles(int resID)
	{
		// cacheId remembers which cache slot this board's modules belong to.
		cacheId = resID;
		// allocate per-palette module storage: RGB arrays when flag bit 0 is set, images otherwise
		if ((flags & 1) != 0)
		{
			if (moduleRgb == null)
			{
				moduleRgb = new int[paletteCount][][];
				for (int i = 0; i < paletteCount; i++)
				{
					moduleRgb[i] = new int[moduleCount][];
				}
			}
		}
		else
		{
			if (moduleImages == null)
			{
				moduleImages = new Image[paletteCount][];
				for (int i = 0; i < paletteCount; i++)
				{
					moduleImages[i] = new Image[moduleCount];
				}
			}
		}
	}

	final void layoutTile(int[] ref, int frame, int part, int x, int flipFlags)
	{
		// frameModuleStart[frame] indexes the first entry of this frame in the flat frame-module
		// arrays.
		final int i = frameModuleStart[frame] + part;
		// The 10-bit module index joins the low 8 bits of the ID with flag bits 6 and 7 moved to
		// bits 8 and 9, so ID 0x05 with flags 0x40 gives 0x105. The frame module's own flip bits
		// are XORed with the caller's.
		getModuleRect(((frameModuleIds[i] & 0x00ff) | ((frameModuleFlags[i] & 0xc0) << 2)), x, ref,
		  flipFlags ^ (frameModuleFlags[i] & 0x0f));

		// When flip bit 0 is set, the x offset is subtracted, mirroring the module's position; bit
		// 1 does the same for y.
		if (((flipFlags ^ (frameModuleFlags[i] & 0x0f)) & 1) == 0)
		{
			ref[0] += getFrameModuleX(frame, part);
		}
		else
		{
			ref[0] -= getFrameModuleX(frame, part);
		}

		if (((flipFlags ^ (frameModuleFlags[i] & 0x0f)) & 2) == 0)
		{
			ref[1] += getFrameModuleY(frame, part);
		}
		else
		{
			ref[1] -= getFrameModuleY(frame, part);
		}

		// turn width and height into right and bottom edges
		ref[2] += ref[0];
		ref[3] +=
			ref[1];
	}

	final void layoutTileAt(int[] ref, int module, int x, int flipFlags)
	{
		getModuleRect(module, x, ref, flipFlags);

		// turn width and height into right and bottom edges
		ref[2] += ref[0];
		ref[3] += ref[1];
	}

	/**
	 * Origin-based rectangle: left and top are 0, right and bottom hold the module's size.
	 */
	final void setSize(int ref[], int nModuleID)
	{
		ref[0] = 0;
		ref[1] = 0;
		ref[2] = getModuleWidth(nModuleID);
		ref[3] = getModuleHeight(nModuleID);
	}

	final int measureText(String text)
	{
		// The result is at least 28: with one line and lineHeight plus lineSpacing of 12, the
		// formula gives 16 + 12 - 6 = 22, raised to 28.
		int nLabelWidth = 112;
		if (World.screenId == 20)
		{
			nLabelWidth = 128;
		}
		// A plain if, so screen 20 keeps 128 because it matches neither later test.
		if (World.screenId == 5)
		{
			nLabelWidth = 100;
		}
		else if (World.screenId == 21 &&
				 (World.textBoxType == 1 || World.textBoxType == 2 || World.textBoxType == 3))
		{
			nLabelWidth = 92;
		}

		short nLines = measureWrap(text, nLabelWidth, false)[0];
		if (nLines > 1)
		{
			nLines = 1;
		}
		int nMinHeight = 16 + nLines * (lineHeight + lineSpacing) - ((lineHeight + lineSpacing) / 2);
		if (nMinHeight < 28)
		{
			nMinHeight = 28;
		}
		return nMinHeight;
	}

	final void paintText(
		Graphics g, String text, int x, int y, int nAlignx, int nAligny, int length)
	{
		int nLabelWidth = 112;
		if (World.screenId == 20)
		{
			nLabelWidth = 128;
		}
		else if (
			World.screenId == 37 || World.screenId == 38 ||
			(World.screenId == 9 && World.screenFrame > 45))
		{
			nLabelWidth = 124;
		}
		else if (World.screenId == 5 || World.screenId == 12)
		{
			nLabelWidth = 100;
		}
		else if (World.screenId == 21 &&
				 (World.textBoxType == 1 || World.textBoxType == 2 || World.textBoxType == 3))
		{
			nLabelWidth = 92;
		}
		// A null text repaints the string wrapped on an earlier call, so the first call needs
		// non-null text.
		if (text != null)
		{
			wrappedText = wrapText(text, nLabelWidth);
		}
		super.paintText(g, wrappedText, x, y, nAlignx, nAligny, wrappedText.length());
	}
}
