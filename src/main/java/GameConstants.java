/**
 * Each per-level array is indexed by difficulty level 0 to 2.
 */
interface GameConstants
{
	public static final int[][]  ID_GROUPS =
	{
		{17, 18, 19, 20, 21, 22}, {8, 9, 10, 11}, {27, 28, 227, 228, 229, 230, 231, 232, 233}, {3, 4, 5, 6}
	};
	public static final int[]  LEVEL_UPPER_BOUND =
	{
		200, 300, 400
	};
	public static final int[]  LEVEL_MID_BOUND =
	{
		150, 200, 250
	};
	public static final int[]  LEVEL_LOWER_BOUND =
	{
		100, 140, 200
	};
	public static final int[]  LEVEL_DELAY_TIME =
	{
		60, 50, 30
	};
	public static final int[]  DELAY_REORDER_BOARD =
	{
		80, 60, 40
	};
	public static final int[]  TIME_CLOCK =
	{
		20, 30, 30
	};
	public static final int[]  TIME_SHUFFLE =
	{
		10, 20, 30
	};
	public static final int[]  TIME_FREEZE_WINNING =
	{
		10, 5, 3
	};
	public static final int[]  TIME_FREEZE_LOSING =
	{
		10, 5, 3
	};
	/**
	 * Five scoring tiers that fall by 150 per step, from 750 down to 150.
	 */
	public static final int[]  MAX_SCORE_PER_ITEM =
	{
		750, 600, 450, 300, 150
	};
}
