/*
 * Drives alice's friend-list screens against a fresh server, with bob and carol logged in as
 * separate peers, and checks both the rendered list text and the packets those peers receive. Each
 * test starts from the state set up in start(): alice logged in, with only bob under Friends. The
 * helpers each run one menu flow and wait for the next screen before returning, so the steps of a
 * test stay in order. Where a server reply cannot be produced through a peer, the test builds the
 * reply with YmMessageReader and passes it to the roster directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Add, remove, move, stealth, ignore and rename from alice's friend list (Friends: bob). */
public class ContactsTest {
    /**
     * Stays null if App.loggedIn throws, which is why stop() checks it before stopping.
     */
    private App app;
    private Peer bob, carol;

    @Before
    public void start() throws Exception {
        App.freshServer();
        bob = Peer.login("bob", "bobpw");
        carol = Peer.login("carol", "carolpw");
        app = App.loggedIn("alice", "alicepw");
        // waitForText blocks until the list shows exactly this text; the leading asterisk marks
        // the selected row, as later expectations show it moving.
        app.waitForText("*Friends:\n[88]bob\n:::Not Friend:::\n");
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
        bob.close();
        carol.close();
    }

    /**
     * Row labels join group and buddy with '#', and a group's own row is "Group#". If no row
     * matches, the failure message includes the whole screen text.
     */
    private void select(String label) throws Exception {
        FriendListCanvas f = app.waitFor(FriendListCanvas.class);
        for (int i = 0; i < f.listView.getSize(); i++) {
            if (f.listView.getItem(i).label.equals(label)) {
                f.listView.selectItem(i);
                return;
            }
        }
        throw new AssertionError(label + " is not in\n" + app.text());
    }

    /**
     * The caller must know the current form's layout, because an item at this index that is not a
     * ChoiceGroup fails the cast.
     */
    private ChoiceGroup choice(int index) {
        return (ChoiceGroup) ((javax.microedition.lcdui.Form) app.current()).get(index);
    }

    /**
     * Adds a friend into a newly named group by choosing the last entry of Available Group before
     * filling New Group. It then waits for the list to return so the next step sees the updated
     * list.
     */
    private void addFriend(String id, String newGroup) throws Exception {
        app.command("Add Friend");
        app.waitFor(AddFriendForm.class);
        app.field("Friend ID").setString(id);
        app.field("Message").setString("hi " + id);
        ChoiceGroup groups = (ChoiceGroup) app.item("Available Group");
        groups.setSelectedIndex(groups.size() - 1, true); // "New Group"
        app.field("New Group").setString(newGroup);
        app.command("Add");
        app.waitFor(FriendListCanvas.class);
    }

    /**
     * Sets the stealth choice to 0 or 1. The assertion requires the form to open showing the
     * opposite value, so two calls in a row with the same choice fail.
     */
    private void stealth(String row, int choice) throws Exception {
        select(row);
        app.command("Stealth Friend");
        app.waitFor(StealthFriendForm.class);
        assertEquals(1 - choice, choice(1).getSelectedIndex()); // as the friend's flag stands
        choice(1).setSelectedIndex(choice, true);
        app.command("OK");
    }

    /**
     * With add set, types name into the ignore screen's text box; otherwise it removes the entry
     * that starts selected. It does not wait for a result, so callers read the outcome through
     * notice(1).
     */
    private void ignore(boolean add, String name) throws Exception {
        app.waitFor(FriendListCanvas.class);
        app.command("Ignore Friend");
        app.waitFor(IgnoreScreen.class);
        if (add) {
            app.command("Add");
            app.waitFor(TextBox.class);
            app.typeText(name);
            app.command("OK");
        } else {
            app.command("Remove"); // the selected, first, name
        }
    }

    /** Opens a notice's tab from the friend list and returns the notice's text. */
    private String notice(final int tab) throws Exception {
        app.waitFor(FriendListCanvas.class);
        // The tab is polled because it appears asynchronously. The tap lands at x = tab * 14 + 3,
        // so tab 1 gives (17, 5) and tab 0 gives (3, 5), the spot tapped elsewhere to return to
        // the list.
        App.waitUntil("notice tab " + tab, () -> app.midlet.tabs.getTab(tab) != null);
        app.tap(tab * 14 + 3, 5);
        app.waitFor(ContactRequestCanvas.class);
        return app.text();
    }

