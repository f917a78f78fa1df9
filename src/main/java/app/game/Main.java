package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one {@link GameCanvas} and shows it.
 */
public class Main extends MIDlet
{
	static Main app;
	static GameCanvas game;

	public Main()
	{
		app = this;
	}

	protected void startApp()
	{
		if (game == null)
		{
			MultiTimer.init(18);
			game = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.stopMusic();
	}

	/** Ends the MIDlet; the canvas calls it when its loop ends. */
	static void exit()
	{
		app.destroyApp(true);
		app.notifyDestroyed();
	}
}
