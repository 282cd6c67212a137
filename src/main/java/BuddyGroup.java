import java.util.Vector;

/**
 * Buddy tree group row holder.
 */
public final class BuddyGroup {
	public int rowCount = 0;
	public int selectedIndex = 0;
	public Vector items = new Vector();
}
