package app.game;

import java.util.Vector;

/**
 * The player's creature: stats, money, items and the power state.
 */
public class Player extends Creature
{
	/** Type index of the player's creature. */
	static final int TYPE = 0;

	/** Costume; 0 is the plain one. */
	int variant;

	/** Resources by kind: 4 money, 10 experience. */
	int[] wallet = new int[11];

	/** How many of each item the player carries. */
	int[] itemCounts = new int[8];

	/** The item ids the player carries, in inventory order. */
	Vector items = new Vector();

	/** Ticks left of the power state. */
	int powerTicks;

	Player(GameScreen world)
	{
		super(world, 0, 0);
	}

	int getStat(int i)
	{
		// Stat 2 comes from stats[1], 3 from stats[3], 13 from stats[2]; any other gives 0.
		switch (i)
		{
			case 2:
				return stats[1];
			case 3:
				return stats[3];
			case 13:
				return stats[2];
		}
		return 0;
	}

	int getPowerState()
	{
		return powerTicks;
	}

	void addResource(int amount, int kind)
	{
		// kind indexes wallet, 0..10; a negative amount takes away.
		wallet[kind] += amount;
	}

	int getItemInfo(int item, int field, String[] text)
	{
		return GameCanvas.readField(Main.game.itemTable, item, field, 0, text, false);
	}

	String getText(int textId, int variant)
	{
		// A line of texts[1], with variant filling its argument.
		return GameCanvas.formatArgs(GameCanvas.getLine(GameCanvas.texts[1], textId), new String[] {"" + variant});
	}

	/** Rebuilds the inventory from the item counts. */
	void enableAllItems()
	{
		// Item ids in ascending order, only those with a positive count.
		items.removeAllElements();
		for (int i = 0; i < itemCounts.length; i++)
			if (itemCounts[i] > 0)
				items.addElement(new Integer(i));
	}

	void addItem(int item)
	{
		itemCounts[item]++;
		enableAllItems();
	}

	/** Uses an item: field 2 heals, field 3 starts the power state. */
	void useItem(int item)
	{
		if (itemCounts[item] <= 0)
			return;
		itemCounts[item]--;
		// Healing is capped at stats[17].
		stats[0] = Math.min(stats[17], stats[0] + getItemInfo(item, 2, null));
		// Power ticks add up; image type stays 0 until update counts them down to 0.
		powerTicks += getItemInfo(item, 3, null);
		if (powerTicks > 0)
			setImageType(0);
		enableAllItems();
	}

	int getType()
	{
		return pos[6];
	}

	boolean update(int i)
	{
		// Counts only while positive; reaching 0 restores image type -1.
		if (powerTicks > 0 && --powerTicks == 0)
			setImageType(-1);
		return super.update(i);
	}

	void onDeath()
	{
		super.onDeath();
		// Mode 6 stops play and shows the death text.
		world.getValue(0, 6, true);
	}
}
