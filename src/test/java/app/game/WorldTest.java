/*
 * Checks map zero as play begins: the intro after a new game, walking with its animation and
 * walls, creatures stopping the player and the view following it, picking up the potion, and the
 * HUD. Only the first test keeps the map's monsters; the rest start through Phone.play.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

public class WorldTest
{
	@AfterClass
	public static void end() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void newGameShowsTheIntroThenPlaysMapZero() throws Exception
	{
		GameCanvas game = Phone.menu();
		Phone.press(game, -5);
		assertEquals(2, Phone.state(game));
		// State 2 is the intro, whose first dialog line is texts[27] wrapped at '|' marks to the
		// screen width less 40.
		assertEquals(game.wrapMarked(GameCanvas.texts[27], '|', GameCanvas.screenWidth - 40)[0], GameScreen.dialogText[0]);
		Phone.waitFor(game, 101);
		GameCanvas.sleepMillis(200);
		GameScreen world = game.world;
		assertEquals(0, world.getValue(2, 0, false));
		assertEquals(0, world.getValue(0, 0, false));
		// The player begins at cell (3, 3) on map 0, among seven npcs and one effect, and the
		// message is help text 0.
		assertEquals(3, world.player.state[0]);
		assertEquals(3, world.player.state[1]);
		assertEquals(7, GameScreen.npcs.size());
		assertEquals(1, world.effects.size());
		assertTrue(world.visibleCreatures.contains(world.player));
		assertEquals(Main.game.getHelpText(0, 0), world.message);
	}

	@Test
	public void walkingAnimatesAndWallsStopIt() throws Exception
	{
		GameScreen world = Phone.play();
		Player player = world.player;
		// Holding up sets state[9] to 1 and state[8] to 2, and the frame in pos[9] changes within
		// 150 ms. The wall stops the walk at y 24, row 1, and state[9] returns to 0 after release.
		Main.game.keyPressed(-1);
		GameCanvas.sleepMillis(150);
		assertEquals(1, player.state[9]);
		assertEquals(2, player.state[8]);
		int frame = player.pos[9];
		GameCanvas.sleepMillis(150);
		assertNotEquals(frame, player.pos[9]);
		GameCanvas.sleepMillis(1000);
		Main.game.keyReleased(-1);
		GameCanvas.sleepMillis(200);
		assertEquals(24, player.pos[1]);
		assertEquals(1, player.state[1]);
		assertEquals(0, player.state[9]);
	}

	@Test
	public void creaturesStopThePlayerAndTheViewFollows() throws Exception
	{
		GameScreen world = Phone.play();
		Player player = world.player;
		// Walking right stops at x 92, in front of a creature. With all npcs removed, key 54 walks
		// the player past x 200, and viewport[6] keeps it centred: half the screen width minus its
		// x.
		Phone.hold(Main.game, -4, 20);
		assertEquals(92, player.pos[0]);
		Phone.press(Main.game, -5);
		GameScreen.npcs.removeAllElements();
		world.getValue(0, 0, true);
		Phone.hold(Main.game, 54, 30);
		assertTrue(player.pos[0] > 200);
		assertEquals(GameCanvas.screenWidth / 2 - player.pos[0], world.viewport[6]);
	}

	@Test
	public void anItemWalkedOverIsTakenIntoTheInventory() throws Exception
	{
		GameScreen world = Phone.play();
		Player player = world.player;
		Phone.hold(Main.game, -2, 14);
		assertEquals(0, world.effects.size());
		assertEquals(1, player.itemCounts[1]);
		assertEquals(new Integer(1), player.items.elementAt(0));
		assertTrue(world.message.startsWith(player.getText(7, 0)));
	}

	@Test
	public void theHudShowsHealthAndMoney() throws Exception
	{
		GameScreen world = Phone.play();
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		// At half health the pixel at (10, 4) is red and the one at (40, 4) is black, so the red
		// part of the bar ends between those points.
		world.player.stats[0] = world.player.stats[17] / 2;
		Main.game.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 10, 4, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, 40, 4, 1, 1);
		assertEquals(0, pixel[0] & 0xffffff);
	}
}
