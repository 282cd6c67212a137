/*
 * Runs a logged-in app as alice against a fresh server, with a second account, bob, sending raw
 * packets that open tabs. The tests check that LEFT and RIGHT step through the tabs and wrap at
 * both ends, and that a tap inside a cell selects that tab once. They also check that closing the
 * last tab shows the one before it, and that after a dropped connection the first tab becomes the
 * connection screen while chat tabs stay. Each test waits for its tabs with waitForTabs before
 * acting, since they appear only after the packets arrive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The tab strip over the main canvases: LEFT/RIGHT and taps open the chosen tab's screen. */
public class TabTest {
    private static final int CELL = 14; // a cell is as wide as the 12-pixel strip plus 2
    private App app;
    private Peer bob;

    @Before
    public void start() throws Exception {
        App.freshServer();
        // bob logs in before alice, so he is already online to send the packets each test starts
        // with.
        bob = Peer.login("bob", "bobpw");
        app = App.loggedIn("alice", "alicepw");
    }

    @After
    public void stop() throws Exception {
        app.stop();
        bob.close();
    }

    private Tab tab(int i) {
        return app.midlet.tabs.getTab(i);
    }

    private void waitForTabs(final int count) throws Exception {
        // Tabs are indexed from 0, so count tabs exist once tab(count - 1) is non-null;
        // waitForTabs(2) polls tab(1), the first tab after the friend list.
        App.waitUntil(count + " tabs", () -> tab(count - 1) != null);
    }

    @Test
    public void keysAndTapsMoveBetweenFriendListChatConferenceAndNotice() throws Exception {
        // Service 6 from bob to alice is relayed as a message, which opens a chat tab at index 1.
        bob.send(6, "1", "bob", "5", "alice", "14", "hi");
        waitForTabs(2);
        // Service 24 invites alice to the conference Lounge; it shows up as a notice tab at index
        // 2.
        bob.send(24, "1", "bob", "50", "bob", "57", "Lounge", "52", "alice", "13", "0");
        waitForTabs(3);
        assertEquals(2, tab(1).state); // chat, new
        assertEquals(4, tab(2).state); // notice, new

        // RIGHT from the friend list opens the chat tab; once it is shown its state drops from 2
        // to 1.
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ChatCanvas.class);
        assertEquals(1, tab(1).state);
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ContactRequestCanvas.class);
        app.command("Join"); // the notice goes, the conference tab takes its place
        // Both halves are needed: index 2 must hold the conference screen and no tab 3 may exist,
        // so the notice was replaced rather than a tab added.
        App.waitUntil("the conference tab", () -> "FrmConference".equals(tab(2).screen) && tab(3) == null);
        app.waitFor(ConferenceScreen.class);
        Peer carol = Peer.login("carol", "carolpw");
        // carol adding alice reaches her as a contact request, which becomes the fourth tab.
        carol.send(131, "1", "carol", "7", "alice", "65", "Friends", "14", "add me");
        waitForTabs(4);
        carol.close();

        app.gameKey(Canvas.RIGHT);
        app.waitFor(ContactRequestCanvas.class);
        app.gameKey(Canvas.RIGHT); // wraps to the friend list
        app.waitFor(FriendListCanvas.class);
        app.gameKey(Canvas.LEFT); // and back round to the last tab
        app.waitFor(ContactRequestCanvas.class);
        // A one-element array lets the anonymous Resolver count its calls, because a local it
        // captures must be final.
        final int[] selected = new int[1];
        app.midlet.tabs.logger.addCallback(new Resolver() {
            public int resolve(String name, int value) {
                selected[0]++;
                return 0;
            }
        });
        // x = 17, y = 5 falls in the second cell (x 14 to 27), the chat tab, so the callback must
        // run exactly once.
        app.tap(CELL + 3, 5);
        app.waitFor(ChatCanvas.class);
        assertEquals("one tap selects once", 1, selected[0]);
        // x = 31 falls in the third cell (x 28 to 41), the conference tab.
        app.tap(2 * CELL + 3, 5);
        app.waitFor(ConferenceScreen.class);
        assertEquals(5, tab(2).state);

        app.gameKey(Canvas.RIGHT);
        app.waitFor(ContactRequestCanvas.class);
        app.command("Close"); // the last tab goes; the one before it is shown
        app.waitFor(ConferenceScreen.class);
        assertEquals(2, app.midlet.tabs.getSelectedIndex());
        assertNull(tab(3));
    }

    @Test
    public void afterADisconnectTheConnectionTabAndChatTabsRemain() throws Exception {
        bob.send(6, "1", "bob", "5", "alice", "14", "hi");
        waitForTabs(2);
        App.freshServer(); // drops every connection
        App.waitUntil("the connection tab", () -> "FrmConnection".equals(tab(0).screen));
        app.waitFor(MessageCanvas.class);
        assertEquals("FrmChat", tab(1).screen);
        assertNull(tab(2));

        // Both keys still move between the connection tab and the chat tab after the disconnect.
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ChatCanvas.class);
        app.gameKey(Canvas.LEFT);
        app.waitFor(MessageCanvas.class);
    }

    @Test
    public void tapsOutsideTheCellsLeaveTheTabAlone() throws Exception {
        bob.send(6, "1", "bob", "5", "alice", "14", "hi");
        waitForTabs(2);
        // With two tabs the cells cover x 0 to 27, so x = 31 hits no cell.
        app.tap(2 * CELL + 3, 5); // beyond the last cell
        // x = 17 is inside the second cell, but y = 12 is the first row below a strip of rows 0 to
        // 11.
        app.tap(CELL + 3, 12); // just below the strip
        assertEquals(0, app.midlet.tabs.getSelectedIndex());
        assertSame(FriendListCanvas.instance, app.current());
    }
}
