package app.game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;


import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the game on MicroEmulator's headless device and drives it as a player would. */
class Phone
{
	static Common common;

	/** Starts the MIDlet afresh; the record store survives, as on a phone. */
	static GameCanvas start() throws Exception
	{
		if (common == null)
		{
			// Headless builds its Common in a private field; it is taken out so the tests can
			// start MIDlets themselves.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			common = (Common)f.get(new Headless());
			// The system class loader lets the tests share the MIDlet's classes and statics such
			// as Main.game; the memory store survives restarts within the JVM.
			common.initParams(new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory", "app.game.Main"})), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		stop();
		// a phone starts the MIDlet's classes afresh
		GameScreen.boxActive = false;
		common.initMIDlet(true);
		return Main.game;
	}

	/** Ends the running game, as leaving the MIDlet does. */
	static void stop() throws Exception
	{
		if (Main.game != null)
		{
			freeze();
			// Clearing Main.game makes a second stop do nothing.
			Main.game = null;
		}
	}

	/** Ends the game loop, leaving the game's objects to be driven step by step. */
	static void freeze() throws Exception
	{
		set(Main.game, "exitRequested", Boolean.TRUE);
		((Thread)field(Main.game, "gameThread")).join();
	}

	/** Starts the game and answers the sound question with no sound; returns at the main menu. */
	static GameCanvas menu() throws Exception
	{
		GameCanvas game = start();
		waitFor(game, 0);
		// The right soft key answers the sound question with no sound.
		press(game, -7);
		waitFor(game, 100);
		return game;
	}

	/** Starts a new game from the main menu; returns when play is on. */
	static GameScreen newGame() throws Exception
	{
		GameCanvas game = menu();
		press(game, -5);
		waitFor(game, 101);
		// Play begins only once sync is false.
		while (game.world.sync)
			GameCanvas.sleepMillis(20);
		return game.world;
	}

	/** Starts a new game with the monsters gone. */
	static GameScreen play() throws Exception
	{
		GameScreen world = newGame();
		// Walks backwards so removing does not skip the next creature; those without frames, or of
		// level 40 and above, stay.
		for (int i = GameScreen.npcs.size() - 1; i >= 0; i--)
			if (((Creature)GameScreen.npcs.elementAt(i)).frames != null && ((Creature)GameScreen.npcs.elementAt(i)).getLevel() < 40)
				GameScreen.npcs.removeElementAt(i);
		return world;
	}

	/** A creature of a type, event and creature record on a cell, as a map's table places it. */
	static Creature place(GameScreen world, int col, int row, int type, int event, int record)
	{
		Creature c = new Creature(world, 0, 0);
		c.init(col, row, type, event, 0);
		c.loadStats(record);
		c.setState(0, 0);
		GameScreen.npcs.addElement(c);
		world.addVisible(c);
		// Gives the loop a frame or two to take in the new creature.
		GameCanvas.sleepMillis(100);
		return c;
	}

	/** Waits out the grace time after a map is entered, in which monsters do no harm. */
	static void graceOver()
	{
		// Timer 17 passes 3000 ms when the grace time is over.
		while (MultiTimer.get(17) <= 3000L)
			GameCanvas.sleepMillis(50);
	}

	/** A short press of a key: one key event for the game. */
	static void press(GameCanvas game, int key)
	{
		game.keyPressed(key);
		game.keyReleased(key);
		// Waits up to 2 s for the loop to take the key, which it marks by clearing heldKey.
		for (int i = 0; i < 100 && ((Integer)field(game, "heldKey")).intValue() != 0; i++)
			GameCanvas.sleepMillis(20);
		GameCanvas.sleepMillis(100);
		// the frame that took the key may still be busy, as starting music can be
		Thread loop = (Thread)field(game, "gameThread");
		// Then up to 4 s more until the loop is sleeping between frames.
		for (int i = 0; i < 200 && loop.isAlive() && loop.getState() != Thread.State.TIMED_WAITING; i++)
			GameCanvas.sleepMillis(20);
	}

	/** Holds a key down for some frames. */
	static void hold(GameCanvas game, int key, int frames)
	{
		game.keyPressed(key);
		// Assumes a frame takes about 50 ms.
		GameCanvas.sleepMillis(50 * frames);
		game.keyReleased(key);
		GameCanvas.sleepMillis(150);
	}

	/** Waits, at most 20 seconds, for the canvas to reach a screen state. */
	static void waitFor(GameCanvas game, int screenState)
	{
		for (int i = 0; i < 400 && state(game) != screenState; i++)
			GameCanvas.sleepMillis(50);
		if (state(game) != screenState)
			throw new AssertionError("screen state " + state(game) + ", not " + screenState);
	}

	static Object field(GameCanvas game, String name)
	{
		try
		{
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(GameCanvas game, String name, Object value) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	static int state(GameCanvas game)
	{
		// screenState is a byte field.
		return ((Byte)field(game, "screenState")).intValue();
	}
}
