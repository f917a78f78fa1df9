package app.game;

/**
 * A fixed set of pausable millisecond timers addressed by index.
 */
public final class MultiTimer
{
	/** Start time of each timer, shifted forward by the time spent paused. */
	private static long[] totals;
	
	/** Time at which each timer was paused, or 0 while it is running. */
	private static long[] current;
	
	/**
	 * Allocates the timers. Always creates 18 slots; the argument is not used.
	 *
	 * @param count ignored
	 */
	public static void init(int count)
	{
		totals = new long[18];
		current = new long[18];
	}
	
	/**
	 * Returns the running time of a timer, not counting paused periods.
	 *
	 * @param num the timer index
	 * @return the elapsed time in milliseconds
	 */
	public static final long get(int num)
	{
		if (current[num] != 0)
			return current[num] - totals[num];
		return System.currentTimeMillis() - totals[num];
	}
	
	/**
	 * Pauses a timer if it is running. Does nothing before {@link #init(int)}.
	 *
	 * @param num the timer index
	 */
	public static final void start(int num)
	{
		if (current == null)
			return;
		if (current[num] == 0)
			current[num] = System.currentTimeMillis();
	}
	
	/**
	 * Resumes a paused timer, leaving the paused period out of its running time.
	 * Does nothing before {@link #init(int)}.
	 *
	 * @param num the timer index
	 */
	public static final void stop(int num)
	{
		if (current == null)
			return;
		if (current[num] != 0)
		{
			long end = System.currentTimeMillis();
			long used = end - current[num];
			totals[num] += used;
			current[num] = 0;
		}
	}
	
	/**
	 * Restarts a timer from now in the running state.
	 *
	 * @param num the timer index
	 */
	public static final void reset(int num)
	{
		totals[num] = System.currentTimeMillis();
		current[num] = 0;
	}
}
