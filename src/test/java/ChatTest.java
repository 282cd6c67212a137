/*
 * Drives the app, logged in as alice, against a peer session for bob through commands, key presses
 * and packets sent from bob. It checks the chat screen's rows, the chat tabs and the roster entry
 * kept for bob. Replies and screen changes are polled with App.waitUntil, not read at once. stop()
 * closes whichever sessions a test opened after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Private chats through the friend list, the chat screen and its tab, against the peer bob. */
public class ChatTest {
    private App app;
    private Peer bob;

    @After
    public void stop() throws Exception {
        // Either may still be null if a test failed before creating it, or, as in the last test,
        // set them up in another order.
        if (app != null) {
            app.stop();
        }
        if (bob != null) {
            bob.close();
        }
    }

    private void loggedInWithBob() throws Exception {
        // bob logs in before alice; linesArrivingTogetherShowInTheirOrder reverses this order to
        // watch his status lines arrive.
        bob = Peer.login("bob", "bobpw");
        app = App.loggedIn("alice", "alicepw");
    }

    private ChatContact contact(String name) {
        return app.midlet.service.roster.findBuddy(name);
    }

    private Tab tab(String key) {
        // When no tab has the key, indexOfTab gives -1 and the tests expect this to come back as
        // null, as their assertNull checks show.
        return app.midlet.tabs.getTab(app.midlet.tabs.indexOfTab(key, false));
    }

    private void fromBob(String text) throws Exception {
        // Uses the packet type and text field under which bob receives alice's own lines in
        // chatsWithAFriendBothWays.
        bob.send(6, "1", "bob", "5", "alice", "14", text);
    }

    private void waitForLines(final ChatContact c, final int n) throws Exception {
        // Waits for exactly n stored lines; a count that passes n does not end the wait.
        App.waitUntil(n + " chat lines", () -> c.getSize() == n);
    }

    /** Waits until the chat screen's rows read as the pattern says. */
    private void waitForScreen(final String pattern) throws Exception {
        try {
            App.waitUntil("the chat rows", () -> app.text().matches(pattern));
        } catch (AssertionError e) {
            assertEquals(pattern, app.text());
        }
    }

    private Tab waitForTab(final String key) throws Exception {
        App.waitUntil("the tab " + key, () -> tab(key) != null);
        return tab(key);
    }

    /** Picks bob's row in the friend list once he shows online there, and chooses Chat. */
    static void openBobsChat(final App app) throws Exception {
        // Each poll selects bob's row again and ends only once his roster priority is also 1.
        // Choose Chat then acts on that selected row.
        App.waitUntil("bob online in the list", () -> {
            TextEntryList rows = FriendListCanvas.instance.listView;
            for (int i = 0; i < rows.getSize(); i++) {
                MessageData row = rows.getItem(i);
                // Rows are matched by their full label, and null rows are skipped.
                if (row != null && row.label.equals("Friends#bob")) {
                    rows.selectItem(i);
                    return app.midlet.service.roster.findBuddy("bob").priority == 1;
                }
            }
            return false;
        });
        app.command("Chat");
        app.waitFor(ChatCanvas.class);
    }

