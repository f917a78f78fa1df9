package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen of state 0: asks whether to play with sound, then shows the logo.
 */
public class GameWorld
{
	/** 2 while asking "sound on?", 1 after the answer. */
	static int phase;

	/** True until the start-up screen is done. */
	static boolean running;

	private short width, height;
	private GameHost host;
	private int ticks;

	GameWorld(short w, short h, GameHost host)
	{
		width = w;
		height = h;
		this.host = host;
		phase = 2;
		running = true;
	}

	void tick()
	{
		if (phase == 1 && ++ticks >= 30)
			running = false;
	}

	void stop()
	{
		phase = 0;
	}

	void render(Graphics g)
	{
		if (phase == 2)
		{
			String[] lines = host.wrapMarked(GameCanvas.getLine(GameCanvas.texts[4], 6), '|', width - 40);
			for (int row = 0; row < lines.length; row++)
				host.drawStyledText(g, width >> 1, (height >> 1) + row * 20, lines[row], 17, 0, 0xffffff, 0);
			host.drawStyledText(g, 0, height, GameCanvas.getLine(GameCanvas.texts[5], 4), 32, 0, 0xffffff, 0);
			host.drawStyledText(g, width, height, GameCanvas.getLine(GameCanvas.texts[5], 5), 34, 0, 0xffffff, 0);
		}
		else
		{
			// placeholder logo
			g.setColor(0x3060c0);
			g.fillRect(width / 4, height / 3, width / 2, height / 3);
		}
	}
}
