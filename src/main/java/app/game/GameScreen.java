/*
 * Holds one game world and drives it frame by frame: the map grid, the player, the map's
 * creatures, skill effects and dropped items, event scripts, the in-game menu pages and the saved
 * game. The canvas drives it through tick, handleKey, update and the draw methods, and values[0]
 * picks the mode: 0 play, 6 after the player's death (Player.onDeath sets it), 7 menu, 13 scripts
 * running, 14 a menu page. Setting sync asks the next tick to load the map in values[3]. Contact
 * triggers queue PendingActions, which runQueue steps one frame at a time. prepare, then clearAll
 * or loadGame, must run before the first tick.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The world: the map, its creatures and events, play and the in-game menu.
 */
public class GameScreen
{
	/** Name of the record store that holds the saved game. */
	static final String SAVE_NAME = "save";

	/** Map codes: the low byte is the tile drawn, this bit blocks walking. */
	static final int BLOCKED = 0x100;

	/** Script commands: each is followed by its arguments. */
	static final int DIALOG = 1, PATH = 2, VALUE = 3, REWARD = 4, TIMER = 5, REVIVE = 6, MAP = 7;

	/** Steps of the directions down, right, up, left. */
	static final int[][] directionSteps = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

	/**
	 * Creatures placed from the map table. Static, so every GameScreen shares it and Creature code
	 * can reach it. loadLevel empties and refills it, and findCreatureAt searches it after the
	 * player.
	 */
	static Vector npcs = new Vector();
	/**
	 * Skill effects in flight. A Summon removes itself from here when it ends, which is why update
	 * walks this list from the back.
	 */
	static Vector minions = new Vector();
	/**
	 * loadLevel reads intTables[0] as the current map's table: start column and row, then six ints
	 * per placed thing. runAction reads intTables[event] as that event's script.
	 */
	static int[][] intTables;
	/**
	 * Map codes indexed [row][column]. drawWorld draws the low byte as the tile, and isBlocked
	 * tests the BLOCKED bit.
	 */
	static int[][] mapCodes;
	static short[][] tileOverrides;
	static short[][] pairTables = new short[2][];
	static Vector cacheA = new Vector();
	static Vector cacheB = new Vector();
	/**
	 * One timer per event, per map. clearAll sizes each row by the map's event count, and the
	 * TIMER command writes into the current map's row.
	 */
	static int[][] eventTimers;
	static int[][] typeGroups = new int[2][];
	/**
	 * frameCounters[0] goes up by one on every tick.
	 */
	static int[] frameCounters = new int[1];
	/**
	 * Wrapped lines shown under a menu page's title; handlePageKey fills it directly for hints.
	 */
	static String[] dialogText;
	/**
	 * While true, runAction stops before its next command, so a script waits for the dialog box to
	 * close.
	 */
	static boolean boxActive;
	static boolean boxClosed;
	static int[] counters = new int[4];
	/**
	 * Item id last used from the items page; -1 before any.
	 */
	static int selectedId = -1;

	GameCanvas canvas;
	Player player;
	Vector effects = new Vector();
	Vector visibleCreatures = new Vector();
	Vector actionQueue = new Vector();
	Vector sprites = new Vector();
	Vector pending = new Vector();
	/**
	 * viewport[2..3] are the first visible column and row and [4..5] the exclusive end. [6..7] are
	 * the pixel offset added to world positions to get screen positions.
	 */
	short[] viewport = new short[8];
	/**
	 * layout[8..9] are the map's size in pixels and [10..11] its size in cells. [12..13] are the
	 * screen point that scrollTo puts the followed position on.
	 */
	short[] layout = new short[14];
	/**
	 * mapHeader[6] and [8] are the cell width and height. [7] and [9] add a slant per column and
	 * per row in tileToPixel.
	 */
	byte[] mapHeader;
	int[] mapFlags;
	short[] mapShorts;
	String[][] textTable;
	short[] tileIds;
	/**
	 * menuIndices[1] is the highlighted entry of the five-entry in-game menu.
	 */
	int[] menuIndices = new int[2];
	int flags, dirtyFlags;
	/**
	 * True when the next tick must load the map in values[3]; until then drawWorld draws only
	 * black.
	 */
	boolean sync;
	/**
	 * subMode picks the menu page (2 hints, 3 skills, 4 tasks, 5 items). subIndex is its shown row
	 * and cursorIndex the items cursor.
	 */
	int subMode, subIndex, pageIndex, cursorIndex;
	int levelCount = 1;
	boolean timerActive;
	long startTime, elapsed, startTime2;
	int specialImage = -1;
	boolean cancelled;
	/**
	 * A critical hit starts a flash that tick ends once criticalTimer passes 6. While flashing,
	 * drawWorld blinks the frame on even timer values.
	 */
	boolean criticalHit, flashing, damageEnabled;
	int criticalTimer;
	String message;
	/**
	 * How many ticks the message stays: showMessage sets 30 and tick counts it down.
	 */
	int messageTicks;