    @Test
    public void chatsWithAFriendBothWays() throws Exception {
        loggedInWithBob();
        openBobsChat(app);
        // Opening the chat also selects its tab.
        assertEquals(app.midlet.tabs.indexOfTab("chat-bob", false), app.midlet.tabs.getSelectedIndex());

        app.command("Chat");
        app.waitFor(TextBox.class);
        // Opening the composer sends bob a TYPING notice before any text is sent.
        assertEquals("TYPING", bob.next(75).get("49"));
        app.typeText("hi bob");
        app.command("Send");
        assertEquals("hi bob", bob.next(6).get("14"));
        app.waitFor(ChatCanvas.class);
        app.command("Buzz");
        assertEquals("<ding>", bob.next(6).get("14"));

        final ChatContact c = contact("bob");
        // bob's own TYPING notice must set lastSeenTime on his contact, which the next line waits
        // for.
        bob.send(75, "4", "bob", "5", "alice", "49", "TYPING", "13", "1");
        App.waitUntil("bob's typing notice", () -> c.lastSeenTime > 0);
        fromBob("hello alice");
        // Expected rows: alice's two lines, the buzz shown as Buzzz, then bob's line with a
        // [hh:mm] stamp. The leading * marks the selected row, here the newest.
        waitForScreen(">hi bob\n>Buzzz\n\\*>\\[\\d\\d:\\d\\d\\] hello alice\n");

        // Clear empties both the screen and the contact's stored lines. Close then removes the
        // chat tab and returns to the friend list.
        app.command("Clear");
        assertEquals("", app.text());
        assertEquals(0, c.getSize());
        app.command("Close");
        app.waitFor(FriendListCanvas.class);
        assertNull(tab("chat-bob"));
    }

