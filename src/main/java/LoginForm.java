/*
 * Shows one shared login form: a drawn header, ID and password fields, and command labels built
 * through CommandMenu. On any command it first copies the edited credentials into the midlet and
 * marks them dirty if they changed. It then reports the chosen label to the single registered
 * callback as invokeString("Exit", "After <label>"). show creates the form on first use, replaces
 * the callback, reloads the fields and displays it. destroy releases the callback list and the
 * menu so that the next show builds a fresh form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Yahoo login screen with ID/password fields and account actions.
 */
public final class LoginForm
extends Form
implements CommandListener {
	private MidletMain midlet;
	private CommandMenu menu;
	/**
	 * Each event carries "FrameLogin" as its list name. show leaves only one callback in this
	 * list.
	 */
	private CallbackList callbacks = new CallbackList("FrameLogin");
	private TextField idField;
	private TextField passwordField;
	private Image header;
	private Alert alert;

	private LoginForm(MidletMain midlet) {
		super("Pocket Yahoo");
		this.midlet = midlet;
		this.menu = new CommandMenu(this.midlet);

		// The header is a 28-pixel-high banner. The title is drawn several times in different
		// colours and offsets, the icon is drawn at the left, and 2-pixel black bars fill rows 0–1
		// and 26–27.
		this.header = Image.createImage(this.getWidth(), 28);
		Graphics g = this.header.getGraphics();
		g.setColor(128, 128, 128);
		g.drawString("Pocket Yahoo", 125, 0, 0);
		g.setColor(0, 240, 0);
		g.drawString("Pocket Yahoo", 60, -5, 0);
		g.setColor(245, 241, 73);
		g.drawString("Pocket Yahoo", 40, 15, 0);
		g.setColor(105, 96, 230);
		g.drawString("Pocket Yahoo", 110, 10, 0);
		g.setColor(255, 0, 0);
		g.drawString("Pocket Yahoo", 26, 5, 0);
		g.drawImage(ImageList.loadImage("/icon.png"), 0, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), 2);
		g.fillRect(0, 26, this.getWidth(), 2);

		// Item order on the form is header, ID field, password field, then the donation text. The
		// labels appended around that text only affect the command menu.
		this.deleteAll();
		this.append(this.header);
		this.idField = new TextField("Yahoo ID", "", 255, TextField.ANY);
		this.passwordField = new TextField("Yahoo Password", "", 255, TextField.PASSWORD);
		this.append(this.idField);
		this.append(this.passwordField);
		this.menu.clearCommands(this);
		this.menu.addLabel("Connect");
		this.menu.addLabel("Close");
		this.menu.addLabel("Status");
		this.append(HelpTexts.donationMessage());
		this.menu.addLabel("Setting");
		this.menu.addLabel("System Info");
		this.menu.addLabel("About");
		// The form passes itself as both the displayable and the listener, so every menu label
		// comes back through commandAction.
		this.menu.apply(this, this);
		this.refreshFields();
	}

	/**
	 * Syncs login fields from current midlet configuration.
	 */
	private void refreshFields() {
		this.idField.setString(this.midlet.yahooId);
		this.passwordField.setString(this.midlet.yahooPassword);
		if (this.midlet.connectionMode == 1) {
			TextField placeholder = null;
			placeholder.setString(this.midlet.proxyHost);
			placeholder.setString(this.midlet.proxyPort);
		}
	}

	@Override
	public final void commandAction(Command command, Displayable displayable) {
		String id = this.idField.getString().toLowerCase().trim();
		int atIndex = id.indexOf("@yahoo");
		if (atIndex > 0) {
			id = id.substring(0, atIndex);
		}
		String password = this.passwordField.getString();
		// isDirty is set only on a change, so saveDirtySettings under Connect has work to do only
		// when the user edited a value.
		if (!id.equals(this.midlet.yahooId) || !password.equals(this.midlet.yahooPassword)) {
			this.midlet.isDirty = true;
			this.midlet.yahooId = id;
			this.midlet.yahooPassword = password;
		}
		if (this.midlet.connectionMode == 1) {
			String proxyHost = ((TextField) null).getString();
			String proxyPort = ((TextField) null).getString();
			if (!proxyHost.equals(this.midlet.proxyHost) || !proxyPort.equals(this.midlet.proxyPort)) {
				this.midlet.isDirty = true;
				this.midlet.proxyHost = proxyHost;
				this.midlet.proxyPort = proxyPort;
			}
		}
		// The credentials above are stored before the label is checked, so every command, Close
		// included, keeps the edited values. A label not listed below changes nothing else.
		String cmd = command.getLabel();
		if (cmd.equals("Close")) {
			// The form is emptied and left with only "Please Wait" before the callback runs, so no
			// further commands can arrive while the exit is handled.
			this.deleteAll();
			this.menu.clearCommands(this);
			this.append("Please Wait");
			this.callbacks.invokeString("Exit", "After Close");
			return;
		}
		if (cmd.equals("Connect")) {
			// The check reads the midlet values just updated from the fields, so empty input shows
			// the alert and no callback is made.
			if (this.midlet.yahooId.length() == 0 || this.midlet.yahooPassword.length() == 0) {
				this.alert = new Alert("Connect");
				// -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
				this.alert.setTimeout(-2);
				this.alert.setString("Please enter Yahoo ID and Password!");
				this.midlet.setAlert(this.alert);
				return;
			}
			// Settings are saved before the callback, so anything started by "After Connect" sees
			// the stored credentials.
			this.midlet.saveDirtySettings();
			this.callbacks.invokeString("Exit", "After Connect");
			return;
		}
		if (cmd.equals("Setting")) {
			this.callbacks.invokeString("Exit", "After Setting");
			return;
		}
		if (cmd.equals("Status")) {
			this.callbacks.invokeString("Exit", "After Status");
			return;
		}
		if (cmd.equals("System Info")) {
			this.callbacks.invokeString("Exit", "After System Info");
			return;
		}
		if (cmd.equals("About")) {
			this.callbacks.invokeString("Exit", "After About");
			return;
		}
	}

	public static void show(Object callback) {
		if (instance == null) {
			// ChatInfo.midlet is read only when the form is first built. Later calls reuse that
			// instance and its midlet.
			instance = new LoginForm(ChatInfo.midlet);
		}
		// Clearing first means the newest caller is the only one told about commands.
		instance.callbacks.clearCallbacks();
		instance.callbacks.addCallback(callback);
		LoginForm form = instance;
		form.refreshFields();
		form.midlet.setForm(form);
	}

	/**
	 * Setting instance to null makes the next show build a new form with a new callback list and
	 * menu.
	 */
	public static void destroy() {
		if (instance != null) {
			LoginForm form = instance;
			CallbackList.release(instance.callbacks);
			form.callbacks = null;
			CommandMenu.release(instance.menu);
			form.menu = null;
			form.idField = null;
			form.passwordField = null;
			form.alert = null;
		}
		instance = null;
	}

	private static LoginForm instance = null;
}
