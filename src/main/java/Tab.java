/**
 * One tab of the TabBar. The state doubles as the index of the tab's icon in TabBar.iconCache.
 */
public final class Tab
{

    public String key;

    public String screen;

    public Object data;

    public int state;
}
