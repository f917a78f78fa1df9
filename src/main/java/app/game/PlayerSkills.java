package app.game;

/**
 * The player's skills, bonuses, tasks and hints.
 */
public class PlayerSkills
{
	/** Per skill: text id of its description, and the key that casts it. */
	static int[][] skillTable = {
		{10, 1}, {11, -100}, {11, -100}, {12, 3}, {13, 7}, {11, -100}, {14, 0}, {15, 9}, {16, 35}};

	/** Per skill: [2] its level. */
	static int[][] skillStats = new int[9][3];

	/** Bonuses: [2] % more gold, [4] % critical damage. */
	static int[] bonuses = new int[6];

	/** Per task: text id, creature record to kill, kills so far. */
	static short[][] taskTable;

	/** Per hint: title and text. */
	static String[][] hintTable;

	/** Sets up a new game. */
	static void reset(int levelCount)
	{
		// Every skill starts at level 1.
		for (int i = 0; i < skillStats.length; i++)
			skillStats[i][2] = 1;
		for (int i = 0; i < bonuses.length; i++)
			bonuses[i] = 0;
		// Six tasks per level; kill counts restart at 0.
		taskTable = new short[6 * levelCount][3];
		hintTable = new String[3][2];
		for (int i = 0; i < taskTable.length; i++)
		{
			taskTable[i][0] = (short)(17 + i);
			// Task i targets creature record i + 1.
			taskTable[i][1] = (short)(i + 1);
		}
		for (int i = 0; i < hintTable.length; i++)
		{
			hintTable[i][0] = GameCanvas.getLine(GameCanvas.texts[1], 23 + 2 * i);
			hintTable[i][1] = GameCanvas.getLine(GameCanvas.texts[1], 24 + 2 * i);
		}
	}

	/** Counts a kill of a creature record for the tasks. */
	static void countKill(int record)
	{
		// Every task for the record counts the kill.
		for (int i = 0; i < taskTable.length; i++)
			if (taskTable[i][1] == record)
				taskTable[i][2]++;
	}
}
