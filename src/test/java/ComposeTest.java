/*
 * Drives the chat composer and the screens it opens, with alice logged in and bob online, and
 * checks the text built, the packets bob receives and what the screens show or draw. Recorder
 * paints a screen on an offscreen image and keeps each string and image drawn, so tests can check
 * the drawing itself. Some tests call buildFormattedText, layoutMarkup or the picker screens
 * directly to see the markup or state that a setting produces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** The chat composer: emoticons, the font setting with its colour picker, preview and recent. */
public class ComposeTest {
    private App app;
    private Peer bob;

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
        if (bob != null) {
            bob.close();
        }
    }

    /** A device Graphics on an offscreen image that also notes the strings and images drawn. */
    static class Recorder extends J2SEDisplayGraphics {
        /**
         * Each holds one entry per draw call, in the order drawn.
         */
        Vector strings = new Vector();
        Vector images = new Vector();

        Recorder() {
            // Each Recorder draws on its own fresh 240 by 320 image, clipped to its full size.
            super(area(), null);
        }

        private static Graphics2D area() {
            Graphics2D g = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
            g.setClip(0, 0, 240, 320);
            return g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.addElement(s);
            // The string is noted first and still drawn, so painting goes on as it would on plain
            // device graphics.
            super.drawString(s, x, y, anchor);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            images.addElement(image);
            super.drawImage(image, x, y, anchor);
        }
    }

    /** Bob online, alice logged in, in bob's chat with the composer open. */
    private void composingToBob() throws Exception {
        bob = Peer.login("bob", "bobpw");
        app = App.loggedIn("alice", "alicepw");
        // Uses ChatTest's helper to select bob in the friend list and open his chat.
        ChatTest.openBobsChat(app);
        app.command("Chat");
        app.waitFor(TextBox.class);
    }

    private String editor() {
        return ((TextBox) app.current()).getString();
    }

    private void send(String text) throws Exception {
        app.typeText(text);
        app.command("Send");
        // Reads bob's packet for this line, so a later bob.next(6) sees the following message. The
        // composer is then opened again for the next send.
        bob.next(6);
        app.waitFor(ChatCanvas.class);
        app.command("Chat");
        app.waitFor(TextBox.class);
    }

    @Test
    public void anEmoticonGoesInAsItsCodeAndShowsAsItsImage() throws Exception {
        composingToBob();
        app.typeText("hi");
        app.command("Emoticon");
        app.waitFor(EmoticonPicker.class);
        // FIRE on the picker inserts its first emoticon's code after a space, so "hi" becomes "hi
        // :)".
        app.gameKey(Canvas.FIRE);
        app.waitFor(TextBox.class);
        assertEquals("hi :)", editor());
        app.command("Send");
        assertEquals("hi :)", bob.next(6).get("14"));
        app.waitFor(ChatCanvas.class);
        // The chat row shows the code as image 0 in text form, and painting the screen draws
        // smiley image 0.
        assertEquals("*>hi [0]\n", app.text());

        Recorder g = new Recorder();
        ((ChatCanvas) app.current()).paint(g);
        assertTrue(g.images.contains(app.midlet.smileys.getImage(0)));
    }

    @Test
    public void withNoEmoticonsThePageKeysStayOnTheFirstPage() throws Exception {
        app = App.startAtLogin();
        // With no emoticons, the page keys 1 and # must leave the page at 0, and FIRE has nothing
        // to insert.
        app.midlet.smileys.smileyCount = 0;
        final StringBuffer exits = new StringBuffer();
        EmoticonPicker.show(new Handler() {
            public int handle(String frame, String event, String result) {
                exits.append(result).append(';');
                return 1;
            }
        });
        EmoticonPicker picker = app.waitFor(EmoticonPicker.class);
        app.key(Canvas.KEY_NUM1);
        app.key(Canvas.KEY_POUND);
        assertEquals(0, App.get(picker, "page"));
        app.gameKey(Canvas.FIRE); // nothing to insert
        app.command("Cancel");
        // Cancel calls the handler once with an empty result, so the log holds just ";".
        assertEquals(";", exits.toString());
        EmoticonPicker.release(); // as the composer does on the picker's exit
    }

    @Test
    public void theChatsOwnFontSettingTakesAColourFromThePicker() throws Exception {
        composingToBob();
        app.command("Font Setting");
        app.waitFor(FontSettingForm.class);
        ((ChoiceGroup) app.item("Format Mode")).setSelectedIndex(1, true);
        app.itemCommand("Font Color", "Edit Color");
        app.waitFor(ColorPickerCanvas.class);
        // Starting from 0,0,0, two RIGHTs raise the first channel to 2, DOWN moves to the next
        // channel and one RIGHT raises it to 1, giving 2,1,0.
        app.gameKey(Canvas.RIGHT);
        app.gameKey(Canvas.RIGHT);
        app.gameKey(Canvas.DOWN);
        app.gameKey(Canvas.RIGHT);
        app.command("OK");
        app.waitFor(FontSettingForm.class);
        assertEquals("2,1,0 (#020100)", ((ChoiceGroup) app.item("Font Color")).getString(0));
        app.command("OK");
        app.waitFor(TextBox.class);
        ChatContact c = app.midlet.service.roster.findBuddy("bob");
        assertEquals("020100", c.fontColor.toHex());
        assertEquals(1, c.formatMode);
    }

    @Test
    public void previewShowsTheFormattedMessageAndRecentGivesOneBack() throws Exception {
        composingToBob();
        send("first");
        send("second");
        ChatContact c = app.midlet.service.roster.findBuddy("bob");
        c.formatMode = 1;
        c.bold = true;
        // Set on the contact directly: the preview builds its row from these settings.
        c.fontColor = new RgbColor(255, 0, 0);
        app.typeText("draft");
        app.command("Preview");
        app.waitFor(PreviewCanvas.class);
        assertEquals("Preview", App.get(app.current(), "title"));
        Vector row = RowBlock.rowAt(((TextEntryList) App.get(app.current(), "list")).getItem(0).data, 0).items;
        assertEquals("red, bold", "[C255, Narial, S10, B1, Tdraft, B0, S10, G-1]", row.toString());
        app.command("Close");
        app.waitFor(TextBox.class);
        // Closing the preview leaves the draft in the editor.
        assertEquals("draft", editor());

        app.command("Recent");
        app.waitFor(PreviewCanvas.class);
        // Recent lists the sent lines oldest first with the newest selected. UP selects "first",
        // and OK puts it back in the editor.
        assertEquals("first\n*second\n", app.text());
        app.gameKey(Canvas.UP);
        app.command("OK");
        app.waitFor(TextBox.class);
        assertEquals("first", editor());
    }

    @Test
    public void closingRecentGoesBackToTheCustomKeyboard() throws Exception {
        composingToBob();
        send("first");
        // After the flag is set, the menus are rebuilt and the screens refreshed, so Chat now
        // opens a MultiTapTextCanvas. Closing Recent must return there, not to a TextBox.
        app.midlet.genericKeyboard = true;
        MidletMain.updateMenus();
        app.midlet.refreshScreens(true);
        app.waitFor(ChatCanvas.class);
        app.command("Chat");
        app.waitFor(MultiTapTextCanvas.class);
        app.command("Recent");
        app.waitFor(PreviewCanvas.class);
        app.command("Close");
        app.waitFor(MultiTapTextCanvas.class);
    }

    @Test
    public void recentKeepsTheLastTwentyWithoutRepeats() throws Exception {
        composingToBob();
        // m0 to m21 are 22 lines, and sending m5 again moves it to the newest end instead of
        // adding a repeat. Keeping twenty then drops m0 and m1, which leaves m2, m3, m4, m6 at the
        // front and m21, m5 at the end.
        for (int i = 0; i < 22; i++) {
            send("m" + i);
        }
        send("m5");
        app.command("Recent");
        app.waitFor(PreviewCanvas.class);
        String shown = app.text();
        assertTrue(shown, shown.startsWith("m2\nm3\nm4\nm6\n"));
        assertTrue(shown, shown.endsWith("m21\n*m5\n"));
        assertEquals(20, shown.split("\n").length);
    }

    @Test
    public void formatModesWrapTheTextAndAutoChangeTakesTheNextColourEachTime() throws Exception {
        composingToBob();
        ChatContact c = app.midlet.service.roster.findBuddy("bob");
        app.typeText("x");
        String tail = "<font face=\"Arial\" size=\"10\">x</font>";
        c.formatMode = 2;
        // Mode 2 wraps the font tag in one ALT tag listing the three effect colours. Mode 4
        // instead puts one colour in front on each call and cycles, so the fourth call is back to
        // the first. Italic wraps the text in an escape pair.
        assertEquals("<ALT #b40000,#00b400,#0000b4>" + tail + "</ALT>", ChatComposer.instance.buildFormattedText());
        c.formatMode = 4;
        c.italic = true;
        String italic = "<font face=\"Arial\" size=\"10\">\u001b[2mx\u001b[x2m</font>";
        assertEquals("\u001b[#b40000m" + italic, ChatComposer.instance.buildFormattedText());
        assertEquals("\u001b[#00b400m" + italic, ChatComposer.instance.buildFormattedText());
        assertEquals("\u001b[#0000b4m" + italic, ChatComposer.instance.buildFormattedText());
        assertEquals("\u001b[#b40000m" + italic, ChatComposer.instance.buildFormattedText());
    }

    @Test
    public void keywordsBecomeTheirImagesInAnyCaseLongestCodeFirst() throws Exception {
        app = App.startAtLogin();
        // Each code becomes an M item with its image number, ":))" is matched before the shorter
        // ":)", and <b> becomes B1 and B0 around its text.
        RowBlock b = app.midlet.parser.layoutMarkup("Hi :-SS :)) :) #?1?# <b>x</b>");
        assertEquals(1, b.rows.size());
        assertEquals("[THi , M29, T , M16, T , M0, T , M88, T , B1, Tx, B0]", RowBlock.rowAt(b, 0).items.toString());
        b = app.midlet.parser.layoutMarkup("<3 <b>x</b>"); // not a tag, then a tag
        assertEquals("[T<3 , B1, Tx, B0]", RowBlock.rowAt(b, 0).items.toString());
    }

    @Test
    public void thePickerKeepsEachChannelWithinItsRangeAndCancelChangesNothing() throws Exception {
        composingToBob();
        app.command("Font Setting");
        app.waitFor(FontSettingForm.class);
        app.itemCommand("Font Color", "Edit Color");
        ColorPickerCanvas picker = app.waitFor(ColorPickerCanvas.class);
        app.gameKey(Canvas.LEFT);
        app.gameKey(Canvas.UP);
        // keyRepeated is protected in Canvas and is invoked by reflection. LEFT leaves the first
        // channel at 0 and UP moves to the last channel, which the forty RIGHT repeats drive up to
        // 255 and no further.
        Method repeat = Canvas.class.getDeclaredMethod("keyRepeated", int.class);
        repeat.setAccessible(true);
        for (int i = 0; i < 40; i++) {
            repeat.invoke(picker, picker.getKeyCode(Canvas.RIGHT));
        }
        app.gameKey(Canvas.FIRE);
        app.waitFor(FontSettingForm.class);
        assertEquals("0,0,255 (#0000ff)", ((ChoiceGroup) app.item("Font Color")).getString(0));

        // Add Color followed by Cancel in the picker leaves the effect list at its three colours.
        app.itemCommand("Color Effect", "Add Color");
        app.waitFor(ColorPickerCanvas.class);
        app.command("Cancel");
        app.waitFor(FontSettingForm.class);
        assertEquals(3, ((ChoiceGroup) app.item("Color Effect")).size());
    }

    @Test
    public void savingTheSettingsRebuildsTheComposersCommands() throws Exception {
        composingToBob();
        app.command("Close");
        app.waitFor(ChatCanvas.class);
        app.gameKey(Canvas.LEFT);
        app.waitFor(FriendListCanvas.class);
        app.command("Setting");
        app.waitFor(SettingsForm.class);
        // Save rebuilds the composer's commands. The composer opened afterwards must list each
        // command once, in this order.
        app.command("Save");
        app.waitFor(FriendListCanvas.class);
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ChatCanvas.class);
        app.command("Chat");
        app.waitFor(TextBox.class);
        assertEquals("[Send, Emoticon, Recent, Preview, Font Setting, Close]", app.labels().toString());
    }

    @Test
    public void aMessageScreenDrawsEveryLineOfItsText() throws Exception {
        app = App.startAtLogin();
        // The three lines of text wrap to three entries in the canvas's lines list.
        MessageCanvas.show(app.midlet, 1, "Note", "one\ntwo\nthree");
        Recorder g = new Recorder();
        MessageCanvas canvas = app.waitFor(MessageCanvas.class);
        // the host's own paint wraps the text too; drawing while it wraps would see part of it
        App.waitUntil("the text wrapped", () -> ((Vector) App.get(canvas, "lines")).size() == 3);
        canvas.paint(g);
        // The title is drawn first, then one string for each wrapped line.
        assertEquals("[Note, one, two, three]", g.strings.toString());
    }
}
