import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// ignore list screen
public final class IgnoreScreen extends Canvas implements Handler, CommandListener {
    // pointers
    private MidletMain midlet;

    // initialization and release -----------------------------

    // controls
    private CommandMenu menu;
    private TextEntryList list;

    // data holders
    public String result = "";

    // housekeeping
    private CallbackList frameTracker = new CallbackList("FrameIgnore");

    /**
     * Created once through show() and reused; the fixed labels are the strings commandAction
     * compares against.
     */
    private IgnoreScreen(final MidletMain midlet) {
        super();
        this.setTitle("Friend Ignore");

        this.midlet = midlet;

        menu = new CommandMenu(this.midlet);

        list = new TextEntryList(this);
        list.lineMode = false;
        list.shortcutsEnabled = true;
        list.textEntryEnabled = true;

        menu.addLabel("Close");
        menu.addLabel("Add");
        menu.addLabel("Remove");
        menu.apply(this, this);
    }

    // controller ---------------------------------------------

    private void rebuildList() {
        int len;

        // The rows shown are the roster's ignored names, one layout per string.

        // delete all rows
        this.list.clear();

        // put all content in list
        if (this.midlet.service.roster != null) {
            String data;
            RowBlock li;
            final Vector rows = this.midlet.service.roster.ignoredNames;
            final RichTextParser parser = this.midlet.parser;

            len = rows.size();
            for (int i = 0; i < len; i++) {
                data = (String) rows.elementAt(i);
                if (data != null) {
                    li = parser.layoutMarkup(data);
                    if (li != null) {
                        // Rows that are null or fail to lay out are skipped, so list indexes can
                        // drift from data indexes.
                        this.list.addItem(-1, "", li);
                    }
                }
            }
        }

        // repaint to show changes
        repaint();
        // Rebuilding also brings this canvas to the front.
        midlet.setCanvas(this);
    }

    private void doClose() {
        // close and return
        frameTracker.invokeString("Exit", "After Close");
    }

    private void doAdd() {
        FrameManager.show(this, "FrameAddIgnore", "Add Ignore", "");
    }

    private void doRemove(final Displayable sender) {
        // get selected index to identify entry to delete
        int index = list.getSelectedIndex();
        // With no roster or no selection, Remove behaves like Close.
        if ((midlet.service.roster == null) || (index < 0)) {
            doClose();
            return;
        }
        if (midlet.service.roster.ignoredNames == null) {
            return;
        }

        // get selected name
        String name = (String) midlet.service.roster.ignoredNames.elementAt(index);

        // close and return
        if (sender != null) {
            result = name;
            frameTracker.invokeString("Exit", "After Remove");
        } else {
            result = "";
            frameTracker.invokeString("Exit", "After Close");
        }
    }

    // handler ------------------------------------------------

    // handles completion and cancellation of tasks
    public final int handle(final String frame, final String event, final String data) {
        // Only the exit of the add-ignore frame is handled; every other frame and event is
        // ignored.
        if (frame.equals("FrameAddIgnore") && event.equals("Exit")) {
            rebuildList();

            if (data.equals("After OK")) {
                // The entered value is read before the frame is closed, since close may drop
                // the frame.
                result = FrameManager.instance.getInput();
                FrameManager.close();
                frameTracker.invokeString("Exit", "After Add");
            } else {
                FrameManager.close();
                frameTracker.invokeString("Exit", "After Close");
            }
        }

        return 0;
    }

    // event handlers -----------------------------------------

    // handles commands
    public final void commandAction(final Command c, final Displayable s) {
        final String command = c.getLabel();
        if (command.equals("Close")) {
            doClose();
        } else if (command.equals("Add")) {
            doAdd();
        } else if (command.equals("Remove")) {
            doRemove(s);
        }
    }

    // handles key presses
    protected final void keyPressed(final int keyCode) {
        // turn backlight on
        midlet.backlightOn();

        // pass event to the list
        list.handleKeyPressed(keyCode);

    }

    // handles key releases
    protected final void keyReleased(final int keyCode) {
        // turn backlight on
        midlet.backlightOn();

        // pass event to the list
        list.handleKeyReleased(keyCode);
    }

    // handles pen presses
    protected final void pointerPressed(final int x, final int y) {
        // turn backlight on
        midlet.backlightOn();

        // pass event to the list
        list.handlePointer(x, y);
    }

    // handles pen releases
    protected final void pointerReleased(final int x, final int y) {
        // turn backlight on
        midlet.backlightOn();
    }

    // handles the start of display
    protected final void showNotify() {
        // mark as visible for the backlight
        midlet.onCanvasShown(this);
    }

    // handles the end of display
    protected final void hideNotify() {
        // mark as invisible for the backlight
        midlet.onCanvasHidden(this);
    }

    // machine ------------------------------------------------

    // draws the screen contents
    public final void paint(final Graphics g) {
        // draw the title
        final int y = TextRenderer.drawTitleBar(g, "Friend Ignore", getWidth());

        // draw the list
        list.paint(g, 0, y, getWidth(), getHeight());
    }

    // interface ----------------------------------------------

    // framework instance
    public static IgnoreScreen instance;

    // shows the screen
    public static void show(final Object callback) {
        // create instance
        if (instance == null) {
            // One shared instance is reused across shows; dispose clears it so the next show
            // rebuilds it.
            instance = new IgnoreScreen(ChatInfo.midlet);
        }

        // set callback
        instance.frameTracker.clearCallbacks();
        instance.frameTracker.addCallback(callback);

        // set content
        instance.rebuildList();
    }

    // releases the instance
    public static void dispose() {
        if (instance != null) {
            CallbackList.release(instance.frameTracker);
            instance.frameTracker = null;
            CommandMenu.release(instance.menu);
            instance.menu = null;
            TextEntryList.release(instance.list);
            instance.list = null;
        }

        // The instance reference is cleared even when it was already null.
        instance = null;
    }
}
