package app.game;

/**
 * An item lying on the map until the player picks it up.
 */
public class Effect extends Creature
{
	int item;

	Effect(GameScreen world, int posCount, int stateCount, int item)
	{
		super(world, posCount, stateCount);
		this.item = item;
		frames = new short[][] {{(short)world.player.getItemInfo(item, 4, null)}};
		// Zero, not negative, so searches that skip pos[5] < 0 count it as present.
		pos[5] = 0;
	}
}
