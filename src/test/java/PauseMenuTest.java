import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Sound off, then the pause menu (left soft key in play: screen 14, menuItems row 1) item by item.
 * One game; the methods run in name order, exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.toMainMenu(false); // sound off
	}

	/** Main menu row 0 (quick play), the stage intro, then the intro dialog skipped: play. */
	static void quickPlay() throws Exception
	{
		Game.press(-5);
		Game.waitScreen(9);
		while (Game.getInt("screenFrame") <= 45)
			Game.step(1);
		Game.press(Canvas.KEY_NUM5);
		Game.waitScreen(21);
		Game.press(-7);
		Game.waitScreen(8);
	}

	static int row(int item) throws Exception
	{
		int[] items = ((int[][]) Game.get("menuItems"))[1];
		for (int i = 0; i < items.length; i++)
			if (items[i] == item)
				return i;
		return -1;
	}

	/** Opens the pause menu and chooses item. */
	static void choose(int item) throws Exception
	{
		Game.press(-6);
		Game.waitScreen(14);
		while (Game.getInt("cursorRow") != row(item))
			Game.press(-2);
		Game.press(-5);
	}

	/** Answers the yes/no dialog, which opens on no, with yes. */
	static void yes() throws Exception
	{
		Game.step(1);
		assertTrue((Boolean) Game.get("dialogOpen"));
		Game.press(-1);
		Game.press(-5);
	}

	@Test
	public void aSilentWhenSoundIsOff() throws Exception
	{
		Game.press(-2);
		Game.press(-1);
		quickPlay();
		assertNull(Game.get("currentPlayer"));
	}

	@Test
	public void bResumeWithoutLink() throws Exception
	{
		Game.press(-6);
		Game.waitScreen(14);
		// URL-SUPPORT: 0 in the descriptor leaves the link (110) out; the menu opens on resume
		assertEquals(-1, row(110));
		assertEquals(row(10), Game.getInt("cursorRow"));
		Game.press(-5);
		Game.waitScreen(8);
	}

	@Test
	public void cRestart() throws Exception
	{
		int[] counters = (int[]) Game.get("counters");
		Game.step(30);
		int played = counters[2]; // ms of play
		assertTrue(played > 0);
		choose(11);
		Game.waitScreen(33);
		Game.press(-5); // restart (no continue is available)
		Game.waitScreen(34);
		Game.press(-1);
		Game.press(-5); // yes
		Game.waitScreen(8);
		assertTrue("play time restarts: " + counters[2] + " after " + played, counters[2] < played);
		Game.waitScreen(21); // the stage's intro dialog again
		Game.press(-7);
		Game.waitScreen(8);
	}

	@Test
	public void dSoundAndMusic() throws Exception
	{
		choose(62); // sound (effects) on: "Sound: On"
		assertTrue((Boolean) Game.get("effectsOn"));
		assertTrue((Boolean) Game.get("audioOn"));
		assertEquals(17, Game.sound());
		Game.press(-2);
		Game.press(-5); // music on: "Music: On", plays 6 from this menu
		assertTrue((Boolean) Game.get("musicOn"));
		assertEquals(6, Game.sound());
		Game.press(-5); // music off
		assertFalse((Boolean) Game.get("musicOn"));
		assertTrue((Boolean) Game.get("audioOn"));
		Game.press(-1);
		Game.press(-5); // sound off too: no audio at all
		assertFalse((Boolean) Game.get("effectsOn"));
		assertFalse((Boolean) Game.get("audioOn"));
		assertEquals(-1, Game.sound());
		Game.press(-7);
		Game.waitScreen(8);
	}

	@Test
	public void eBonusOptions() throws Exception
	{
		choose(111);
		Game.waitScreen(39);
		Game.press(-5); // option 0 is locked: its description
		Game.waitScreen(40);
		Game.press(-7);
		Game.waitScreen(39);
		Game.press(-7);
		Game.waitScreen(14);
		Game.press(-7);
		Game.waitScreen(8);
	}

	@Test
	public void fStats() throws Exception
	{
		choose(103);
		Game.waitScreen(38);
		Game.press(-7);
		Game.waitScreen(14);
		Game.press(-7);
		Game.waitScreen(8);
	}

	@Test
	public void gHelp() throws Exception
	{
		choose(5);
		Game.waitScreen(5);
		Game.press(-7);
		Game.waitScreen(14);
		assertEquals(row(5), Game.getInt("cursorRow"));
		Game.press(-7);
		Game.waitScreen(8);
	}

	@Test
	public void hMainMenu() throws Exception
	{
		choose(0);
		yes();
		Game.waitScreen(35);
		Game.waitScreen(2);
		assertNull("the stage is unloaded", Game.get("tileBuffer"));
	}

	/** The left soft key (OK) confirms the item that opened the dialog, whichever row is lit. */
	@Test
	public void hMainMenuBySoftKey() throws Exception
	{
		quickPlay();
		choose(0);
		Game.step(1);
		assertTrue((Boolean) Game.get("dialogOpen"));
		Game.press(-6); // on no, as the dialog opens
		Game.waitScreen(2); // not the stage's intro (21) again
		assertNull("the stage is unloaded", Game.get("tileBuffer"));
	}

	@Test
	public void iExit() throws Exception
	{
		quickPlay();
		choose(7);
		yes();
		Game.waitScreen(11);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Game.midlet; i++)
			Thread.sleep(50);
		assertNotSame("destroyed", Game.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
