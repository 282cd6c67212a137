import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/**
 * The friend list as erin sees it (Friends: bob, alice, zed; Work: carol, dave), and the own
 * status as a buddy sees it.
 */
public class FriendListTest {
    private static final String ALL = "Friends:\n[92]bob - Busy\n[90]alice\n[90]zed\nWork:\n[88]carol - Reading\n[90]dave\n"
            + ":::Not Friend:::\n";
    private App app;
    private Peer bob, carol;

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
        for (Peer p : new Peer[] { bob, carol }) {
            if (p != null) {
                p.close();
            }
        }
    }

    /** bob busy and carol with a custom message are online when erin logs in. */
    private void erinWithBobAndCarolOnline() throws Exception {
        bob = Peer.login("bob", "bobpw");
        bob.send(198, "10", "2", "47", "1");
        carol = Peer.login("carol", "carolpw");
        carol.send(198, "10", "99", "19", "Reading", "47", "");
        app = App.loggedIn("erin", "erinpw");
        app.waitForText("*" + ALL);
    }

    private String selected() {
        FriendListCanvas f = FriendListCanvas.instance;
        return f.listView.getItem(f.listView.getSelectedIndex()).label;
    }

    /** Types keys on the list and waits for the multi-tap search to settle on a row. */
    private void find(String row, int... keys) throws Exception {
        for (int k : keys) {
            app.key(k);
        }
        App.waitUntil(row, () -> row.equals(selected()));
    }

    private void showOffline(boolean on) throws Exception {
        app.command("Setting");
        app.waitFor(SettingsForm.class);
        ((ChoiceGroup) app.item("System:")).setSelectedIndex(1, on);
        app.command("Save");
        app.waitFor(FriendListCanvas.class);
    }

    @Test
    public void showsGroupsPresenceAndFindsRowsAndInfoPages() throws Exception {
        erinWithBobAndCarolOnline();

        showOffline(false);
        app.waitForText("*Friends:\n[92]bob - Busy\nWork:\n[88]carol - Reading\n:::Not Friend:::\n");
        showOffline(true);
        app.waitForText("*" + ALL);

        find("Work#dave", Canvas.KEY_NUM3); // d
        find(":::Not Friend::#", Canvas.KEY_POUND);
        find("Friends#", Canvas.KEY_STAR);
        find("Work#", Canvas.KEY_NUM0); // the middle of 8 rows
        find("Friends#bob", Canvas.KEY_NUM2, Canvas.KEY_NUM2); // b

        app.command("Info Friend");
        app.waitFor(InfoScreen.class);
        assertTrue(app.text(), app.text().startsWith("*[92]bob - Busy\n"));
        app.command("Close");
        app.waitFor(FriendListCanvas.class);
        app.command("Info User");
        app.waitFor(InfoScreen.class);
        assertTrue(app.text(), app.text().startsWith("*erin\nerin Using Qorvel"));
        assertTrue(app.text(), app.text().contains("Group: 2\nFriend: 5\nOnline: 1\nMobile: 0\nIdle: 0\nBusy: 1\nOffline: 3\n"));
    }

    @Test
    public void rowsFollowEachPresenceChange() throws Exception {
        erinWithBobAndCarolOnline();
        bob.send(198, "10", "999");
        app.waitForText("*" + ALL.replace("[92]bob - Busy", "[91]bob - Idle"));
        bob.send(198, "10", "99", "19", "Meeting", "47", "1"); // busy with a custom message
        app.waitForText("*" + ALL.replace("[92]bob - Busy", "[92]bob - Meeting"));
        bob.send(197, "13", "2"); // invisible: offline, the text goes
        app.waitForText("*" + ALL.replace("[92]bob - Busy", "[90]bob"));
        bob.send(197, "13", "1");
        app.waitForText("*" + ALL.replace("[92]bob - Busy", "[92]bob - Meeting"));
    }

    @Test
    public void searchCyclesLettersAndWrapsAround() throws Exception {
        erinWithBobAndCarolOnline();
        find("Work#", Canvas.KEY_NUM9); // w matches the group row
        find("Friends#zed", Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9); // w x y z
        find("Friends#alice", Canvas.KEY_NUM2); // a: nothing below zed, so from the top
    }

    @Test
    public void quickModeKeysFlipSettingsInsteadOfMoving() throws Exception {
        erinWithBobAndCarolOnline();
        find("Work#", Canvas.KEY_NUM0);
        boolean sound = app.midlet.enableSound;

        app.key(Canvas.KEY_NUM1); // quick setting mode
        app.key(Canvas.KEY_STAR);
        app.key(Canvas.KEY_NUM3);
        assertEquals(!sound, app.midlet.enableSound);
        assertFalse(app.midlet.showOffline);
        // the row index is kept, so the selection now falls on the last row
        app.waitForText("Friends:\n[92]bob - Busy\nWork:\n[88]carol - Reading\n*:::Not Friend:::\n");

        app.key(Canvas.KEY_NUM1); // back to the list
        find("Friends#", Canvas.KEY_STAR);
        assertEquals(!sound, app.midlet.enableSound);
    }

    @Test
    public void strangersStayListedWhenOfflineRowsAreHidden() throws Exception {
        erinWithBobAndCarolOnline();
        app.command("New Private Chat");
        app.waitFor(TextBox.class);
        app.typeText("Zoe");
        app.command("OK");
        app.waitFor(ChatCanvas.class);
        app.tap(3, 5); // the friend list's tab
        app.waitFor(FriendListCanvas.class);
        showOffline(false);
        app.waitForText("*Friends:\n[92]bob - Busy\nWork:\n[88]carol - Reading\n:::Not Friend:::\n[90]zoe\n");
    }

    /** Skips the buddy's packets up to the next 198 with this status code. */
    private static Peer.Packet status(Peer peer, String code) throws Exception {
        Peer.Packet p;
        do {
            p = peer.next(198);
        } while (!code.equals(p.get("10")));
        return p;
    }

    @Test
    public void eachStatusFromTheLoginFormAndTheFriendListReachesTheBuddy() throws Exception {
        bob = Peer.login("bob", "bobpw");
        app = App.startAtLogin();
        app.command("Status");
        app.waitFor(StatusScreen.class);
        app.field("Custom Message").setString("At lunch");
        ChoiceGroup busy = (ChoiceGroup) ((StatusScreen) app.current()).get(1);
        busy.setSelectedIndex(0, true);
        app.command("OK");
        app.waitFor(LoginForm.class);
        app.login("alice", "alicepw");
        app.waitFor(FriendListCanvas.class);
        Peer.Packet p = status(bob, "99");
        assertEquals("At lunch", p.get("19"));
        assertEquals("1", p.get("47"));

        String[] codes = { "99", "0", "12", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        for (int i = 1; i < codes.length; i++) {
            app.command("Status");
            ChoiceGroup choice = (ChoiceGroup) app.waitFor(StatusScreen.class).get(2);
            assertEquals(i - 1, choice.getSelectedIndex()); // the status now in force
            choice.setSelectedIndex(i, true);
            app.command("OK");
            app.waitFor(FriendListCanvas.class);
            if (i == 2) {
                assertEquals("alice", bob.next(2).get("7")); // invisible
            } else {
                p = status(bob, codes[i]);
                // the Busy box, still ticked, counts only with the custom message; Busy itself is busy
                assertEquals(choice.getString(i), codes[i].equals("2") ? "1" : "", p.get("47"));
            }
        }
    }
}
