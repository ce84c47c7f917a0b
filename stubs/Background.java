import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion ("more games") module, an outside ad service that is not
 * part of this project and is not rebuilt. It lets the game's code run: it reports its entries
 * as available, and on screen 7 it shows a plain screen with the last text given to showText
 * until the user presses back.
 */
final class Background
{
	static MIDlet midlet;
	static Canvas canvas;
	static int width = 128, height = 160;
	private static String text = "More games";
	private static boolean active;

	static void init(MIDlet m, Canvas c, int w, int h)
	{
		midlet = m;
		canvas = c;
		width = w;
		height = h;
	}

	/** Entry 28 of the menus. */
	static boolean firstEntryAvailable()
	{
		return true;
	}

	/** Entry 64 of the menus. */
	static boolean secondEntryAvailable()
	{
		return true;
	}

	static boolean isAvailable()
	{
		return true;
	}

	static void open()
	{
		active = true;
	}

	/** Shows the screen with the given text; the stand-in has one look, so style is not used. */
	static void showText(String s, int style)
	{
		text = s;
		active = true;
	}

	static boolean isActive()
	{
		return active;
	}

	static void draw(Graphics g)
	{
		active = true;
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("Back", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Takes World's key code (21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none); the
	 * plain screen has nothing to move or pick, so only back counts: it leaves and returns true.
	 */
	static boolean tryEnter(int key)
	{
		if (key != 26)
			return false;
		active = false;
		return true;
	}
}
