import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The strip of tabs drawn over the top of every main canvas, one tab per open screen. Selecting a
 * tab fires logger.invokeInt with its index, and the listener opens that tab's screen.
 */
public final class TabBar
{

    public int width;

    public CallbackList logger;

    public ImageList iconCache;

    private Vector tabs;

    private int selectedIndex;

    private int x;

    private int y;

    private int height;

    private Canvas canvas;

    public TabBar()
    {
        logger = new CallbackList("Navigator");
        iconCache = new ImageList();
        tabs = new Vector();
        selectedIndex = -1;
    }

    public static void destroy(TabBar bar)
    {
        if (bar != null)
        {
            CallbackList.release(bar.logger);
            bar.logger = null;
            bar.tabs.removeAllElements();
            bar.iconCache.clear();
            bar.canvas = null;
        }
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /**
     * The flag is passed as false by every caller and is not used.
     */
    public final int indexOfTab(String key, boolean ignored)
    {
        int count = tabs.size();
        for (int i = 0; i < count; ++i)
        {
            if (getTab(i).key.equals(key))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * A position outside the list appends. The selected index keeps its number, so a tab inserted
     * at that position becomes the selected one.
     */
    public final int insertTab(int pos, String key, String screen, Object data, int state)
    {
        Tab tab = new Tab();
        tab.key = key;
        tab.screen = screen;
        tab.data = data;
        tab.state = state;
        if (pos >= 0 && pos < tabs.size())
        {
            tabs.insertElementAt(tab, pos);
        }
        else
        {
            tabs.addElement(tab);
            pos = tabs.size() - 1;
        }
        return pos;
    }

    public final int createTab(String key, String screen, Object data, int state)
    {
        return insertTab(-1, key, screen, data, state);
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final Tab getTab(int index)
    {
        if (index < 0 || index >= tabs.size())
        {
            return null;
        }
        return (Tab) tabs.elementAt(index);
    }

    /**
     * The index is clamped into the list (-1 when it is empty), and the listener is told even when
     * the index did not change, so reselecting a tab shows its screen again.
     */
    public final void setSelectedIndex(int index)
    {
        if (index >= tabs.size())
        {
            index = tabs.size() - 1;
        }
        if (index < 0 && tabs.size() > 0)
        {
            index = 0;
        }
        selectedIndex = index;
        if (canvas != null)
        {
            canvas.repaint();
        }
        if (index != -1)
        {
            logger.invokeInt("Select", index);
        }
    }

    /**
     * The selection keeps its number, so it falls on the following tab; it is only pulled back
     * when it runs past the end.
     */
    public final void removeTab(int index)
    {
        if (getTab(index) == null)
        {
            return;
        }
        tabs.removeElementAt(index);
        if (selectedIndex >= tabs.size())
        {
            selectedIndex = tabs.size() - 1;
        }
    }

    public final void removeTabsNamed(String screen)
    {
        for (int i = tabs.size() - 1; i >= 0; --i)
        {
            if (screen.equals(getTab(i).screen))
            {
                removeTab(i);
            }
        }
    }

    public final void markUnread(String screen, int state)
    {
        int count = tabs.size();
        for (int i = 0; i < count; ++i)
        {
            Tab tab = getTab(i);
            if (screen.equals(tab.screen))
            {
                tab.state = state;
            }
        }
    }

    /**
     * Each tab is a cell as high as the strip and 2 pixels wider, showing its state icon; the
     * selected cell is filled in the title bar blue. Cells that do not fit are scrolled off to the
     * left.
     */
    public final void paint(Canvas canvas, Graphics g)
    {
        this.canvas = canvas;
        int[] clip = MessageHandler.saveClip(g);
        g.setClip(x, y, width, height);

        int cell = height + 2;
        int count = tabs.size();
        int first = firstVisible();
        for (int i = first; i < count; ++i)
        {
            int left = x + (i - first) * cell;
            if (i == selectedIndex)
            {
                g.setColor(11, 54, 157);
            }
            else
            {
                g.setColor(255, 255, 255);
            }
            g.fillRect(left, y, cell - 1, height - 1);
            g.setColor(128, 128, 128);
            g.drawRect(left, y, cell - 1, height - 1);
            Image icon = iconCache.getImage(getTab(i).state);
            if (icon != null)
            {
                // Anchor 3 is HCENTER|VCENTER.
                g.drawImage(icon, left + cell / 2, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        MessageHandler.restoreClip(g, clip);
    }

    public final void handleKey(int keyCode)
    {
        int count = tabs.size();
        if (canvas == null || count == 0)
        {
            return;
        }
        int action = canvas.getGameAction(keyCode);
        if (action == Canvas.LEFT)
        {
            setSelectedIndex(selectedIndex <= 0 ? count - 1 : selectedIndex - 1);
        }
        else if (action == Canvas.RIGHT)
        {
            setSelectedIndex(selectedIndex >= count - 1 ? 0 : selectedIndex + 1);
        }
    }

    public final boolean handlePointer(int px, int py)
    {
        if (py < y || py >= y + height || px < x)
        {
            return false;
        }
        int index = firstVisible() + (px - x) / (height + 2);
        if (getTab(index) == null)
        {
            return false;
        }
        setSelectedIndex(index);
        return true;
    }

    /**
     * The first tab drawn: 0, or as far right as keeps the selected cell inside the strip.
     */
    private int firstVisible()
    {
        int fit = width / (height + 2);
        if (fit < 1 || selectedIndex < fit)
        {
            return 0;
        }
        return selectedIndex - fit + 1;
    }
}
