/**
 * Per-profile notification behavior settings.
 */
public final class NotifySettings {
	public int onlineLevel;
	public int offlineLevel;
	public int buzzLevel;
	public int messageLevel;
	public int conferenceLevel;
	public int notifyLevel;
	public int disconnectLevel;
	public String profileName;
	public int profileIndex;
	public String onlineSound;
	public String offlineSound;
	public String buzzSound;
	public String messageSound;
	public String conferenceSound;
	public String notifySound;
	public String disconnectSound;

	public static final int[] defaultIntSettings(int n) {
		// The profile is abs(n % 3), so n = 4 gives 1 and n = -4 gives abs(-1) = 1. Every n maps
		// to 0, 1 or 2.
		int profile = Math.abs(n % 3);
		if (profile == 0) {
			// The seven values follow the field order used by applyIntSettings: online, offline,
			// buzz, message, conference, notify, disconnect.
			return new int[]{0, 0, 100, 100, 0, 100, 100};
		} else if (profile == 1) {
			return new int[]{0, 0, 3000, 0, 0, 0, 3000};
		} else {
			return new int[]{0, 0, 3000, 3000, 0, 0, 3000};
		}
	}

	public static final String[] defaultSoundFiles(int n) {
		int profile = Math.abs(n % 3);
		String[] files = new String[7];
		// Only profile 0 gets sound paths. Profiles 1 and 2 get an array of seven nulls.
		if (profile == 0) {
			files[0] = "/online.mid";
			files[1] = "/offline.mid";
			files[2] = "/buzz.mid";
			files[3] = "/new.mid";
			files[4] = "/new.mid";
			files[5] = "/notify.mid";
			files[6] = "/disconnect.mid";
		}
		return files;
	}

	public static final void applyIntSettings(NotifySettings obj, int[] ints) {
		obj.onlineLevel = ints[0];
		obj.offlineLevel = ints[1];
		obj.buzzLevel = ints[2];
		obj.messageLevel = ints[3];
		obj.conferenceLevel = ints[4];
		obj.notifyLevel = ints[5];
		obj.disconnectLevel = ints[6];
	}

	private static void applySoundFiles(NotifySettings obj, String[] files) {
		obj.onlineSound = files[0];
		obj.offlineSound = files[1];
		obj.buzzSound = files[2];
		obj.messageSound = files[3];
		obj.conferenceSound = files[4];
		obj.notifySound = files[5];
		obj.disconnectSound = files[6];
	}

	public static final int[] getIntSettings(NotifySettings obj) {
		return new int[]{obj.onlineLevel, obj.offlineLevel, obj.buzzLevel, obj.messageLevel, obj.conferenceLevel, obj.notifyLevel, obj.disconnectLevel};
	}

	public static final String[] getSoundFiles(NotifySettings obj) {
		return new String[]{obj.onlineSound, obj.offlineSound, obj.buzzSound, obj.messageSound, obj.conferenceSound, obj.notifySound, obj.disconnectSound};
	}

	/**
	 * The output is "int$sound" pairs joined by "#". For example, profile 0 defaults start
	 * "0$/online.mid#0$/offline.mid#100$/buzz.mid". A null sound is written as "$null" by string
	 * concatenation.
	 */
	public static final String serialize(NotifySettings src) {
		StringBuffer sb = new StringBuffer();
		int[] ints = NotifySettings.getIntSettings(src);
		String[] sounds = NotifySettings.getSoundFiles(src);
		for (int i = 0; i < 7; ++i) {
			if (i == 0) {
				sb.append(ints[i]);
				sb.append("$" + sounds[i]);
				continue;
			}
			sb.append("#" + ints[i]);
			sb.append("$" + sounds[i]);
		}
		return sb.toString();
	}

	/**
	 * Parses a serialized settings string, falling back to defaults for invalid entries.
	 */
	public static final NotifySettings fromString(int n, String str) {
		// The result starts filled with the profile defaults, so an unusable string still returns
		// a complete object.
		NotifySettings obj = new NotifySettings();
		int profile = Math.abs(n % 3);
		int[] defInts = NotifySettings.defaultIntSettings(profile);
		String[] defSounds = NotifySettings.defaultSoundFiles(profile);
		obj.profileIndex = profile;
		String[] profileNames = new String[]{"Sound Settting", "Vibrate Settting", "Light Settting"};
		obj.profileName = profileNames[Math.abs(profile % 3)];
		NotifySettings.applyIntSettings(obj, defInts);
		NotifySettings.applySoundFiles(obj, defSounds);
		// These are the same defaults as above, because both methods reduce n themselves. They are
		// kept separate, and each is overwritten entry by entry.
		int[] outInts = NotifySettings.defaultIntSettings(n);
		String[] outSounds = NotifySettings.defaultSoundFiles(n);
		String[] rows = MessageHandler.split(str, "#");
		// Anything other than exactly seven "#"-separated rows is rejected as a whole, and the
		// defaults are returned.
		if (rows.length != 7) {
			return obj;
		}
		for (int i = 0; i < 7; ++i) {
			String[] entry = MessageHandler.split(rows[i], "$");
			// A row that does not split into exactly two "$" parts keeps its default. For a valid
			// row, the matching default is passed to the parsers as the second argument.
			if (entry.length == 2) {
				outInts[i] = MessageHandler.parseIntOr(entry[0], outInts[i]);
				outSounds[i] = MessageHandler.stringOr(entry[1], outSounds[i]);
			}
		}
		NotifySettings.applyIntSettings(obj, outInts);
		NotifySettings.applySoundFiles(obj, outSounds);
		return obj;
	}
}
