import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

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
		beatBossFromCheckpoint();
		// Setup: 7 of the 7 gems, 13 hits taken (the goal is fewer than 13).
		Game.set("score", 7);
		((int[]) Game.get("counters"))[3] = 13;
		ResultsTest.walkToEnd();
		Game.step(3);
		assertEquals(3, Game.getInt("flagBits") >> 15); // score and time goals met, hits not
		assertEquals(0x56, save[19 + difficulty]); // stage 5 again, 6 stages cleared
		Game.press(Canvas.KEY_NUM5);
		// Two rewards, each shown and granted once: all stages cleared (32), all score goals (64).
		Game.waitScreen(41);
		Game.step(2);
		assertEquals(32, Game.getInt("unlockFlags"));
		Game.press(Canvas.KEY_NUM5);
		Game.step(2);
		assertEquals(96, Game.getInt("unlockFlags"));
		assertEquals(1, Game.getInt("rewardIndex"));
		Game.press(Canvas.KEY_NUM5);
		Game.waitScreen(24); // the ending
		assertEquals(96, Game.getInt("unlockFlags"));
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

	static int x(Object actor) throws Exception
	{
		return Game.getInt(actor, "posX");
	}

	/** Of the actors of a kind in the pool, the one nearest to x, or null. */
	static Object nearest(int kind, int x) throws Exception
	{
		Object found = null;
		for (Object a : (Object[]) Game.get("actorPool"))
			if (a != null && Game.getInt(a, "kind") == kind && (found == null || Math.abs(x(a) - x) < Math.abs(x(found) - x)))
				found = a;
		return found;
	}

	/** Faces a foe and strikes when its centre is within reach. */
	static boolean strikeIfNear(Object player, Object foe, int reach) throws Exception
	{
		if (foe == null)
			return false;
		int dx = x(foe) - x(player);
		if (Math.abs(dx) > reach || Math.abs(Game.getInt(foe, "posY") - Game.getInt(player, "posY")) > 24)
			return false;
		if (dx < 0 != (Boolean) Game.get(player, "facingLeft"))
			Game.press(dx < 0 ? -3 : -4);
		Game.press(Canvas.KEY_NUM5);
		Game.step(8);
		return true;
	}

	/**
	 * A step of a player walking right: it strikes a foe in reach and steps back from one that
	 * takes more blows, and jumps up-right ('3') where a wall stops it, once no foe stands on the
	 * ledge ahead.
	 */
	static void walkRight(Object player) throws Exception
	{
		Object foe = nearest(1, x(player));
		int dx = foe == null ? 999 : x(foe) - x(player);
		int dy = foe == null ? 999 : Game.getInt(foe, "posY") - Game.getInt(player, "posY");
		if (strikeIfNear(player, foe, 24))
		{
			if (Game.getInt(foe, "energy") > 0)
				Game.hold(dx < 0 ? -4 : -3, 6);
			return;
		}
		int before = x(player);
		Game.hold(-4, 2);
		if (x(player) != before)
			return;
		if (dx > 0 && dx < 40 && dy < 0 && dy >= -48)
			Game.step(4);
		else
			Game.press(Canvas.KEY_NUM3);
	}

	/**
	 * Stage 5's boss fought with keys from the checkpoint (x 480): the player walks right into the
	 * arena; there it stands, faces the boss and strikes each time the boss comes near.
	 */
	static void beatBossFromCheckpoint() throws Exception
	{
		byte[] save = (byte[]) Game.get("saveData");
		Object player = Game.get("firstActor");
		Object boss = nearest(21, 0);
		Game.waitScreen(21); // the stage's opening words
		Game.press(-7);
		Game.waitScreen(8);
		// Setup: the player is moved up to the step before the checkpoint instead of walking the
		// first half; walking against it lets the camera catch up.
		Game.set(player, "posX", 392);
		// Setup: no foe hurts the player. The keys react to the game in real time, and on a loaded
		// host they come late enough for the foes to beat the player.
		Game.set(player, "invulnerable", Integer.MAX_VALUE);
		Game.hold(-4, 40);
		for (int i = 0; Game.getInt(boss, "phase") == 0; i++)
		{
			assertTrue("the boss never woke; the player is at " + x(player), i < 600);
			if (Game.screen() == 21)
				Game.press(Canvas.KEY_NUM5); // the boss's words at the arena
			else
				walkRight(player);
		}
		assertTrue(save[22] != 0); // the checkpoint was passed
		for (int i = 0; Game.getInt(boss, "energy") > 0; i++)
		{
			assertTrue("the boss was not beaten: energy " + Game.getInt(boss, "energy"), i < 2000);
			if (!strikeIfNear(player, boss, 32))
				Game.step(1);
		}
		assertNull(Game.get("Actor", "bossActor"));
		assertNull(Game.get("focusTarget")); // the arena is open again
	}
}
