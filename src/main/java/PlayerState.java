/**
 * Class to hold player state data.
 */
public final class PlayerState extends GameObject
{
	public int[] gold = new int[]{0, 0};
	public int stateBits = 0;
	public int[] animFlags = new int[1];
	public int animTick = 0;
	public int moveCounter = 0;
	public int[] stateCode = new int[1];
	public int jobClass = 0;

	/**
	 * The constructor for the PlayerState class.
	 */
	public PlayerState()
	{
		super();
	}
}
