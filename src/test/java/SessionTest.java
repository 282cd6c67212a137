/*
 * Runs the app through a whole session against the test server and a peer, bob: the login form's
 * checks, refused and cancelled connections, presence, a message each way, a dropped server, log
 * off, exit and auto connect. Screens are reached by giving commands by label and waiting for the
 * expected screen class, and app.midlet.stage is checked at each step: 2 goes with the login form,
 * 3 with a connection in progress and 4 with the friend list. The last test drives SocketClient on
 * its own against a plain ServerSocket, with a handler that records every event it is given.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Test;

/** The session: connecting, refusal, cancel, presence, a message each way, loss, log off and exit. */
public class SessionTest {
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

    /** Setting: the server at this port, Auto Connect on or off; Save; then the ID and password. */
    private void pointAt(int port, boolean autoConnect) throws Exception {
        app.command("Setting");
        app.waitFor(SettingsForm.class);
        app.field("Yahoo Server").setString("127.0.0.1");
        app.field("Yahoo Port").setString(String.valueOf(port));
        ((ChoiceGroup) app.item("System:")).setSelectedIndex(0, autoConnect);
        app.command("Save");
        app.waitFor(LoginForm.class);
        // Save returns to the login form, so the ID and password are set there for the Connect
        // that follows.
        app.field("Yahoo ID").setString("alice");
        app.field("Yahoo Password").setString("alicepw");
    }

    /** Waits for the connection screen to offer Reconnect and Close, and gives its message. */
    private String reconnectOrClose() throws Exception {
        App.waitUntil("Reconnect/Close", () -> app.current() instanceof MessageCanvas
                && app.labels().equals(Arrays.asList("Reconnect", "Close")));
        // Reads the canvas's message field by name, since the test has no other way to read the
        // text it shows.
        return (String) App.get(MessageCanvas.instance, "message");
    }

    @Test
    public void emptyIdOrPasswordIsAlerted() throws Exception {
        app = App.startAtLogin();
        app.field("Yahoo ID").setString("alice");
        app.command("Connect");
        // With a password missing, Connect shows an alert and does not start a connection.
        assertEquals("Please enter Yahoo ID and Password!", app.waitFor(Alert.class).getString());
        app.command("OK");
        app.waitFor(LoginForm.class);
        app.field("Yahoo ID").setString("");
        app.field("Yahoo Password").setString("alicepw");
        app.command("Connect");
        app.waitFor(Alert.class);
        // An empty ID is refused the same way, and the stage stays at the login form's 2.
        assertEquals(2, app.midlet.stage);
    }

    @Test
    public void wrongPasswordIsRefusedAndReconnectAndCloseWork() throws Exception {
        app = App.startAtLogin();
        app.login("alice", "wrong");
        assertEquals("Wrong Yahoo ID or Password", reconnectOrClose());
        assertEquals(2, app.midlet.stage);

        // Reconnect has to build a new SocketClient, which this comparison of references checks.
        SocketClient refused = app.midlet.service.socket;
        app.command("Reconnect");
        assertTrue(app.midlet.service.socket != refused);
        assertEquals("Wrong Yahoo ID or Password", reconnectOrClose());
        app.command("Close");
        app.waitFor(LoginForm.class);
        assertEquals(2, app.midlet.stage);
    }