	/** Slots of getValue: 0 mode, 1 menu entry, 2 map id, 3 map to load, 4..5 where to place the player. */
	private int[] values = new int[6];

	/** Event values by map and event. */
	private int[][] eventValues;

	/**
	 * Play time in milliseconds from earlier sessions. save adds the time since startTime2, and
	 * loadGame restores it.
	 */
	private long playTime;
	/**
	 * Seed of random, taken from the clock so each run gives a different sequence.
	 */
	private int seed = (int)System.currentTimeMillis();

	/**
	 * Sizes the per-map arrays, but their rows stay null until clearAll or loadGame fill them, so
	 * eventValue must not be called before that. typeGroups[1] gets each index of
	 * GameCanvas.tagValues whose bits 10 to 13 equal 1. For example, tag 0x0400 gives (0x400 >>
	 * 10) & 0xf = 1 and is kept, while 0x0800 gives 2 and is not.
	 */
	GameScreen(GameCanvas canvas, int mapCount)
	{
		this.canvas = canvas;
		tileOverrides = new short[mapCount][];
		eventTimers = new int[mapCount][];
		eventValues = new int[mapCount][];
		Vector group = new Vector();
		for (int i = 0; i < GameCanvas.tagValues.length; i++)
			if ((GameCanvas.tagValues[i] >> 10 & 0xf) == 1)
				group.addElement(new Integer(i));
		typeGroups[1] = new int[group.size()];
		for (int i = 0; i < typeGroups[1].length; i++)
			typeGroups[1][i] = ((Integer)group.elementAt(i)).intValue();
	}

	/**
	 * Writes the slot only when set is true, and returns the slot's value either way.
	 * Player.onDeath calls getValue(0, 6, true) to switch to the death mode.
	 */
	int getValue(int slot, int value, boolean set)
	{
		if (set)
			values[slot] = value;
		return values[slot];
	}

	int eventValue(int map, int event, int value, boolean set)
	{
		// Map -1 means the current map, values[2].
		if (map == -1)
			map = values[2];
		if (set)
			eventValues[map][event] = value;
		return eventValues[map][event];
	}

	int random(int n)
	{
		// Linear congruential step; int overflow wraps the product as the formula expects.
		seed = seed * 1103515245 + 12345;
		// Bits 8 to 30 give 0..8388607, which is never negative. n must be above 0, and random(1)
		// is always 0.
		return ((seed >>> 8) & 0x7fffff) % n;
	}

	int randomOffset(int n)
	{
		// Spreads evenly around 0: randomOffset(3) draws random(7), which is 0..6, and returns
		// -3..3.
		return random(2 * n + 1) - n;
	}

	void showMessage(String text)
	{
		message = text;
		messageTicks = 30;
	}

	// ---- the map

	void tileToPixel(int col, int row, short[] out)
	{
		// Centre of a cell in world pixels. With cells 16 wide and no slant (mapHeader[9] is 0),
		// column 2 gives 2 * 16 + 8 = 40.
		out[0] = (short)(col * mapHeader[6] + row * mapHeader[9] + (mapHeader[6] >> 1));
		out[1] = (short)(row * mapHeader[8] + col * mapHeader[7] + (mapHeader[8] >> 1));
	}

	short[] convertPosition(int x, int y, short[] out, boolean toCell)
	{
		// A new array is made only when out is null, so callers may pass one in to reuse it.
		if (out == null)
			out = new short[2];
		if (toCell)
		{
			// World pixels to cell: x 40 with cells 16 wide gives column 2. Callers must keep
			// negative positions out, as isBlocked does.
			out[0] = (short)(x / mapHeader[6]);
			out[1] = (short)(y / mapHeader[8]);
		}
		else
		{
			// Otherwise world to screen. The viewport offset is zero or negative, so with a scroll
			// of -240, world x 300 shows at screen x 60.
			out[0] = (short)(x + viewport[6]);
			out[1] = (short)(y + viewport[7]);
		}
		return out;
	}

	boolean isBlocked(int x, int y)
	{
		// Anything outside the map counts as blocked. This keeps creatures on the map and the cell
		// lookup inside mapCodes.
		if (x < 0 || y < 0 || x >= layout[8] || y >= layout[9])
			return true;
		short[] cell = convertPosition(x, y, null, true);
		return (mapCodes[cell[1]][cell[0]] & BLOCKED) != 0;
	}

