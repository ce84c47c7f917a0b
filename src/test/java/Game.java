import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Runs the packaged suite (target/game.jad) as MicroEmulator's Headless launcher does: no display,
 * in-memory record store, World.run() on the MIDlet's own thread. The emulator loads the suite in
 * its own class loader, so World is reached by reflection on the running canvas. Frames are
 * counted on the emulator's display, and the screen id after each frame is logged, so no screen
 * is missed between two looks. One game per JVM (surefire forks a JVM per test class).
 */
final class Game
{
	static MIDlet midlet;
	static Object canvas;
	static volatile int frames;
	private static final List<Integer> screens = new ArrayList<Integer>();
	private static int seen;

	static void start() throws Exception
	{
		Headless.main(new String[] { "target/game.jad" });
		for (long end = System.currentTimeMillis() + 20000; canvas == null; Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			if ((midlet = MIDletBridge.getCurrentMIDlet()) != null)
				canvas = field(midlet.getClass(), "gameCanvas").get(null);
		}
		EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext").get(MIDletBridge.getMicroEmulator());
		context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener()
		{
			public void repaintInvoked(MutableImage image)
			{
				try
				{
					Integer id = Integer.valueOf(screen());
					synchronized (screens)
					{
						if (screens.isEmpty() || !id.equals(screens.get(screens.size() - 1)))
							screens.add(id);
					}
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				frames++;
			}
		});
	}

	/** Starts the game and answers the start-up screens (sound on) up to the main menu. */
	static void toMainMenu() throws Exception
	{
		toMainMenu(true);
	}

	static void toMainMenu(boolean sound) throws Exception
	{
		start();
		waitScreen(23);
		answerStartScreens(sound);
	}

	/** On the sound question (23): answers it (yes is its first row), then the title, up to the main menu. */
	static void answerStartScreens(boolean sound) throws Exception
	{
		if (!sound)
			press(-2);
		press(-5);
		waitScreen(18);
		press(Canvas.KEY_NUM5);
		waitScreen(2);
	}

	/**
	 * Starts the suite again after it has ended, as the emulator's launcher does (Common.initMIDlet):
	 * a new class loader, so World's statics start afresh, and the same in-memory record store.
	 */
	static void restart() throws Exception
	{
		Object old = canvas;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		for (long end = System.currentTimeMillis() + 20000; canvas == old || canvas == null; Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start again");
			if ((midlet = MIDletBridge.getCurrentMIDlet()) != null && midlet.getClass().getName().equals("GloftTDKM"))
				canvas = field(midlet.getClass(), "gameCanvas").get(null);
		}
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A class of the suite, as the emulator loaded it (World, Actor, Board, Background...). */
	static Class<?> type(String name) throws Exception
	{
		return Class.forName(name, true, canvas.getClass().getClassLoader());
	}

	/** A static field of World. */
	static Object get(String name) throws Exception
	{
		return field(canvas.getClass(), name).get(null);
	}

	/** A static field of another class of the suite. */
	static Object get(String cls, String name) throws Exception
	{
		return field(type(cls), name).get(null);
	}

	/** Sets a static field of World or, with "Class.field", of another class of the suite. */
	static void set(String name, Object value) throws Exception
	{
		int dot = name.indexOf('.');
		Class<?> c = dot < 0 ? canvas.getClass() : type(name.substring(0, dot));
		field(c, name.substring(dot + 1)).set(null, value);
	}

	static int getInt(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	/** An int field of an object of the suite (an Actor's posX, state...). */
	static int getInt(Object o, String name) throws Exception
	{
		return field(o.getClass(), name).getInt(o);
	}

	/** A field of an object of the suite (an Actor's facingLeft...). */
	static Object get(Object o, String name) throws Exception
	{
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, int value) throws Exception
	{
		field(o.getClass(), name).setInt(o, value);
	}

	static int screen() throws Exception
	{
		return getInt("screenId");
	}

	/** The sound last started through MMAPI and not stopped since (World.currentTrack), or -1. */
	static int sound() throws Exception
	{
		return get("currentPlayer") != null ? getInt("currentTrack") : -1;
	}

	/** Waits up to 30 s for screen id to show after the one the last waitScreen found. */
	static void waitScreen(int id) throws Exception
	{
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(5))
		{
			synchronized (screens)
			{
				int i = screens.subList(seen, screens.size()).indexOf(Integer.valueOf(id));
				if (i >= 0)
				{
					seen += i + 1;
					return;
				}
				if (System.currentTimeMillis() > end)
					throw new AssertionError("screen " + id + " not shown; screens since the last one found: "
							+ screens.subList(seen, screens.size()));
			}
		}
	}

	/** Returns after n more frames. */
	static void step(int n) throws Exception
	{
		for (int until = frames + n; frames < until; Thread.sleep(1))
			;
	}

	/**
	 * A key event as the host posts it: the emulator's event thread calls World.keyPressed or
	 * keyReleased. (Calling them by reflection fails after 15 calls, when the JDK generates an
	 * accessor class that the suite's class loader cannot see.)
	 */
	private static void key(String method, int code) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// A key that confirms Exit can destroy the MIDlet before its release is posted.
		if (display == null)
			return;
		if (method.equals("keyPressed"))
			display.keyPressed(code);
		else
			display.keyReleased(code);
	}

	/** Holds a key down for n frames, then releases it. */
	static void hold(int code, int n) throws Exception
	{
		key("keyPressed", code);
		step(n);
		key("keyReleased", code);
		step(1);
	}

	/**
	 * Presses a key (-1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 left/right soft, 48-57 digits,
	 * 42 *, 35 #), holds it for two frames, releases it and lets a frame pass.
	 */
	static void press(int code) throws Exception
	{
		key("keyPressed", code);
		step(2);
		key("keyReleased", code);
		step(1);
	}
}
