import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Singleton form to start a conference or invite more people into one; OK leaves the room name,
 * the chosen ids and the message in the public fields and reports "After OK", else "After Close".
 */
public final class ConferenceInviteForm extends Form implements CommandListener
{
    private MidletMain midlet;
    private CommandMenu menu;
    private TextField roomField;
    private TextField messageField;
    private ChoiceGroup friendChoice;
    private CallbackList frame;
    private ChatRoom room;
    public String name;
    public Vector selectedFriends;
    public String message;
    public static ConferenceInviteForm instance;

    private ConferenceInviteForm(MidletMain midlet)
    {
        super("Conference");
        roomField = new TextField("Room", "", 255, TextField.ANY);
        messageField = new TextField("Message", "", 255, TextField.ANY);
        friendChoice = new ChoiceGroup("Invite", Choice.MULTIPLE);
        frame = new CallbackList("FrameConferenceInvite");
        name = "";
        message = "";
        this.midlet = midlet;
        menu = new CommandMenu(this.midlet);
        this.append(roomField);
        this.append(messageField);
        this.append(friendChoice);
        menu.addLabel("OK");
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
        if (label.equals("OK"))
        {
            // A given room keeps its exact name, since the caller looks the room up by it.
            if (room != null)
            {
                name = room.name;
            }
            else
            {
                name = roomField.getString();
            }
            message = messageField.getString();
            selectedFriends = new Vector();
            int size = friendChoice.size();
            for (int i = 0; i < size; i++)
            {
                if (friendChoice.isSelected(i))
                {
                    selectedFriends.addElement(friendChoice.getString(i));
                }
            }
            frame.invokeString("Exit", "After OK");
        }
    }

    /**
     * Creates the form on first use, replaces all callbacks with callbackTarget and shows it. A
     * null room starts a new conference under a generated name; a given room's name cannot be
     * edited. The choices are rebuilt from the buddy list on every show.
     */
    public static void show(Object callbackTarget, ChatRoom room)
    {
        if (instance == null)
        {
            instance = new ConferenceInviteForm(ChatInfo.midlet);
        }
        instance.frame.clearCallbacks();
        instance.frame.addCallback(callbackTarget);
        ConferenceInviteForm form = instance;
        form.room = room;
        if (room == null)
        {
            // own id plus the clock makes the new room name unique
            form.name = form.midlet.service.builder.userId + "-" + System.currentTimeMillis();
            form.roomField.setConstraints(TextField.ANY);
        }
        else
        {
            form.name = room.name;
            form.roomField.setConstraints(TextField.ANY | TextField.UNEDITABLE);
        }
        form.roomField.setString(form.name);
        // The message shown is the one from the previous OK, not cleared.
        form.messageField.setString(form.message);
        form.friendChoice.deleteAll();
        String[] ids = form.midlet.service.roster.listBuddyNames(null);
        for (int i = 0; i < ids.length; i++)
        {
            form.friendChoice.append(ids[i], null);
        }
        form.midlet.setForm(form);
    }

    /**
     * Releases helpers and drops the singleton; the next show builds a fresh form.
     */
    public static void destroy()
    {
        ConferenceInviteForm form;
        if ((form = instance) != null)
        {
            CallbackList.release(form.frame);
            form.frame = null;
            CommandMenu.release(form.menu);
            form.menu = null;
            form.roomField = null;
            form.messageField = null;
            form.friendChoice = null;
            form.room = null;
        }
        instance = null;
    }
}
