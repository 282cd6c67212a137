/**
 * Holds one chat partner's state on top of the inherited message list: names, status text, an
 * attached row block, flags and two timestamps. The constructor starts with empty strings, null
 * data, priority 3, all flags false and zero times.
 */
public final class ChatContact extends MessageList
{
    public String name;

    public String alias;

    public String status;

    public RowBlock data;

    public int priority;

    public boolean muted;

    public boolean blocked;

    public boolean online;

    public boolean typing;

    public long lastSeenTime;

    public long lastMessageTime;

    public ChatContact()
    {
        this.name = "";
        this.alias = "";
        this.status = "";
        this.data = null;
        this.priority = 3;
        this.muted = false;
        this.blocked = false;
        this.online = false;
        this.typing = false;
        this.lastSeenTime = 0L;
        this.lastMessageTime = 0L;
    }
}
