/*
 * Tests the multi-tap editor: its letter cycling and commit timeout, the # key's mode cycle,
 * delete and repeat, the length limit, and the symbol picker. It also tests the input box's Reset
 * and Cancel, reached through the app's screens. Keys go through tap, which presses and releases
 * each one on whatever canvas is current. Most editor tests use editor() to put a bare editor on
 * screen after login. The # key steps lower, upper, digits and back to lower:
 * '2','#','3','#','4','0','#','5' gives "aD40j", and the final UP turns j into J.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Text entry: the multi-tap editor of Generic Keyboard, its symbol picker, and the input box. */
public class TextEntryTest {
    private App app;
    private MultiTapTextCanvas editor;

    @After
    public void stop() {
        // editor is set only by editor(), so in the other tests this call gets null.
        MultiTapTextCanvas.shutdown(editor);
        if (app != null) {
            app.stop();
        }
    }

    /** Presses and releases each key on the current canvas; a negative number is a game action. */
    private void tap(int... keys) throws Exception {
        // keyReleased is protected in Canvas, so it is reached by reflection and opened with
        // setAccessible.
        Method release = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        release.setAccessible(true);
        for (int k : keys) {
            // The current canvas is fetched again for every key, since a key such as '0' switches
            // to the symbol picker.
            Canvas c = (Canvas) app.current();
            // A character key is its own key code ('2' is 50). A negative value is turned back
            // into a game action: RIGHT is -Canvas.RIGHT, -5, so getKeyCode(5) gives this device's
            // code.
            int code = k < 0 ? c.getKeyCode(-k) : k;
            app.key(code);
            release.invoke(c, code);
        }
    }

    private static final int FIRE = -Canvas.FIRE, RIGHT = -Canvas.RIGHT, UP = -Canvas.UP, DOWN = -Canvas.DOWN;

    /** A bare editor on screen, as the composer and the input box show it. */
    private MultiTapTextCanvas editor() throws Exception {
        app = App.startAtLogin();
        // 1024 is the limit that aFullTextTakesNoMoreLetters fills exactly.
        editor = new MultiTapTextCanvas(app.midlet, 1024);
        app.midlet.setCanvas(editor);
        return app.waitFor(MultiTapTextCanvas.class);
    }

    @Test
    public void genericKeyboardTypesANewChatIdWithLettersModesDeleteAndASymbol() throws Exception {
        app = App.loggedIn("alice", "alicepw");
        app.command("Setting");
        app.waitFor(SettingsForm.class);
        ((ChoiceGroup) app.item("System:")).setSelectedIndex(7, true);
        app.command("Save");
        app.waitFor(FriendListCanvas.class);
        app.command("New Private Chat");
        MultiTapTextCanvas ed = app.waitFor(MultiTapTextCanvas.class);

        // Trace: '#' gives upper, '2','2' gives B; '#','#' passes digits back to lower, and "o"
        // and "b" follow; '#','#' reaches digits, so '7' is a digit.
        tap('#', '2', '2', '#', '#', '6', '6', '6', '2', '2', '#', '#', '7');
        assertEquals("Bob7", ed.getText());
        // FIRE deletes the 7, and '#' moves from digits back to lower before '0' opens the picker.
        tap(FIRE, '#');
        assertEquals("Bob", ed.getText());
        tap('0');
        SymbolPicker picker = app.waitFor(SymbolPicker.class);
        picker.serviceRepaints();
        tap(RIGHT);
        picker.serviceRepaints();
        tap(FIRE);
        app.waitFor(MultiTapTextCanvas.class);
        assertEquals("Bob.", ed.getText());

        app.command("OK");
        app.waitFor(ChatCanvas.class);
        // The typed "Bob." is looked up lowercased as "bob.".
        assertNotNull(app.midlet.service.roster.findEntry(":::Not Friend::", "bob."));
    }

    @Test
    public void theInputBoxResetsToItsTextAndCancelLeavesAllAsItWas() throws Exception {
        app = App.loggedIn("alice", "alicepw");
        FriendListCanvas.instance.listView.selectItem(0);
        app.command("Rename Group");
        app.waitFor(TextBox.class);
        assertEquals("Friends", ((TextBox) app.current()).getString());
        app.typeText("Pals");
        app.command("Reset");
        assertEquals("Friends", ((TextBox) app.current()).getString());
        app.typeText("Pals");
        app.command("Cancel");
        app.waitFor(FriendListCanvas.class);
        // Cancel leaves the first item's label exactly as it was before the rename.
        assertEquals("Friends#", FriendListCanvas.instance.listView.getItem(0).label);
    }

    @Test
    public void aKeyCyclesItsLettersUntilAnotherKeyOrTheTimeoutCommitsIt() throws Exception {
        final MultiTapTextCanvas ed = editor();
        // Five presses of '2' run a, b, c, 2 and back to a; '3' then commits the a and leaves d
        // pending, which getText already shows.
        tap('2', '2', '2', '2', '2', '3');
        assertEquals("a wraps after 2", "ad", ed.getText());
        // pendingKey equals -100000000 once the timeout has committed the letter. A later '3' then
        // starts a new d rather than cycling to e.
        App.waitUntil("the pending d to be committed", () -> (Integer) App.get(ed, "pendingKey") == -100000000);
        tap('3');
        assertEquals("add", ed.getText());
    }

    @Test
    public void poundStepsThroughTheModesAndUpAndDownSetTheCaseOfThePendingLetter() throws Exception {
        MultiTapTextCanvas ed = editor();
        tap('2', '#', '3', '#', '4', '0', '#', '5', UP, '#', '6', DOWN);
        assertEquals("aD40Jm", ed.getText());
    }

    @Test
    public void deleteTakesTheLetterBeforeTheCursorAndRightRepeatsTheLast() throws Exception {
        MultiTapTextCanvas ed = editor();
        // The first RIGHT only commits the pending d, and FIRE deletes it. In the next step, RIGHT
        // commits g and the second RIGHT repeats it.
        tap('2', '3', RIGHT, FIRE);
        assertEquals("a", ed.getText());
        tap('4', RIGHT, RIGHT);
        assertEquals("agg", ed.getText());
    }

    @Test
    public void aFullTextTakesNoMoreLetters() throws Exception {
        MultiTapTextCanvas ed = editor();
        char[] full = new char[1024];
        java.util.Arrays.fill(full, 'x');
        ed.appendText(new String(full));
        tap('2');
        assertEquals(new String(full), ed.getText());
        ed.paint(new ComposeTest.Recorder()); // the caret stays within the text
    }

    @Test
    public void holdingDeleteClearsTheTextAndTheEditorGoesOnCommittingLetters() throws Exception {
        final MultiTapTextCanvas ed = editor();
        tap('2', '3');
        // gameKey presses FIRE without releasing it, so the delete is held and clears all of "ad".
        app.gameKey(Canvas.FIRE); // held, not released
        App.waitUntil("the text cleared", () -> ed.getText().length() == 0);
        tap('2');
        App.waitUntil("the pending a to be committed", () -> (Integer) App.get(ed, "pendingKey") == -100000000);
        assertEquals("a", ed.getText());
    }

    @Test
    public void theSymbolPickerCommitsThePendingLetterAndCancelInsertsNothing() throws Exception {
        MultiTapTextCanvas ed = editor();
        tap('2', '0');
        app.waitFor(SymbolPicker.class);
        app.command("Cancel");
        app.waitFor(MultiTapTextCanvas.class);
        tap('2');
        // "aa" rather than "b" shows that opening the picker committed the first a, so the later
        // '2' began a new letter.
        assertEquals("aa", ed.getText());
    }
}