    @Test
    public void unreadChatIsMarkedOnItsTabUntilViewed() throws Exception {
        loggedInWithBob();
        fromBob("are you there?");
        // A line that arrives while the friend list shows opens bob's tab in state 2, stays on the
        // list and flags pendingRefresh. Viewing the chat drops the state to 1 and clears the
        // flag.
        assertEquals(2, waitForTab("chat-bob").state);
        assertTrue(app.current() instanceof FriendListCanvas);
        assertTrue(contact("bob").pendingRefresh);

        // RIGHT moves from the friend list to the next tab, here bob's chat.
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ChatCanvas.class);
        assertEquals(1, tab("chat-bob").state);
        assertFalse(contact("bob").pendingRefresh);
    }

    @Test
    public void newPrivateChatOpensAnyIdAndTheAllChatCommandsReachEveryChat() throws Exception {
        loggedInWithBob();
        // This is set before the chat exists, so carol's new contact copies this font name.
        app.midlet.fontSettings.fontName = "Courier New";
        app.command("New Private Chat");
        app.waitFor(TextBox.class);
        // The id is typed with a capital, but the contact and tab keys use it in lower case.
        app.typeText("Carol");
        app.command("OK");
        app.waitFor(ChatCanvas.class);
        ChatContact carol = contact("carol");
        assertSame(carol, tab("chat-carol").data);
        // A contact from outside the roster gets this alias, and its chat offers Add Friend.
        assertEquals(":::Not Friend::", carol.alias);
        assertTrue(app.labels().contains("Add Friend"));
        assertEquals("a new entry takes the user's font", "Courier New", carol.fontName);
        assertEquals("and leaves the user's own unchanged", "Courier New", app.midlet.fontSettings.fontName);

        fromBob("one");
        waitForTab("chat-bob");
        app.gameKey(Canvas.LEFT);
        app.waitFor(FriendListCanvas.class);
        // Clear All Chat empties every chat and resets bob's unread tab to state 1 without leaving
        // the friend list. Close All Chat then removes both chat tabs.
        app.command("Clear All Chat");
        assertEquals(0, contact("bob").getSize());
        assertEquals(1, tab("chat-bob").state);
        assertTrue(app.current() instanceof FriendListCanvas);
        app.command("Close All Chat");
        assertNull(tab("chat-bob"));
        assertNull(tab("chat-carol"));
        assertTrue(app.current() instanceof FriendListCanvas);
    }

    @Test
    public void aBuzzIsKnownInAnyLetterCaseButOnlyAlone() throws Exception {
        loggedInWithBob();
        openBobsChat(app);
        // A buzz in mixed case still shows as Buzzz; one with a character after it stays as plain
        // text.
        fromBob("<DiNg>");
        fromBob("<ding>!");
        waitForScreen(">\\[.....\\] Buzzz\n\\*>\\[.....\\] <ding>!\n");
    }

    @Test
    public void chatMaxMessageKeepsTheNewestLines() throws Exception {
        loggedInWithBob();
        // Limits each chat to two lines, so the oldest line is dropped when the third arrives.
        app.midlet.chatMaxMessage = 2;
        openBobsChat(app);
        fromBob("one");
        fromBob("two");
        fromBob("three");
        waitForScreen(">\\[.....\\] two\n\\*>\\[.....\\] three\n");
        assertEquals(2, contact("bob").getSize());
    }

    @Test
    public void trimmingTheHistoryKeepsTheSelectedLine() throws Exception {
        loggedInWithBob();
        app.midlet.chatMaxMessage = 3;
        // All five arrive before the chat is opened. With a limit of 3, only three, four and five
        // remain.
        for (String line : new String[] { "one", "two", "three", "four", "five" }) {
            fromBob(line);
        }
        App.waitUntil("five lines", () -> contact("bob") != null && contact("bob").totalIn == 5);
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ChatCanvas.class);
        waitForScreen(">\\[.....\\] three\n>\\[.....\\] four\n\\*>\\[.....\\] five\n"); // the newest
        Canvas chat = (Canvas) app.current();
        app.gameKey(Canvas.UP);
        // keyReleased is protected in Canvas, so the test calls it by reflection to end the UP
        // press at once.
        java.lang.reflect.Method release = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        release.setAccessible(true);
        release.invoke(chat, chat.getKeyCode(Canvas.UP)); // before it repeats
        fromBob("six");
        // When six arrives, three is trimmed, yet the selection stays on four instead of moving to
        // the newest line.
        waitForScreen("\\*>\\[.....\\] four\n>\\[.....\\] five\n>\\[.....\\] six\n"); // a line read back
    }

    @Test
    public void typingMarkShowsOnTheRowUntilItIsTwentyMinutesOld() throws Exception {
        loggedInWithBob();
        BuddyList roster = app.midlet.service.roster;
        ChatContact c = contact("bob");
        // With muted set and a fresh lastSeenTime, the row shows one mark; adding pendingRefresh
        // changes it. Before expiry, expireNotices leaves muted set and returns false.
        c.muted = true;
        c.lastSeenTime = System.currentTimeMillis();
        assertEquals("#?6?#bob", roster.formatEntry(c));
        c.pendingRefresh = true;
        assertEquals("#?8?#bob", roster.formatEntry(c));
        assertFalse(roster.expireNotices());
        assertTrue(c.muted);
        // 1200001 ms is one millisecond past twenty minutes. expireNotices then clears muted and
        // returns true; a second call finds nothing left to clear and returns false.
        c.lastSeenTime -= 1200001L;
        assertTrue(roster.expireNotices());
        assertFalse(c.muted);
        assertTrue("the row shows the unread icon again", RowBlock.rowAt(c.data, 0).items.contains("M94"));
        assertFalse(roster.expireNotices());
    }

    @Test
    public void closingKeepsOrClearsTheHistoryAsClearChatOnCloseSays() throws Exception {
        loggedInWithBob();
        openBobsChat(app);
        fromBob("one");
        waitForLines(contact("bob"), 1);
        app.command("Close");
        app.waitFor(FriendListCanvas.class);
        // By default Close keeps the history. With clearChatOnClose set, the same Close empties
        // it.
        assertEquals(1, contact("bob").getSize());
        app.midlet.clearChatOnClose = true;
        openBobsChat(app);
        app.command("Close");
        app.waitFor(FriendListCanvas.class);
        assertEquals(0, contact("bob").getSize());
    }

    @Test
    public void linesArrivingTogetherShowInTheirOrder() throws Exception {
        // alice opens bob's chat before he logs in, so his status change arrives as two lines
        // together, which must show in the order they came.
        app = App.loggedIn("alice", "alicepw");
        app.command("New Private Chat");
        app.waitFor(TextBox.class);
        app.typeText("bob");
        app.command("OK");
        app.waitFor(ChatCanvas.class);
        bob = Peer.login("bob", "bobpw");
        waitForScreen("\\*\\* Online\n\\*\\*\\* Available\n");
    }
}
