/*
 * Holds one notification's state: a type, counters, flags, text, three vectors and a callback
 * list. Each new instance is named "Notify-" plus a static counter. For example, the third one
 * created is "Notify-2", which replaces the empty name set first.
 */
import java.util.Vector;

public final class Notification
{
    private static int nextId = 0;

    public int type;

    public CallbackList notifyObject;

    public String notifyName;

    public int count;

    public int flags;

    public String text;

    public Vector items;

    public Vector pending;

    public Vector history;

    public Notification()
    {
        this.type = 0;
        this.notifyObject = new CallbackList("NotifyObject");
        this.notifyName = "";
        this.count = 0;
        this.flags = 0;
        this.text = "";
        this.items = new Vector();
        this.pending = new Vector();
        this.history = new Vector();
        this.notifyName = new StringBuffer("Notify-").append(nextId).toString();
        ++nextId;
    }
}
