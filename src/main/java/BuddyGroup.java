import java.util.Vector;

/**
 * One laid-out row of markup: its items, the width they use and the row's height.
 */
public final class BuddyGroup {
	public int height = 0;
	public int width = 0;
	public Vector items = new Vector();
}
