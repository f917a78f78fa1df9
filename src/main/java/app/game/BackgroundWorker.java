package app.game;

/**
 * Asks the phone to open the more-games address, off the game thread.
 */
public class BackgroundWorker implements Runnable
{
	BackgroundWorker(GameCanvas canvas)
	{
	}

	public void run()
	{
		try
		{
			Main.app.platformRequest(GameCanvas.getLine(GameCanvas.texts[4], 14));
		}
		catch (Exception e)
		{
		}
	}
}
