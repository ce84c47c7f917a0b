/*
 * Board is the sprite and font engine that LabelItem extends: it loads one sprite, tile or font set
 * and draws its frames, animations, tiles and text.
 *
 * Data format (one archive entry after its header byte, little-endian):
 *   u8 flags (bit 0: keep decoded modules as int[] RGB instead of Image)
 *   u16 moduleCount, moduleCount x { u8 width, u8 height }
 *   u16 frameCount, frameCount x { u8 n, n x { u8 moduleIdLow, u8 fmFlags, s16 dx, s16 dy } }
 *     fmFlags bit 0 mirrors the module's pixels on X, bit 1 on Y, bits 6-7 are module id bits 8-9;
 *     dx, dy place the module's top-left relative to the frame origin
 *   u16 animCount, animCount x { u8 n, n x { u16 frameId, u8 ticks } }
 *   u8 paletteCount, paletteCount x { u8 colourCount, colourCount x u32 ARGB }
 *   module pixels: width * height colour indices per module, row-major
 *   u8 lineHeight, u8 lineSpacing (0, 0 for sets that are no font)
 * A font also gets a character map (setData): map[c] is the glyph module of c, -1 for none.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Board
{
	// Cache slots shared by all sets, allocated by LabelItem; a key is (palette << 10) | module.
	static short[][] cacheKeys;
	static Board[][] cacheBoards;
	static int[] cachePos;
	static int[] cacheSizes;

	// Character range drawn by drawString; -1 turns a limit off.
	static int substringStart = -1;
	static int substringEnd = -1;

	private static int[] bounds = new int[4];

	int flags;
	int moduleCount;
	int paletteCount;
	int animCount;
	// Cache slot of lazily decoded modules: 0 until prepareTiles or setHidden sets it, -1 for none.
	int cacheId;
	int currentPalette;
	int lineHeight;
	int lineSpacing;

	int[][][] moduleRgb;
	Image[][] moduleImages;

	int[] frameModuleStart;
	byte[] frameModuleIds;
	byte[] frameModuleFlags;
	private int[] frameModuleX;
	private int[] frameModuleY;

	private int[] animFrameStart;
	private int[] animFrameIds;

	private byte[] moduleWidths;
	private byte[] moduleHeights;
	private int[] moduleOffsets;
	private byte[] pixels;
	private int[][] palettes;
	private short[] charMap;

	void load(byte[] data, int offset)
	{
		int pos = offset;
		flags = data[pos++] & 0xff;
		moduleCount = readShort(data, pos) & 0xffff;
		pos += 2;
		moduleWidths = new byte[moduleCount];
		moduleHeights = new byte[moduleCount];
		for (int m = 0; m < moduleCount; m++)
		{
			moduleWidths[m] = data[pos++];
			moduleHeights[m] = data[pos++];
		}
		frameModuleStart = new int[1];
		frameModuleIds = new byte[0];
		frameModuleFlags = new byte[0];
		frameModuleX = new int[0];
		frameModuleY = new int[0];
		pos = addFrames(data, pos + 2, readShort(data, pos) & 0xffff);
		animFrameStart = new int[1];
		animFrameIds = new int[0];
		pos = addAnims(data, pos + 2, readShort(data, pos) & 0xffff);
		paletteCount = data[pos++] & 0xff;
		palettes = new int[paletteCount][];
		for (int p = 0; p < paletteCount; p++)
		{
			palettes[p] = new int[data[pos++] & 0xff];
			for (int c = 0; c < palettes[p].length; c++, pos += 4)
			{
				palettes[p][c] = (readShort(data, pos) & 0xffff) | (readShort(data, pos + 2) << 16);
			}
		}
		pixels = data;
		moduleOffsets = new int[moduleCount];
		for (int m = 0; m < moduleCount; m++)
		{
			moduleOffsets[m] = pos;
			pos += getModuleWidth(m) * getModuleHeight(m);
		}
		lineHeight = data[pos] & 0xff;
		lineSpacing = data[pos + 1] & 0xff;
	}

	/**
	 * Extra blocks for a loaded set: block 0 appends frames, any other block appends animations,
	 * each in the load format without the count, up to the end of the data. An empty block adds
	 * nothing.
	 */
	void loadData(int block, byte[] data)
	{
		if (block == 0)
		{
			addFrames(data, 0, -1);
		}
		else
		{
			addAnims(data, 0, -1);
		}
	}

	// Appends count frames read at pos (count < 0 reads to the end) and returns the position after them.
	private int addFrames(byte[] data, int pos, int count)
	{
		int frames = frameModuleStart.length - 1;
		int parts = frameModuleStart[frames];
		int added = 0;
		int total = parts;
		for (int p = pos; count < 0 ? p < data.length : added < count; added++)
		{
			total += data[p] & 0xff;
			p += 1 + (data[p] & 0xff) * 6;
		}
		int[] start = (int[]) grow(frameModuleStart, new int[frames + added + 1], frames + 1);
		frameModuleIds = (byte[]) grow(frameModuleIds, new byte[total], parts);
		frameModuleFlags = (byte[]) grow(frameModuleFlags, new byte[total], parts);
		frameModuleX = (int[]) grow(frameModuleX, new int[total], parts);
		frameModuleY = (int[]) grow(frameModuleY, new int[total], parts);
		for (int f = frames; f < frames + added; f++)
		{
			start[f + 1] = start[f] + (data[pos++] & 0xff);
			for (int i = start[f]; i < start[f + 1]; i++, pos += 6)
			{
				frameModuleIds[i] = data[pos];
				frameModuleFlags[i] = data[pos + 1];
				frameModuleX[i] = readShort(data, pos + 2);
				frameModuleY[i] = readShort(data, pos + 4);
			}
		}
		frameModuleStart = start;
		return pos;
	}

	// Appends count animations read at pos (count < 0 reads to the end) and returns the position after them.
	private int addAnims(byte[] data, int pos, int count)
	{
		int parts = animFrameStart[animCount];
		int added = 0;
		int total = parts;
		for (int p = pos; count < 0 ? p < data.length : added < count; added++)
		{
			total += data[p] & 0xff;
			p += 1 + (data[p] & 0xff) * 3;
		}
		int[] start = (int[]) grow(animFrameStart, new int[animCount + added + 1], animCount + 1);
		animFrameIds = (int[]) grow(animFrameIds, new int[total], parts);
		for (int a = animCount; a < animCount + added; a++)
		{
			start[a + 1] = start[a] + (data[pos++] & 0xff);
			// The ticks byte of each entry is not used by any caller.
			for (int i = start[a]; i < start[a + 1]; i++, pos += 3)
			{
				animFrameIds[i] = readShort(data, pos) & 0xffff;
			}
		}
		animFrameStart = start;
		animCount += added;
		return pos;
	}

	private static Object grow(Object from, Object to, int length)
	{
		System.arraycopy(from, 0, to, 0, length);
		return to;
	}

	private static int readShort(byte[] data, int pos)
	{
		return (data[pos] & 0xff) | (data[pos + 1] << 8);
	}

	void setData(short[] map)
	{
		charMap = map;
	}

	void setStyle(int palette)
	{
		currentPalette = palette;
	}

	int getStyle()
	{
		return currentPalette;
	}

	// A tile set draws in the palette its level selects.
	void setPalette(int palette)
	{
		currentPalette = palette;
	}

	// A hidden set keeps its decoded modules out of the shared cache slot 0, so they are never evicted.
	void setHidden(boolean hidden)
	{
		cacheId = hidden ? -1 : 0;
	}

	/**
	 * Decodes modules first..last (last -1 = all) of a palette now; they stay out of the cache.
	 * The last argument is -1 at every caller.
	 */
	void decodeModules(int palette, int first, int last, int unused)
	{
		for (int m = first; m < (last < 0 ? moduleCount : last + 1); m++)
		{
			buildModule(palette, m, false);
		}
	}

	// Finishes the build: with release set, decodes every palette and drops the raw pixels.
	void refresh(boolean release)
	{
		if (release && pixels != null)
		{
			for (int p = 0; p < paletteCount; p++)
			{
				decodeModules(p, 0, -1, -1);
			}
			pixels = null;
		}
	}

	// Called as (null, 0, 0) after decodeModules on single-picture sets, whose build it finishes like
	// refresh(true); the arguments are not used.
	void finishBuild(Object source, int x, int y)
	{
		refresh(true);
	}

	int getModuleWidth(int module)
	{
		return moduleWidths[module] & 0xff;
	}

	int getModuleHeight(int module)
	{
		return moduleHeights[module] & 0xff;
	}

	// out = x, y, width, height of a module drawn at (x, 0), mirrored about that point by flags.
	void getModuleRect(int module, int x, int[] out, int flags)
	{
		out[2] = getModuleWidth(module);
		out[3] = getModuleHeight(module);
		out[0] = (flags & 1) != 0 ? x - out[2] : x;
		out[1] = (flags & 2) != 0 ? -out[3] : 0;
	}

	int getFrameModuleX(int frame, int part)
	{
		return frameModuleX[frameModuleStart[frame] + part];
	}

	int getFrameModuleY(int frame, int part)
	{
		return frameModuleY[frameModuleStart[frame] + part];
	}

	int getFrame(int anim, int index)
	{
		return animFrameIds[animFrameStart[anim] + index];
	}

	int getFrameCount(int anim)
	{
		return animFrameStart[anim + 1] - animFrameStart[anim];
	}

	// out = left, top, right, bottom of the unflipped frame relative to its origin.
	void getFrameBounds(int frame, int[] out)
	{
		out[0] = out[1] = out[2] = out[3] = 0;
		for (int i = frameModuleStart[frame]; i < frameModuleStart[frame + 1]; i++)
		{
			int m = (frameModuleIds[i] & 0xff) | ((frameModuleFlags[i] & 0xc0) << 2);
			int x = frameModuleX[i];
			int y = frameModuleY[i];
			boolean first = i == frameModuleStart[frame];
			out[0] = first || x < out[0] ? x : out[0];
			out[1] = first || y < out[1] ? y : out[1];
			out[2] = first || x + getModuleWidth(m) > out[2] ? x + getModuleWidth(m) : out[2];
			out[3] = first || y + getModuleHeight(m) > out[3] ? y + getModuleHeight(m) : out[3];
		}
	}

	// Draws a frame with its origin at (x + hx, y + hy); flag bits 0 and 1 mirror it about that point.
	void drawSprite(Graphics g, int frame, int x, int y, int flags, int hx, int hy)
	{
		x += hx;
		y += hy;
		for (int i = frameModuleStart[frame]; i < frameModuleStart[frame + 1]; i++)
		{
			int m = (frameModuleIds[i] & 0xff) | ((frameModuleFlags[i] & 0xc0) << 2);
			int mx = (flags & 1) != 0 ? x - frameModuleX[i] - getModuleWidth(m) : x + frameModuleX[i];
			int my = (flags & 2) != 0 ? y - frameModuleY[i] - getModuleHeight(m) : y + frameModuleY[i];
			drawModule(g, m, mx, my, flags ^ frameModuleFlags[i]);
		}
	}

	/**
	 * Draws a frame so that the point of its (mirrored) bounding box named by a Graphics anchor
	 * lands on x, y. Without a horizontal bit the left edge is used, without a vertical bit the top.
	 */
	void drawSprite(Graphics g, int frame, int x, int y, int flags, int hx, int hy, int anchor)
	{
		getFrameBounds(frame, bounds);
		int left = (flags & 1) != 0 ? -bounds[2] : bounds[0];
		int right = (flags & 1) != 0 ? -bounds[0] : bounds[2];
		int top = (flags & 2) != 0 ? -bounds[3] : bounds[1];
		int bottom = (flags & 2) != 0 ? -bounds[1] : bounds[3];
		x -= alignOffset(anchor, left, right - left, Graphics.HCENTER, Graphics.RIGHT);
		y -= alignOffset(anchor, top, bottom - top, Graphics.VCENTER, Graphics.BOTTOM | Graphics.BASELINE);
		drawSprite(g, frame, x, y, flags, hx, hy);
	}

	// The offset from a box's anchored point to its start: centre first, then the far edge, else the near edge.
	private static int alignOffset(int anchor, int start, int size, int centre, int far)
	{
		return (anchor & centre) != 0 ? start + size / 2 : (anchor & far) != 0 ? start + size : start;
	}

	void drawSpriteAt(Graphics g, int anim, int index, int x, int y, int flags, int hx, int hy)
	{
		drawSprite(g, getFrame(anim, index), x, y, flags, hx, hy);
	}

	// Draws module tile with its top-left at (x + hx, y + hy), mirrored about that point by flags.
	void drawTile(Graphics g, int tile, int x, int y, int flags, int hx, int hy)
	{
		x += hx;
		y += hy;
		drawModule(g, tile, (flags & 1) != 0 ? x - getModuleWidth(tile) : x,
		  (flags & 2) != 0 ? y - getModuleHeight(tile) : y, flags);
	}

	// Draws a module of the current palette with its top-left at x, y, mirrored in place by flags.
	private void drawModule(Graphics g, int module, int x, int y, int flags)
	{
		Object o = buildModule(currentPalette, module, true);
		int w = getModuleWidth(module);
		int h = getModuleHeight(module);
		if (o instanceof Image)
		{
			// Sprite transforms: 2 mirrors X, 1 mirrors Y, 3 both.
			g.drawRegion((Image) o, 0, 0, w, h, ((flags & 1) << 1) | ((flags & 2) >> 1), x, y,
			  Graphics.TOP | Graphics.LEFT);
		}
		else if (o != null)
		{
			World.drawRgbTransformed(g, (int[]) o, 0, w, x, y, w, h, true, true, flags & 3, 0, false);
		}
	}

	/**
	 * Returns a module in a palette as int[] (flags bit 0) or Image, decoding it on first use. A
	 * module decoded with share set takes the next entry of the set's cache slot, if that slot
	 * exists, and the module it replaces there is dropped. An empty module gives null.
	 */
	private Object buildModule(int palette, int module, boolean share)
	{
		int w = getModuleWidth(module);
		int h = getModuleHeight(module);
		if (w == 0 || h == 0)
		{
			return null;
		}
		boolean rgb = (flags & 1) != 0;
		if (rgb && moduleRgb == null)
		{
			moduleRgb = new int[paletteCount][][];
		}
		if (!rgb && moduleImages == null)
		{
			moduleImages = new Image[paletteCount][];
		}
		if (rgb && moduleRgb[palette] == null)
		{
			moduleRgb[palette] = new int[moduleCount][];
		}
		if (!rgb && moduleImages[palette] == null)
		{
			moduleImages[palette] = new Image[moduleCount];
		}
		Object o = rgb ? moduleRgb[palette][module] : moduleImages[palette][module];
		if (o != null)
		{
			return o;
		}
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++)
		{
			argb[i] = palettes[palette][pixels[moduleOffsets[module] + i] & 0xff];
		}
		if (rgb)
		{
			o = moduleRgb[palette][module] = argb;
		}
		else
		{
			o = moduleImages[palette][module] = World.createImageFromRgb(argb, w, h, true);
		}
		short[] keys;
		if (share && cacheKeys != null && cacheId >= 0 && (keys = cacheKeys[cacheId]) != null)
		{
			int pos = cachePos[cacheId];
			Board owner = cacheBoards[cacheId][pos];
			if (owner != null)
			{
				owner.dropModule(keys[pos] >> 10, keys[pos] & 0x03ff);
			}
			keys[pos] = (short) ((palette << 10) | module);
			cacheBoards[cacheId][pos] = this;
			cachePos[cacheId] = (pos + 1) % cacheSizes[cacheId];
		}
		return o;
	}

	private void dropModule(int palette, int module)
	{
		if ((flags & 1) != 0)
		{
			moduleRgb[palette][module] = null;
		}
		else
		{
			moduleImages[palette][module] = null;
		}
	}

	/**
	 * Returns rgb (w x h) mirrored on X by transform bit 0 and on Y by bit 1; bit 2 then swaps the
	 * axes, giving h x w pixels. out, if given, receives them.
	 */
	static int[] transformRgb(int[] rgb, int w, int h, int transform, int[] out)
	{
		if (out == null)
		{
			out = new int[w * h];
		}
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int sx = (transform & 1) != 0 ? w - 1 - x : x;
				int sy = (transform & 2) != 0 ? h - 1 - y : y;
				out[(transform & 4) != 0 ? x * h + y : y * w + x] = rgb[sy * w + sx];
			}
		}
		return out;
	}

	private int glyph(char c)
	{
		return charMap != null && c < charMap.length ? charMap[c] : -1;
	}

	// Advance in pixels: glyph width + 1, or 3 for a character without a glyph.
	int getCharWidth(char c)
	{
		int m = glyph(c);
		return m < 0 ? 3 : getModuleWidth(m) + 1;
	}

	private static boolean isEscape(String text, int i, int end)
	{
		return text.charAt(i) == '\\' && i + 1 < end && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9';
	}

	// Width of text[start, end) in pixels, palette escapes excluded.
	private int textWidth(String text, int start, int end)
	{
		int w = 0;
		for (int i = start; i < end; i++)
		{
			if (isEscape(text, i, end))
			{
				i++;
			}
			else
			{
				w += getCharWidth(text.charAt(i));
			}
		}
		return w;
	}

	void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawString(g, text, x, y, anchor, false);
	}

	/**
	 * Draws text[substringStart, substringEnd) (the whole text where a limit is -1) in the current
	 * palette, one line per '\n', as a block placed by a Graphics anchor (left and top by default).
	 * A backslash and a digit d switch the current palette to d. The last argument is false at
	 * every caller.
	 */
	void drawString(Graphics g, String text, int x, int y, int anchor, boolean unused)
	{
		int start = substringStart >= 0 ? substringStart : 0;
		int end = substringEnd >= 0 ? substringEnd : text.length();
		int lines = 1;
		for (int i = start; i < end; i++)
		{
			lines += text.charAt(i) == '\n' ? 1 : 0;
		}
		y -= alignOffset(anchor, 0, lines * (lineHeight + lineSpacing) - lineSpacing, Graphics.VCENTER,
		  Graphics.BOTTOM | Graphics.BASELINE);
		for (int lineStart = start; lineStart <= end; y += lineHeight + lineSpacing)
		{
			int lineEnd = text.indexOf('\n', lineStart);
			lineEnd = lineEnd < 0 || lineEnd > end ? end : lineEnd;
			int cx = x - alignOffset(anchor, 0, textWidth(text, lineStart, lineEnd), Graphics.HCENTER, Graphics.RIGHT);
			for (int i = lineStart; i < lineEnd; i++)
			{
				char c = text.charAt(i);
				if (isEscape(text, i, end))
				{
					currentPalette = text.charAt(++i) - '0';
				}
				else
				{
					if (glyph(c) >= 0)
					{
						drawModule(g, glyph(c), cx, y, 0);
					}
					cx += getCharWidth(c);
				}
			}
			lineStart = lineEnd + 1;
		}
	}

	/**
	 * Breaks text into lines no wider than width pixels, at spaces and at '\n' (a word wider than
	 * the line is not split). Returns {lineCount, end of line 0, end of line 1, ...}: each end is
	 * the index of the break character (the text length for the last line), and the next line
	 * starts after it. The last argument is false at every caller.
	 */
	short[] measureWrap(String text, int width, boolean unused)
	{
		int length = text.length();
		short[] ends = new short[length + 2];
		int lines = 0;
		int lineStart = 0;
		int space = -1;
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			if (c == '\n')
			{
				ends[++lines] = (short) i;
				lineStart = i + 1;
				space = -1;
			}
			else if (c == ' ')
			{
				space = i;
			}
			else if (space >= 0 && textWidth(text, lineStart, i + 1) > width)
			{
				ends[++lines] = (short) space;
				lineStart = space + 1;
				space = -1;
			}
		}
		ends[++lines] = (short) length;
		ends[0] = (short) lines;
		short[] result = new short[lines + 1];
		System.arraycopy(ends, 0, result, 0, lines + 1);
		return result;
	}

	// The text with a '\n' at each break measureWrap finds for width.
	String wrapText(String text, int width)
	{
		short[] ends = measureWrap(text, width, false);
		StringBuffer sb = new StringBuffer(text);
		for (int i = 1; i < ends[0]; i++)
		{
			sb.setCharAt(ends[i], '\n');
		}
		return sb.toString();
	}

	/**
	 * Draws lines firstLine .. firstLine + maxLines - 1 of a measureWrap result as one block placed
	 * by a Graphics anchor. The last two arguments are -1 and false at every caller.
	 */
	void drawWrapped(Graphics g, String text, short[] ends, int x, int y, int firstLine, int maxLines, int anchor,
		int unused, boolean unused2)
	{
		int last = Math.min(ends[0], firstLine + maxLines);
		y -= alignOffset(anchor, 0, (last - firstLine) * (lineHeight + lineSpacing) - lineSpacing, Graphics.VCENTER,
		  Graphics.BOTTOM | Graphics.BASELINE);
		int savedStart = substringStart;
		int savedEnd = substringEnd;
		for (int i = firstLine; i < last; i++, y += lineHeight + lineSpacing)
		{
			substringStart = i == 0 ? 0 : ends[i] + 1;
			substringEnd = ends[i + 1];
			drawString(g, text, x, y, (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP);
		}
		substringStart = savedStart;
		substringEnd = savedEnd;
	}

	// Draws the first length characters of text with the horizontal and vertical anchor bits given.
	void paintText(Graphics g, String text, int x, int y, int alignX, int alignY, int length)
	{
		int savedStart = substringStart;
		int savedEnd = substringEnd;
		substringStart = 0;
		substringEnd = length;
		drawString(g, text, x, y, alignX | alignY);
		substringStart = savedStart;
		substringEnd = savedEnd;
	}
}
