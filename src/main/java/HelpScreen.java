import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// help screen
public final class HelpScreen extends Form implements CommandListener {
    // pointers
    private MidletMain midlet;

    // initialization and release -----------------------------

    // controls
    private CommandMenu menu;

    // housekeeping
    private CallbackList frameTracker = new CallbackList("FrameHelp");

    /**
     * Created once through show(); the help text is added only at construction.
     */
    private HelpScreen(final MidletMain midlet) {
        super("Help");

        this.midlet = midlet;

        // create menu elements
        menu = new CommandMenu(this.midlet);

        // add the help text
        append(HelpTexts.helpText());

        // add commands
        menu.addLabel("Close");
        menu.apply(this, this);
    }

    // interface ----------------------------------------------

    // handles commands
    public final void commandAction(final Command c, final Displayable s) {
        final String command = c.getLabel();

        // handle commands
        if (command.equals("Close")) {
            // The exit event carries no data, unlike the other screens which pass an "After ..."
            // reason.
            frameTracker.invokeString("Exit", "");
        }
    }

    // framework instance
    private static HelpScreen instance;

    // shows the form
    public static void show(final Object callback) {
        // create instance
        if (instance == null) {
            instance = new HelpScreen(ChatInfo.midlet);
        }

        // set callback
        instance.frameTracker.clearCallbacks();
        instance.frameTracker.addCallback(callback);

        // show the form
        HelpScreen obj = instance;
        obj.midlet.setForm(obj);
    }

    // releases the instance
    public static void dispose() {
        if (instance != null) {
            CallbackList.release(instance.frameTracker);
            instance.frameTracker = null;
            CommandMenu.release(instance.menu);
            instance.menu = null;
        }

        // The static reference is cleared so the next show builds a new form.
        instance = null;
    }
}
