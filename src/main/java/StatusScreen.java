/*
 * Edits the user's online status on a form with a list of twelve named statuses, a custom message
 * field and a single busy checkbox. show reuses one instance, fills the controls from the midlet's
 * statusCode, statusMessage and busy fields, and displays the form. OK maps the chosen list
 * position back to a status code, writes the three fields and sets isDirty before reporting "After
 * OK"; Cancel reports "After Cancel" and leaves the fields untouched. The mappings in
 * commandAction and show are inverses for codes 99, 0, 12 and 1 to 9, so they must change
 * together.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// status screen
public final class StatusScreen extends Form implements CommandListener {
    // pointers
    private MidletMain midlet;

    // initialization and release -----------------------------

    // controls
    private CommandMenu menu;
    private ChoiceGroup statusChoice;
    private TextField messageField;
    private ChoiceGroup busyChoice;

    // housekeeping
    private CallbackList frameTracker = new CallbackList("FrameStatus");

    private StatusScreen(final MidletMain midlet) {
        super("Set Status");

        this.midlet = midlet;

        // create menu elements
        menu = new CommandMenu(this.midlet);

        // The custom message is limited to 255 characters, with any input allowed.
        messageField = new TextField("Custom Message", "", 255, TextField.ANY);

        // create icons
        Image imgStatus0 = this.midlet.smileys.getImage(88);
        Image imgStatus1 = this.midlet.smileys.getImage(90);
        Image imgStatus2 = this.midlet.smileys.getImage(91);
        Image imgStatus3 = this.midlet.smileys.getImage(92);

        // add status items
        String[] statusItems = new String[12];
        statusItems[0] = "Custom Message";
        statusItems[1] = "Available";
        statusItems[2] = "Invisible";
        statusItems[3] = "Be Right Back";
        statusItems[4] = "Busy";
        statusItems[5] = "Not At Home";
        statusItems[6] = "Not At My Desk";
        statusItems[7] = "Not In The Office";
        statusItems[8] = "On The Phone";
        statusItems[9] = "On Vacation";
        statusItems[10] = "Out To Lunch";
        statusItems[11] = "Stepped Out";

        Image[] statusIcons = new Image[12];
        statusIcons[0] = imgStatus0;
        statusIcons[1] = imgStatus0;
        statusIcons[2] = imgStatus1;
        statusIcons[3] = imgStatus2;
        statusIcons[4] = imgStatus3;
        statusIcons[5] = imgStatus3;
        statusIcons[6] = imgStatus3;
        statusIcons[7] = imgStatus3;
        statusIcons[8] = imgStatus3;
        statusIcons[9] = imgStatus3;
        statusIcons[10] = imgStatus3;
        statusIcons[11] = imgStatus3;

        String[] busyItems = new String[1];
        busyItems[0] = "Busy";

        // EXCLUSIVE keeps exactly one status selected, while MULTIPLE makes the single Busy entry
        // act as an independent checkbox.
        statusChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, statusItems, statusIcons);
        busyChoice = new ChoiceGroup(null, Choice.MULTIPLE, busyItems, null);
        // The append order sets the screen order: message field, busy checkbox, then the status
        // list.
        append(messageField);
        append(busyChoice);
        append(statusChoice);

        // add required commands
        menu.addLabel("OK");
        menu.addLabel("Cancel");
        menu.apply(this, this);
    }

    // event (handlers) ---------------------------------------

    // handles commands
    public final void commandAction(final Command c, final Displayable s) {
        final String command = c.getLabel();

        // handle the commands
        if (command.equals("Cancel")) {
            frameTracker.invokeString("Exit", "After Cancel");
        } else if (command.equals("OK")) {
            // Custom Message at position 0 gives code 99, Available gives 0, Invisible gives 12,
            // and positions 3 to 11 give codes 1 to 9; for example, Busy at position 4 becomes 2.
            int index = statusChoice.getSelectedIndex();
            if (index == 0) {
                index = 99;
            } else if (index == 1) {
                index = 0;
            } else if (index == 2) {
                index = 12;
            } else if ((index >= 3) && (index <= 11)) {
                index -= 2;
            } else {
                index = 0;
            }

            // isDirty is set on every OK, even when nothing changed.
            midlet.isDirty = true;
            midlet.statusCode = index;
            midlet.statusMessage = messageField.getString();
            midlet.busy = busyChoice.isSelected(0);

            frameTracker.invokeString("Exit", "After OK");
        }
    }

    // interface ----------------------------------------------

    // framework instance
    private static StatusScreen instance;

    // shows the form
    public static void show(final Object callback) {
        // create instance
        if (instance == null) {
            instance = new StatusScreen(ChatInfo.midlet);
        }

        // set callback
        instance.frameTracker.clearCallbacks();
        instance.frameTracker.addCallback(callback);

        // set status
        StatusScreen obj = instance;
        // The reverse mapping turns code 2 back into position 4; any code outside 99, 0, 12 and 1
        // to 9 selects Custom Message at position 0.
        int s = instance.midlet.statusCode;
        if (s == 99) {
            s = 0;
        } else if (s == 0) {
            s = 1;
        } else if (s == 12) {
            s = 2;
        } else if ((s > 0) && (s <= 9)) {
            s += 2;
        } else {
            s = 0;
        }
        obj.statusChoice.setSelectedIndex(s, true);

        // set status messages
        obj.messageField.setString(obj.midlet.statusMessage);

        // set busy state
        // The busy choice has a single entry, so index 0 carries the busy flag.
        obj.busyChoice.setSelectedIndex(0, obj.midlet.busy);

        // show status screen
        obj.midlet.setForm(obj);
    }

    // releases the instance
    public static void dispose() {
        if (instance != null) {
            CallbackList.release(instance.frameTracker);
            instance.frameTracker = null;
            CommandMenu.release(instance.menu);
            instance.menu = null;
            // The choice groups and text field hold no resources of their own, so they are only
            // dropped.
            instance.statusChoice = null;
            instance.messageField = null;
            instance.busyChoice = null;
        }

        instance = null;
    }
}
