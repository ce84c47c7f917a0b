import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Sound on: the clips load and play, the host hides and pauses the game, quick play loads stage 0.
 * One game; the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageIntroTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Game.waitScreen(23);
		Game.press(-5); // sound on
		Game.waitScreen(18);
	}

	/** Lets up to n frames pass until one of tracks is the sound playing. */
	static void waitSound(int n, int... tracks) throws Exception
	{
		for (int i = 0; i < n; i++, Game.step(1))
			for (int t : tracks)
				if (Game.sound() == t)
					return;
		fail("sound " + Game.sound());
	}

	@Test
	public void aSoundPlaysWhenOn() throws Exception
	{
		Object[] clips = (Object[]) Game.get("soundStreams");
		int[] formats = (int[]) Game.get("soundFormats");
		for (int i = 0; i < 21; i++)
			assertTrue("clip " + i, clips[i] != null && formats[i] >= 0);
		waitSound(20, 0); // the title track
		Game.press(Canvas.KEY_NUM5);
		Game.waitScreen(2);
		Game.press(-2); // the cursor sound 16, unless the title track (which has priority) still plays
		waitSound(1, 0, 16);
	}

	@Test
	public void bHostHideAndPause() throws Exception
	{
		Display display = Display.getDisplay(Game.midlet);
		Displayable canvas = display.getCurrent(); // the title or cursor sound still plays
		display.setCurrent(new Form("call")); // hides the canvas, as an incoming call does
		for (int i = 0; i < 100 && Game.sound() != -1; i++)
			Thread.sleep(20);
		assertEquals("hideNotify stops the sound", -1, Game.sound());
		display.setCurrent(canvas);

		MIDletAccess host = MIDletBridge.getMIDletAccess(Game.midlet);
		host.pauseApp();
		Thread.sleep(200); // the frame under way ends
		int frames = Game.frames;
		Thread.sleep(500);
		assertEquals("no frame while paused", frames, Game.frames);
		Image screen = (Image) Game.get("backBuffer");
		Graphics g = screen.getGraphics();
		g.setColor(0x123456); // as if something else had drawn there
		g.fillRect(0, 0, 128, 160);
		host.startApp();
		Game.step(3);
		assertEquals(2, Game.screen());
		int[] rgb = new int[128 * 160];
		screen.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		int left = 0;
		for (int c : rgb)
			left += (c & 0xffffff) == 0x123456 ? 1 : 0;
		assertEquals("pixels not redrawn", 0, left);
	}

	@Test
	public void cStageIntroLoadsStage() throws Exception
	{
		Game.press(-1);
		Game.press(-5); // quick play
		Game.waitScreen(9);
		while (Game.getInt("screenFrame") < 20)
			Game.step(1);
		Game.press(Canvas.KEY_NUM5); // ignored until the last load step (44) is done
		assertEquals(9, Game.screen());
		while (Game.getInt("screenFrame") <= 45) // the progress bar
			Game.step(1);
		Game.step(1);
		assertNotNull(Game.get("bodyText")); // the intro text
		assertNotNull(Game.get("tileBuffer")); // load step 2
		assertNotNull(((Object[]) Game.get("sprites"))[13]); // step 40
		assertNotNull(Game.get("firstActor")); // step 44 placed the objects
		Game.press(Canvas.KEY_NUM5);
		Game.waitScreen(8);
		Game.waitScreen(21); // the stage's intro dialog
		Game.press(-7);
		Game.waitScreen(8);
	}

	@Test
	public void dResumeRestartsLevelMusic() throws Exception
	{
		Game.press(-6);
		Game.waitScreen(14);
		Game.press(-5); // resume
		Game.waitScreen(8);
		waitSound(20, 1, 2, 3, 4, 5);
	}
}
