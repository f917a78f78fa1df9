package app.game;

/**
 * A skill's moving effect: it travels in its direction and hurts what it meets.
 */
public class Summon extends Creature
{
	/** Attack power of the caster. */
	int power;

	/** The skill it carries, as calcDamage reads it. */
	int skill;

	/** Cast by the player: hits monsters; else hits the player. */
	private boolean byPlayer;

	Summon(GameScreen world, int posCount, int stateCount, boolean byPlayer)
	{
		super(world, posCount, stateCount);
		this.byPlayer = byPlayer;
	}

	void setSkill(int skill)
	{
		this.skill = skill;
	}

	boolean update(int i)
	{
		// Already ended: nothing to do.
		if (pos[5] < 0)
			return false;
		pos[9] = (short)((pos[9] + 1) % frames[pos[5]].length);
		loadFrameBox(pos[5], pos[9]);
		// A player's one passes -1 as power; others use the caster's.
		attack(byPlayer, byPlayer ? -1 : power, skill);
		short[] next = world.stepPosition(pos[0], pos[1], 6, state[8]);
		// Ends after 24 ticks, when blocked, or, for a monster's, when the player's state[9] is 2.
		// It removes itself, so minions are looped backwards.
		if (++timer > 24 || (next[0] == pos[0] && next[1] == pos[1]) || (!byPlayer && world.player.state[9] == 2))
		{
			pos[5] = -1;
			GameScreen.minions.removeElement(this);
			world.visibleCreatures.removeElement(this);
			return false;
		}
		pos[0] = next[0];
		pos[1] = next[1];
		// The cell follows the pixel position so cell checks see the new place.
		short[] cell = world.convertPosition(pos[0], pos[1], null, true);
		state[0] = cell[0];
		state[1] = cell[1];
		world.dirtyFlags |= 2;
		return false;
	}
}
