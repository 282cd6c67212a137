/*
 * Edits the seven integer notification values of one NotifySettings profile on a single shared
 * form. show builds a fresh form for the given profile, registers one callback in the frame list
 * and displays it. Save and Cancel report back through that list as "Exit" with "After Save" or
 * "After Cancel", and the caller then calls release. Profile index 0 takes values from 0 to 100
 * and every other profile values from 0 to 3600000; the field widths follow those bounds.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NotifySettingsForm extends Form implements CommandListener
{
	private MidletMain midlet;

	private CommandMenu commandMenu;
	private TextField[] fields;
	private CommandMenu[] fieldMenus;

	private NotifySettings settings;

	private CallbackList frame;

	private NotifySettingsForm(MidletMain midlet, NotifySettings settings)
	{
		super(settings.profileName);

		this.frame = new CallbackList("FrameSettingMultimedia");
		this.midlet = midlet;
		this.settings = settings;

		String[] labels = 
		{
			"Friend Online",
			"Friend Offline",
			"Chat Buzz",
			"Chat Message",
			"Conference Message",
			"Notify Message",
			"Network Disconnect"
		};

		if (this.settings.profileIndex == 0)
		{
			this.fields = new TextField[7];
			this.fieldMenus = new CommandMenu[7];

			for (int i = 0; i < 7; ++i)
			{
				// Three digits are enough for the largest accepted value, 100.
				this.fields[i] = new TextField(labels[i], null, 3, TextField.NUMERIC);
				this.append(this.fields[i]);
			}
		} 
		else
		{
			this.fields = new TextField[7];
			for (int i = 0; i < 7; ++i)
			{
				// Eight digits leave room for the largest accepted value, 3600000, which has
				// seven.
				this.fields[i] = new TextField(labels[i], null, 8, TextField.NUMERIC);
				this.append(this.fields[i]);
			}
		}

		int[] values = NotifySettings.getIntSettings(this.settings);
		NotifySettings.getSoundFiles(this.settings);

		this.fillFields(values);

		this.commandMenu = new CommandMenu(this.midlet);
		this.commandMenu.addLabel("Save");
		this.commandMenu.addLabel("Default Setting");
		this.commandMenu.addLabel("Cancel");

		this.commandMenu.apply(this, this);
	}

	/**
	 * Writes values[0] to values[6] into the seven fields in label order, so the array must hold
	 * at least seven entries.
	 */
	private void fillFields(int[] values)
	{
		if (this.settings.profileIndex == 0)
		{
			// Update field with notify setting.
			for (int i = 0; i < 7; ++i)
				this.fields[i].setString(String.valueOf(values[i]));

			return;
		}

		for (int i = 0; i < 7; ++i)
			this.fields[i].setString(String.valueOf(values[i]));
	}

	public final void commandAction(Command command, Displayable screen)
	{
		String label = command.getLabel();

		if (label.equals("Cancel"))
		{
			this.frame.invokeString("Exit", "After Cancel");
			return;
		}

		if (label.equals("Save"))
		{
			// Each field is parsed with fallback 0 and then clamped, so for profile 0 an entry of
			// 250 is stored as 100 and an empty field as 0.
			int[] values = new int[7];

			if (this.settings.profileIndex == 0)
			{
				for (int i = 0; i < 7; i++)
				{
					String value = this.fields[i].getString();
					values[i] = MessageHandler.parseIntOr(value, 0);
					values[i] = MessageHandler.clamp(values[i], 0, 100);
				}

				NotifySettings.applyIntSettings(this.settings, values);
			}
			else
			{
				for (int i = 0; i < 7; i++)
				{
					String value = this.fields[i].getString();
					values[i] = MessageHandler.parseIntOr(value, 0);
					values[i] = MessageHandler.clamp(values[i], 0, 3600000);
				}

				NotifySettings.applyIntSettings(this.settings, values);
			}

			this.frame.invokeString("Exit", "After Save");
			return;
		}

		// Only the fields are refilled from the profile's defaults; nothing is applied until Save
		// is chosen.
		if (label.equals("Default Setting"))
		{
			int[] values = NotifySettings.defaultIntSettings
					(this.settings.profileIndex);

			NotifySettings.defaultSoundFiles
					(this.settings.profileIndex);

			this.fillFields(values);
		}
	}

	private static NotifySettingsForm instance;

	public static void show(Object callback, NotifySettings settings)
	{
		// Because release clears the instance first, every call builds a new form whose title and
		// field widths match the given profile.
		NotifySettingsForm.release();

		if (NotifySettingsForm.instance == null)
			NotifySettingsForm.instance = new NotifySettingsForm(
					ChatInfo.midlet, settings);

		NotifySettingsForm form = NotifySettingsForm.instance;

		form.frame.clearCallbacks();
		form.frame.addCallback(callback);

		form.midlet.setForm(form);
	}

	/**
	 * Frees the frame and menus and clears the instance, so a later show starts from scratch;
	 * SettingsForm calls this after the exit callback.
	 */
	public static void release()
	{
		NotifySettingsForm form = NotifySettingsForm.instance;
		if (form != null)
		{
			CallbackList.release(form.frame);
			form.frame = null;
			CommandMenu.release(form.commandMenu);
			form.commandMenu = null;
			if (form.fieldMenus != null)
			{
				int count = form.fieldMenus.length;
				for (int i = 0; i < count; ++i)
				{
					CommandMenu.release(form.fieldMenus[i]);
					form.fieldMenus[i] = null;
				}
			}

			form.fields = null;
			form.fieldMenus = null;
		}

		NotifySettingsForm.instance = null;
	}
}