    @Test
    public void cancelWhileConnectingShowsTheLoginForm() throws Exception {
        // Port 0 picks a free port; the socket listens but never accepts or answers, so the login
        // stays stuck at the connecting stage until it is cancelled.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            app = App.startAtLogin();
            pointAt(silent.getLocalPort(), false);
            app.command("Connect");
            app.waitFor(MessageCanvas.class);
            assertEquals(Arrays.asList("Cancel"), app.labels());
            assertEquals(3, app.midlet.stage);
            // While connecting, tab 0 holds the connection screen.
            assertEquals("FrmConnection", app.midlet.tabs.getTab(0).screen);
            app.command("Cancel");
            app.waitFor(LoginForm.class);
            assertEquals(2, app.midlet.stage);
            // Cancel also removes the connection tab, so its key is no longer found.
            assertEquals(-1, app.midlet.tabs.indexOfTab("system-connection", false));
        } finally {
            silent.close();
        }
    }

    @Test
    public void friendsShowTheirPresence() throws Exception {
        bob = Peer.login("bob", "bobpw");
        app = App.loggedIn("alice", "alicepw");
        final ChatContact contact = app.midlet.service.roster.findBuddy("bob");
        // Priority 1 is the value seen while bob is logged in, and 3 is the value seen after his
        // peer closes.
        App.waitUntil("bob available", () -> contact.priority == 1);
        bob.close();
        App.waitUntil("bob offline", () -> contact.priority == 3);
    }

    @Test
    public void aMessageGoesEachWay() throws Exception {
        bob = Peer.login("bob", "bobpw");
        app = App.loggedIn("alice", "alicepw");
        app.midlet.service.sendInvite("bob", "hi bob");
        // bob's packet 6 carries the text in field "14".
        assertEquals("hi bob", bob.next(6).get("14"));
        bob.send(6, "1", "bob", "5", "alice", "14", "hi alice");
        // Index 0 is taken by another tab, so bob's chat tab must appear at an index above 0.
        App.waitUntil("bob's chat tab", () -> app.midlet.tabs.indexOfTab("chat-bob", false) > 0);
        // After bob's single message his contact reports a size of one.
        assertEquals(1, app.midlet.service.roster.findBuddy("bob").getSize());
    }

    @Test
    public void theServerGoingAwayShowsTheReasonWithReconnectAndClose() throws Exception {
        app = App.loggedIn("alice", "alicepw");
        App.freshServer(); // drops every connection and listens on another port
        assertEquals("Connection closed", reconnectOrClose());
        assertEquals(2, app.midlet.stage);
        // Losing the connection removes the friend tab and releases the friend list canvas as well
        // as returning to stage 2.
        assertEquals(-1, app.midlet.tabs.indexOfTab("system-friend", false));
        assertNull(FriendListCanvas.instance);

        SocketClient lost = app.midlet.service.socket;
        app.command("Reconnect"); // to the old port, where nothing listens now
        assertTrue(app.midlet.service.socket != lost);
        // This time there is no server to close the link, so the message comes from the failed
        // connect and only its prefix is fixed.
        assertTrue(reconnectOrClose().startsWith("Error connect "));
        assertEquals(2, app.midlet.stage);
    }

    @Test
    public void logOffAsksFirstThenTellsTheServer() throws Exception {
        bob = Peer.login("bob", "bobpw");
        app = App.loggedIn("alice", "alicepw");
        app.command("Log Off");
        app.waitFor(MessageCanvas.class);
        assertEquals(Arrays.asList("Yes", "No"), app.labels());
        // No leaves the session open and goes back to the friend list at stage 4.
        app.command("No");
        app.waitFor(FriendListCanvas.class);
        assertEquals(4, app.midlet.stage);

        app.command("Log Off");
        app.waitFor(MessageCanvas.class);
        app.command("Yes");
        app.waitFor(LoginForm.class);
        assertEquals(2, app.midlet.stage);
        // The peer learns of the log off through a packet 2 that carries alice's ID in field "7".
        assertEquals("alice", bob.next(2).get("7"));
    }

    @Test
    public void closeOnTheLoginFormExitsKeepingTheId() throws Exception {
        app = App.startAtLogin();
        // The leading space, the capitals and the "@Yahoo.com" part are gone when the form comes
        // back, which leaves "alice".
        app.field("Yahoo ID").setString(" Alice@Yahoo.com");
        app.field("Yahoo Password").setString("alicepw");
        app.command("Close");
        // Close on the login form destroys the midlet; the password typed on the form is shown
        // again after the next start.
        assertEquals(Boolean.TRUE, App.get(app.midlet, "destroyed"));

        app = App.nextStart();
        app.waitFor(LoginForm.class);
        assertEquals("alice", app.field("Yahoo ID").getString());
        assertEquals("alicepw", app.field("Yahoo Password").getString());
    }

    @Test
    public void autoConnectLogsInAtStart() throws Exception {
        app = App.startAtLogin();
        pointAt(App.port(), true);
        app.command("Connect"); // keeps the ID and password
        app.waitFor(FriendListCanvas.class);
        app.stop();

        app = App.nextStart();
        app.waitFor(FriendListCanvas.class);
        // With Auto Connect on and an ID and password kept, the next start goes straight to the
        // friend list without a Connect.
        assertEquals(4, app.midlet.stage);
    }

    @Test
    public void socketReadsExactlyAndReportsOnlyTheFirstClose() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final Vector events = new Vector();
        SocketClient client = new SocketClient(new Handler() {
            // Records every event as "event value"; the return value is not checked.
            public int handle(String list, String event, String value) {
                events.addElement(event + " " + value);
                return 0;
            }
        });
        // open() reports success with true once the socket is connected, before the server side
        // has accepted it.
        assertTrue(client.open("127.0.0.1", server.getLocalPort()));
        Socket s = server.accept();
        s.getOutputStream().write(new byte[] { 1, 2, 3 });
        s.close();
        server.close();

        // A zero-length read returns an empty array at once rather than waiting.
        assertEquals(0, client.receive(0).length);
        // receive(n) returns exactly n bytes, here the three the server wrote before closing.
        assertArrayEquals(new byte[] { 1, 2, 3 }, client.receive(3));
        // Once the peer has closed and no bytes are left, a read returns null.
        assertNull(client.receive(1));
        // Sending null adds nothing to the outgoing queue.
        client.send(null);
        assertTrue(SocketClient.getQueue(client).isEmpty());

        SocketClient.closeWith(client, "Error", "first");
        SocketClient.closeWith(client, "Close", "again");
        client.send(new byte[1]);
        // Only the first close reaches the handler; the second close and the send after it leave
        // no event and no queued data.
        assertEquals(Arrays.asList("Error first"), events);
        assertTrue(SocketClient.getQueue(client).isEmpty());
    }
}