	/** One step of speed pixels in a direction, or none where the way is blocked. */
	short[] stepPosition(int x, int y, int speed, int dir)
	{
		// Moving right (dir 1) at speed 6 from 100, 50 gives 106, 50.
		int nx = x + directionSteps[dir][0] * speed, ny = y + directionSteps[dir][1] * speed;
		// The probe lies 6 pixels past the new position in the walking direction: 112, 50 in that
		// example.
		int ex = nx + directionSteps[dir][0] * 6, ey = ny + directionSteps[dir][1] * 6;
		// Sideways spread of 5 pixels across the direction. For dir 1 it is 0, 5, so 112, 55 and
		// 112, 45 are tested, and both must be open.
		int sx = directionSteps[dir][1] * 5, sy = directionSteps[dir][0] * 5;
		if (isBlocked(ex + sx, ey + sy) || isBlocked(ex - sx, ey - sy))
			return new short[] {(short)x, (short)y};
		return new short[] {(short)nx, (short)ny};
	}

	/** Centres the view on a world position, within the map. */
	void scrollTo(int x, int y, boolean unused, boolean unused2)
	{
		// The offset is the smaller shift of centring and of showing the map's far edge, and is
		// never positive. With screen 240, map 480 and layout[12] 120: x 50 gives max(min(0, 70),
		// -240) = 0, the left edge, and x 400 gives max(-280, -240) = -240, the right edge. A map
		// narrower than the screen stays at 0.
		viewport[6] = (short)Math.max(Math.min(0, layout[12] - x), Math.min(0, GameCanvas.screenWidth - layout[8]));
		viewport[7] = (short)Math.max(Math.min(0, layout[13] - y), Math.min(0, GameCanvas.screenHeight - layout[9]));
		// The first visible cell is the pixels scrolled off, divided by the cell size.
		viewport[2] = (short)(-viewport[6] / mapHeader[6]);
		viewport[3] = (short)(-viewport[7] / mapHeader[8]);
		// Two extra cells cover partly shown cells at the edges. The end is capped at the map's
		// cell count so drawWorld stays inside mapCodes.
		viewport[4] = (short)Math.min(layout[10], viewport[2] + GameCanvas.screenWidth / mapHeader[6] + 2);
		viewport[5] = (short)Math.min(layout[11], viewport[3] + GameCanvas.screenHeight / mapHeader[8] + 2);
	}

	// ---- creatures

	/** Adds a creature that is on screen, in drawing order: the nearer the bottom, the later. */
	void addVisible(Creature c)
	{
		// The test rectangle is the whole screen. Creatures that fail checkCollision with it are
		// left out of this frame's drawing.
		if (c.checkCollision(new short[] {0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight}))
		{
			int i = visibleCreatures.size();
			// Moves back past every entry of greater depth, so equal depths keep their adding
			// order. With depths 10 and 30 and a new 20, i goes from 2 to 1 and the creature lands
			// between them.
			while (i > 0 && ((Creature)visibleCreatures.elementAt(i - 1)).depth(0) > c.depth(0))
				i--;
			visibleCreatures.insertElementAt(c, i);
		}
	}

	/** The first living creature within w, h of a position, other than except. */
	Creature findCreatureAt(int x, int y, int w, int h, Creature except, boolean livingOnly)
	{
		// Index -1 stands for the player, so the player is checked before the map's creatures.
		for (int i = -1; i < npcs.size(); i++)
		{
			Creature c = i < 0 ? player : (Creature)npcs.elementAt(i);
			// With livingOnly, creatures whose pos[5] is negative are skipped; Summon sets pos[5]
			// to -1 when it ends.
			if (c == except || (livingOnly && c.pos[5] < 0))
				continue;
			// The box is widened by 4 on each axis and the test is strict, so w 0 finds creatures
			// less than 4 pixels off.
			if (Math.abs(c.pos[0] - x) < w + 4 && Math.abs(c.pos[1] - y) < h + 4)
				return c;
		}
		return null;
	}

	/** Loads the map in values[3] with its creatures; places the player at values[4..5], or at the map's start in a new game. */
	private void loadLevel()
	{
		// The map id comes from values[3], set by clearAll, loadGame or a MAP command.
		int map = values[3];
		canvas.loadMap(map, this, true);
		values[2] = map;
		// Every list of the old map is emptied, including the running actions, so a MAP command
		// ends its script queue.
		npcs.removeAllElements();
		minions.removeAllElements();
		effects.removeAllElements();
		actionQueue.removeAllElements();
		int[] t = intTables[0];
		// frames stays null on a player fresh from prepare. Only the first level of a game
		// therefore places the player at the table's start and loads its stats.
		if (player.frames == null)
		{
			player.init(t[0], t[1], Player.TYPE, 0, 0);
			player.loadStats(0);
			player.setState(0, 0);
		}
		else if (values[4] >= 0)
			player.setPosition(values[4], values[5], true);
		// A later map keeps the player where it was unless values[4] holds a column. Resetting it
		// to -1 makes that placement count once.
		values[4] = -1;
		// each entry: column, row, type (-1 none, -2 an item), event, direction, record
		for (int i = 2; i + 5 < t.length; i += 6)
		{
			// Entries start at index 2 in steps of six, and a trailing partial entry is ignored.
			// Type -2 is an item lying on the map, with its last field as the item id.
			if (t[i + 2] == -2)
			{
				Effect effect = new Effect(this, 0, 0, t[i + 5]);
				effect.setPosition(t[i], t[i + 1], true);
				effects.addElement(effect);
				continue;
			}
			// Any other entry becomes a creature with its column, row, type, event and direction.
			// Its record picks the stats, and its direction the first state.
			Creature c = new Creature(this, 0, 0);
			c.init(t[i], t[i + 1], t[i + 2], t[i + 3], t[i + 4]);
			c.loadStats(t[i + 5]);
			c.setState(t[i + 4], 0);
			npcs.addElement(c);
		}
		MultiTimer.reset(17);
		showMessage(canvas.getHelpText(map, 0));
		// The view starts on the player.
		scrollTo(player.pos[0], player.pos[1], false, false);
		GameCanvas.musicTrack = (byte)map;
		// Cleared so the next tick does not load the map again.
		sync = false;
	}

