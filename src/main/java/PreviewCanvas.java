import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Read-only screen for the composer: mode 0 previews the formatted message, mode 1 lists the
 * recently sent messages and leaves the chosen one in selected.
 */
public final class PreviewCanvas extends Canvas implements CommandListener {
    // pointers
    private MidletMain midlet;

    // controls
    private TextEntryList list;
    private CommandMenu menu;

    // data holders
    private String title;
    private int mode;
    public String selected = "";

    // housekeeping
    private CallbackList frameTracker = new CallbackList("FramePreview");

    // constructor
    private PreviewCanvas(final MidletMain midlet) {
        super();

        this.midlet = midlet;

        // create control objects
        menu = new CommandMenu(this.midlet);

        title = "";
        list = new TextEntryList(this);
        list.images = this.midlet.icons;
        list.lineMode = true;
    }

    // controller ---------------------------------------------

    private void chooseSelected() {
        // Each row keeps its message as the item label, so a row refused by the list cannot
        // shift the choice.
        MessageData item = list.getItem(list.getSelectedIndex());
        if (item != null) {
            selected = item.label;
            frameTracker.invokeString("Exit", "After OK");
        }
    }

    // machine ------------------------------------------------

    // draws the screen
    public final void paint(final Graphics g) {
        // draw the title
        final int y = TextRenderer.drawTitleBar(g, title, getWidth());

        // draw the text list
        list.paint(g, 0, y, getWidth(), getHeight() - y);
    }

    // event handlers -----------------------------------------

    // handles commands
    public final void commandAction(final Command c, final Displayable s) {
        String command;

        command = c.getLabel();
        if (command.equals("Close")) {
            frameTracker.invokeString("Exit", "After Close");
        } else if (command.equals("OK")) {
            chooseSelected();
        }
    }

    // handles key presses
    protected final void keyPressed(final int keyCode) {
        // turn backlight on
        midlet.backlightOn();

        // give the key to the list
        if ((keyCode == Canvas.KEY_NUM5) || (getGameAction(keyCode) != Canvas.FIRE)) {
            // pass event to the list
            list.handleKeyPressed(keyCode);
        } else {
            if (mode == 1) {
                chooseSelected();
            }
        }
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

    // interface ----------------------------------------------

    // framework instance
    public static PreviewCanvas instance;

    // shows the screen: mode 0 content is the message String, mode 1 a Vector of Strings
    public static void show(final Object callback, final String frameName, final int mode, final Object content) {
        // create the instance
        if (instance == null) {
            instance = new PreviewCanvas(ChatInfo.midlet);
        }

        // set callback
        instance.frameTracker.clearCallbacks();
        instance.frameTracker.name = frameName;
        instance.frameTracker.addCallback(callback);

        // rewrite commands
        instance.menu.clearCommands(instance);
        if (mode == 1) {
            instance.menu.addLabel("OK");
        }
        instance.menu.addLabel("Close");
        instance.menu.apply(instance, instance);
        instance.mode = mode;

        // set content
        final RichTextParser parser = instance.midlet.parser;
        instance.list.clear();
        if (mode == 0) {
            instance.title = "Preview";
            instance.list.addItem(-1, "", parser.layoutMarkup((String) content));
        } else {
            instance.title = "Recent";
            // The Vector is the composer's live list: it is only read, never kept or emptied.
            Vector rows = (Vector) content;
            int i, len;
            String str;
            len = rows.size();
            for (i = 0; i < len; i++) {
                str = (String) rows.elementAt(i);
                instance.list.addItem(-1, str, parser.layoutMarkup(str));
            }
            // the newest message is last
            instance.list.selectLast();
        }
        instance.repaint();

        // show the data
        instance.midlet.setCanvas(instance);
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

        instance = null;
    }
}
