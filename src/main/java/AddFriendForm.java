/*
 * Builds a single reusable form for entering a friend ID, an optional message and a group, and
 * reports the user's choice to whoever last called show. show creates the one instance on first
 * use, replaces its callback target and refills the fields. Add copies the field values into the
 * public friendId, message and groupName fields, then fires the "Exit" callback with "After Add";
 * Close fires it with "After Close". Callers read the public fields from their callback. destroy
 * releases the menu and callback list and clears the instance, so the next show builds a fresh
 * form and re-reads the group list.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AddFriendForm extends Form implements CommandListener
{
    private MidletMain midlet;
    private CommandMenu menu;
    private TextField friendIdField;
    private TextField messageField;
    private TextField groupNameField;
    private ChoiceGroup groupChoice;
    private CallbackList frame;
    public String friendId;
    public String message;
    public String groupName;
    private int groupCount;
    public static AddFriendForm instance;

    private AddFriendForm(MidletMain midlet)
    {
        super("Add Friend");
        friendIdField = new TextField("Friend ID", "", 255, TextField.ANY);
        messageField = new TextField("Message", "", 255, TextField.ANY);
        groupNameField = new TextField("New Group", "", 50, TextField.ANY);
        frame = new CallbackList("FrameFriendAdd");
        friendId = "";
        message = "";
        groupName = "";
        groupCount = 0;
        this.midlet = midlet;
        menu = new CommandMenu(this.midlet);
        this.append(friendIdField);
        // The message field exists only in mode 0, but it is still read on Add, returning
        // its last string.
        if (this.midlet.connectionMode == 0)
        {
            this.append(messageField);
        }
        // The group list is read only here, at construction, so groups added later appear only
        // after destroy and a new show.
        String[] ss = this.midlet.service.roster.listGroupNames("New Group", null);
        // groupCount keeps the list length so commandAction can tell when the last entry is
        // chosen.
        groupCount = ss.length;
        groupChoice = new ChoiceGroup("Available Group", Choice.EXCLUSIVE, ss, null);
        // Preselecting index 0 needs listGroupNames to return at least one name.
        groupChoice.setSelectedIndex(0, true);
        this.append(groupChoice);
        this.append(groupNameField);
        menu.addLabel("Add");
        menu.addLabel("Close");
        menu.apply(this, this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        String label;
        if ((label = command.getLabel()).equals("Close"))
        {
            frame.invokeString("Exit", "After Close");
            return;
        }
        if (label.equals("Add"))
        {
            friendId = this.friendIdField.getString();
            message = this.messageField.getString();
            int selectedIndex;
            // Choosing the last entry uses the typed New Group text instead of a list label. With
            // four entries, index 3 reads groupNameField and index 1 reads the label of entry 1.
            // With no selection (-1), entry 0's label is used.
            if ((selectedIndex = this.groupChoice.getSelectedIndex()) + 1 == this.groupCount)
            {
                groupName = this.groupNameField.getString();
            }
            else if (selectedIndex < 0)
            {
                groupName = this.groupChoice.getString(0);
            }
            else
            {
                groupName = this.groupChoice.getString(selectedIndex);
            }
            frame.invokeString("Exit", "After Add");
        }
    }

    public static void show(Object callbackTarget, String initialFriendId)
    {
        if (instance == null)
        {
            instance = new AddFriendForm(ChatInfo.midlet);
        }
        // Only one callback target is registered at a time, so a previous caller stops receiving
        // Exit events.
        instance.frame.clearCallbacks();
        instance.frame.addCallback(callbackTarget);
        instance.friendId = initialFriendId;
        AddFriendForm form;
        (form = instance).friendIdField.setString(form.friendId);
        // The message field is refilled with whatever message held before, so a reopened form
        // shows the last message, while the ID is replaced by initialFriendId.
        form.messageField.setString(form.message);
        form.midlet.setForm(form);
    }

    public static void destroy()
    {
        AddFriendForm form;
        if ((form = instance) != null)
        {
            // After this the old form keeps no menu, callback list or fields, so it must not be
            // shown again; show builds a new instance.
            CallbackList.release(form.frame);
            form.frame = null;
            CommandMenu.release(form.menu);
            form.menu = null;
            form.friendIdField = null;
            form.messageField = null;
            form.groupNameField = null;
            form.groupChoice = null;
        }
        instance = null;
    }
}
