package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * What the start-up screen needs of the canvas that shows it.
 */
public interface GameHost
{
	String[] wrapMarked(String text, char separator, int maxWidth);

	void drawStyledText(Graphics g, int x, int y, String text, int anchor, int style, int color, int outlineColor);
}