    /**
     * The rename box must open holding the group's current name, and the method returns once the
     * list is shown again.
     */
    private void rename(String group, String name) throws Exception {
        select(group + "#");
        app.command("Rename Group");
        assertEquals(group, app.waitFor(TextBox.class).getString());
        app.typeText(name);
        app.command("OK");
        app.waitFor(FriendListCanvas.class);
    }

    @Test
    public void addsRemovesMovesStealthsIgnoresAndRenames() throws Exception {
        // One long flow in which each step starts from the list the previous step left.
        addFriend("carol", "Work");
        app.waitForText("*Friends:\n[88]bob\nWork:\n[90]carol - Add Pending\n:::Not Friend:::\n");
        // carol's peer must receive the request, with alice in field 4 and the message typed by
        // addFriend in field 14.
        Peer.Packet request = carol.next(214);
        assertEquals("alice", request.get("4"));
        assertEquals("hi carol", request.get("14"));

        select("Friends#bob");
        app.command("Move Friend");
        app.waitFor(MoveFriendForm.class);
        MoveFriendForm.show(FriendListCanvas.instance, "bob", "Friends"); // shown again, as after a drop
        // The form shown again must still hold exactly four items, with the target-group choice at
        // index 2.
        assertEquals(4, ((javax.microedition.lcdui.Form) app.current()).size());
        choice(2).setSelectedIndex(0, true); // Work
        app.command("Move");
        // bob now follows carol under Work, and the selection has moved to carol's row.
        app.waitForText("Work:\n*[90]carol - Add Pending\n[88]bob\n:::Not Friend:::\n");

        // Stealth on and then off must each send bob a packet naming alice in field 7 (service 2,
        // then 198), and the roster's blocked flag must follow.
        stealth("Work#bob", 1);
        assertEquals("alice", bob.next(2).get("7"));
        // The flag is polled because it changes asynchronously with the packet bob received.
        App.waitUntil("bob stealthed", () -> app.midlet.service.roster.findBuddy("bob").blocked);
        stealth("Work#bob", 0);
        assertEquals("alice", bob.next(198).get("7"));
        App.waitUntil("bob seeing alice", () -> !app.midlet.service.roster.findBuddy("bob").blocked);

        // Each ignore change produces a notice on tab 1, which is closed before the next step. The
        // removal takes dave, the only ignored name.
        ignore(true, "dave");
        assertEquals("*dave\nIgnored\n", notice(1));
        app.command("Close");
        ignore(false, null);
        assertEquals("*dave\nNot Ignored\n", notice(1));
        app.command("Close");

        // After the rename both members stay, and the remove form must show Team as the group, so
        // the new name has reached that form.
        rename("Work", "Team");
        app.waitForText("*Team:\n[90]carol - Add Pending\n[88]bob\n:::Not Friend:::\n");
        select("Team#bob");
        app.command("Remove Friend");
        app.waitFor(RemoveFriendForm.class);
        assertEquals("Team", app.field("Group").getString());
        app.command("Remove");
        // With bob gone, the selection falls to the Not Friend row.
        app.waitForText("Team:\n[90]carol - Add Pending\n*:::Not Friend:::\n");
    }

    @Test
    public void approvalClearsThePendingMarkAndIsShown() throws Exception {
        addFriend("carol", "Work");
        // Drains alice's add request so that carol's reply comes after it.
        carol.next(214);
        // Field 13 set to 1 clears carol's Add Pending mark, keeps her in Work and produces an
        // Approved notice.
        carol.send(214, "1", "carol", "5", "alice", "13", "1");
        app.waitForText("*Friends:\n[88]bob\nWork:\n[88]carol\n:::Not Friend:::\n");
        assertEquals("*From: carol\nApproved\n", notice(1));
    }

