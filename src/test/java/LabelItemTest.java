import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Text and sprites as the screens draw them, through LabelItem with the game's font (archive "/2":
 * glyphs 10 px high with a blank top row, 'H' 5 px wide with an advance of 6, lines 12 px apart)
 * into a MicroEmulator image; the results are read back as pixels.
 */
public class LabelItemTest
{
	static LabelItem font = new LabelItem();
	Image image = Image.createImage(128, 160);
	Graphics g = image.getGraphics();

	@BeforeClass
	public static void loadFont() throws Exception
	{
		final J2SEDevice device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		device.init(new EmulatorContext()
		{
			FontManager fonts = new J2SEFontManager();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		});
		// The archive as World reads it: u16 entries, u16 chunks (1), u16 first entry, u32 offsets,
		// each entry led by a header byte. Entry 0 holds the character map, entry 1 the font.
		InputStream in = LabelItemTest.class.getResourceAsStream("/2");
		byte[] a = new byte[in.available()];
		new DataInputStream(in).readFully(a);
		int offsets = 4 + 2 * u16(a, 2);
		int map = u16(a, offsets) + 3, set = u16(a, offsets + 4) + 1;
		short[] chars = new short[a[map - 1] & 0xff];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (short) u16(a, map + 2 * i);
		font.load(java.util.Arrays.copyOfRange(a, set, u16(a, offsets + 8)), 0);
		font.setData(chars);
	}

	static int u16(byte[] a, int i)
	{
		return a[i] & 0xff | (a[i + 1] & 0xff) << 8;
	}

	@Before
	public void clear()
	{
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		font.setStyle(3);
	}

	/** Left, top, right, bottom of the lit pixels. */
	int[] lit()
	{
		int[] rgb = new int[128 * 160], box = { 128, 160, -1, -1 };
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) != 0)
			{
				box[0] = Math.min(box[0], i % 128);
				box[1] = Math.min(box[1], i / 128);
				box[2] = Math.max(box[2], i % 128);
				box[3] = Math.max(box[3], i / 128);
			}
		return box;
	}

	int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void wrapsAtSpacesAndNewlinesAndDrawsTheLinesAsked()
	{
		short[] lines = font.measureWrap("HH HH HHH", 20, false);
		assertArrayEquals(new short[] { 3, 2, 5, 9 }, lines); // line count, then each line's end
		assertEquals("HH\nHH\nHHH", font.wrapText("HH HH HHH", 20));
		assertArrayEquals(new short[] { 2, 2, 8 }, font.measureWrap("HH\nHH HH", 40, false));
		// All lines centred on 64, 81, as the stage intro draws its text: 34 px high, 18 px wide.
		font.drawWrapped(g, "HH HH HHH", lines, 64, 81, 0, 999, Graphics.HCENTER | Graphics.VCENTER, -1, false);
		assertArrayEquals(new int[] { 55, 65, 71, 95 }, lit());
		clear();
		// One line from line 1 on, as the text box scrolls.
		font.drawWrapped(g, "HH HH HHH", lines, 0, 0, 1, 1, Graphics.LEFT | Graphics.TOP, -1, false);
		assertArrayEquals(new int[] { 0, 1, 10, 7 }, lit());
	}

	@Test
	public void anchorsPlaceTextAndEscapesSwitchPalette()
	{
		font.drawString(g, "H", 64, 20, Graphics.HCENTER | Graphics.TOP);
		assertArrayEquals(new int[] { 61, 21, 65, 27 }, lit());
		clear();
		font.drawString(g, "H", 64, 155, Graphics.HCENTER | Graphics.BOTTOM);
		assertArrayEquals(new int[] { 61, 146, 65, 152 }, lit());
		clear();
		font.drawString(g, "H\nH", 100, 80, Graphics.RIGHT | Graphics.VCENTER);
		assertArrayEquals(new int[] { 94, 70, 98, 88 }, lit());
		clear();
		// "\4" highlight (yellow), "\2" greyed; the escapes take no room and the palette stays.
		font.drawString(g, "\\4H\\2H", 0, 0, Graphics.LEFT | Graphics.TOP);
		assertEquals(0xffff00, pixel(0, 1));
		assertEquals(0x808080, pixel(6, 1));
		assertEquals(2, font.getStyle());
		clear();
		// Only the characters from substringStart to substringEnd, as the scrolling screens draw.
		Board.substringStart = 1;
		Board.substringEnd = 2;
		font.drawString(g, "HHH", 0, 0, Graphics.LEFT | Graphics.TOP, false);
		Board.substringStart = Board.substringEnd = -1;
		assertArrayEquals(new int[] { 0, 1, 4, 7 }, lit());
	}

	@Test
	public void flipsMirrorAboutTheAnchorPoint()
	{
		// A set in the Board format: module 0 is 3x2 with red top-left and green bottom-right
		// pixels; frame 0 places it at (2, -4) from the origin, frame 1 mirrored at (-5, 0).
		LabelItem set = new LabelItem();
		set.load(new byte[] { 0, 1, 0, 3, 2, 2, 0, 1, 0, 0, 2, 0, -4, -1, 1, 0, 1, -5, -1, 0, 0, 0, 0,
			1, 3, 0, 0, 0, 0, 0, 0, -1, -1, 0, -1, 0, -1, 1, 0, 0, 0, 0, 2, 0, 0 }, 0);
		int[][] expected = { { 22, 16, 24, 17 }, { 17, 16, 15, 17 }, { 22, 23, 24, 22 }, { 17, 23, 15, 22 } };
		for (int flip = 0; flip < 4; flip++)
		{
			clear();
			set.drawSprite(g, 0, 20, 20, flip, 0, 0);
			int[] e = expected[flip];
			assertEquals("red, flip " + flip, 0xff0000, pixel(e[0], e[1]));
			assertEquals("green, flip " + flip, 0x00ff00, pixel(e[2], e[3]));
		}
		clear();
		set.drawSprite(g, 1, 20, 20, 1, 0, 0); // mirrored twice
		assertEquals(0xff0000, pixel(22, 20));
		assertEquals(0x00ff00, pixel(24, 21));
		clear();
		set.drawSprite(g, 0, 20, 20, 0, 0, 0, Graphics.RIGHT | Graphics.BOTTOM);
		assertArrayEquals(new int[] { 17, 18, 19, 19 }, lit());
		clear();
		// A tile flipped on X, drawn at x + its width as World does, covers the same cells.
		set.drawTile(g, 0, 30 + 3, 30, 1, 0, 0);
		assertEquals(0xff0000, pixel(32, 30));
		assertEquals(0x00ff00, pixel(30, 31));
	}
}
