package app.game;

/**
 * A fixed set of pausable millisecond timers addressed by index.
 */
public final class MultiTimer
{
	/** Start time of each timer, shifted forward by the time spent paused. */
	private static long[] startTimes;
	
	/** Time at which each timer was paused, or 0 while it is running. */
	private static long[] pausedAt;
	
	/**
	 * Allocates the timers. Always creates 18 slots; the argument is not used.
	 *
	 * @param count ignored
	 */
	public static void init(int count)
	{
		// Valid indices are 0 to 17.
		startTimes = new long[18];
		pausedAt = new long[18];
	}
	
	/**
	 * Returns the running time of a timer, not counting paused periods.
	 *
	 * @param num the timer index
	 * @return the elapsed time in milliseconds
	 */
	public static final long get(int num)
	{
		// While paused, the value stays frozen.
		if (pausedAt[num] != 0)
			return pausedAt[num] - startTimes[num];
		return System.currentTimeMillis() - startTimes[num];
	}
	
	/**
	 * Pauses a timer if it is running. Does nothing before {@link #init(int)}.
	 *
	 * @param num the timer index
	 */
	public static final void pause(int num)
	{
		if (pausedAt == null)
			return;
		// A repeated pause keeps the first pause time, so the whole paused span is skipped.
		if (pausedAt[num] == 0)
			pausedAt[num] = System.currentTimeMillis();
	}
	
	/**
	 * Resumes a paused timer, leaving the paused period out of its running time.
	 * Does nothing before {@link #init(int)}.
	 *
	 * @param num the timer index
	 */
	public static final void resume(int num)
	{
		if (pausedAt == null)
			return;
		if (pausedAt[num] != 0)
		{
			long end = System.currentTimeMillis();
			long used = end - pausedAt[num];
			// Moving the start forward by the paused span keeps get exact: started at 1000, paused
			// at 5000, resumed at 8000 gives start 4000, so get at 9000 returns 5000.
			startTimes[num] += used;
			pausedAt[num] = 0;
		}
	}
	
	/**
	 * Restarts a timer from now in the running state.
	 *
	 * @param num the timer index
	 */
	public static final void reset(int num)
	{
		startTimes[num] = System.currentTimeMillis();
		pausedAt[num] = 0;
	}
}
