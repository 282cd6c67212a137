/*
 * Shows a confirmation form for removing a friend, with read-only ID and group fields and Remove
 * and Close commands. show creates one shared instance on first use, replaces its callbacks with
 * the caller, fills the fields and displays the form with the hour-long backlight. The two
 * commands are reported to the caller as Exit events with "After Remove" or "After Close". dispose
 * releases the callback list and menu and drops the instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RemoveFriendForm extends Form implements CommandListener
{
    private MidletMain host;

    private CommandMenu commands;

    private TextField friendField;

    private TextField groupField;

    private CallbackList listener;

    public String friendId;

    public String groupName;

    public static RemoveFriendForm instance;

    private RemoveFriendForm(MidletMain midlet)
    {
        super("Remove Friend");
        this.friendField = new TextField("Friend ID", "", 255, TextField.UNEDITABLE);
        this.groupField = new TextField("Group", "", 255, TextField.UNEDITABLE);
        this.listener = new CallbackList("FrameFriendRemove");
        this.friendId = "";
        this.groupName = "";
        this.host = midlet;
        this.commands = new CommandMenu(this.host);
        // The friend field starts empty here; show overwrites both fields before every display.
        this.friendField.setString(this.friendId);
        this.append(this.friendField);
        this.append(this.groupField);
        this.commands.addLabel("Remove");
        this.commands.addLabel("Close");
        this.commands.apply(this, this);
    }

    /**
     * On Remove, the field values are copied into friendId and groupName before the callback
     * fires, so the caller can read them from the instance.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        String label = command.getLabel();
        if (label.equals("Close"))
        {
            this.listener.invokeString("Exit", "After Close");
        }
        else if (label.equals("Remove"))
        {
            this.friendId = this.friendField.getString();
            this.groupName = this.groupField.getString();
            this.listener.invokeString("Exit", "After Remove");
        }
    }

    /**
     * Only one callback is registered at a time, so a second call replaces the first caller.
     */
    public static void show(Object callback, String friendId, String groupName)
    {
        if (RemoveFriendForm.instance == null)
        {
            RemoveFriendForm.instance = new RemoveFriendForm(ChatInfo.midlet);
        }
        RemoveFriendForm.instance.listener.clearCallbacks();
        RemoveFriendForm.instance.listener.addCallback(callback);
        RemoveFriendForm.instance.friendId = friendId;
        RemoveFriendForm.instance.groupName = groupName;
        RemoveFriendForm.instance.friendField.setString(RemoveFriendForm.instance.friendId);
        RemoveFriendForm.instance.groupField.setString(RemoveFriendForm.instance.groupName);
        RemoveFriendForm.instance.host.setForm(RemoveFriendForm.instance);
    }

    /**
     * After dispose, the next show builds a fresh form.
     */
    public static void dispose()
    {
        if (RemoveFriendForm.instance != null)
        {
            CallbackList.release(RemoveFriendForm.instance.listener);
            RemoveFriendForm.instance.listener = null;
            CommandMenu.release(RemoveFriendForm.instance.commands);
            RemoveFriendForm.instance.commands = null;
            RemoveFriendForm.instance.friendField = null;
            RemoveFriendForm.instance.groupField = null;
        }
        RemoveFriendForm.instance = null;
    }
}
