import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start-up as a new user sees it: splash, sound question, loading, title, main menu. */
public class StartTest
{
	@Test
	public void startReachesMainMenu() throws Exception
	{
		Game.start();
		Game.waitScreen(1);
		Game.waitScreen(26);
		Game.waitScreen(23);
		Game.press(-5); // sound on: the question's first row
		Game.waitScreen(32);
		Game.waitScreen(18);
		Game.press(Canvas.KEY_NUM5); // "press 5"
		Game.waitScreen(2);
	}
}
