import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0 played from quick play, one job after another in the same game (the methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest
{
	static Object player;

	/** Main menu "Play" (quick play), then confirm on the stage intro once it has loaded. */
	static void quickPlay() throws Exception
	{
		Game.toMainMenu();
		Game.press(-5);
		Game.waitScreen(9);
		for (int i = 0; Game.screen() == 9; i++)
		{
			assertTrue("stage 0 did not load", i < 200);
			Game.press(-5);
		}
	}

	static int get(String name) throws Exception
	{
		return Game.getInt(player, name);
	}

	static int health() throws Exception
	{
		return ((int[]) Game.get("Actor", "counters"))[1];
	}

	static int counter(int i) throws Exception
	{
		return ((int[]) Game.get("counters"))[i];
	}

	/** The kind-1 actors in the pool. */
	static java.util.List<Object> foes() throws Exception
	{
		java.util.List<Object> list = new java.util.ArrayList<Object>();
		for (Object a : (Object[]) Game.get("actorPool"))
			if (a != null && Game.getInt(a, "kind") == 1)
				list.add(a);
		return list;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		quickPlay();
	}

	@Test
	public void a_introTriggerRunsItsScript() throws Exception
	{
		// The player stands in the kind-2 trigger at the stage's start: script 1 opens its dialog.
		Game.waitScreen(21);
		assertTrue(Game.getInt("currentScript") >= 0);
		Game.press(-7); // skip
		Game.waitScreen(8);
		player = Game.get("firstActor");
	}

	@Test
	public void b_playerMovesJumpsAndAttacks() throws Exception
	{
		int x = get("posX");
		Game.hold(-4, 6);
		assertTrue(get("posX") > x);
		x = get("posX");
		Game.hold(-3, 4);
		assertTrue(get("posX") < x);
		Game.press(-1);
		assertTrue(get("posY") < 144);
		Game.step(15);
		assertEquals(144, get("posY"));
		Game.press(-5);
		assertEquals(10, get("state"));
		Game.step(15);
		assertEquals(0, get("state"));
	}

	@Test
	public void c_pickupChangesHud() throws Exception
	{
		// the first gem lies on the ground at x 78
		assertEquals(0, Game.getInt("score"));
		Game.hold(-4, 20);
		assertEquals(1, Game.getInt("score"));
	}

	@Test
	public void d_enemyHurtsPlayerAndIsBeaten() throws Exception
	{
		// The first foe patrols right of a 12-px step it cannot climb: up onto the step, walk into it.
		java.util.List<Object> foes = foes();
		Game.hold(-4, 20);
		Game.press(-1);
		Game.hold(-4, 10);
		for (int i = 0; health() == 60; i++)
		{
			assertTrue("the foe never touched the player", i < 30);
			Game.hold(-4, 2);
		}
		assertTrue(health() < 60);
		// knocked back off the step: back up, and strike while the foe comes to its edge
		Game.step(20);
		Game.press(-1);
		Game.hold(-4, 8);
		for (int i = 0; counter(5) == 0; i++)
		{
			assertTrue("the foe was never beaten", i < 20);
			Game.press(-5);
			Game.step(3);
		}
		foes.removeAll(foes());
		assertEquals("one foe left the pool", 1, foes.size());
	}

	@Test
	public void e_stageEndOpensResults() throws Exception
	{
		// Setup: the player is moved near the end instead of walking the whole stage.
		Game.set(player, "posX", 660);
		Game.set(player, "posY", 144);
		// The end trigger acts once the camera, easing after the player, brings it near the view;
		// its script shows a banner, then opens the results.
		Game.hold(-4, 50);
		Game.waitScreen(15);
	}
}
