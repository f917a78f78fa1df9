/*
 * Plays the scripted parts of map zero: talking to the villager, a walker on a path, an event
 * timer, a monster brought back by its script, and the map exits. Each test starts a fresh game
 * with Phone.play, but static state on GameScreen, such as npcs, eventTimers and boxActive, is
 * shared. The MIDlet is stopped once, after the last test. Waits poll in bounded loops, so a stuck
 * game fails an assertion instead of hanging.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

public class EventTest
{
	/**
	 * Creature type numbers, used with Phone.place and as rows of GameCanvas.animTables.
	 */
	static final int SLIME = 1, NPC = 4;

	@AfterClass
	public static void end() throws Exception
	{
		Phone.stop();
	}

	/**
	 * The lines of the open dialog box, which GameCanvas keeps in a private field.
	 */
	static String[] box()
	{
		return (String[])Phone.field(Main.game, "wrappedLines");
	}

	@Test
	public void touchingTheVillagerRunsItsScript() throws Exception
	{
		GameScreen world = Phone.play();
		Creature villager = (Creature)GameScreen.npcs.elementAt(0);
		// Walking right into the villager for ten frames opens its dialog, and getValue(0, 0)
		// reads 13 while its script waits on the box.
		Phone.hold(Main.game, -4, 10);
		assertEquals(13, world.getValue(0, 0, false));
		assertTrue(GameScreen.boxActive);
		assertEquals(world.textTable[1][0].substring(0, 6), box()[0]);
		assertSame(GameCanvas.animTables[NPC][4], Main.game.boxFrame);
		Phone.press(Main.game, -5);
		assertFalse(GameScreen.boxActive);
		// The script goes on in the game thread after the box closes, so this polls for up to five
		// seconds (100 × 50 ms) for getValue(0, 0) to leave 13.
		for (int i = 0; i < 100 && world.getValue(0, 0, false) == 13; i++)
			GameCanvas.sleepMillis(50);
		assertEquals(0, world.getValue(0, 0, false));
		assertEquals(7, villager.state[0]);
		assertEquals(5, villager.state[1]);
		assertEquals(1, world.eventValue(-1, 1, 0, false));
		assertEquals(50, world.player.wallet[4]);
		assertEquals("\u91d1\u94b1+50", world.message);
		// The script also sets timer 3 of event 0 above 90; aTimerRunsItsEventWhenItRunsOut
		// shortens the same timer.
		assertTrue(GameScreen.eventTimers[0][3] > 90);
		// A second talk, from cell (6, 5) walking right, must show the villager's next text,
		// textTable[1][1].
		world.player.setPosition(6, 5, true);
		Phone.hold(Main.game, -4, 6);
		assertTrue(GameScreen.boxActive);
		assertEquals(world.textTable[1][1].substring(0, 5), box()[0]);
	}

	@Test
	public void aWalkerAnimatesAlongItsPathAndMovesOnAfterFiveSteps() throws Exception
	{
		Phone.play();
		Phone.freeze();
		Creature villager = (Creature)GameScreen.npcs.elementAt(0);
		// After freeze each followPath call is exactly one step. After two steps state[9] is 1 and
		// pos[3] is 2, and after five steps pathIndex has moved on to the second waypoint.
		PendingAction walk = new PendingAction(1, 4, 0, villager);
		villager.path.addElement(new byte[] {8, 3});
		villager.path.addElement(new byte[] {8, 5});
		walk.movers.addElement(villager);
		villager.followPath(walk);
		villager.followPath(walk);
		assertEquals(1, villager.state[9]);
		assertEquals(2, villager.pos[3]);
		for (int i = 0; i < 3; i++)
			villager.followPath(walk);
		assertEquals(1, villager.pathIndex);
	}

	@Test
	public void aTimerRunsItsEventWhenItRunsOut() throws Exception
	{
		GameScreen world = Phone.play();
		// A value of 5 runs out well within the five-second wait, and the timer is left at 0 once
		// its event has opened textTable[3][0].
		GameScreen.eventTimers[0][3] = 5;
		for (int i = 0; i < 100 && !GameScreen.boxActive; i++)
			GameCanvas.sleepMillis(50);
		assertEquals(world.textTable[3][0], box()[0]);
		assertEquals(0, GameScreen.eventTimers[0][3]);
		Phone.press(Main.game, -5);
		GameCanvas.sleepMillis(200);
		assertEquals(20, world.player.wallet[4]);
		assertEquals(0, world.getValue(0, 0, false));
	}

	@Test
	public void aKilledMonsterComesBackByItsScript() throws Exception
	{
		GameScreen world = Phone.play();
		// One hit point makes the fire key a kill. The first wait ends when pos[5] turns negative.
		// The second ends when the event-4 script brings the slime back, with full health and at
		// row 4.
		Creature slime = Phone.place(world, 3, 4, SLIME, 4, 1);
		slime.stats[0] = 1;
		Phone.press(Main.game, -5);
		for (int i = 0; i < 100 && slime.pos[5] >= 0; i++)
			GameCanvas.sleepMillis(20);
		assertTrue(slime.pos[2] > 0);
		for (int i = 0; i < 200 && slime.pos[5] < 0; i++)
			GameCanvas.sleepMillis(50);
		assertEquals(0, slime.state[9]);
		assertEquals(slime.stats[17], slime.stats[0]);
		assertEquals(4, slime.state[1]);
	}

	@Test
	public void mapExitsLoadTheOtherMapAndBack() throws Exception
	{
		GameScreen world = Phone.play();
		// From cell (17, 8), walking right crosses the exit to map 1, which puts the player at (1,
		// 3) and loads two npcs. Walking left from (1, 4) returns to (18, 8) on map 0.
		world.player.setPosition(17, 8, true);
		walkUntilTheMapIs(world, -4, 1);
		assertEquals(1, world.player.state[0]);
		assertEquals(3, world.player.state[1]);
		assertEquals(10, world.layout[10]);
		assertEquals(2, GameScreen.npcs.size());
		world.player.setPosition(1, 4, true);
		walkUntilTheMapIs(world, -3, 0);
		assertEquals(18, world.player.state[0]);
		assertEquals(8, world.player.state[1]);
	}

	/**
	 * Holds the key until getValue(2, 0) names the map and world.sync is false, polling at most
	 * 200 times 5 ms. The key is released before the assertion, so a failed wait never leaves it
	 * held.
	 */
	static void walkUntilTheMapIs(GameScreen world, int key, int map)
	{
		Main.game.keyPressed(key);
		for (int i = 0; i < 200 && (world.getValue(2, 0, false) != map || world.sync); i++)
			GameCanvas.sleepMillis(5);
		Main.game.keyReleased(key);
		assertEquals(map, world.getValue(2, 0, false));
	}
}
