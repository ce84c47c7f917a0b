import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu row 3 (a game is saved): continue. */
public class ContinueTest
{
	@Test
	public void continueResumesTheSavedStage() throws Exception
	{
		SaveTest.startWithProgress();
		assertEquals(2, ((int[][]) Game.get("menuItems"))[3][0]); // row 3, continue first
		Game.press(-5);
		Game.waitScreen(9);
		assertEquals(2, Game.getInt("currentZone"));
		assertEquals("health at the stage's start", 80, Game.getInt("stageStartMaxHealth"));
	}
}
