package app.game;

import java.util.Vector;

/**
 * One run of an event script: the part for a trigger and event value, and how far it has got.
 */
public class PendingAction
{
	int event, trigger, value;
	Creature creature;

	/** Index of the next command in the script; the script's length when done. */
	int progress;

	/** End of the running part of the script. */
	int end;

	/** Creatures still walking their path; the script waits for them. */
	Vector movers = new Vector();

	PendingAction(int event, int trigger, int value, Creature creature)
	{
		this.event = event;
		this.trigger = trigger;
		this.value = value;
		this.creature = creature;
	}

	PendingAction(int event, int trigger, int value, Creature creature, boolean flag)
	{
		this(event, trigger, value, creature);
	}
}
