import java.util.Vector;

/**
 * One conference room: its history and font settings (from MessageList) plus the room name, the
 * inviter, the invite text, the flags and the members, a Vector of RoomUser.
 */
public final class ChatRoom extends MessageList
{
    public String name;

    public String subject;

    public String message;

    public int index;

    public Vector members;

    public ChatRoom()
    {
        this.name = "";
        this.subject = "";
        this.message = "";
        this.index = 0;
        this.members = new Vector();
    }

    /**
     * Names are compared ignoring case, because packet values are not lowercased.
     */
    public final int indexOfMember(String name)
    {
        int count = members.size();
        for (int i = 0; i < count; ++i)
        {
            if (getMember(i).name.equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * A position outside the list appends. Returns the position used.
     */
    public final int addMember(int at, String name, boolean online)
    {
        RoomUser user = new RoomUser();
        user.name = name;
        user.online = online;
        if (at >= 0 && at < members.size())
        {
            members.insertElementAt(user, at);
        }
        else
        {
            members.addElement(user);
            at = members.size() - 1;
        }
        return at;
    }

    public final RoomUser getMember(int index)
    {
        if (index < 0 || index >= members.size())
        {
            return null;
        }
        return (RoomUser) members.elementAt(index);
    }

    public final void removeMember(int index)
    {
        members.removeElementAt(index);
    }

    public final void clearMembers()
    {
        members.removeAllElements();
    }
}
