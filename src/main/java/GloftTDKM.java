/*
 * MIDlet entry point. The first startApp creates the World canvas, shows it and runs it on its own
 * thread. Later startApp calls show the same canvas again and call resume. pauseApp only sets the
 * paused flag. destroyApp shuts the canvas down before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTDKM extends MIDlet
{
	static GloftTDKM instance;
	static World gameCanvas = null;
	private static Display display = null;

	public GloftTDKM()
	{
		instance = this;
	}

	public void startApp()
	{
		if (display == null)
			display = Display.getDisplay(this);
		if (gameCanvas == null)
		{
			gameCanvas = new World(this, display);
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
		else
		{
			display.setCurrent(gameCanvas);
			gameCanvas.resume();
		}
	}

	public void pauseApp()
	{
		gameCanvas.paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		if (gameCanvas != null)
		{
			gameCanvas.shutdown();
		}
		this.notifyDestroyed();
	}
}
