/*
 * Draws the HUD over the world unless the world is syncing: a health bar and count, the wallet's
 * money, and any message whose timer is still running.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game HUD over the world: health, money and the latest notice.
 */
public class HudRenderer
{
	static void render(Graphics g)
	{
		GameCanvas canvas = Main.game;
		GameScreen world = canvas.world;
		Player player = world.player;
		if (world.sync)
			return;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(2, 2, 52, 6);
		g.setColor(0xff0000);
		// Negative health is drawn as an empty bar; the width is health times 50 over the maximum,
		// so 120 of 200 gives 30 pixels.
		g.fillRect(3, 3, Math.max(0, player.stats[0]) * 50 / player.stats[17], 4);
		canvas.drawStyledText(g, 58, 0, player.stats[0] + "/" + player.stats[17], 0, 1, 0xffffff, 0);
		canvas.drawStyledText(g, GameCanvas.screenWidth - 2, 0, "\u91d1\u94b1 " + player.wallet[4], 2, 1, 0xffff00, 0);
		if (world.messageTicks > 0)
			canvas.drawStyledText(g, GameCanvas.screenWidth >> 1, 24, world.message, 1, 1, 0xffffff, 0);
	}
}
