/*
 * Starts from saved progress and checks that a new game asks for confirmation, then clears that
 * progress.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options, new game over saved progress: the overwrite confirmation (30). */
public class NewGameTest
{
	@Test
	public void newGameOverSavedProgressAsksThenResets() throws Exception
	{
		SaveTest.startWithProgress();
		MainMenuTest.choose(91);
		MainMenuTest.choose(1);
		Game.waitScreen(30);
		Game.press(-6); // yes
		Game.waitScreen(9);
		byte[] save = (byte[]) Game.get("saveData");
		// The bytes that startWithProgress set are all zero again.
		assertEquals(0, save[10] | save[14] | save[20]);
		assertEquals(0, Game.getInt("currentZone"));
	}
}
