/*
 * Checks the in-game menu pages, and saving to and continuing from the record store. Between saves
 * the MIDlet is restarted with Phone.stop and Phone.menu, as on a phone. After each test the game
 * is stopped and the save store deleted, so every test starts without a save; the deletion runs
 * only when some store exists. The menu opens with the left soft key, where getValue(0, 0) reads
 * 7, and its entries are picked by counting down-key presses from the top.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class MenuAndSaveTest
{
	@After
	public void noSave() throws Exception
	{
		Phone.stop();
		if (RecordStore.listRecordStores() != null)
			RecordStore.deleteRecordStore(GameScreen.SAVE_NAME);
	}

	static String[] box()
	{
		return (String[])Phone.field(Main.game, "wrappedLines");
	}

	/** Opens the in-game menu and an entry of it. */
	static void open(GameScreen world, int entry)
	{
		Phone.press(Main.game, -6);
		assertEquals(7, world.getValue(0, 0, false));
		for (int i = 0; i < entry; i++)
			Phone.press(Main.game, -2);
		Phone.press(Main.game, -5);
	}

	@Test
	public void theMenuPagesShowItemsSkillsTasksAndHints() throws Exception
	{
		GameScreen world = Phone.play();
		Player player = world.player;
		// Walking down 14 frames picks up the map's potion. With health set to 100, using it from
		// the item page (subMode 5) raises health to 160 and empties the item list.
		Phone.hold(Main.game, -2, 14);
		player.stats[0] = 100;
		open(world, 0);
		assertEquals(14, world.getValue(0, 0, false));
		assertEquals(5, world.subMode);
		Phone.press(Main.game, -5);
		assertEquals(160, player.stats[0]);
		assertEquals(0, player.items.size());
		Phone.press(Main.game, -7);
		assertEquals(7, world.getValue(0, 0, false));
		Phone.press(Main.game, -2);
		Phone.press(Main.game, -5);
		// The next pages follow entry order. subMode 3 shows the player's text 10. subMode 4 shows
		// the tasks, including the kill of type 1 counted just before. subMode 2 shows the hints,
		// which the down key pages through.
		assertEquals(3, world.subMode);
		assertEquals(player.getText(10, 1), GameScreen.dialogText[0]);
		Phone.press(Main.game, -7);
		PlayerSkills.countKill(1);
		Phone.press(Main.game, -2);
		Phone.press(Main.game, -5);
		assertEquals(4, world.subMode);
		assertTrue(GameScreen.dialogText[0].endsWith(player.getText(17, 1).substring(6)));
		Phone.press(Main.game, -7);
		Phone.press(Main.game, -2);
		Phone.press(Main.game, -5);
		assertEquals(2, world.subMode);
		assertEquals(PlayerSkills.hintTable[0][0], GameScreen.dialogText[0]);
		Phone.press(Main.game, -2);
		assertEquals(PlayerSkills.hintTable[1][0], GameScreen.dialogText[0]);
		Phone.press(Main.game, -7);
		// The first right soft key closes the page and the second closes the menu, bringing
		// getValue(0, 0) back to 0.
		Phone.press(Main.game, -7);
		assertEquals(0, world.getValue(0, 0, false));
	}

	/** Ends the MIDlet, starts it again and continues the saved game. */
	static GameScreen continueSaved() throws Exception
	{
		// stop ends the loop but keeps the in-memory record store, so the new MIDlet finds the
		// save. The down key selects entry 1 and fire continues, ending in play state 101.
		Phone.stop();
		GameCanvas game = Phone.menu();
		Phone.press(game, -2);
		Phone.press(game, -5);
		Phone.waitFor(game, 101);
		return game.world;
	}

	@Test
	public void aSavedGameContinuesAfterARestart() throws Exception
	{
		GameScreen world = Phone.newGame();
		// the player stands where the map's potion lay and took it; a dropped one lies on the ground
		world.player.setPosition(3, 6, true);
		for (int i = 0; i < 100 && world.effects.size() > 0; i++)
			GameCanvas.sleepMillis(20);
		// An effect carrying item 1, put at cell (5, 5), checks that items on the ground are saved
		// with their cell.
		Effect drop = new Effect(world, 0, 0, 1);
		drop.setPosition(5, 5, true);
		world.effects.addElement(drop);
		// Entry 4 of the in-game menu saves. The continued game must hold the taken potion and
		// only the dropped effect, at row 5.
		open(world, 4);
		world = continueSaved();
		GameCanvas.sleepMillis(200);
		assertEquals(1, world.player.itemCounts[1]);
		assertEquals(1, world.effects.size());
		assertEquals(5, ((Creature)world.effects.elementAt(0)).state[1]);
		assertEquals(1, ((Effect)world.effects.elementAt(0)).item);

		// In the second round, health, money, a skill stat, an event value, the map and the health
		// of a map-1 npc are changed and saved on map 1. Each must come back after the restart.
		world.player.stats[0] = 123;
		world.player.wallet[4] = 77;
		PlayerSkills.skillStats[3][2] = 4;
		world.eventValue(0, 1, 1, true);
		world.player.setPosition(17, 8, true);
		EventTest.walkUntilTheMapIs(world, -4, 1);
		((Creature)GameScreen.npcs.elementAt(1)).stats[0] = 7;
		open(world, 4);
		// After saving, the message is the player's text 6 and hasSave sees the store.
		assertEquals(world.player.getText(6, 0), world.message);
		assertTrue(world.hasSave());
		world = continueSaved();
		assertEquals(1, world.getValue(2, 0, false));
		assertEquals(1, world.player.state[0]);
		assertEquals(3, world.player.state[1]);
		assertEquals(123, world.player.stats[0]);
		assertEquals(7, ((Creature)GameScreen.npcs.elementAt(1)).stats[0]);
		assertEquals(77, world.player.wallet[4]);
		assertEquals(1, world.player.itemCounts[1]);
		assertEquals(1, world.player.items.size());
		assertEquals(4, PlayerSkills.skillStats[3][2]);
		assertEquals(1, world.eventValue(0, 1, 0, false));
		// Walking down afterwards must still move the player, so the loaded game is in play.
		Phone.hold(Main.game, -2, 4);
		assertTrue(world.player.state[1] > 3);
	}

	@Test
	public void aSaveOrContinueThatFailsClosesTheStore() throws Exception
	{
		GameScreen world = Phone.play();
		// A store whose first record is deleted makes save and loadGame fail, and both must return
		// false. Deleting the store afterwards succeeds only if both closed it, since MIDP refuses
		// to delete an open store.
		RecordStore store = RecordStore.openRecordStore(GameScreen.SAVE_NAME, true);
		store.addRecord(new byte[1], 0, 1);
		store.addRecord(new byte[1], 0, 1);
		store.deleteRecord(1);
		store.closeRecordStore();
		assertFalse(world.save());
		assertFalse(world.loadGame());
		RecordStore.deleteRecordStore(GameScreen.SAVE_NAME);
	}

	@Test
	public void continueWithoutASaveSaysSo() throws Exception
	{
		GameCanvas game = Phone.menu();
		Phone.press(game, -2);
		Phone.press(game, -5);
		assertTrue(GameScreen.boxActive);
		assertEquals(GameCanvas.getLine(GameCanvas.texts[4], 2), box()[0]);
		Phone.press(game, -5);
		assertEquals(100, Phone.state(game));
	}

	@Test
	public void aNewGameOverASaveAsksFirst() throws Exception
	{
		GameScreen world = Phone.play();
		assertTrue(world.save());
		GameCanvas game = Phone.menu();
		Phone.press(game, -5);
		assertEquals(GameCanvas.getLine(GameCanvas.texts[4], 7), box()[0]);
		Phone.press(game, -7);
		assertEquals(100, Phone.state(game));
		Phone.press(game, -5);
		Phone.press(game, -6);
		assertEquals(2, Phone.state(game));
	}
}
