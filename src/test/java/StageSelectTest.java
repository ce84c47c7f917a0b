import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options, stage select: the stage list (menu 2) of the saved difficulty. */
public class StageSelectTest
{
	@Test
	public void onlyUnlockedStagesCanBeChosen() throws Exception
	{
		SaveTest.startWithProgress(); // stages 0..2 of difficulty 1 unlocked
		MainMenuTest.choose(91);
		MainMenuTest.choose(3);
		assertEquals("the stage list", 2, Game.getInt("currentMenu"));
		Game.press(-1);
		assertEquals("up wraps to the last unlocked stage", 2, Game.getInt("cursorRow"));
		Game.press(-2);
		assertEquals("stages 3..5 (greyed) cannot be reached", 0, Game.getInt("cursorRow"));
		Game.press(-1);
		Game.press(-5);
		Game.waitScreen(9);
		assertEquals(2, Game.getInt("currentZone"));
	}
}
