/**
 * Copies the midlet's identity and settings fields to and from two key-value records, "dbid" and
 * "dbset", keyed by numeric strings that must match between each load and save. Each load builds a
 * SettingStore, loads it, reads each key with a default used when the key is absent, and releases
 * the store; each save sets the keys from the midlet fields, saves and releases. Fonts travel as
 * one "#"-separated string of eight parts whose last part is a comma-separated color list, and
 * they are applied only when exactly eight parts come back; otherwise a fresh FontSettings is
 * kept.
 */
public final class SettingsStore {
    // pointers
    private MidletMain midlet;

    // initialization and release -----------------------------

    // constructor
    public SettingsStore(final MidletMain midlet) {
        this.midlet = midlet;
    }

    // interface ----------------------------------------------

    // loads the identity record
    public final void loadIdentity() {
        SettingStore idData = new SettingStore("dbid");
        idData.load();

        midlet.storeVersion = idData.getString("0", "");
        midlet.connectionMode = idData.getInt("1", 0);
        midlet.yahooId = idData.getString("2", "");
        midlet.yahooPassword = idData.getString("3", "");
        midlet.proxyHost = idData.getString("4", "");
        midlet.proxyPort = idData.getString("5", "");
        midlet.statusCode = 99;
        midlet.statusMessage = "Using Qorvel Yahoo 2.1.0 (Rebuild) www.qorvel.example";
        midlet.busy = false;

        SettingStore.release(idData);
    }

    // resets the identity data to defaults
    public final void resetDefaults() {
        midlet.storeVersion = "";
        midlet.connectionMode = 0;
        midlet.yahooId = "";
        midlet.yahooPassword = "";
        midlet.proxyHost = "";
        midlet.proxyPort = "";
        midlet.statusCode = 99;
        midlet.statusMessage = "Using Qorvel Yahoo 2.1.0 (Rebuild) www.qorvel.example";
        midlet.busy = false;
    }

    // loads the settings record
    public final void loadSettings() {
        SettingStore settings = new SettingStore("dbset");
        settings.load();

        midlet.serverHost = settings.getString("9", "cn.scs.msg.yahoo.com");
        midlet.serverPort = settings.getInt("10", 5050);
        midlet.altHost = settings.getString("11", "203.0.113.10");
        midlet.altPort = settings.getInt("12", 6652);
        midlet.timeFixed = settings.getInt("13", 0);
        midlet.gmtFixed = settings.getInt("14", 0);
        midlet.keyboardLayout = settings.getInt("15", 0);
        midlet.chatMaxMessage = settings.getInt("16", 30);
        midlet.conferenceMaxMessage = settings.getInt("17", 50);
        midlet.autoLogin = settings.getBoolean("18", false);
        midlet.showOffline = settings.getBoolean("19", true);
        midlet.ignoreNonFriend = settings.getBoolean("20", false);
        midlet.formatChat = settings.getBoolean("21", true);
        midlet.clearChatOnClose = settings.getBoolean("22", false);
        midlet.genericLight = settings.getBoolean("23", false);
        midlet.genericInsertText = settings.getBoolean("24", false);
        midlet.genericKeyboard = settings.getBoolean("241", false);
        midlet.enableSound = settings.getBoolean("25", true);
        midlet.enableVibrate = settings.getBoolean("26", true);
        midlet.enableLED = settings.getBoolean("27", false);
        midlet.soundSettings = NotifySettings.fromString(0, settings.getString("28", ""));
        midlet.vibrateSettings = NotifySettings.fromString(1, settings.getString("29", ""));
        midlet.ledSettings = NotifySettings.fromString(2, settings.getString("30", ""));

        // load fonts
        String raw1 = settings.getString("31", "");
        FontSettings fonts = new FontSettings();
        final String[] parts = MessageHandler.split(raw1, "#");
        if (parts.length == 8) {
            fonts.fontName = MessageHandler.stringOr(parts[0], "Arial");
            fonts.fontSize = MessageHandler.parseIntOr(parts[1], 10);
            fonts.bold = MessageHandler.parseBoolean(parts[2]);
            fonts.italic = MessageHandler.parseBoolean(parts[3]);
            fonts.underline = MessageHandler.parseBoolean(parts[4]);
            fonts.formatMode = MessageHandler.parseIntOr(parts[5], 10);
            fonts.fontColor = new RgbColor(parts[6]);

            fonts.colorEffects.removeAllElements();
            final String[] parts2 = MessageHandler.split(parts[7], ",");
            int len = parts2.length;
            for (int i = 0; i < len; i++) {
                final RgbColor e = new RgbColor(parts2[i].trim());
                fonts.colorEffects.addElement(e);
            }
        }
        midlet.fontSettings = fonts;

        SettingStore.release(settings);
    }