    @Test
    public void aRejectionDropsThePendingFriendAndARefusedRenameKeepsTheName() throws Exception {
        addFriend("carol", "Work");
        carol.next(214);
        // Field 13 set to 2, with a reason in field 14, produces a Rejected notice that carries
        // the reason.
        carol.send(214, "1", "carol", "5", "alice", "13", "2", "14", "no");
        assertEquals("*From: carol\nRejected\nno\n", notice(1));
        // Tapping tab 0 returns to the list, where carol and the Work group no longer appear.
        app.tap(3, 5);
        app.waitForText("*Friends:\n[88]bob\n:::Not Friend:::\n");

        // a refusal (66=3: no such group) cannot be provoked through the stand-in: feed it
        YmMessageReader answer = new YmMessageReader(null, "YMSG");
        // The answer is alternating keys and values, each followed by HelpTexts.encodedC.
        // handleRename must return false and leave bob's alias as Friends.
        Dictionary.parse(answer.textDecoder, "66" + HelpTexts.encodedC + "3" + HelpTexts.encodedC + "67" + HelpTexts.encodedC
                + "Friends" + HelpTexts.encodedC + "65" + HelpTexts.encodedC + "Pals" + HelpTexts.encodedC);
        assertFalse(app.midlet.service.roster.handleRename(answer));
        assertEquals("Friends", app.midlet.service.roster.findBuddy("bob").alias);
    }

    @Test
    public void ignoringAFriendOrTwiceIsRefusedAndShown() throws Exception {
        // bob is already a friend, so ignoring him is refused. dave's first ignore succeeds and
        // the second is refused, leaving one ignored name.
        ignore(true, "bob");
        assertEquals("*bob\nAlready in Friend List\n", notice(1));
        app.command("Close");
        ignore(true, "dave");
        notice(1);
        app.command("Close");
        ignore(true, "dave");
        assertEquals("*dave\nAlready Ignored\n", notice(1));
        assertEquals(1, app.midlet.service.roster.ignoredNames.size());

        // "not ignored" (3) cannot be provoked through the stand-in: feed the answer itself
        BuddyList roster = app.midlet.service.roster;
        YmMessageReader answer = new YmMessageReader(null, "YMSG");
        Dictionary.parse(answer.textDecoder, "0" + HelpTexts.encodedC + "dave" + HelpTexts.encodedC + "13" + HelpTexts.encodedC
                + "2" + HelpTexts.encodedC + "66" + HelpTexts.encodedC + "3" + HelpTexts.encodedC);
        // beginIgnore runs before the hand-built answer is fed in. The answer is recorded as the
        // second entry of ignoreResults and does not grow ignoredNames.
        roster.beginIgnore();
        assertTrue(roster.handleIgnoreResult(answer));
        assertEquals("Not Currently Ignored", roster.ignoreResults.elementAt(1));
        assertEquals(1, roster.ignoredNames.size());
    }

    @Test
    public void aStrangerIsDroppedAtOnceAndOffersOnlyAdd() throws Exception {
        // A message from carol, who is not alice's friend, lists her under Not Friend and opens a
        // chat tab at index 1.
        carol.send(6, "1", "carol", "5", "alice", "14", "hello");
        App.waitUntil("the chat tab", () -> app.midlet.tabs.getTab(1) != null);
        app.waitForText("*Friends:\n[88]bob\n:::Not Friend:::\n[94]carol\n"); // unread
        select(":::Not Friend::#carol");
        app.command("Move Friend");
        app.command("Stealth Friend");
        // Move and Stealth do nothing for a stranger, so neither form instance exists after those
        // commands.
        assertNull(MoveFriendForm.instance);
        assertNull(StealthFriendForm.instance);
        app.command("Add Friend");
        app.waitFor(AddFriendForm.class);
        // Add Friend opens with the stranger's id already filled in.
        assertEquals("carol", app.field("Friend ID").getString());
        app.command("Close");
        select(":::Not Friend::#carol");
        app.command("Remove Friend");
        assertNull(RemoveFriendForm.instance); // no form: it is dropped at once
        app.waitForText("Friends:\n[88]bob\n*:::Not Friend:::\n");
        assertNull(app.midlet.tabs.getTab(1)); // its chat tab went too
    }
}
