/*
 * Checks that the settings forms write into MidletMain's fields, that values are clamped or given
 * defaults as the forms save them, and that SettingsStore and SettingStore give the values back
 * after a restart. form() flattens the current Form into label=value lines, so a form can be
 * compared before a save and after a restart; switches() does the same for the eleven boolean
 * switches. The last tests work on the record formats directly: the notify record's rows, the font
 * record's fields, and the byte shift that SettingStore applies to each stored record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The Setting form with its font and notify forms, the quick-setting keys, and the settings
 * records. A restart is App.nextStart(): a new MidletMain in the same emulator, which loads the
 * record stores the stopped one saved, as LoadingScreen does on every start.
 */
public class SettingsTest {
    private App app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    /** Every item of the current form as "label=value" lines; a choice gives its chosen entries. */
    private String form() {
        // Only works while a Form is showing; every item has to be either a TextField or a Choice,
        // or the cast fails.
        Form f = (Form) app.current();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            s.append(item.getLabel()).append('=');
            // For a Choice, App.chosen gives the selected entries, so a multiple choice lists each
            // checked one.
            s.append(item instanceof TextField ? ((TextField) item).getString() : App.chosen((Choice) item)).append('\n');
        }
        return s.toString();
    }

    private void open(String command, Class<?> screen) throws Exception {
        app.command(command);
        app.waitFor(screen);
    }

    /**
     * Stops the running midlet first, so that its records are saved before the new start loads
     * them.
     */
    private void restart(Class<?> screen) throws Exception {
        app.stop();
        app = App.nextStart();
        app.waitFor(screen);
    }

    @Test
    public void settingFormIsSavedAndBackAfterARestart() throws Exception {
        app = App.loggedIn("alice", "alicepw");
        open("Setting", SettingsForm.class);
        app.field("Time Fixed").setString("07");
        // The date is taken before and after the alert, because the clock can cross into the next
        // minute between the two; the shown text has to match one of them.
        String before = DateFormatter.format(System.currentTimeMillis(), 7, 18);
        app.itemCommand("Time Fixed", "Check Date");
        String shown = app.waitFor(Alert.class).getString();
        String after = DateFormatter.format(System.currentTimeMillis(), 7, 18);
        assertTrue(shown, shown.equals("Current Date\n" + before) || shown.equals("Current Date\n" + after));
        open("OK", SettingsForm.class);
        // The field comes back as "7", so "07" was read as a number and written back.
        assertEquals("7", app.field("Time Fixed").getString());
        app.field("Yahoo GMT Fixed").setString("-3");
        app.field("Chat Max Message").setString("40");
        app.field("Conference Max Message").setString("60");
        ((ChoiceGroup) app.item("Keyboard Layout:")).setSelectedIndex(3, true);
        ((ChoiceGroup) app.item("System:")).setSelectedFlags(
                new boolean[] { true, false, true, false, true, true, true, true, false, false, true });
        String saved = form();
        open("Save", FriendListCanvas.class);

        restart(FriendListCanvas.class); // Auto Connect is now on, and the Yahoo server and port came back
        MidletMain m = app.midlet;
        // keyboardLayout is 3, the index chosen in the Keyboard Layout choice.
        assertEquals("7 -3 3 40 60", m.timeFixed + " " + m.gmtFixed + " " + m.keyboardLayout + " " + m.chatMaxMessage + " " + m.conferenceMaxMessage);
        open("Setting", SettingsForm.class);
        assertEquals(saved, form());
    }

    /** The switches in the Setting form's order, T or F. */
    private String switches() {
        MidletMain m = app.midlet;
        // The order matches the System choice, whose index 0 is Auto Connect and whose index 10 is
        // the light switch.
        boolean[] b = { m.autoLogin, m.showOffline, m.ignoreNonFriend, m.formatChat, m.clearChatOnClose, m.genericLight,
                m.genericInsertText, m.genericKeyboard, m.enableSound, m.enableVibrate, m.enableLED };
        StringBuilder s = new StringBuilder();
        for (boolean on : b) {
            s.append(on ? 'T' : 'F');
        }
        return s.toString();
    }

    @Test
    public void exitSavesTheOptionsWhenAsked() throws Exception {
        app = App.startAtLogin();
        app.midlet.chatMaxMessage = 44;
        app.midlet.exit(false, true);
        restart(LoginForm.class);
        assertEquals(44, app.midlet.chatMaxMessage);
    }

    @Test
    public void quickSettingKeysFlipOneSwitchEach() throws Exception {
        app = App.loggedIn("alice", "alicepw");
        app.key(Canvas.KEY_NUM2);
        // "FTFTFFFFTTF" is the default state: only showOffline, formatChat, enableSound and
        // enableVibrate are on.
        assertEquals("FTFTFFFFTTF", switches()); // not in quick mode: the key goes to the list
        // KEY_NUM1 turns quick mode on, after which each key below flips one switch.
        app.key(Canvas.KEY_NUM1);
        int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
                Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND };
        StringBuilder expected = new StringBuilder("FTFTFFFFTTF");
        for (int i = 0; i < keys.length; i++) {
            app.key(keys[i]);
            // Key i flips switch i: KEY_NUM2 flips autoLogin, KEY_STAR flips enableSound,
            // KEY_POUND flips enableLED.
            expected.setCharAt(i, expected.charAt(i) == 'T' ? 'F' : 'T');
            assertEquals("key " + i, expected.toString(), switches());
        }
        app.key(Canvas.KEY_NUM1);
        app.key(Canvas.KEY_NUM2);
        // KEY_NUM1 leaves quick mode again, so the KEY_NUM2 after it changes no switch and every
        // switch stays flipped.
        assertEquals("TFTFTTTTFFT", switches());
        open("Setting", SettingsForm.class);
        // The chosen entries are the T positions of "TFTFTTTTFFT": 0, 2, 4, 5, 6, 7 and 10, so the
        // form shows the switches as the keys left them.
        assertEquals("[Auto Connect, Ignore not Friend, Clear Chat On Close, Generic Light, Generic Insert Text, "
                + "Generic Keyboard, Light Enabled]", App.chosen((Choice) app.item("System:")).toString());
    }

    @Test
    public void fontFormValuesAreSavedWithTheSettings() throws Exception {
        app = App.startAtLogin();
        open("Setting", SettingsForm.class);
        open("Font Setting", FontSettingForm.class);
        ((ChoiceGroup) app.item("Format Mode")).setSelectedIndex(3, true);
        ((ChoiceGroup) app.item("Font Style")).setSelectedFlags(new boolean[] { true, false, true });
        ((ChoiceGroup) app.item("Font Name")).setSelectedIndex(3, true);
        ((TextField) ((Form) app.current()).get(3)).setString("Verdana");
        app.field("Font Size").setString("12");
        String chosen = form();
        open("OK", SettingsForm.class);
        open("Save", LoginForm.class);

        restart(LoginForm.class);
        FontSettings f = app.midlet.fontSettings;
        // The style flags come back as bold and underline, matching the flags {true, false, true},
        // and formatMode is the index chosen.
        assertEquals("Verdana 12 true false true 3", f.fontName + " " + f.fontSize + " " + f.bold + " " + f.italic + " "
                + f.underline + " " + f.formatMode);
        open("Setting", SettingsForm.class);
        open("Font Setting", FontSettingForm.class);
        assertEquals(chosen, form());
    }

    @Test
    public void aNewFontReachesEveryFriendOfEveryGroup() throws Exception {
        app = App.loggedIn("erin", "erinpw"); // Work: carol, dave; Friends: bob, alice, zed
        open("Setting", SettingsForm.class);
        open("Font Setting", FontSettingForm.class);
        app.field("Font Size").setString("12");
        open("OK", SettingsForm.class);
        for (String id : new String[] { "carol", "dave", "bob", "alice", "zed" }) {
            // Each buddy in both of erin's groups gets the new size as soon as OK is pressed, with
            // no save or restart.
            assertEquals(id, 12, app.midlet.service.roster.findBuddy(id).fontSize);
        }
    }

    @Test
    public void fontSizeIsClampedAndAnEmptyCustomNameIsArial() throws Exception {
        app = App.startAtLogin();
        open("Setting", SettingsForm.class);
        open("Font Setting", FontSettingForm.class);
        app.field("Font Size").setString("3");
        open("OK", SettingsForm.class);
        // A size of 3 is raised to 6, the lowest value kept.
        assertEquals(6, app.midlet.fontSettings.fontSize);
        open("Font Setting", FontSettingForm.class);
        app.field("Font Size").setString("45");
        ((ChoiceGroup) app.item("Font Name")).setSelectedIndex(3, true);
        ((TextField) ((Form) app.current()).get(3)).setString("");
        open("OK", SettingsForm.class);
        // 45 is lowered to 30, and a custom name left empty falls back to Arial.
        assertEquals("Arial 30", app.midlet.fontSettings.fontName + " " + app.midlet.fontSettings.fontSize);
    }

    @Test
    public void notifyFormsKeepTheirProfilesAfterARestart() throws Exception {
        app = App.startAtLogin();
        open("Setting", SettingsForm.class);
        open("Sound Settting", NotifySettingsForm.class);
        // The title is the command's label as it stands, spelling included.
        assertEquals("Sound Settting", app.current().getTitle());
        assertEquals("Friend Online=0\nFriend Offline=0\nChat Buzz=100\nChat Message=100\nConference Message=0\n"
                + "Notify Message=100\nNetwork Disconnect=100\n", form());
        app.field("Friend Online").setString("55");
        // Each notify form's Save writes to its own profile: Sound to soundSettings, Vibrate to
        // vibrateSettings, Light to ledSettings.
        open("Save", SettingsForm.class);
        open("Vibrate Settting", NotifySettingsForm.class);
        app.field("Chat Message").setString("1500");
        open("Save", SettingsForm.class);
        open("Light Settting", NotifySettingsForm.class);
        app.field("Friend Offline").setString("2500");
        open("Save", SettingsForm.class);
        open("Save", LoginForm.class);

        restart(LoginForm.class);
        MidletMain m = app.midlet;
        assertEquals("55 1500 2500", m.soundSettings.onlineLevel + " " + m.vibrateSettings.messageLevel + " "
                + m.ledSettings.offlineLevel);
        open("Setting", SettingsForm.class);
        open("Vibrate Settting", NotifySettingsForm.class);
        // Vibrate's own defaults differ from Sound's: 3000 for Chat Buzz and Network Disconnect,
        // and 0 for Notify Message.
        assertEquals("Friend Online=0\nFriend Offline=0\nChat Buzz=3000\nChat Message=1500\nConference Message=0\n"
                + "Notify Message=0\nNetwork Disconnect=3000\n", form());
    }

    @Test
    public void defaultSettingRefillsWhatAnEmptyStoreLoads() throws Exception {
        app = App.startAtLogin();
        open("Setting", SettingsForm.class);
        // Taken before any save, so it shows the values an empty store loads.
        String fresh = form(); // nothing saved yet: SettingsStore's defaults
        String[] fields = { "Yahoo Server", "Yahoo Port", "Time Fixed", "Yahoo GMT Fixed", "Chat Max Message",
                "Conference Max Message" };
        for (String f : fields) {
            app.field(f).setString("9");
        }
        ((ChoiceGroup) app.item("Keyboard Layout:")).setSelectedIndex(2, true);
        ((ChoiceGroup) app.item("System:")).setSelectedFlags(new boolean[11]);
        // Default Setting refills the form without saving and leaves the form showing.
        app.command("Default Setting");
        assertEquals(fresh, form());

        open("Vibrate Settting", NotifySettingsForm.class);
        String profile = form();
        app.field("Chat Buzz").setString("1");
        // The notify form's Default Setting goes back to its own profile's values, not to another
        // profile's.
        app.command("Default Setting");
        assertEquals(profile, form());
    }

    @Test
    public void notifyFormsClampWhatTheySave() throws Exception {
        app = App.startAtLogin();
        open("Setting", SettingsForm.class);
        open("Sound Settting", NotifySettingsForm.class);
        app.field("Friend Online").setString("999");
        app.field("Chat Buzz").setString("");
        open("Save", SettingsForm.class);
        open("Light Settting", NotifySettingsForm.class);
        app.field("Friend Online").setString("99999999");
        app.field("Chat Buzz").setString("-5");
        open("Save", SettingsForm.class);
        open("Vibrate Settting", NotifySettingsForm.class);
        app.field("Chat Buzz").setString("7");
        open("Cancel", SettingsForm.class);

        MidletMain m = app.midlet;
        // The int settings follow the form's order. The Sound profile clamps 999 to 100, and its
        // empty Chat Buzz gives 0.
        assertEquals("[100, 0, 0, 100, 0, 100, 100]", Arrays.toString(NotifySettings.getIntSettings(m.soundSettings)));
        // The Light profile allows up to 3600000 and turns -5 into 0.
        assertEquals("[3600000, 0, 0, 3000, 0, 0, 3000]", Arrays.toString(NotifySettings.getIntSettings(m.ledSettings)));
        // Cancel discards the typed 7, so buzzLevel keeps the Vibrate default of 3000.
        assertEquals(3000, m.vibrateSettings.buzzLevel);
    }

    @Test
    public void notifyRecordsFallBackRowByRow() {
        // Rows are split by '#' and each row is "level$sound"; the row "x$b" has no number, so
        // that row alone takes the Vibrate default of 3000 while the rows around it keep their own
        // levels.
        NotifySettings s = NotifySettings.fromString(4, "5$#1$/a.mid#x$b#2$c#3$d#4$e#6$f");
        assertEquals(1, s.profileIndex);
        assertEquals("Vibrate Settting", s.profileName);
        assertEquals("[0, 1, 3000, 2, 3, 4, 6]", Arrays.toString(NotifySettings.getIntSettings(s)));
        assertEquals("[null, /a.mid, b, c, d, e, f]", Arrays.toString(NotifySettings.getSoundFiles(s)));
        // Serializing, reading back and serializing again gives the same text, even though a
        // different first argument is passed to fromString.
        NotifySettings back = NotifySettings.fromString(1, NotifySettings.serialize(s));
        assertEquals(NotifySettings.serialize(s), NotifySettings.serialize(back));
        NotifySettings shortRecord = NotifySettings.fromString(0, "9$a#9$b");
        // With only two rows the whole record is ignored: every level and onlineSound are the
        // Sound profile's defaults, not only the missing rows.
        assertEquals("[0, 0, 100, 100, 0, 100, 100]", Arrays.toString(NotifySettings.getIntSettings(shortRecord)));
        assertEquals("/online.mid", shortRecord.onlineSound);
    }

    private static String describe(FontSettings f) {
        StringBuilder s = new StringBuilder(f.fontName + " " + f.fontSize + " " + f.bold + " " + f.italic + " "
                + f.underline + " " + f.formatMode + " " + f.fontColor.toHex());
        for (int i = 0; i < f.colorEffects.size(); i++) {
            s.append(i == 0 ? " " : ",").append(((RgbColor) f.colorEffects.elementAt(i)).toHex());
        }
        return s.toString();
    }

    @Test
    public void fontRecordKeepsItsColoursThroughTheStore() throws Exception {
        app = App.start();
        MidletMain m = app.midlet;
        FontSettings f = m.fontSettings;
        f.fontName = "Courier New";
        f.fontSize = 14;
        f.italic = true;
        f.formatMode = 4;
        f.fontColor = new RgbColor(255, 128, 0);
        f.colorEffects.removeAllElements();
        f.colorEffects.addElement(new RgbColor(1, 2, 3));
        f.colorEffects.addElement(new RgbColor(0, 0, 255));
        new SettingsStore(m).saveSettings();
        m.fontSettings = null;
        new SettingsStore(m).loadSettings();
        // Both the font colour and each colour effect come back in their saved order.
        assertEquals("Courier New 14 false true false 4 ff8000 010203,0000ff", describe(m.fontSettings));

        m.fontSettings.fontName = "A#B"; // a '#' shifts the eight fields: the whole record is ignored
        new SettingsStore(m).saveSettings();
        new SettingsStore(m).loadSettings();
        // The fallback is the default font: Arial, size 10, no style, mode 0, black text and three
        // default colour effects.
        assertEquals("Arial 10 false false false 0 000000 b40000,00b400,0000b4", describe(m.fontSettings));
    }

    @Test
    public void recordsAreStoredByteShiftedAndReadBack() throws Exception {
        app = App.start();
        SettingStore s = new SettingStore("tbstore");
        s.setString("Name", "a=b with a longer value");
        s.setInt("count", 7);
        s.setBoolean("on", true);
        s.save();

        RecordStore rs = RecordStore.openRecordStore("tbstore", false);
        byte[] raw = rs.getRecord(1);
        rs.closeRecordStore();
        byte[] plain = "name=a=b with a longer value".getBytes("US-ASCII");
        assertEquals(plain.length, raw.length);
        for (int j = 0; j < plain.length; j++) {
            // Byte j is stored minus length / (j % 10 + 1); with 28 bytes, byte 0 is shifted by
            // 28, byte 2 by 9 and byte 9 by 2, and byte 10 by 28 again.
            assertEquals("byte " + j, (byte) (plain[j] - plain.length / (j % 10 + 1)), raw[j]);
        }

        SettingStore back = new SettingStore("tbstore");
        back.load();
        // Keys are stored lower-cased and looked up the same way, so "NAME" finds "Name"; the
        // value keeps its own '=' because only the first one splits the record.
        assertEquals("a=b with a longer value", back.getString("NAME", null));
        assertEquals(7, back.getInt("count", 0));
        // A value that is not a number gives the default passed in.
        assertEquals(3, back.getInt("name", 3));
        assertEquals(true, back.getBoolean("on", false));
        // A value other than true reads as false rather than as the default.
        assertEquals(false, back.getBoolean("count", true));

        SettingStore fewer = new SettingStore("tbstore"); // fewer keys than records: the store is rewritten
        fewer.setInt("count", 8);
        fewer.save();
        back.load();
        // Saving a store that holds fewer keys than it has records replaces all of its records, so
        // "on" is gone.
        assertEquals("gone", back.getString("on", "gone"));
        assertEquals(8, back.getInt("count", 0));

        SettingStore.deleteAllStores();
        // The second call finds no store and must still return normally.
        SettingStore.deleteAllStores(); // the suite has no store left
        back.load();
        assertEquals(0, back.getInt("count", 0));
    }
}
