/*
 * Synchronized list of ChatState items with direction counters and a selection index that follows
 * the end of the list. An item with unread 2 counts as outgoing and 1 as incoming; other values
 * count as neither. clear resets inCount and outCount, but totalIn and totalOut only grow in
 * addItem and are untouched by clear or removal.
 */
import java.util.Vector;

public class MessageList extends FontSettings
{

    public int selectedIndex;
    public int pendingIndex;
    public int inCount;
    public int outCount;
    public int totalIn;
    public int totalOut;
    public boolean pendingRefresh;
    private Vector items;

    public MessageList()
    {
        selectedIndex = -1;
        pendingIndex = -1;
        inCount = 0;
        outCount = 0;
        pendingRefresh = false;
        items = new Vector();
    }

    /**
     * The selection follows the new item only if it was on the previous last item or after it.
     * Example: adding a fifth item gives last index 4, so a selection of 3 moves to 4 while a
     * selection of 1 stays. With an empty list, -1 becomes 0.
     */
    public synchronized final int addItem(ChatState item)
    {
        items.addElement(item);
        if (item.unread == 2)
        {
            ++outCount;
            ++totalOut;
        }
        else if (item.unread == 1)
        {
            ++inCount;
            ++totalIn;
        }

        int lastIndex;
        lastIndex = items.size() - 1;

        if ((selectedIndex + 1) >= lastIndex)
        {
            selectedIndex = lastIndex;
            pendingIndex = -1;
        }

        return lastIndex;
    }

    /**
     * Each item is reset before the list is emptied.
     */
    public synchronized final void clear()
    {
        selectedIndex = -1;
        pendingIndex = -1;
        inCount = 0;
        outCount = 0;
        pendingRefresh = false;

        int i;
        ChatState item;
        int itemCount;
        itemCount = items.size();
        i = 0;
        for (i = 0; i < itemCount; ++i)
        {
            ChatState.reset(item = (ChatState) items.elementAt(i));
        }

        items.removeAllElements();
    }

    /**
     * Removes the item at index 0 through removeAt.
     */
    public synchronized final void removeFirst(int count)
    {
        removeAt(0, false);
    }

    /**
     * The counter matching the item's direction is decremented before the item is reset and
     * removed. The selection then shifts back by one and is capped at the last index.
     */
    private synchronized void removeAt(int index, boolean descending)
    {
        ChatState item;

        if ((item = getItem(index)) != null)
        {
            if (item.unread == 2)
            {
                --outCount;
            }
            else if (item.unread == 1)
            {
                --inCount;
            }
        }

        ChatState.reset(getItem(index));

        items.removeElementAt(index);

        int limit, last;
        last = items.size() - 1;
        limit = last;
        --selectedIndex;

        // The removed index lies past the new last index only when the last item was removed;
        // pendingRefresh is then cleared.
        if (index > limit)
        {
            pendingRefresh = false;
        }

        if (selectedIndex >= limit)
        {
            selectedIndex = limit;
            pendingIndex = -1;
        }
    }

    public synchronized final int getSize()
    {
        return items.size();
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public synchronized final ChatState getItem(int index)
    {
        ChatState result;
        result = null;

        try
        {
            result = (ChatState) items.elementAt(index);
        }
        catch (Exception ignore)
        {
        }

        return result;
    }

}
