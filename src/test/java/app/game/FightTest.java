/*
 * Checks combat on a game from which Phone.play has removed the map's own monsters. Slimes and a
 * boss are placed by hand with Phone.place, and key presses strike or cast. Health is read as
 * stats[0] against its full value, stats[17]. Tests that need monsters to act first wait out the
 * grace time on entering a map with Phone.graceOver. The boss test freezes the game loop and calls
 * update itself, so the order of turns is fixed.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

public class FightTest
{
	/**
	 * Creature type numbers for Phone.place.
	 */
	static final int SLIME = 1, BOSS = 3;

	@AfterClass
	public static void end() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void fireHitsTheMonsterInFrontAndKnocksItBack() throws Exception
	{
		GameScreen world = Phone.play();
		// Column 3, row 4 is the cell in front of the starting player. After the hit, pos[7] holds
		// the damage (full minus current health), and the knock-back has moved pos[1] past 72.
		Creature slime = Phone.place(world, 3, 4, SLIME, 0, 1);
		Phone.press(Main.game, -5);
		assertTrue(slime.stats[0] < slime.stats[17]);
		assertEquals(slime.stats[17] - slime.stats[0], slime.pos[7]);
		assertTrue(slime.state[12] > 0);
		assertTrue(slime.pos[1] > 72);
	}

	@Test
	public void aMonsterThatSeesThePlayerChasesAndHitsBack() throws Exception
	{
		GameScreen world = Phone.play();
		// Three rows away the slime has to come to the player. The wait ends at the player's first
		// loss of health, by which time the slime's row is above 7.
		Creature slime = Phone.place(world, 3, 7, SLIME, 0, 1);
		Phone.graceOver();
		for (int i = 0; i < 100 && world.player.stats[0] == world.player.stats[17]; i++)
			GameCanvas.sleepMillis(50);
		assertTrue(slime.state[1] < 7);
		assertTrue(world.player.stats[0] < world.player.stats[17]);
	}

	@Test
	public void aKillGivesMoneyAndCountsForTheTasks() throws Exception
	{
		GameScreen world = Phone.play();
		Creature slime = Phone.place(world, 3, 4, SLIME, 0, 1);
		// With one hit point the strike kills. The money, the task counter and state[9] of 3 are
		// all set within the same key press, and half a second later the slime is off the visible
		// list.
		slime.stats[0] = 1;
		Phone.press(Main.game, -5);
		assertEquals(3, slime.state[9]);
		assertEquals("\u91d1\u94b1+10", world.message);
		assertEquals(10, world.player.wallet[4]);
		assertEquals(1, PlayerSkills.taskTable[0][2]);
		GameCanvas.sleepMillis(500);
		assertTrue(slime.pos[5] < 0);
		assertFalse(world.visibleCreatures.contains(slime));
	}

	@Test
	public void skillKeysCastAMovingEffectAFreezeAndAHeavyStrike() throws Exception
	{
		GameScreen world = Phone.play();
		Creature far = Phone.place(world, 3, 6, SLIME, 0, 1);
		// Key 49 puts a Summon into GameScreen.minions. It travels on its own, hurts the slime
		// three rows away within 1.5 s and then leaves the list.
		Phone.press(Main.game, 49);
		assertTrue(GameScreen.minions.elementAt(0) instanceof Summon);
		GameCanvas.sleepMillis(1500);
		assertTrue(far.stats[0] < far.stats[17]);
		assertEquals(0, GameScreen.minions.size());
		GameScreen.npcs.removeElement(far);
		Creature near = Phone.place(world, 3, 4, SLIME, 0, 1);
		// Key 48 sets state[9] to 6 and does no damage. Half a second later, key 35 takes health
		// to zero.
		Phone.press(Main.game, 48);
		assertEquals(6, near.state[9]);
		assertEquals(near.stats[17], near.stats[0]);
		GameCanvas.sleepMillis(500);
		Phone.press(Main.game, 35);
		assertEquals(0, near.stats[0]);
	}

	@Test
	public void theBossCastsASummonThatHurtsThePlayerAndPushesItNoFurtherThanTheWall() throws Exception
	{
		GameScreen world = Phone.play();
		Player player = world.player;
		// The player first walks up to the wall at the top, so the later push has a wall to stop
		// against.
		Phone.hold(Main.game, -1, 30);
		Phone.freeze();
		Creature boss = Phone.place(world, 3, 3, BOSS, 0, 3);
		boss.stats[0] = boss.stats[17] / 10;
		Phone.graceOver();
		// the boss's own turns, the player standing still and unhurt
		for (int i = 0; i < 1000 && GameScreen.minions.size() == 0; i++)
		{
			// The turn index goes to boss.update, and world.update moves everything else,
			// including the summon once it is cast.
			player.setState(0, 0);
			player.stats[0] = player.stats[17];
			boss.update(i);
			world.update();
		}
		Summon summon = (Summon)GameScreen.minions.elementAt(0);
		assertEquals(boss.stats[1], summon.power);
		// Without the boss, the summon is the only thing that can hurt the player in the next 30
		// updates.
		GameScreen.npcs.removeElement(boss);
		player.setState(0, 0);
		int hp = player.stats[0];
		for (int i = 0; i < 30 && player.stats[0] == hp; i++)
			world.update();
		assertTrue(player.stats[0] < hp);
		// The push must leave the player on a free cell, from which the down key (-2) still moves
		// it.
		assertFalse(world.isBlocked(player.pos[0], player.pos[1]));
		int y = player.pos[1];
		for (int i = 0; i < 20; i++)
		{
			world.handleKey(-2);
			world.update();
		}
		assertTrue(player.pos[1] > y);
	}

	@Test
	public void deathEndsTheGameAndTheRightSoftKeyGoesToTheMenu() throws Exception
	{
		GameScreen world = Phone.play();
		world.player.stats[0] = 1;
		Phone.place(world, 3, 4, SLIME, 0, 1);
		Phone.graceOver();
		// Left on one hit point next to a slime, the player dies and getValue(0, 0) becomes 6. The
		// left soft key (-6) leaves it there, and the right soft key (-7) goes back to the menu,
		// state 100.
		for (int i = 0; i < 200 && world.getValue(0, 0, false) != 6; i++)
			GameCanvas.sleepMillis(50);
		assertEquals(6, world.getValue(0, 0, false));
		Phone.press(Main.game, -6);
		assertEquals(6, world.getValue(0, 0, false));
		Phone.press(Main.game, -7);
		Phone.waitFor(Main.game, 100);
	}
}
