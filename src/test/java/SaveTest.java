import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The save (record store) across a restart of the MIDlet, the exit dialog, reset progress, quick play. */
public class SaveTest
{
	/**
	 * Starts the game with progress put in saveData before the start-up load, which keeps it while
	 * the record store is empty (stage 3 and won objectives take too long to reach by keys).
	 */
	static void startWithProgress() throws Exception
	{
		Game.start();
		Game.waitScreen(23);
		byte[] save = (byte[]) Game.get("saveData");
		save[6] = 1; // a game is saved: the main menu lists continue
		save[20] = 0x22; // difficulty 1: at stage 2 (high nibble), stages 0..2 unlocked (low nibble + 1)
		save[10] = 7; // stage 0's three objectives
		save[14] = 1; // bonus option 0
		save[22] = 1; // a checkpoint, at x 40
		save[23] = 40;
		save[47] = 80; // health at the stage's start
		save[55] = 100; // stage 0's best score
		Game.answerStartScreens(true);
	}

	/** Main menu: back, yes in the exit dialog (screen 11, destroyApp), then the MIDlet again. */
	static void exitAndRestart() throws Exception
	{
		Game.press(-7); // the exit dialog, on no
		Game.press(-1);
		MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess().keyPressed(-5); // yes; the MIDlet ends before a release
		Game.waitScreen(11);
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Game.midlet) != null; i++)
			Thread.sleep(50);
		assertEquals("destroyApp has run", null, MIDletBridge.getMIDletContext(Game.midlet));
		Game.restart();
		Game.waitScreen(23);
		Game.answerStartScreens(true);
	}

	@Test
	public void progressSurvivesARestartAndResetClearsIt() throws Exception
	{
		startWithProgress();
		assertTrue("yes turns sound and music on", (Boolean) Game.get("musicOn") && (Boolean) Game.get("effectsOn"));
		assertEquals("continue is listed", 3, Game.getInt("currentMenu"));
		byte[] saved = ((byte[]) Game.get("saveData")).clone();

		exitAndRestart();
		assertArrayEquals(saved, (byte[]) Game.get("saveData"));
		assertEquals(3, Game.getInt("currentMenu"));
		assertEquals(3, ((int[]) Game.get("unlockedStageCounts"))[1]);
		assertEquals(1, Game.getInt("flags"));

		MainMenuTest.choose(4);
		MainMenuTest.choose(63);
		assertEquals("the confirmation", 63, Game.getInt("lastCommand"));
		Game.press(-1);
		Game.press(-5);
		Game.waitScreen(302);
		Game.press(-6);
		Game.waitScreen(2);
		Game.press(-7);
		exitAndRestart();
		byte[] save = (byte[]) Game.get("saveData");
		assertEquals(0, save[6] | save[10] | save[14] | save[19] | save[20] | save[21] | save[55]);
		assertEquals("no continue", 0, Game.getInt("currentMenu"));

		MainMenuTest.choose(67); // quick play
		Game.waitScreen(9);
		assertEquals(0, Game.getInt("currentZone"));
	}
}
