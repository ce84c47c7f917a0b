import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last stage's end: results, the rewards, the ending screens and the promotion screen. */
public class EndingTest
{
	@Test
	public void lastStageLeadsThroughRewardsAndEndingToPromotionAndMenu() throws Exception
	{
		Game.toMainMenu();
		byte[] save = (byte[]) Game.get("saveData");
		int difficulty = save[8];
		// Setup, a saved game: at the last stage (5), the score goals of stages 0-4 met.
		save[6] = 1;
		save[19 + difficulty] = 0x55;
		save[10] = 0x49;
		save[11] = 0x12;
		// The main menu reads the save as it opens: through Help and back it lists "Continue".
		for (int i = 0; i < 3; i++)
			Game.press(-2);
		Game.press(-5);
		Game.waitScreen(5);
		Game.press(-7);
		Game.waitScreen(2);
		for (int i = 0; i < 3; i++)
			Game.press(-1);
		Game.press(-5); // "Continue"
		Game.waitScreen(9);
		assertEquals(5, Game.getInt("currentZone"));
		ResultsTest.play();
		// Setup: 7 of the 7 gems, 13 hits taken (the goal is fewer than 13).
		Game.set("score", 7);
		((int[]) Game.get("counters"))[3] = 13;
		ResultsTest.walkToEnd();
		Game.step(3);
		assertEquals(3, Game.getInt("flagBits") >> 15); // score and time goals met, hits not
		assertEquals(0x56, save[19 + difficulty]); // stage 5 again, 6 stages cleared
		Game.press(53);
		// Two rewards, each shown and granted once: all stages cleared (32), all score goals (64).
		Game.waitScreen(41);
		Game.step(2);
		assertEquals(32, Game.getInt("flags2"));
		Game.press(53);
		Game.step(2);
		assertEquals(96, Game.getInt("flags2"));
		assertEquals(1, Game.getInt("subPhaseAlt"));
		Game.press(53);
		Game.waitScreen(24); // the ending
		assertEquals(96, Game.getInt("flags2"));
		assertEquals(96, save[15]);
		Game.press(-6);
		Game.waitScreen(25);
		Game.press(-6);
		Game.waitScreen(27); // "Discover more games?"
		Game.press(-6);
		Game.waitScreen(7);
		Game.press(-7);
		Game.waitScreen(2);
		assertEquals(0, Game.getInt("currentZone"));
	}
}
