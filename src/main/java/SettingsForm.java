/*
 * Shows and stores the general settings: server address and port, time offsets, message limits,
 * keyboard layout and eleven on/off options. show copies the current values from the midlet into
 * the widgets each time, and Save copies them back, persists them through saveSettings and reports
 * "Exit" to the one registered callback. The Font, Sound, Vibrate and Light commands open child
 * forms with this form as their callback. handle receives their exit, marks the settings changed
 * when the child's edit was accepted, returns to this form and releases the child. A pending
 * change is persisted by Save or, through applyIfChanged, by Cancel.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements Handler,
		CommandListener, ItemCommandListener
{
	private MidletMain midlet;

	private CommandMenu commandMenu;
	private CommandMenu dateMenu;

	private TextField serverField;
	private TextField portField;
	private TextField timeFixedField;
	private TextField gmtFixedField;
	private TextField chatMaxField;
	private TextField conferenceMaxField;
	private ChoiceGroup keyboardChoice;
	private ChoiceGroup systemChoice;

	/**
	 * Set when a child form reported an accepted change or Save ran; cleared once saveSettings has
	 * persisted it.
	 */
	private boolean changed;

	private CallbackList frame;

	private SettingsForm(MidletMain midlet)
	{
		super("Setting");

		this.serverField = new TextField("Yahoo Server", "", 255, TextField.ANY);
		// Five digits cover port numbers up to 65535.
		this.portField = new TextField("Yahoo Port", "", 5, TextField.NUMERIC);
		this.timeFixedField = new TextField("Time Fixed", "", 3, TextField.NUMERIC);
		this.gmtFixedField = new TextField("Yahoo GMT Fixed", "", 3, TextField.NUMERIC);
		this.chatMaxField = new TextField("Chat Max Message", "", 4, TextField.NUMERIC);
		this.conferenceMaxField = new TextField("Conference Max Message", "", 4,
				TextField.NUMERIC);
		this.changed = false;
		this.frame = new CallbackList("FrameSetting");
		this.midlet = midlet;

		this.append(this.serverField);
		this.append(this.portField);
		this.append(this.timeFixedField);
		this.append(this.gmtFixedField);
		this.append(this.chatMaxField);
		this.append(this.conferenceMaxField);

		String[] keyboardLayouts =
		{
			"Symbian",
			"Motorola",
			"Sony Ericson",
			"Nokia Java",
		};

		String[] systemOptions =
		{
			"Auto Connect",
			"Show Offline",
			"Ignore not Friend",
			"Format Chat",
			"Clear Chat On Close",
			"Generic Light",
			"Generic Insert Text",
			"Generic Keyboard",
			"Sound Enabled",
			"Vibrate Enabled",
			"Light Enabled",
		};

		// EXCLUSIVE keeps exactly one layout selected, so getSelectedIndex gives 0 to 3 on Save.
		this.keyboardChoice = new ChoiceGroup("Keyboard Layout:",
				Choice.EXCLUSIVE, keyboardLayouts, null);

		// The option order fixes the indices 0 to 10 that show and Save read and write, so an
		// option inserted here shifts every later index in both methods.
		this.systemChoice = new ChoiceGroup("System:",
				Choice.MULTIPLE, systemOptions, null);

		this.append(this.keyboardChoice);
		this.append(this.systemChoice);

		this.commandMenu = new CommandMenu(this.midlet);

		// These labels are matched by exact string in commandAction, so a label changed here must
		// change there too.
		this.commandMenu.addLabel("Save");
		this.commandMenu.addLabel("Cancel");
		this.commandMenu.addLabel("Default Setting");
		this.commandMenu.addLabel("Font Setting");
		this.commandMenu.addLabel("Sound Settting");
		this.commandMenu.addLabel("Vibrate Settting");
		this.commandMenu.addLabel("Light Settting");
		this.commandMenu.addLabel("Help");
		this.commandMenu.apply(this, this);

		// Check Date is attached only to the time offset field and arrives through the item form
		// of commandAction.
		this.dateMenu = new CommandMenu(this.midlet);
		this.dateMenu.addLabel("Check Date");
		this.dateMenu.applyToItem(this.timeFixedField, this);
	}

	private void goBack()
	{
		this.midlet.setForm(this);
	}

	/**
	 * Persists only when something changed, so Cancel with no accepted change writes nothing.
	 */
	private void applyIfChanged()
	{
		if (this.changed)
		{
			this.midlet.saveSettings(false, true);
			this.changed = false;
		}
	}

	/**
	 * Callback from the child forms. Each branch returns to this form before releasing its child,
	 * and every path returns 0.
	 */
	public final int handle(String screenName, String keyName, String value)
	{
		if ((screenName.equals("FrameFontSetting")) && (keyName.equals("Exit")))
		{
			if (value.equals("After OK"))
			{
				this.changed = true;
				// The accepted font settings are read from the font form here, before
				// FontSettingForm.release is called below.
				FontSettingForm form = FontSettingForm.instance;
				this.midlet.fontSettings = form.settings;

				// With no roster the new settings still become the midlet default, but no contact
				// is updated.
				if (this.midlet.service.roster != null)
				{
					BuddyList list = this.midlet.service.roster;
					FontSettings connection = this.midlet.fontSettings;

					int groupCount = list.groups.size();
					for (int i = 0; i < groupCount; ++i)
					{
						NamedList group = list.getGroup(i);
						if (group == null)
							continue;

						// Every contact of the group takes the new settings.
						for (int j = 0; j < group.entries.size(); ++j)
						{
							ChatContact contact = group.get(j);
							if (contact != null)
								FontSettings.copy(contact, connection);
						}
					}
				}
			}
			this.goBack();
			FontSettingForm.release();
			return 0;
		}

		// The sound, vibrate and light forms all report under this one screen name; only "After
		// Save" marks a change, while Cancel just returns.
		if ((screenName.equals("FrameSettingMultimedia"))
				&& (keyName.equals("Exit")))
		{
			if (value.equals("After Save"))
				this.changed = true;
			this.goBack();
			NotifySettingsForm.release();
			return 0;
		}

		if ((screenName.equals("FrameHelp")) && (keyName.equals("Exit")))
		{
			this.goBack();
			HelpScreen.dispose();
			return 0;
		}

		return 0;
	}

	public final void commandAction(Command command, Displayable screen)
	{
		String label = command.getLabel();

		// Changes accepted earlier in child forms are persisted even when the main form is
		// cancelled.
		if (label.equals("Cancel"))
		{
			this.applyIfChanged();
			this.frame.invokeString("Exit", "After Cancel");
			return;
		}

		if (label.equals("Save"))
		{
			// The server field is stored in midlet.serverHost, and show reads it back from there, so
			// the two must stay paired.
			this.midlet.serverHost = this.serverField.getString();
			// An empty or unparsable port falls back to 5050; the chat limit falls back to 30 and
			// both offsets to 0.
			this.midlet.serverPort = MessageHandler.parseIntOr(
					this.portField.getString(), 5050);
			this.midlet.timeFixed = MessageHandler.parseIntOr(
					this.timeFixedField.getString(), 0);
			this.midlet.gmtFixed = MessageHandler.parseIntOr(
					this.gmtFixedField.getString(), 0);
			this.midlet.keyboardLayout = this.keyboardChoice
					.getSelectedIndex();
			this.midlet.chatMaxMessage = MessageHandler.parseIntOr(
					this.chatMaxField.getString(), 30);
			// The conference message limit is stored in conferenceMaxMessage; ConferenceList.createEntry
			// uses it to trim conference history.
			this.midlet.conferenceMaxMessage = MessageHandler.parseIntOr(
					this.conferenceMaxField.getString(), 50);
			this.midlet.autoLogin = this.systemChoice
					.isSelected(0);
			this.midlet.showOffline = this.systemChoice
					.isSelected(1);
			this.midlet.ignoreNonFriend = this.systemChoice
					.isSelected(2);
			this.midlet.formatChat = this.systemChoice
					.isSelected(3);
			this.midlet.clearChatOnClose = this.systemChoice
					.isSelected(4);
			this.midlet.genericLight = this.systemChoice
					.isSelected(5);
			this.midlet.genericInsertText = this.systemChoice
					.isSelected(6);
			this.midlet.genericKeyboard = this.systemChoice
					.isSelected(7);
			this.midlet.enableSound = this.systemChoice
					.isSelected(8);
			this.midlet.enableVibrate = this.systemChoice
					.isSelected(9);
			this.midlet.enableLED = this.systemChoice
					.isSelected(10);
			// Saving resets the font effect mode to 0 before the settings are persisted.
			this.midlet.fontSettings.effectMode = 0;
			this.changed = true;
			this.applyIfChanged();
			this.frame.invokeString("Exit", "After Save");
			return;
		}

		// Only the widgets are reset to defaults; the midlet keeps its current values until Save
		// is chosen.
		if (label.equals("Default Setting"))
		{
			this.serverField.setString("cn.scs.msg.yahoo.com");
			this.portField.setString("5050");
			this.timeFixedField.setString("0");
			this.gmtFixedField.setString("0");
			this.keyboardChoice.setSelectedIndex(0, true);
			this.chatMaxField.setString("30");
			this.conferenceMaxField.setString("50");
			this.systemChoice.setSelectedIndex(0, false);
			this.systemChoice.setSelectedIndex(1, true);
			this.systemChoice.setSelectedIndex(2, false);
			this.systemChoice.setSelectedIndex(3, true);
			this.systemChoice.setSelectedIndex(4, false);
			this.systemChoice.setSelectedIndex(5, false);
			this.systemChoice.setSelectedIndex(6, false);
			this.systemChoice.setSelectedIndex(7, false);
			this.systemChoice.setSelectedIndex(8, true);
			this.systemChoice.setSelectedIndex(9, true);
			this.systemChoice.setSelectedIndex(10, false);
			return;
		}

		if (label.equals("Font Setting"))
		{
			FontSettingForm.show(this, this.midlet.fontSettings);
			return;
		}

		if (label.equals("Sound Settting"))
		{
			NotifySettingsForm.show(this, this.midlet.soundSettings);
			return;
		}

		if (label.equals("Vibrate Settting"))
		{
			NotifySettingsForm.show(this, this.midlet.vibrateSettings);
			return;
		}

		if (label.equals("Light Settting"))
		{
			NotifySettingsForm.show(this, this.midlet.ledSettings);
			return;
		}

		if (label.equals("Help"))
			HelpScreen.show(this);
	}

	public final void commandAction(Command command, Item item)
	{
		String label = command.getLabel();

		if (label.equals("Check Date"))
		{
			// The offset is parsed with fallback 0 and written back, so an empty field shows "0"
			// when the alert opens.
			int timeFixed = MessageHandler.parseIntOr(
					this.timeFixedField.getString(), 0);
			this.timeFixedField.setString(String.valueOf(timeFixed));

			Alert alert = new Alert("Check Date");
			// The current time is passed with the entered offset to DateFormatter.format, so the
			// offset can be checked before it is saved.
			String formattedTime = DateFormatter.format(
					System.currentTimeMillis(), timeFixed,
					18);

			alert.setString("Current Date\n" + formattedTime);
			alert.setTimeout(Alert.FOREVER);
			this.midlet.setAlert(alert);
			return;
		}
	}

	private static SettingsForm instance;

	/**
	 * The instance is built once and kept until release. Each call replaces the callback and
	 * reloads every widget from the midlet, so edits left unsaved from an earlier visit are
	 * discarded.
	 */
	public static void show(Object callback)
	{
		if (SettingsForm.instance == null)
			SettingsForm.instance = new SettingsForm(ChatInfo.midlet);

		SettingsForm form = SettingsForm.instance;

		form.frame.clearCallbacks();
		form.frame.addCallback(callback);

		form.serverField.setString(form.midlet.serverHost);
		form.portField.setString(String.valueOf(form.midlet.serverPort));
		form.timeFixedField.setString(String.valueOf(form.midlet.timeFixed));
		form.gmtFixedField.setString(String.valueOf(form.midlet.gmtFixed));
		// A keyboard layout outside 0 to 3 makes setSelectedIndex throw IndexOutOfBoundsException.
		form.keyboardChoice.setSelectedIndex(form.midlet.keyboardLayout, true);
		form.chatMaxField.setString(String
				.valueOf(form.midlet.chatMaxMessage));
		form.conferenceMaxField.setString(String
				.valueOf(form.midlet.conferenceMaxMessage));
		form.systemChoice.setSelectedIndex(0,
				form.midlet.autoLogin);
		form.systemChoice.setSelectedIndex(1,
				form.midlet.showOffline);
		form.systemChoice.setSelectedIndex(2,
				form.midlet.ignoreNonFriend);
		form.systemChoice.setSelectedIndex(3,
				form.midlet.formatChat);
		form.systemChoice.setSelectedIndex(4,
				form.midlet.clearChatOnClose);
		form.systemChoice.setSelectedIndex(5,
				form.midlet.genericLight);
		form.systemChoice.setSelectedIndex(6,
				form.midlet.genericInsertText);
		form.systemChoice.setSelectedIndex(7,
				form.midlet.genericKeyboard);
		form.systemChoice.setSelectedIndex(8,
				form.midlet.enableSound);
		form.systemChoice.setSelectedIndex(9,
				form.midlet.enableVibrate);
		form.systemChoice.setSelectedIndex(10,
				form.midlet.enableLED);

		SettingsForm.instance.goBack();
	}

	public static void release()
	{
		// Frees the frame and both menus and clears the instance, so the next show builds a new
		// form.
		SettingsForm form = SettingsForm.instance;
		if (form != null)
		{
			CallbackList.release(form.frame);
			form.frame = null;
			CommandMenu.release(form.commandMenu);
			form.commandMenu = null;
			CommandMenu.release(form.dateMenu);
			form.dateMenu = null;
		}

		SettingsForm.instance = null;
	}
}