	/**
	 * Moves every creature one frame, then runs contact triggers, picks up items and rebuilds the
	 * drawing list. Map creatures are updated forward and minions backward, since a Summon that
	 * ends removes itself from minions during its own update.
	 */
	void update()
	{
		player.update(0);
		for (int i = 0; i < npcs.size(); i++)
			((Creature)npcs.elementAt(i)).update(i);
		for (int i = minions.size() - 1; i >= 0; i--)
			((Creature)minions.elementAt(i)).update(i);
		short[] feet = convertPosition(player.pos[0], player.pos[1], null, false);
		// An 8 by 8 square around the player's screen position.
		short[] rect = {(short)(feet[0] - 4), (short)(feet[1] - 4), (short)(feet[0] + 4), (short)(feet[1] + 4)};
		// The loop stops at the first trigger because values[0] turns 13.
		for (int i = 0; i < npcs.size() && values[0] == 0; i++)
		{
			Creature c = (Creature)npcs.elementAt(i);
			// Only creatures without frames act as contact triggers, and only when
			// canRunTrigger(4) agrees.
			if (c.frames == null && c.overlapsRect(rect) && c.canRunTrigger(4))
			{
				// The action carries the event's current value, so findPart picks the part written
				// for that stage of the event.
				actionQueue.addElement(new PendingAction(c.state[7], 4, eventValue(-1, c.state[7], 0, false), c));
				values[0] = 13;
			}
		}
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			Effect effect = (Effect)effects.elementAt(i);
			// An item is picked up when it shares a cell with the player. The list is walked
			// backward so a removal does not skip an item.
			if (effect.state[0] == player.state[0] && effect.state[1] == player.state[1])
			{
				effects.removeElementAt(i);
				player.addItem(effect.item);
				String[] name = {""};
				player.getItemInfo(effect.item, 0, name);
				showMessage(player.getText(7, 0) + name[0]);
			}
		}
		// Rebuilt from scratch every frame.
		visibleCreatures.removeAllElements();
		addVisible(player);
		for (int i = 0; i < npcs.size(); i++)
			addVisible((Creature)npcs.elementAt(i));
		for (int i = 0; i < minions.size(); i++)
			addVisible((Creature)minions.elementAt(i));
	}

	// ---- events

	/** Start of the part of a script for a trigger and event value, or -1. */
	static int findPart(int[] script, int trigger, int value)
	{
		// each part: trigger, event value (-1 any), length, commands
		for (int i = 0; script != null && i + 2 < script.length; i += 3 + script[i + 2])
			if (script[i] == trigger && (script[i + 1] == -1 || script[i + 1] == value))
				return i;
		// No matching part, or no script at all. Parts are read as trigger, value (-1 for any),
		// length, then that many commands. For example, script {4, -1, 2, 3, 7, ...} has a
		// trigger-4 part at 0 for any value, whose commands are 3, 7, and the next part begins at
		// 0 + 3 + 2 = 5.
		return -1;
	}

	static boolean canRunAction(int[] script, int trigger, int value)
	{
		return findPart(script, trigger, value) >= 0;
	}

	/** Runs an action's script part from its progress until it ends or must wait. */
	boolean runAction(PendingAction action)
	{
		// Progress 0 means the action has not started: the part is found, progress is set to its
		// first command and end to just past its last. When no part matches, progress jumps to the
		// script's length so runQueue drops the action.
		int[] script = intTables[action.event];
		if (script == null)
			return false;
		if (action.progress == 0)
		{
			int part = findPart(script, action.trigger, action.value);
			if (part < 0)
			{
				action.progress = script.length;
				return false;
			}
			action.progress = part + 3;
			action.end = action.progress + script[part + 2];
		}
		while (action.progress < action.end)
		{
			// An open dialog or a creature still walking pauses the script here, and the next
			// frame resumes at the same command.
			if (boxActive || action.movers.size() > 0)
				return true;
			int p = action.progress;
			switch (script[p])
			{
				// DIALOG: a text index, then an animation table index, or a negative number for
				// none.
				case DIALOG:
					canvas.showDialog(textTable[action.event][script[p + 1]], script[p + 2] < 0 ? null : GameCanvas.animTables[script[p + 2]][4], 0);
					action.progress += 3;
					break;
				// PATH: a count n, then n column-row pairs for the action's own creature. For
				// example, 2, 2, 5, 6, 5, 7 gives the path (5,6), (5,7) and moves progress by 6.
				// Adding the creature to movers makes the script wait until it arrives.
				case PATH:
					Creature mover = action.creature;
					mover.path.removeAllElements();
					for (int i = 0; i < script[p + 1]; i++)
						mover.path.addElement(new byte[] {(byte)script[p + 2 + 2 * i], (byte)script[p + 3 + 2 * i]});
					mover.pathIndex = 0;
					action.movers.addElement(mover);
					action.progress += 2 + 2 * script[p + 1];
					break;
				// VALUE sets this event's value on the current map, which chooses the part that
				// later triggers run.
				case VALUE:
					eventValue(-1, action.event, script[p + 1], true);
					action.progress += 2;
					break;
				// REWARD: the amount, then the wallet slot it goes to; the message shows the
				// amount.
				case REWARD:
					player.addResource(script[p + 1], script[p + 2]);
					showMessage("\u91d1\u94b1+" + script[p + 1]);
					action.progress += 3;
					break;
				// TIMER: an event index and a value, written into the current map's timers.
				case TIMER:
					eventTimers[values[2]][script[p + 1]] = script[p + 2];
					action.progress += 3;
					break;
				// REVIVE: a positive number is written to pos[2]; otherwise the creature is reset.
				case REVIVE:
					if (script[p + 1] > 0)
						action.creature.pos[2] = (short)script[p + 1];
					else
						action.creature.reset();
					action.progress += 2;
					break;
				// MAP: map id, column and row. It ends the part, and sync makes the next tick load
				// that map, which also empties the action queue.
				case MAP:
					values[3] = script[p + 1];
					values[4] = script[p + 2];
					values[5] = script[p + 3];
					sync = true;
					action.progress = action.end;
					break;
			}
		}
		// Still waiting after the last command, so the action stays open until the dialog or walk
		// finishes.
		if (boxActive || action.movers.size() > 0)
			return true;
		// Marks the action done; runQueue removes it.
		action.progress = script.length;
		return true;
	}

	/** Runs the queued actions, one frame at a time; back to play when all are done. */
	private void runQueue()
	{
		// With nothing queued, play resumes.
		if (actionQueue.size() == 0)
		{
			values[0] = 0;
			return;
		}
		PendingAction action = (PendingAction)actionQueue.elementAt(0);
		// Only the head action runs, and its movers step first. The list is walked backward so
		// that if followPath removes a mover, the next one is not skipped.
		for (int i = action.movers.size() - 1; i >= 0; i--)
			((Creature)action.movers.elementAt(i)).followPath(action);
		runAction(action);
		int[] script = intTables[action.event];
		// The action is removed once done or when it has no script; otherwise it runs again next
		// frame.
		if (script == null || action.progress == script.length)
			actionQueue.removeElementAt(0);
	}

	// ---- the game

	/** Sets up the sprites and the player of a game. */
	void prepare()
	{
		// Loads each sprite set into its canvas list. The new Player has no frames, which tells
		// loadLevel to place it at the map's start.
		canvas.loadSprites(13, canvas.digitSprites, false);
		canvas.loadSprites(2, canvas.iconSprites, false);
		canvas.loadSprites(3, canvas.fxSprites, false);
		canvas.loadSprites(4, canvas.effectSprites, false);
		canvas.loadSprites(5, canvas.extraSprites, false);
		canvas.loadSprites(6, canvas.bannerSprites, false);
		canvas.loadSprites(14, canvas.stageSprites, false);
		player = new Player(this);
	}

	/** Starts a new game on map 0. */
	void clearAll()
	{
		// All slots zero selects map 0 and play mode; values[4] at -1 means no placement to apply.
		for (int i = 0; i < values.length; i++)
			values[i] = 0;
		values[4] = -1;
		for (int m = 0; m < eventValues.length; m++)
		{
			// Each map's event count sizes its event values and timers, all starting at zero; tile
			// overrides are dropped.
			int events = canvas.loadMapInfo(m, this);
			eventValues[m] = new int[events];
			eventTimers[m] = new int[events];
			tileOverrides[m] = null;
		}
		npcs.removeAllElements();
		minions.removeAllElements();
		actionQueue.removeAllElements();
		PlayerSkills.reset(levelCount);
		playTime = 0;
		startTime2 = System.currentTimeMillis();
		// The first tick then loads map 0.
		sync = true;
	}

	/**
	 * Order matters: a pending map loads before scripts run. A MAP command's reload therefore
	 * empties the queue, and the runQueue that follows returns to play.
	 */
	void tick()
	{
		frameCounters[0]++;
		if (messageTicks > 0)
			messageTicks--;
		// The flash ends once criticalTimer passes 6, which is the seventh tick when counting from
		// 0.
		if (criticalHit && ++criticalTimer > 6)
		{
			criticalHit = false;
			flashing = false;
		}
		if (sync)
			loadLevel();
		if (values[0] == 13)
			runQueue();
	}

	/** Takes a key; true when the world should move on this frame. */
	boolean handleKey(int key)
	{
		// Returning true lets the world move this frame; every menu mode returns false.
		switch (values[0])
		{
			case 0:
				// -6 opens the in-game menu at its first entry.
				if (key == -6)
				{
					values[0] = 7;
					menuIndices[1] = 0;
					canvas.resetKeys();
					return false;
				}
				// While player.state[9] is 2 or more, keys are ignored but the world still moves.
				if (player.state[9] >= 2)
					return true;
				int dir = -1;
				switch (key)
				{
					case -2: case Canvas.KEY_NUM8: dir = 0; break;
					case -4: case Canvas.KEY_NUM6: dir = 1; break;
					case -1: case Canvas.KEY_NUM2: dir = 2; break;
					case -3: case Canvas.KEY_NUM4: dir = 3; break;
					// Attack: keeps the facing and switches to state 4.
					case -5: case Canvas.KEY_NUM5:
						player.setState(player.state[8], 4);
						break;
					// Key 0 stops a walk (state 1) and leaves other states alone.
					case 0:
						if (player.state[9] == 1)
							player.setState(player.state[8], 0);
						break;
					default:
						// Other keys cast every skill whose key matches as a digit or as the raw
						// key code. KEY_NUM3 gives 3 and casts skill 3, KEY_NUM0 casts skill 6,
						// and code 35 casts skill 8. Keys 2, 4, 5, 6 and 8 never reach here, since
						// their cases come first.
						for (int s = 0; s < PlayerSkills.skillTable.length; s++)
							if (PlayerSkills.skillTable[s][1] == key - Canvas.KEY_NUM0 || PlayerSkills.skillTable[s][1] == key)
								useSkill(s);
				}
				// A new walk starts only when the player is not already walking that way, so
				// holding a key does not restart it.
				if (dir >= 0 && (player.state[9] != 1 || player.state[8] != dir))
					player.setState(dir, 1);
				return true;
			// After death, -7 hands over to the canvas with screen state 3.
			case 6:
				if (key == -7)
					canvas.setScreenState((byte)3);
				return false;
			case 7:
				// Five entries; -7 returns to play.
				menuIndices[1] = canvas.navigate(menuIndices[1], 5, key, 12 | 16);
				if (key == -7)
					values[0] = 0;
				else if (key == -6 || key == -5 || key == Canvas.KEY_NUM5)
				{
					// Entry 4 saves and reports success (text 6) or failure (text 8). Entries 0 to
					// 3 pass game modes 5, 3, 4 and 2 to the canvas and switch to page mode 14.
					if (menuIndices[1] == 4)
						showMessage(player.getText(save() ? 6 : 8, 0));
					else
					{
						canvas.setGameMode(new int[] {5, 3, 4, 2}[menuIndices[1]]);
						values[0] = 14;
					}
				}
				canvas.resetKeys();
				return false;
			case 14:
				handlePageKey(key);
				canvas.resetKeys();
				return false;
		}
		return false;
	}

	/** The player casts a skill: a moving effect, or a strike on what stands before it. */
	private void useSkill(int skill)
	{
		// The player keeps its facing and enters state 5. Skills 6 and 8 strike at once through
		// attack; every other skill goes to spawnMinion.
		player.setState(player.state[8], 5);
		if (skill == 6 || skill == 8)
			player.attack(true, -1, skill);
		else
			player.spawnMinion(1, skill, player.state[8], true);
	}

	// ---- drawing

	void drawWorld(Graphics g)
	{
		// Clears the screen to black first. Nothing more is drawn before a map exists or while a
		// load is pending.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (mapCodes == null || sync)
			return;
		short[] p = new short[2];
		// Only cells in the visible range are drawn, each at its centre plus the scroll offset.
		for (int row = viewport[3]; row < viewport[5]; row++)
			for (int col = viewport[2]; col < viewport[4]; col++)
			{
				tileToPixel(col, row, p);
				canvas.drawSpriteWithClipTile(g, mapCodes[row][col] & 0xff, p[0] + viewport[6], p[1] + viewport[7], null, 0);
			}
		// Items are drawn first so creatures cover them; creatures follow in the depth order set
		// by addVisible.
		for (int i = 0; i < effects.size(); i++)
			((Creature)effects.elementAt(i)).render(g, null);
		for (int i = 0; i < visibleCreatures.size(); i++)
		{
			Creature c = (Creature)visibleCreatures.elementAt(i);
			c.render(g, null);
			c.renderOverlay(g, null);
		}
		// The full-screen clip is set again before drawing the flash frame.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The two-pixel white frame shows only on even criticalTimer values, so it blinks.
		if (flashing && criticalTimer % 2 == 0)
		{
			g.setColor(0xffffff);
			g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
			g.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
		}
		// In death mode, text 9 is drawn in red at the centre of the screen.
		if (values[0] == 6)
			canvas.drawStyledText(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, player.getText(9, 0), 17, 3, 0xff0000, 0);
	}

	/** The in-game menu over the world. */
	void drawMenu(Graphics g, boolean flag)
	{
		// The box holds five lines plus 8 pixels, is centred vertically and leaves 30 pixels on
		// each side; the highlighted entry uses style 3.
		int h = 5 * canvas.lineHeight + 8, y = (GameCanvas.screenHeight - h) / 2;
		canvas.drawBoxAt(g, 0, 30, y, GameCanvas.screenWidth - 60, h, 0x203060, 0, 0, 0);
		for (int i = 0; i < 5; i++)
			canvas.drawStyledText(g, GameCanvas.screenWidth >> 1, y + 4 + i * canvas.lineHeight, player.getText(1 + i, 0), 1, i == menuIndices[1] ? 3 : 0, 0xffffff, 0xc04000);
	}

	/** A page of the in-game menu: 2 hints, 3 skills, 4 tasks, 5 items. */
	void drawPage(Graphics g)
	{
		canvas.drawBoxAt(g, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 20, 0x203060, 0, 0, 0);
		int line = canvas.lineHeight, y = 6;
		// Title for subMode 2 to 5 is text 4, 2, 3 or 1. These are the texts of menu entries 3, 1,
		// 2 and 0, which pass those modes to setGameMode.
		canvas.drawStyledText(g, GameCanvas.screenWidth >> 1, y, player.getText(new int[] {4, 2, 3, 1}[subMode - 2], 0), 1, 1, 0xffff00, 0);
		y += line + 4;
		// Items page: text 8 when there are no items, otherwise each item's name with its count on
		// the right and the cursor row highlighted.
		if (subMode == 5)
		{
			if (player.items.size() == 0)
				canvas.drawStyledText(g, 8, y, player.getText(8, 0), 0, 0, 0xffffff, 0);
			for (int i = 0; i < player.items.size(); i++)
			{
				int item = ((Integer)player.items.elementAt(i)).intValue();
				String[] name = {""};
				player.getItemInfo(item, 0, name);
				canvas.drawStyledText(g, 8, y + i * line, name[0], 0, i == cursorIndex ? 3 : 0, 0xffffff, 0xc04000);
				canvas.drawInteger(g, GameCanvas.screenWidth - 30, y + i * line + line / 2, player.itemCounts[item], 0, false);
			}
			return;
		}
		// The skills page shows the level of skill subIndex - 1 above its description.
		if (subMode == 3)
		{
			canvas.drawStyledText(g, 8, y, "Lv", 0, 0, 0xffffff, 0);
			canvas.drawInteger(g, 30, y + line / 2, PlayerSkills.skillStats[subIndex - 1][2], 0, false);
			y += line;
		}
		for (int i = 0; dialogText != null && i < dialogText.length; i++)
			canvas.drawColoredText(g, dialogText[i], 8, y + i * line, 0, 0xffffff);
		// The scroll bar is sized by the page's entry count.
		canvas.drawScrollBar(g, GameCanvas.screenWidth, 20, GameCanvas.screenHeight - 60, GameCanvas.screenHeight - 60 + pageCount(), 1);
	}

	private int pageCount()
	{
		// Hints are the fallback, used for subMode 2.
		return subMode == 3 ? PlayerSkills.skillTable.length : subMode == 4 ? PlayerSkills.taskTable.length : PlayerSkills.hintTable.length;
	}

	private void handlePageKey(int key)
	{
		// -7 returns to the menu.
		if (key == -7)
		{
			values[0] = 7;
			return;
		}
		if (subMode == 5)
		{
			// Navigating over at least 1 entry keeps the cursor valid on an empty list. After an
			// item is used the cursor goes back to 0, since the list may have shrunk.
			cursorIndex = canvas.navigate(cursorIndex, Math.max(1, player.items.size()), key, 12 | 16);
			if ((key == -5 || key == -6 || key == Canvas.KEY_NUM5) && player.items.size() > 0)
			{
				selectedId = ((Integer)player.items.elementAt(cursorIndex)).intValue();
				player.useItem(selectedId);
				cursorIndex = 0;
			}
			return;
		}
		// Skill rows count from 1, so the navigated position is shifted by first: subIndex 3 on
		// the skills page navigates from 2.
		int first = subMode == 3 ? 1 : 0;
		int index = canvas.navigate(subIndex - first, pageCount(), key, 12 | 16) + first;
		// An unchanged selection keeps the text already shown.
		if (index == subIndex)
			return;
		subIndex = index;
		canvas.rowIndex = subIndex - first;
		// Skills and tasks set their text through setDialogText. A hint joins its title and text
		// with '|' so wrapMarked splits them, wrapping at 156.
		if (subMode == 3)
			canvas.setDialogText(PlayerSkills.skillTable[subIndex - 1][0], PlayerSkills.skillTable[subIndex - 1][1], 156);
		else if (subMode == 4)
			canvas.setDialogText(PlayerSkills.taskTable[subIndex][0], PlayerSkills.taskTable[subIndex][2], 156);
		else
			dialogText = canvas.wrapMarked(PlayerSkills.hintTable[subIndex][0] + '|' + PlayerSkills.hintTable[subIndex][1], '|', 156);
	}

	// ---- saving

	/** True when a saved game exists. */
	boolean hasSave()
	{
		// Opening without create fails when no store exists, and that failure counts as no save.
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
			boolean saved = store.getNumRecords() > 0;
			store.closeRecordStore();
			return saved;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Writes the whole game into one record. loadGame reads the same fields in the same order, so
	 * the two must change together.
	 */
	boolean save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeInt(values[2]);
			player.writeState(dos);
			// No count is written for the map's creatures. loadGame rebuilds them from the saved
			// map's table and reads one state for each, so that table must place the same
			// creatures.
			for (int i = 0; i < npcs.size(); i++)
				((Creature)npcs.elementAt(i)).writeState(dos);
			dos.writeInt(effects.size());
			for (int i = 0; i < effects.size(); i++)
			{
				Effect effect = (Effect)effects.elementAt(i);
				dos.writeInt(effect.item);
				effect.writeState(dos);
			}
			GameCanvas.writeArray(dos, player.wallet, 1);
			GameCanvas.writeArray(dos, player.itemCounts, 1);
			dos.writeInt(player.powerTicks);
			for (int i = 0; i < PlayerSkills.skillStats.length; i++)
				dos.writeInt(PlayerSkills.skillStats[i][2]);
			for (int i = 0; i < PlayerSkills.taskTable.length; i++)
				dos.writeInt(PlayerSkills.taskTable[i][2]);
			for (int m = 0; m < eventValues.length; m++)
			{
				GameCanvas.writeArray(dos, eventValues[m], 1);
				GameCanvas.writeArray(dos, eventTimers[m], 1);
				GameCanvas.writeArray(dos, tileOverrides[m], 2);
			}
			// Total play time: earlier sessions plus this one.
			dos.writeLong(playTime + System.currentTimeMillis() - startTime2);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
			try
			{
				// Record 1 is overwritten when it exists; otherwise the first record is added.
				if (store.getNumRecords() > 0)
					store.setRecord(1, data, 0, data.length);
				else
					store.addRecord(data, 0, data.length);
			}
			finally
			{
				store.closeRecordStore();
			}
			return true;
		}
		catch (Exception e)
		{
			// Any failure returns false and play goes on.
			return false;
		}
	}

	/** Loads the saved game; true when play can resume. */
	boolean loadGame()
	{
		// A fresh player and zeroed event arrays come first, and the saved arrays then replace
		// them.
		prepare();
		clearAll();
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
			DataInputStream dis;
			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			finally
			{
				// The record is already copied into memory, so the store closes before parsing.
				store.closeRecordStore();
			}
			values[3] = dis.readInt();
			// Loads the saved map at once. values[4] is -1 from clearAll, so the player starts at
			// the map's start until readState overwrites its state.
			loadLevel();
			player.readState(dis);
			for (int i = 0; i < npcs.size(); i++)
				((Creature)npcs.elementAt(i)).readState(dis);
			// Items placed by the map table are replaced by the saved ones.
			effects.removeAllElements();
			for (int i = dis.readInt(); i > 0; i--)
			{
				Effect effect = new Effect(this, 0, 0, dis.readInt());
				effect.readState(dis);
				effects.addElement(effect);
			}
			player.wallet = (int[])GameCanvas.readArray(dis, 0, 1);
			player.itemCounts = (int[])GameCanvas.readArray(dis, 0, 1);
			player.powerTicks = dis.readInt();
			for (int i = 0; i < PlayerSkills.skillStats.length; i++)
				PlayerSkills.skillStats[i][2] = dis.readInt();
			for (int i = 0; i < PlayerSkills.taskTable.length; i++)
				PlayerSkills.taskTable[i][2] = (short)dis.readInt();
			for (int m = 0; m < eventValues.length; m++)
			{
				eventValues[m] = (int[])GameCanvas.readArray(dis, 0, 1);
				eventTimers[m] = (int[])GameCanvas.readArray(dis, 0, 1);
				tileOverrides[m] = (short[])GameCanvas.readArray(dis, 0, 2);
			}
			playTime = dis.readLong();
			scrollTo(player.pos[0], player.pos[1], false, false);
			values[0] = 0;
			return true;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing store or a record too short to read, means no game
			// resumes.
			return false;
		}
	}
}