    // saves the identity record
    public final void saveIdentity() {
        SettingStore idData = new SettingStore("dbid");
        // Key "0" is written with a version string, not the user id, so loadIdentity reads that
        // string back into storeVersion.
        idData.setString("0", "2.1.0 (Rebuild)");
        idData.setInt("1", midlet.connectionMode);
        idData.setString("2", midlet.yahooId);
        idData.setString("3", midlet.yahooPassword);
        idData.setString("4", midlet.proxyHost);
        idData.setString("5", midlet.proxyPort);
        idData.setInt("6", midlet.statusCode);
        idData.save();

        SettingStore.release(idData);
    }

    // saves the settings record
    public final void saveSettings() {
        SettingStore settings = new SettingStore("dbset");
        settings.setString("9", midlet.serverHost);
        settings.setInt("10", midlet.serverPort);
        settings.setString("11", midlet.altHost);
        settings.setInt("12", midlet.altPort);
        settings.setInt("13", midlet.timeFixed);
        settings.setInt("14", midlet.gmtFixed);
        settings.setInt("15", midlet.keyboardLayout);
        settings.setInt("16", midlet.chatMaxMessage);
        settings.setInt("17", midlet.conferenceMaxMessage);
        settings.setBoolean("18", midlet.autoLogin);
        settings.setBoolean("19", midlet.showOffline);
        settings.setBoolean("20", midlet.ignoreNonFriend);
        settings.setBoolean("21", midlet.formatChat);
        settings.setBoolean("22", midlet.clearChatOnClose);
        settings.setBoolean("23", midlet.genericLight);
        settings.setBoolean("24", midlet.genericInsertText);
        settings.setBoolean("241", midlet.genericKeyboard);
        settings.setBoolean("25", midlet.enableSound);
        settings.setBoolean("26", midlet.enableVibrate);
        settings.setBoolean("27", midlet.enableLED);
        settings.setString("28", NotifySettings.serialize(midlet.soundSettings));
        settings.setString("29", NotifySettings.serialize(midlet.vibrateSettings));
        settings.setString("30", NotifySettings.serialize(midlet.ledSettings));

        // write fonts
        FontSettings fonts = midlet.fontSettings;
        StringBuffer buf = new StringBuffer();
        buf.append(fonts.fontName);
        buf.append(new StringBuffer("#").append(fonts.fontSize).toString());
        buf.append(new StringBuffer("#").append(fonts.bold).toString());
        buf.append(new StringBuffer("#").append(fonts.italic).toString());
        buf.append(new StringBuffer("#").append(fonts.underline).toString());
        buf.append(new StringBuffer("#").append(fonts.formatMode).toString());
        buf.append(new StringBuffer("#").append(fonts.fontColor.toHex()).toString());

        StringBuffer buf2 = new StringBuffer();
        int len = fonts.colorEffects.size();
        for (int i = 0; i < len; i++) {
            final RgbColor c = (RgbColor) fonts.colorEffects.elementAt(i);
            if (c != null) {
                if (i == 0) {
                    buf2.append(c.toHex());
                } else {
                    buf2.append(new StringBuffer(",").append(c.toHex()).toString());
                }
            }
        }
        buf.append(new StringBuffer("#").append(buf2).toString());

        settings.setString("31", buf.toString());
        settings.save();

        SettingStore.release(settings);
    }
}
