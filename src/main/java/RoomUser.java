/**
 * Conference room member with a display name and an online flag.
 */
public final class RoomUser
{

    public String name;
    public boolean online;

    public RoomUser()
    {
        name = "";
        online = false;
    }

}
