import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Losing on stage 0: the continue screen (33, 34) and the countdown's screen 12, in one game (name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LosingTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		StageTest.quickPlay();
		Game.waitScreen(21);
		Game.press(-7);
		Game.waitScreen(8);
	}

	/** Setup: a user takes four hits to lose; here the foe by the checkpoint (it patrols x 343..396) lands the last one. */
	static void lose() throws Exception
	{
		((int[]) Game.get("Actor", "counters"))[1] = 1;
		Game.waitScreen(33);
	}

	/** Picks a row of the continue screen (33), then "yes" on its confirmation (34). */
	static void choose(int key, int row) throws Exception
	{
		Game.press(key);
		assertEquals(row, Game.getInt("cursorRow"));
		Game.press(-5);
		Game.waitScreen(34);
		Game.press(-1);
		assertEquals(0, Game.getInt("cursorRow"));
		Game.press(-5);
		Game.waitScreen(8);
	}

	@Test
	public void a_losingAllHealthContinuesFromTheCheckpoint() throws Exception
	{
		byte[] save = (byte[]) Game.get("saveData");
		assertTrue(gemAt(78));
		Game.hold(-4, 20); // picks up the first gem, on the ground at x 78
		assertFalse(gemAt(78));
		// Setup: the player is moved up to the step at x 312 instead of walking past two foes;
		// walking against it lets the camera catch up (the checkpoint acts once it is near the view).
		Object player = Game.get("firstActor");
		Game.set(player, "posX", 296);
		Game.hold(-4, 40);
		Game.press(-1);
		for (int i = 0; save[22] == 0; i++)
		{
			assertTrue("the checkpoint was not passed", i < 40);
			Game.hold(-4, 2);
		}
		lose();
		assertTrue(save[22] != 0);
		assertTrue((Boolean) Game.get("Actor", "continueAvailable"));
		choose(-1, 0);
		player = Game.get("firstActor");
		assertEquals(save[23] & 0xff | save[24] << 8, Game.getInt(player, "posX"));
		assertTrue(Game.getInt(player, "posX") > 300);
		assertEquals(Game.getInt("maxHealth"), StageTest.health());
		assertFalse("the gem picked up stays gone", gemAt(78));
	}

	/** Whether a gem (kind 5) lies at x in the pool. */
	static boolean gemAt(int x) throws Exception
	{
		Object gem = EndingTest.nearest(5, x);
		return gem != null && EndingTest.x(gem) == x;
	}

	@Test
	public void b_losingAgainRestartsTheStage() throws Exception
	{
		lose();
		choose(-2, 1);
		assertEquals(30, Game.getInt(Game.get("firstActor"), "posX"));
		assertEquals(0, ((byte[]) Game.get("saveData"))[22]);
		Game.waitScreen(21); // the intro again
		Game.press(-7);
		Game.waitScreen(8);
	}

	/** Setup: nothing in the game starts the level countdown, so it is started here with half a second left. */
	static void countdownRunsOut() throws Exception
	{
		Game.set("countdownMs", Long.valueOf(500));
		Game.set("countdownActive", Boolean.TRUE);
		Game.waitScreen(12);
	}

	@Test
	public void c_countdownOpensScreen12_restart() throws Exception
	{
		countdownRunsOut();
		assertEquals(0, Game.getInt("cursorRow"));
		Game.press(-5);
		Game.waitScreen(8);
		assertEquals(false, Game.get("countdownActive"));
		Game.waitScreen(21); // no checkpoint since the restart: the stage starts over, intro and all
		Game.press(-7);
		Game.waitScreen(8);
	}

	@Test
	public void d_countdownOpensScreen12_quit() throws Exception
	{
		countdownRunsOut();
		Game.press(-2);
		assertEquals(1, Game.getInt("cursorRow"));
		Game.press(-5);
		Game.waitScreen(35);
		Game.waitScreen(2);
	}
}
