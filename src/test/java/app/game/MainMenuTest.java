/*
 * Drives the title screens: the sound question, the six-entry main menu, and its sound, help,
 * more-games and exit entries, as well as pausing on hide. Private GameCanvas fields are read by
 * reflection through Phone.field, and screenState 100 is the menu. One test checks
 * GameCanvas.readField on a table built by hand. The more-games test puts a proxy in place of
 * MicroEmulator's EmulatorContext so that the platform request is recorded and not carried out.
 */
package app.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;

public class MainMenuTest
{
	@AfterClass
	public static void end() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void startAsksForSoundThenLoadsTheMainMenu() throws Exception
	{
		GameCanvas game = Phone.start();
		// State 0 is the sound question. The left soft key answers yes and sets phase 1, and
		// loading ends at the menu with loadPercent below zero.
		Phone.waitFor(game, 0);
		assertEquals(2, GameWorld.phase);
		Phone.press(game, -6);
		assertTrue(GameCanvas.soundOn);
		assertEquals(1, GameWorld.phase);
		Phone.waitFor(game, 100);
		assertFalse(GameWorld.running);
		assertEquals(2, game.menuSprites.size());
		assertTrue(game.loadPercent < 0);
		String[] tip = {""};
		// readField writes the chosen tip's text into tip[0], so a loaded tip table gives a
		// non-empty string.
		GameCanvas.readField((java.util.Vector)Phone.field(game, "tipTable"), ((Byte)Phone.field(game, "tipIndex")).intValue(), 0, 0, tip, false);
		assertTrue(tip[0].length() > 0);
	}

	@Test
	public void aThirtyTwoBitDataFieldKeepsAllItsBits()
	{
		// The second element packs 1 in its low bits and 32 in its top byte. readField must return
		// 123456789 from the fourth element unchanged, with none of its 32 bits lost.
		java.util.Vector table = new java.util.Vector();
		table.addElement(null);
		table.addElement(new int[] {1 | 32 << 24});
		table.addElement(new String[0]);
		table.addElement(new int[] {123456789});
		assertEquals(123456789, GameCanvas.readField(table, 0, 0, 0, null, false));
	}

	@Test
	public void rightSoftKeyStartsWithoutSound() throws Exception
	{
		GameCanvas game = Phone.menu();
		assertFalse(GameCanvas.soundOn);
	}

	@Test
	public void arrowsStepThroughTheSixEntriesAndWrap() throws Exception
	{
		GameCanvas game = Phone.menu();
		// texts[0] holds the six entries, split by newlines. Keys 50 and 56, the 2 and 8 keys, act
		// as up and down. From entry 1, two steps up wrap round to 5, and one step down from 5
		// wraps to 0.
		assertEquals(6, GameCanvas.splitByChar(GameCanvas.texts[0], '\n').length);
		Phone.press(game, -2);
		assertEquals(1, game.scrollIndex);
		Phone.press(game, 50);
		Phone.press(game, -1);
		assertEquals(5, game.scrollIndex);
		Phone.press(game, 56);
		assertEquals(0, game.scrollIndex);
	}

	/** Moves the menu selection to an entry and takes it. */
	static void choose(GameCanvas game, int entry)
	{
		// Only the down key is used, relying on the wrap, so from the fresh menu at 0 this makes
		// entry presses.
		while (game.scrollIndex != entry)
			Phone.press(game, -2);
		Phone.press(game, -5);
	}

	@Test
	public void soundEntryTogglesTheSound() throws Exception
	{
		GameCanvas game = Phone.menu();
		choose(game, 2);
		// Entry 2 opens a sound sub-menu. Fire turns sound on, key 53 turns it off, and the right
		// soft key closes it, leaving the menu at state 100.
		assertTrue((Boolean)Phone.field(game, "soundMenuOpen"));
		Phone.press(game, -5);
		assertTrue(GameCanvas.soundOn);
		Phone.press(game, 53);
		assertFalse(GameCanvas.soundOn);
		Phone.press(game, -7);
		assertFalse((Boolean)Phone.field(game, "soundMenuOpen"));
		assertEquals(100, Phone.state(game));
	}

	@Test
	public void helpScrollsThroughTheHelpText() throws Exception
	{
		GameCanvas game = Phone.menu();
		choose(game, 3);
		assertTrue(game.choiceMode);
		assertTrue(game.choices.length > 15);
		assertTrue(game.choices[0].startsWith(GameCanvas.getLine(GameCanvas.texts[3], 0)));
		Phone.press(game, -2);
		Phone.press(game, 56);
		assertEquals(2, game.world.menuIndices[0]);
		Phone.press(game, -7);
		assertFalse(game.choiceMode);
	}

	@Test
	public void moreGamesOpensTheAddressOffTheGameThread() throws Exception
	{
		GameCanvas game = Phone.menu();
		final String[] asked = new String[2];
		// Reflection replaces the emulator's context with a proxy. The proxy records the address
		// and the calling thread of platformRequest and passes every other call on to the saved
		// context.
		Field f = Common.class.getDeclaredField("emulatorContext");
		f.setAccessible(true);
		final Object context = f.get(Phone.common);
		f.set(Phone.common, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {EmulatorContext.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				if (method.getName().equals("platformRequest"))
				{
					asked[0] = (String)args[0];
					asked[1] = Thread.currentThread().getName();
					// In MIDP, false tells the caller the MIDlet need not exit for the request.
					return Boolean.FALSE;
				}
				return method.invoke(context, args);
			}
		}));
		try
		{
			choose(game, 4);
			GameCanvas.sleepMillis(200);
		}
		finally
		{
			// Restoring the context in finally keeps the real context for later tests, even when
			// choose fails.
			f.set(Phone.common, context);
		}
		assertEquals("http://localhost/games", asked[0]);
		assertEquals(GameCanvas.getLine(GameCanvas.texts[4], 14), asked[0]);
		assertNotEquals(((Thread)Phone.field(game, "gameThread")).getName(), asked[1]);
		assertEquals(100, Phone.state(game));
	}

	@Test
	public void exitAsksFirstAndBackKeepsTheMenu() throws Exception
	{
		GameCanvas game = Phone.menu();
		Thread loop = (Thread)Phone.field(game, "gameThread");
		choose(game, 5);
		assertTrue(GameScreen.boxActive);
		assertEquals(GameCanvas.getLine(GameCanvas.texts[4], 12), ((String[])Phone.field(game, "wrappedLines"))[0]);
		Phone.press(game, -7);
		assertFalse(GameScreen.boxActive);
		assertEquals(100, Phone.state(game));
		assertTrue(loop.isAlive());
		choose(game, 5);
		Phone.press(game, -6);
		loop.join(2000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void hidingPausesUntilHash() throws Exception
	{
		GameCanvas game = Phone.menu();
		// Hiding and showing again leaves the game paused, and tick does not move over 200 ms. Key
		// 35 resumes it, and menu keys work again.
		game.hideNotify();
		game.showNotify();
		assertTrue((Boolean)Phone.field(game, "paused"));
		int tick = ((Integer)Phone.field(game, "tick")).intValue();
		GameCanvas.sleepMillis(200);
		assertEquals(tick, Phone.field(game, "tick"));
		Phone.press(game, 35);
		assertFalse((Boolean)Phone.field(game, "paused"));
		Phone.press(game, -2);
		assertEquals(1, game.scrollIndex);
	}
}
