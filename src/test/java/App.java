import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

/**
 * Test host: starts MidletMain under MicroEmulator's headless host (record stores in memory) and
 * the stand-in server on a free loopback port, and works the screens as a user would.
 */
public class App {
    private static int port;
    public final MidletMain midlet;

    private App(MidletMain midlet) {
        this.midlet = midlet;
    }

    /** The stand-in server's port; it is started once per test JVM unless a test asks for a fresh one. */
    public static synchronized int port() throws Exception {
        if (port == 0) {
            freshServer();
        }
        return port;
    }

    /** Restarts the stand-in server with the sample accounts' lists as the file gives them. */
    public static synchronized void freshServer() throws Exception {
        port = YmsgServer.start(0, "stubs/accounts.txt");
    }

    /** Starts a new MidletMain with empty record stores and waits until loading is over. */
    public static App start() throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MidletMain" });
        final App app = new App((MidletMain) waitFor("a new MIDlet", new Callable<Object>() {
            public Object call() {
                Object m = MIDletBridge.getCurrentMIDlet();
                return m != before && m instanceof MidletMain ? m : null;
            }
        }));
        waitFor("loading to end", new Callable<Object>() {
            public Object call() {
                return app.current() instanceof LoadingScreen || app.current() == null ? null : app;
            }
        });
        return app;
    }

    /** A new MidletMain past the first-run agreement, on the login form. */
    public static App startAtLogin() throws Exception {
        App app = start();
        app.waitFor(InfoScreen.class);
        app.command("Agree");
        app.waitFor(LoginForm.class);
        return app;
    }

    /** Points the Setting form at the stand-in server, then connects with the id and password. */
    public static App loggedIn(String id, String password) throws Exception {
        App app = startAtLogin();
        app.login(id, password);
        app.waitFor(FriendListCanvas.class);
        return app;
    }

    public void login(String id, String password) throws Exception {
        command("Setting");
        waitFor(SettingsForm.class);
        field("Yahoo Server").setString("127.0.0.1");
        field("Yahoo Port").setString(String.valueOf(port()));
        command("Save");
        waitFor(LoginForm.class);
        field("Yahoo ID").setString(id);
        field("Yahoo Password").setString(password);
        command("Connect");
    }

    public void stop() {
        try {
            midlet.exit(false, false);
        } catch (RuntimeException e) {
            // already released
        }
        // exit does not drop the Setting form, which would keep this MIDlet for the next start
        SettingsForm.release();
    }

    public Displayable current() {
        return midlet.display.getCurrent();
    }

    public <T> T waitFor(final Class<T> type) throws Exception {
        return type.cast(waitFor(type.getName() + " (now " + current() + ")", new Callable<Object>() {
            public Object call() {
                return type.isInstance(current()) ? current() : null;
            }
        }));
    }

    /** Polls until the condition gives a non-null, non-false value, for up to 10 seconds. */
    public static Object waitFor(String what, Callable<Object> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object o = condition.call();
            if (o != null && !Boolean.FALSE.equals(o)) {
                return o;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void waitUntil(String what, final Callable<Boolean> condition) throws Exception {
        waitFor(what, new Callable<Object>() {
            public Object call() throws Exception {
                return condition.call();
            }
        });
    }

    /** The labels of the current screen's commands, in the order they were added. */
    public Vector labels() throws Exception {
        Vector labels = new Vector();
        Vector commands = commands(current());
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Chooses the command with this label on the current screen, as the soft keys would. */
    public void command(String label) throws Exception {
        Displayable d = current();
        Vector commands = commands(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                Method m = Displayable.class.getDeclaredMethod("getCommandListener");
                m.setAccessible(true);
                ((CommandListener) m.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + " " + labels());
    }

    private static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /** Presses the key of a game action (Canvas.LEFT, FIRE ...) on the current canvas. */
    public void gameKey(int action) throws Exception {
        key(((Canvas) current()).getKeyCode(action));
    }

    public void key(int keyCode) throws Exception {
        Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(current(), keyCode);
    }

    public void tap(int x, int y) throws Exception {
        Method m = Canvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        m.setAccessible(true);
        m.invoke(current(), x, y);
    }

    /** The item of the current form with this label. */
    public Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label + " on " + form.getTitle());
    }

    public TextField field(String label) {
        return (TextField) item(label);
    }

    /** Types into the current text box, or the custom editor's text. */
    public void typeText(String text) {
        ((TextBox) current()).setString(text);
    }

    /**
     * What the current canvas's row list shows: one line per row, its text parts joined, an image
     * part as [n], and a leading '*' on the selected row.
     */
    public String text() throws Exception {
        StringBuilder s = new StringBuilder();
        for (java.lang.reflect.Field f : current().getClass().getDeclaredFields()) {
            if (f.getType() == TextEntryList.class) {
                f.setAccessible(true);
                TextEntryList list = (TextEntryList) f.get(current());
                for (int i = 0; i < list.getSize(); i++) {
                    s.append(i == list.getSelectedIndex() ? "*" : "");
                    Vector rows = list.getItem(i).data.rows;
                    for (int r = 0; r < rows.size(); r++) {
                        Vector parts = ((BuddyGroup) rows.elementAt(r)).items;
                        for (int k = 0; k < parts.size(); k++) {
                            String part = (String) parts.elementAt(k);
                            if (part.startsWith("T")) {
                                s.append(part.substring(1));
                            } else if (part.startsWith("M")) {
                                s.append('[').append(part.substring(1)).append(']');
                            }
                        }
                    }
                    s.append('\n');
                }
            }
        }
        return s.toString();
    }

    /** Waits until the current canvas's rows read as expected; fails showing what they read. */
    public void waitForText(final String expected) throws Exception {
        try {
            waitUntil("the rows", () -> text().equals(expected));
        } catch (AssertionError e) {
            org.junit.Assert.assertEquals(expected, text());
        }
    }

    /** The labels of the chosen entries of a choice item. */
    public static Vector chosen(Choice choice) {
        Vector v = new Vector();
        for (int i = 0; i < choice.size(); i++) {
            if (choice.isSelected(i)) {
                v.addElement(choice.getString(i));
            }
        }
        return v;
    }

    /**
     * A later start: a new MidletMain in the same emulator, so it finds the record stores the
     * earlier start wrote (start() always begins with empty ones). It is built on a thread of its
     * own, as the emulator builds MIDlets, since the MIDlet binds its context to that thread.
     */
    public static App nextStart() throws Exception {
        final Object[] made = new Object[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    made[0] = new MidletMain();
                    MIDletBridge.setCurrentMIDlet((MidletMain) made[0]);
                } catch (RuntimeException e) {
                    made[0] = e;
                }
            }
        };
        t.start();
        t.join(10000);
        if (!(made[0] instanceof MidletMain)) {
            throw new AssertionError("no second start: " + made[0]);
        }
        return new App((MidletMain) made[0]);
    }

    /** A private field of a screen or module (searched up the class chain). */
    public static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }

    /** Chooses a command of a form item (e.g. "Check Date" on a field), as the item's menu would. */
    public void itemCommand(String itemLabel, String label) throws Exception {
        Item item = item(itemLabel);
        Method m = Item.class.getDeclaredMethod("getItemCommandListener");
        m.setAccessible(true);
        Vector commands = (Vector) get(item, "commands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((javax.microedition.lcdui.ItemCommandListener) m.invoke(item)).commandAction(c, item);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on item " + itemLabel);
    }
}
