/*
 * Drives one shared game through the main menu by simulated key presses, and reads its fields by
 * name to check each screen. The test methods depend on each other: each one starts from the menu
 * state the previous one left. For example, b ends with the cursor on row 0, and e, f and g back
 * out to menu 0 before the next test. choose is the shared helper that other test classes also
 * call to pick a menu item by its id rather than by its row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it leads to, with nothing saved. One game; methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.toMainMenu(false); // no sound
	}

	/** Moves the cursor of the menu shown (menuItems[currentMenu]) down to item and selects it. */
	static void choose(int item) throws Exception
	{
		int[] items = ((int[][]) Game.get("menuItems"))[Game.getInt("currentMenu")];
		// Each down press moves one row and wraps, so after items.length presses every row has
		// been visited; the assertion then stops the loop instead of spinning when item is absent.
		for (int i = 0; items[Game.getInt("cursorRow")] != item; i++)
		{
			assertTrue(item + " is not in the menu", i < items.length);
			Game.press(-2);
		}
		Game.press(-5);
	}

	static boolean is(String flag) throws Exception
	{
		return (Boolean) Game.get(flag);
	}

	@Test
	public void aNoTurnsSoundAndMusicOff() throws Exception
	{
		assertFalse(is("musicOn") || is("effectsOn") || is("audioOn"));
		assertEquals("nothing plays", -1, Game.sound());
	}

	@Test
	public void bCursorMovesAndWraps() throws Exception
	{
		assertEquals(0, Game.getInt("currentMenu"));
		Game.press(-2);
		assertEquals(1, Game.getInt("cursorRow"));
		Game.press(-1);
		Game.press(-1);
		// From row 1, two up presses go to row 0 and then wrap to row 4, the last of the five
		// rows.
		assertEquals(4, Game.getInt("cursorRow"));
		assertEquals(28, ((int[][]) Game.get("menuItems"))[0][4]); // more games, listed last
		Game.press(-2);
		assertEquals(0, Game.getInt("cursorRow"));
	}

	@Test
	public void cHelpHasTwelvePagesThatWrap() throws Exception
	{
		choose(5);
		Game.waitScreen(5);
		Game.press(-3);
		// Going back from page 0 wraps to page 11, so there are twelve pages; two forward presses
		// then go 11 to 0 to 1.
		assertEquals(11, Game.getInt("cursorRow"));
		Game.press(-4);
		Game.press(-4);
		assertEquals(1, Game.getInt("cursorRow"));
		Game.press(-7);
		Game.waitScreen(2);
		assertEquals(3, Game.getInt("cursorRow"));
	}

	@Test
	public void dAboutScrollsWithTheVersion() throws Exception
	{
		choose(4);
		assertEquals(8, Game.getInt("currentMenu"));
		choose(6);
		Game.waitScreen(6);
		Game.step(2);
		String text = (String) Game.get("bodyText");
		assertTrue(text, text.contains("Version " + Game.midlet.getAppProperty("MIDlet-Version")));
		int y = Game.getInt("scrollTextY");
		Game.step(3);
		// A smaller y after three more frames shows the text moving up the screen.
		assertTrue("scrolls up", Game.getInt("scrollTextY") < y);
		Game.press(-7);
		Game.waitScreen(2);
		assertEquals(8, Game.getInt("currentMenu"));
	}

	@Test
	public void eSettingsTurnSoundAndMusicOn() throws Exception
	{
		choose(62);
		assertTrue(is("effectsOn") && is("audioOn"));
		choose(61);
		assertTrue(is("musicOn"));
		assertEquals("the menu music (the pause menu plays 6)", 0, Game.sound());
		Game.press(-7);
		assertEquals(0, Game.getInt("currentMenu"));
	}

	@Test
	public void fStatsPageThroughTheStages() throws Exception
	{
		choose(91);
		assertEquals(9, Game.getInt("currentMenu"));
		choose(103);
		Game.waitScreen(37);
		Game.press(-4);
		assertEquals(1, Game.getInt("cursorRow"));
		Game.press(-3);
		Game.press(-3);
		assertEquals(5, Game.getInt("cursorRow"));
		Game.press(-7);
		Game.waitScreen(2);
		assertEquals(9, Game.getInt("currentMenu"));
		// The second back leaves menu 9, so the next test starts from the main menu.
		Game.press(-7);
	}

	@Test
	public void gMoreGames() throws Exception
	{
		choose(28);
		Game.waitScreen(7);
		assertTrue("the visit is marked", (Game.getInt("unlockFlags") & 512) != 0);
		Game.press(-7);
		Game.waitScreen(2);
		assertEquals(0, Game.getInt("currentMenu"));
	}

	@Test
	public void hBackOpensTheExitDialogAndBackClosesIt() throws Exception
	{
		Game.press(-7);
		assertTrue(is("dialogOpen"));
		assertEquals(7, Game.getInt("lastCommand"));
		assertEquals("opens on no", 1, Game.getInt("cursorRow"));
		Game.press(-7);
		Game.step(3);
		assertFalse(is("dialogOpen"));
	}

	@Test
	public void iNewGameWithoutProgressStartsStage0() throws Exception
	{
		choose(91);
		choose(1);
		Game.waitScreen(9);
		// Without saved progress, the new game goes straight to the stage intro, with no overwrite
		// confirmation.
		assertEquals(0, Game.getInt("currentZone"));
	}
}
