/*
 * Shows one reusable canvas with a title bar over a list of markup rows, and a set of commands
 * chosen by the numeric type passed to show. show rebuilds the menu, title and rows on the single
 * shared instance, stores the caller's callback and data vector, and then puts the canvas on
 * screen. The commands report back by invoking "Exit" on the callback list with a reason such as
 * "After Close" or "After Private Message". Key and pointer events go to the list, except a fire
 * press in type 2, which turns the selected row into a private message request.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class InfoScreen extends Canvas implements CommandListener {
    // pointers
    private MidletMain midlet;

    // initialization and release -----------------------------

    // controls
    private TextEntryList list;
    private CommandMenu menu;

    // data holders
    private String title;
    /**
     * The type last passed to show; commandAction and keyPressed branch on it, with 2 enabling
     * private messages and 5 making Close quit the midlet.
     */
    private int mode;
    /**
     * The caller's data vector, held as passed; in type 2, element i is the name for list row i,
     * and in type 7, element 0 is handed to ChatInfo.showList.
     */
    private Vector messages;
    /**
     * Set to a one-element vector holding the chosen name just before the "After Private Message"
     * exit, and reset to null by each show, so a callback reads it right after that exit.
     */
    public Vector selectedNames;

    // housekeeping
    private CallbackList frameTracker = new CallbackList("FrameInfo");

    // constructor
    private InfoScreen(final MidletMain midlet) {
        super();
        this.setTitle("Qorvel Yahoo");

        this.midlet = midlet;

        // create control objects
        menu = new CommandMenu(this.midlet);

        // Stays empty until show takes element 0 of its rows as the title.
        title = "";
        list = new TextEntryList(this);
        list.images = this.midlet.icons;
        list.cursorColor = TextRenderer.packColor(200, 224, 250);
        list.lineMode = true;
        list.shortcutsEnabled = true;
    }

    // controller ---------------------------------------------

    private void openPrivateMessage() {
        String name;
        Vector names;

        // get selected item
        int index = list.getSelectedIndex();
        // The selected row is used only when messages also has an entry at that index; an empty or
        // null name there does nothing.
        if ((index >= 0) && (index < messages.size())) {
            name = (String) messages.elementAt(index);
            if ((name != null) && (name.length() > 0)) {
                names = new Vector();
                names.addElement(name);
                selectedNames = names;
                frameTracker.invokeString("Exit", "After Private Message");
            }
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
            // Type 5 is the one type whose Close quits the midlet instead of returning to the
            // caller.
            if (mode == 5) {
                midlet.exit(false, false);
                return;
            } else {
                frameTracker.invokeString("Exit", "After Close");
            }
        } else if (command.equals("Private Message")) {
            openPrivateMessage();
        } else if (command.equals("Run GC")) {
            try {
                System.gc();
            } catch (Exception e) {}
            // The collection request comes first so these readings can reflect memory it freed;
            // both are divided by 1024 to show KB, so 2097152 bytes shows as 2048.
            long freeMem = Runtime.getRuntime().freeMemory() / 1024L;
            long maxMem = Runtime.getRuntime().totalMemory() / 1024L;
            // Rows 5 and 6 are replaced in place instead of rebuilding the list, so the rest of
            // the content set by show stays as it was laid out; the Max Memory line shows
            // totalMemory.
            MessageData elem = list.getItem(5);
            elem.data = midlet.parser.layoutMarkup(new StringBuffer("<blue>Max Memory: <black>").append(maxMem).append(" KB").toString());
            elem = list.getItem(6);
            elem.data = midlet.parser.layoutMarkup(new StringBuffer("<blue>Free Memory: <black>").append(freeMem).append(" KB").toString());
            repaint();
        } else if (command.equals("Agreement")) {
            ChatInfo.showOptions(this, frameTracker.getFirstCallback(0));
        } else if (command.equals("Agree")) {
            // At stage 1, Agree saves settings, moves the stage to 2 and reports to the caller. At
            // any other stage it opens ChatInfo.showList with data element 0, and it reports
            // "After Agree" only when there is no such element.
            if (midlet.stage == 1) {
                midlet.saveSettings(true, false);
                midlet.stage = 2;
                frameTracker.invokeString("Exit", "After Agree");
                return;
            } else {
                boolean open = false;
                if ((messages != null) && (messages.size() > 0)) {
                    Object data = messages.elementAt(0);
                    if (data != null) {
                        ChatInfo.showList(data);
                        open = true;
                    }
                }
                if (!open) {
                    frameTracker.invokeString("Exit", "After Agree");
                }
            }
        } else if (command.equals("Disagree")) {
            // Disagree quits the midlet outright, with no callback.
            midlet.exit(false, false);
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
            // A fire press that is not the 5 key acts only in type 2, where it opens a private
            // message for the selected row; in the other types it is dropped instead of going to
            // the list.
            if (mode == 2) {
                openPrivateMessage();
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
    public static InfoScreen instance;

    // shows the screen
    public static void show(final Object callback, final int type, final Vector rows, final Vector data) {
        // create the instance
        if (instance == null) {
            instance = new InfoScreen(ChatInfo.midlet);
        }

        // set callback
        instance.frameTracker.clearCallbacks();
        instance.frameTracker.addCallback(callback);

        // rewrite commands
        instance.menu.clearCommands(instance);
        // The old commands are cleared first so none from the previous show remain; an unknown
        // type ends up with no commands, and type 7 offers Disagree only while stage is 1.
        switch (type) {
        case 0:
            instance.menu.addLabel("Close");
            break;
        case 6:
            instance.menu.addLabel("Close");
            instance.menu.addLabel("Run GC");
            break;
        case 4:
            instance.menu.addLabel("Agreement");
            instance.menu.addLabel("Close");
            break;
        case 7:
            instance.menu.addLabel("Agree");
            if (instance.midlet.stage == 1) {
                instance.menu.addLabel("Disagree");
            }
            break;
        case 2:
            instance.menu.addLabel("Close");
            instance.menu.addLabel("Private Message");
            break;
        case 5:
            instance.menu.addLabel("Close");
            break;
        default:
            break;
        }
        instance.menu.apply(instance, instance);
        // The type is stored before the content is built, so the type 2 check below sees the new
        // value.
        instance.mode = type;

        // set content
        int i, len;
        InfoScreen obj = instance;
        String str;
        RowBlock li;
        final RichTextParser parser = obj.midlet.parser;
        if (obj.mode == 2) {
            // Link lookup is off only while type 2 rows are laid out, and it is switched back on
            // after the loop, so other users of the shared parser keep it on.
            parser.linkLookup = false;
        }
        obj.list.clear();
        if (rows != null) {
            len = rows.size();
            for (i = 0; i < len; i++) {
                str = (String) rows.elementAt(i);
                if (str != null) {
                    // Element 0 of rows is the title, not a list row, so row k of the list comes
                    // from element k+1; null strings and failed layouts are skipped, which moves
                    // the later rows up.
                    if (i == 0) {
                        obj.title = str;
                    } else {
                        li = parser.layoutMarkup(str);
                        if (li != null) {
                            obj.list.addItem(-1, "", li);
                        }
                    }
                }
            }
        }
        parser.linkLookup = true;
        obj.repaint();

        // set user list
        instance.messages = data;
        // Cleared so a callback cannot read a name chosen during an earlier showing.
        instance.selectedNames = null;

        // show the data
        obj = instance;
        obj.midlet.setCanvas(obj);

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
            // messages is the same vector the caller passed to show, so emptying it here also
            // empties the caller's vector.
            if (instance.messages != null) {
                instance.messages.removeAllElements();
                instance.messages = null;
            }
            if (instance.selectedNames != null) {
                instance.selectedNames.removeAllElements();
                instance.selectedNames = null;
            }
        }

        // With the instance gone, the next show builds a new screen from scratch.
        instance = null;
    }
}
