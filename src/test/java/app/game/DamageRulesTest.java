/*
 * JUnit tests of combat on a live world. Before each test, Phone starts play and freezes it, and
 * the map's creatures and drawing list are emptied. Tests then place creatures with Phone.place
 * and call attack, takeDamage, useItem and update directly, checking health loss against ranges.
 * Phone.stop runs once after all tests.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The damage rules, on a world whose game loop has been stopped, driven step by step. */
public class DamageRulesTest
{
	static final int SLIME = 1, VILLAGER = 4;

	@AfterClass
	public static void end() throws Exception
	{
		Phone.stop();
	}

	GameScreen world;
	Player player;

	@Before
	public void stoppedWorld() throws Exception
	{
		world = Phone.play();
		Phone.freeze();
		player = world.player;
		// Only creatures a test places afterwards can be hit or drawn.
		world.visibleCreatures.removeAllElements();
		GameScreen.npcs.removeAllElements();
	}

	/** A slime on the cell in front of the player, the only creature in view. */
	Creature slimeInFront()
	{
		world.visibleCreatures.removeAllElements();
		// Facing down (direction 0) in state 4, the state the attack key sets.
		player.setState(0, 4);
		return Phone.place(world, 3, 4, SLIME, 0, 1);
	}

	@Test
	public void criticalHitsFlashAndDealMore()
	{
		// At 100, stats[2] makes this hit critical, as the flash and pos[8] at 1 show.
		player.stats[2] = 100;
		Creature slime = slimeInFront();
		player.attack(true, player.stats[1], -1);
		int loss = slime.stats[17] - slime.stats[0];
		assertTrue(world.criticalHit && world.flashing);
		assertEquals(1, slime.pos[8]);
		assertTrue(loss >= 34 && loss <= 49);
		// A 100 % critical bonus raises the loss range from 34..49 to 46..66.
		PlayerSkills.bonuses[4] = 100;
		slime = slimeInFront();
		player.attack(true, player.stats[1], -1);
		loss = slime.stats[17] - slime.stats[0];
		assertTrue(loss >= 46 && loss <= 66);
	}

	@Test
	public void defenceCanLeaveOnlyASmallHit()
	{
		player.stats[2] = 0;
		Creature slime = slimeInFront();
		slime.stats[3] = 100;
		player.attack(true, player.stats[1], -1);
		int loss = slime.stats[17] - slime.stats[0];
		assertEquals(0, slime.pos[8]);
		assertTrue(loss >= 1 && loss <= 10);
	}

	@Test
	public void nothingInReachTakesNoHarm()
	{
		player.setState(0, 4);
		Creature villager = Phone.place(world, 3, 4, VILLAGER, 0, 4);
		Creature slime = Phone.place(world, 5, 3, SLIME, 0, 1);
		player.attack(true, player.stats[1], -1);
		assertEquals(villager.stats[17], villager.stats[0]);
		assertEquals(slime.stats[17], slime.stats[0]);
	}

	@Test
	public void thePowerPotionHalvesTheHarmTakenAndAddsHalfToTheHarmDealt()
	{
		world.damageEnabled = true;
		Creature slime = slimeInFront();
		slime.setState(2, 4);
		slime.attack(false, 100, -1);
		int loss = player.stats[17] - player.stats[0];
		// A slime attack power of 100 costs 90 to 100 health. Once item 2 starts the power state,
		// the same blow costs 45 to 50.
		assertTrue(loss >= 90 && loss <= 100);
		player.stats[0] = player.stats[17];
		player.setState(0, 0);
		player.addItem(2);
		player.useItem(2);
		assertNotNull(player.overlay);
		slime.attack(false, 100, -1);
		loss = player.stats[17] - player.stats[0];
		assertTrue(loss >= 45 && loss <= 50);
		player.stats[2] = 0;
		slime = slimeInFront();
		player.attack(true, player.stats[1], -1);
		loss = slime.stats[17] - slime.stats[0];
		assertTrue(loss >= 38 && loss <= 48);
	}

	@Test
	public void freezeHoldsAMonsterForItsTime()
	{
		Creature slime = slimeInFront();
		player.attack(true, -1, 6);
		assertEquals(6, slime.state[9]);
		// Frozen for 30 ticks per skill level: 30 updates keep the slime frozen and the 31st frees
		// it.
		assertEquals(30 * PlayerSkills.skillStats[6][2], slime.state[4]);
		for (int i = 0; i < 30; i++)
			slime.update(0);
		assertEquals(6, slime.state[9]);
		slime.update(0);
		assertEquals(0, slime.state[9]);
	}

	@Test
	public void killsSometimesDropTheirLoot()
	{
		int kills = 0;
		// Kills repeat until the first drop, at most 300. Each kill counts toward task 0 and adds
		// 10 to wallet[4].
		while (world.effects.size() == 0 && kills < 300)
		{
			Creature slime = slimeInFront();
			slime.stats[0] = 1;
			slime.takeDamage(5, player);
			kills++;
		}
		assertEquals(1, world.effects.size());
		assertEquals(1, ((Effect)world.effects.elementAt(0)).item);
		assertEquals(kills, PlayerSkills.taskTable[0][2]);
		assertEquals(10 * kills, player.wallet[4]);
	}
}
