import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a stage (results, screen 15) and the upgrades of the pause menu (screen 39), in one
 * game: results runs first and leaves the game at the next stage, where the upgrades are tried.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest
{
	/** Plays on (starting stage 0 with "Play" on a new game) until the game runs, past any text box. */
	static void play() throws Exception
	{
		if (Game.midlet == null)
		{
			Game.toMainMenu();
			Game.press(-5); // "Play", the first row
		}
		for (int i = 0; i < 60 && Game.screen() != 8; i++)
			Game.press(Canvas.KEY_NUM5);
		Game.waitScreen(8);
		Game.step(3);
	}

	/**
	 * Walks into the end trigger at the right edge of the stage. Setup: the player is moved 60 px
	 * before the map's end (walking there takes minutes of play).
	 */
	static void walkToEnd() throws Exception
	{
		Game.set(Game.get("firstActor"), "posX", Game.getInt("mapPixelWidth") - 60);
		for (int i = 0; i < 60 && Game.screen() != 15; i++)
			if (Game.screen() == 21)
				Game.press(Canvas.KEY_NUM5); // the stage's closing words
			else
				Game.hold(-4, 5);
		Game.waitScreen(15);
	}

	@Test
	public void resultsScoreObjectivesSaveAndGoOn() throws Exception
	{
		play();
		int difficulty = ((byte[]) Game.get("saveData"))[8];
		// Setup, what a longer play would give: 18 of the 20 gems (the score goal passes at 90%),
		// 171 s played (the goal is 170 s) and all 5 foes beaten.
		Game.set("score", 18);
		int[] counters = (int[]) Game.get("counters");
		counters[2] = 171000;
		counters[5] = 5;
		walkToEnd();
		Game.step(3);
		// Stage 0's goals are score, time and foes: bits 0, 1, 2 of flagBits.
		assertEquals(5, Game.getInt("flagBits") & 7);
		byte[] save = (byte[]) Game.get("saveData");
		assertEquals(0x11, save[19 + difficulty]); // now at stage 1, stage 1 reached
		assertTrue((save[55 + difficulty * 12] | save[56 + difficulty * 12]) != 0); // stage 0's best
		assertEquals(5, save[10] & 7);
		Game.press(Canvas.KEY_NUM5);
		Game.waitScreen(9);
		assertEquals(1, Game.getInt("currentZone"));
	}

	@Test
	public void upgradesToggleWhenUnlockedElseShowDescription() throws Exception
	{
		play();
		// Setup, as a save would hold it: every stage's time and foe goals met, which unlocks
		// upgrades 2 and 3; upgrade 0 needs all Normal stages cleared and stays locked.
		Game.set("flagBits", Game.getInt("flagBits") | 0x36db6);
		int zone = Game.getInt("currentZone");
		Game.press(-6); // pause
		Game.waitScreen(14);
		for (int i = 0; i < 4; i++)
			Game.press(-2);
		Game.press(-5); // "Upgrades"
		Game.waitScreen(39);
		Game.press(-5); // upgrade 0: locked
		Game.waitScreen(40);
		Game.press(-7);
		Game.waitScreen(39);
		Object hud = Game.get("hudPanel"), bar = Game.get("healthBarSprite");
		int[] health = (int[]) Game.get("Actor", "counters");
		health[1] = 30; // setup: half health, to see it rescaled with the cap
		for (int i = 0; i < 3 && Game.getInt("cursorRow") != 2; i++) // (zone 1 skips row 1)
			Game.press(-2);
		Game.press(-5); // upgrade 2: bar style
		assertEquals(53, Game.getInt(bar, "state"));
		assertEquals(60, Game.getInt("maxHealth"));
		Game.press(-2);
		Game.press(-5); // upgrade 3: health cap 100
		assertEquals(100, Game.getInt("maxHealth"));
		assertEquals(50, health[1]);
		assertEquals(zone == 1 ? 62 : 14, Game.getInt(hud, "state"));
		assertEquals(55, Game.getInt(bar, "state"));
		Game.press(-5); // upgrade 3 off again
		assertEquals(60, Game.getInt("maxHealth"));
		assertEquals(30, health[1]);
	}
}
