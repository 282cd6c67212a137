/*
 * Drives the app logged in as alice against peers who send her contact requests, and checks each
 * answer by reading the reply packets that the peer receives. asks() counts the tabs before the
 * peer sends, so the notice is expected at the first free index, and then taps it open; reason()
 * starts a rejection. Each test gets a fresh server, and the @After step stops the app and closes
 * whichever peers were logged in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Contact requests that reach alice as a notice, and the New Email page at login. */
public class RequestTest {
    private App app;
    /**
     * Left null in a test that does not log a peer in, so stop() checks each one.
     */
    private Peer carol, dave, erin;

    @Before
    public void fresh() throws Exception {
        App.freshServer();
    }

    @After
    public void stop() throws Exception {
        // A test can fail before app is set, so stop() checks it for null.
        if (app != null) {
            app.stop();
        }
        for (Peer p : new Peer[] { carol, dave, erin }) {
            if (p != null) {
                p.close();
            }
        }
    }

    private Tab tab(int i) {
        return app.midlet.tabs.getTab(i);
    }

    /** The peer (re)asks to add alice; the notice comes as the last tab, which is opened. */
    private void asks(Peer peer, String id) throws Exception {
        // Finds the first empty tab index; with tabs 0 to 2 present, last is 3.
        int count = 0;
        while (tab(count) != null) {
            count++;
        }
        final int last = count;
        peer.send(132, "1", id, "7", "alice", "65", "Friends"); // so that the server passes it on
        peer.send(131, "1", id, "7", "alice", "65", "Friends", "14", "add me");
        App.waitUntil("the notice", () -> tab(last) != null);
        assertEquals(4, tab(last).state); // new
        // Tabs are 14 pixels wide, so this taps 3 pixels into tab last: for last = 2 it taps x =
        // 31.
        app.tap(last * 14 + 3, 5);
        app.waitFor(ContactRequestCanvas.class);
        // The body starts with "*From: " and the requester's ID, then the request's message, each
        // on its own line.
        assertEquals("*From: " + id + "\nadd me\n", app.text());
    }

    private void reason(String text) throws Exception {
        app.command("Reject");
        TextBox box = app.waitFor(TextBox.class);
        // The reject command opens a TextBox that already holds a default reason, and typeText is
        // given the reason to enter.
        assertEquals("No Thanks !", box.getString());
        app.typeText(text);
    }

    @Test
    public void approvesRejectsIgnoresAndAddsRequesters() throws Exception {
        carol = Peer.login("carol", "carolpw");
        dave = Peer.login("dave", "davepw");
        erin = Peer.login("erin", "erinpw");
        app = App.loggedIn("alice", "alicepw");

        asks(carol, "carol");
        reason("busy now");
        app.command("OK");
        // A rejection answers with field "13" set to "2" and the typed reason in field "14".
        Peer.Packet answer = carol.next(214);
        assertEquals("2", answer.get("13"));
        assertEquals("busy now", answer.get("14"));

        asks(dave, "dave");
        app.command("Approve");
        // Approving sends "1" in field "13" and no reason.
        assertEquals("1", dave.next(214).get("13"));

        asks(erin, "erin");
        app.command("Ignore");
        // Ignoring sends the same "2" as a rejection; only the roster's ignoredNames tells it
        // apart.
        assertEquals("2", erin.next(214).get("13"));
        App.waitUntil("erin ignored", () -> app.midlet.service.roster.ignoredNames.contains("erin"));

        asks(carol, "carol");
        app.command("Private Message");
        app.waitFor(ChatCanvas.class);
        // Private Message opens a chat for the requester and selects its tab, keyed "chat-" plus
        // the ID.
        assertEquals("chat-carol", tab(app.midlet.tabs.getSelectedIndex()).key);
        app.tap(2 * 14 + 3, 5); // back to the notice
        app.waitFor(ContactRequestCanvas.class);
        app.command("Approve and Add");
        app.waitFor(AddFriendForm.class);
        // Approve and Add opens the add form with the requester's ID already filled in.
        assertEquals("carol", app.field("Friend ID").getString());
        app.command("Add");
        // Carol receives two packets: first the approval, then alice's own request, which carries
        // "alice" in field "4" and has no field "13".
        assertEquals("1", carol.next(214).get("13"));
        Peer.Packet request = carol.next(214);
        assertEquals("alice", request.get("4"));
        assertNull(request.get("13"));
        // The notice was at index 2 and the chat was added at 3; once the answered notice is
        // removed the chat moves down, so index 3 is empty.
        App.waitUntil("the request's notice to go", () -> tab(3) == null);
        assertEquals("chat-carol", tab(2).key);
        app.waitFor(javax.microedition.lcdui.Canvas.class); // the form may still be showing
        app.tap(17, 5); // what ignoring erin gave
        app.waitFor(ContactRequestCanvas.class);
        // After the ignore, erin's notice stays at tab 1 and shows her ID with "Ignored" in place
        // of the request text.
        assertEquals("*erin\nIgnored\n", app.text());
    }

    @Test
    public void cancellingTheReasonKeepsTheRequestOpen() throws Exception {
        carol = Peer.login("carol", "carolpw");
        app = App.loggedIn("alice", "alicepw");
        asks(carol, "carol");
        reason("later");
        // Cancelling the reason box returns to the request screen with nothing sent, so the
        // request can still be approved.
        app.command("Cancel");
        app.waitFor(ContactRequestCanvas.class);
        app.command("Approve");
        assertEquals("1", carol.next(214).get("13")); // nothing was sent before it
    }

    @Test
    public void showsNewEmailAtLogin() throws Exception {
        app = App.loggedIn("dave", "davepw");
        // Dave's account yields a mail notice at tab 1 soon after login, opened with the same
        // 14-pixel tab arithmetic (1 * 14 + 3 = 17).
        App.waitUntil("the mail notice", () -> tab(1) != null);
        app.tap(17, 5);
        app.waitFor(ContactRequestCanvas.class);
        assertEquals("New Email", ((ContactRequestCanvas) app.current()).frame.text);
        assertTrue(app.text(), app.text().startsWith("*Count: 3\n"));
        // A mail notice offers only Close, not the request commands.
        assertEquals("[Close]", app.labels().toString());
    }
}
