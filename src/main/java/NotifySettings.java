/**
 * Per-profile notification behavior settings.
 */
public final class NotifySettings {
	public int intSetting0;
	public int intSetting1;
	public int intSetting2;
	public int intSetting3;
	public int intSetting4;
	public int intSetting5;
	public int intSetting6;
	public String profileName;
	public int profileIndex;
	public String soundFile0;
	public String soundFile1;
	public String soundFile2;
	public String soundFile3;
	public String soundFile4;
	public String soundFile5;
	public String soundFile6;

	public static final int[] defaultIntSettings(int n) {
		int tmp = Math.abs(n % 3);
		if (tmp == 0) {
			return new int[]{0, 0, 100, 100, 0, 100, 100};
		} else if (tmp == 1) {
			return new int[]{0, 0, 3000, 0, 0, 0, 3000};
		} else {
			return new int[]{0, 0, 3000, 3000, 0, 0, 3000};
		}
	}

	public static final String[] defaultSoundFiles(int n) {
		int tmp = Math.abs(n % 3);
		String[] files = new String[7];
		if (tmp == 0) {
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
		obj.intSetting0 = ints[0];
		obj.intSetting1 = ints[1];
		obj.intSetting2 = ints[2];
		obj.intSetting3 = ints[3];
		obj.intSetting4 = ints[4];
		obj.intSetting5 = ints[5];
		obj.intSetting6 = ints[6];
	}

	private static void applySoundFiles(NotifySettings obj, String[] files) {
		obj.soundFile0 = files[0];
		obj.soundFile1 = files[1];
		obj.soundFile2 = files[2];
		obj.soundFile3 = files[3];
		obj.soundFile4 = files[4];
		obj.soundFile5 = files[5];
		obj.soundFile6 = files[6];
	}

	public static final int[] getIntSettings(NotifySettings obj) {
		return new int[]{obj.intSetting0, obj.intSetting1, obj.intSetting2, obj.intSetting3, obj.intSetting4, obj.intSetting5, obj.intSetting6};
	}

	public static final String[] getSoundFiles(NotifySettings obj) {
		return new String[]{obj.soundFile0, obj.soundFile1, obj.soundFile2, obj.soundFile3, obj.soundFile4, obj.soundFile5, obj.soundFile6};
	}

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
		NotifySettings obj = new NotifySettings();
		int tmp = Math.abs(n % 3);
		int[] defInts = NotifySettings.defaultIntSettings(tmp);
		String[] defSounds = NotifySettings.defaultSoundFiles(tmp);
		obj.profileIndex = tmp;
		String[] profileNames = new String[]{"Sound Settting", "Vibrate Settting", "Light Settting"};
		obj.profileName = profileNames[Math.abs(tmp % 3)];
		NotifySettings.applyIntSettings(obj, defInts);
		NotifySettings.applySoundFiles(obj, defSounds);
		int[] outInts = NotifySettings.defaultIntSettings(n);
		String[] outSounds = NotifySettings.defaultSoundFiles(n);
		String[] rows = MessageHandler.split(str, "#");
		if (rows.length != 7) {
			return obj;
		}
		for (int i = 0; i < 7; ++i) {
			String[] entry = MessageHandler.split(rows[i], "$");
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
