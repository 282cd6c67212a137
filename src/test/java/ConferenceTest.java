/*
 * Runs conference scenarios between the app, logged in as alice, and two peer sessions, bob and
 * carol, after the server is reset before each test. Rooms are started through the app's own
 * commands or by raw packets from a peer. The tests then check the packets the peers receive, the
 * room in the handler's roster with its members and line count, and the tabs and screens shown.
 * Results are polled with App.waitUntil. notice() finds a notification tab by title, and tapTab
 * taps that tab's place in the tab strip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Conferences between the app (alice) and two bare peers through the stand-in server: bob is
 * alice's buddy, carol is not.
 */
public class ConferenceTest {
    private App app;
    private Peer bob;
    private Peer carol;

    @Before
    public void start() throws Exception {
        // Resets the server before any session logs in.
        App.freshServer();
        bob = Peer.login("bob", "bobpw");
        carol = Peer.login("carol", "carolpw");
        app = App.loggedIn("alice", "alicepw");
    }

    @After
    public void stop() throws Exception {
        app.stop();
        bob.close();
        carol.close();
    }

    private Tab tab(int i) {
        return app.midlet.tabs.getTab(i);
    }

    private ChatRoom room(String name) {
        return app.midlet.handler.roster.findByName(name);
    }

    /** "name+" for an online member, "name-" for an invited one, in list order. */
    private String members(String name) {
        StringBuffer s = new StringBuffer();
        Vector members = room(name).members;
        for (int i = 0; i < members.size(); i++) {
            RoomUser u = (RoomUser) members.elementAt(i);
            // Each entry ends in a space, so trim drops the last one, and a room with no members
            // gives "".
            s.append(u.name).append(u.online ? "+ " : "- ");
        }
        return s.toString().trim();
    }

    private void waitForMembers(final String name, final String expected) throws Exception {
        // The room may not exist yet, so the null check runs before members().
        App.waitUntil(name + " members " + expected, () -> room(name) != null && expected.equals(members(name)));
    }

    /** Waits for the notice tab with this title and returns its index. */
    private int notice(final String title) throws Exception {
        // An array lets the lambda leave behind the index where it stopped. The scan starts at 1
        // because tab 0 is the friend list, and it stops at the first null tab.
        final int[] at = new int[1];
        App.waitUntil("the " + title + " tab", () -> {
            for (at[0] = 1; tab(at[0]) != null; at[0]++) {
                if (tab(at[0]).data instanceof Notification && ((Notification) tab(at[0]).data).text.equals(title)) {
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    private void tapTab(int index) throws Exception {
        // Tab i is tapped at x = i*14+3 and y 5; for example, tab 2 is tapped at x 31.
        app.tap(index * 14 + 3, 5);
    }

    /** bob invites alice into a room of his, and alice joins it from the invitation page. */
    private void joinBobsRoom(String name) throws Exception {
        // bob sends a packet of type 24 naming the room, which opens a Conference Invite notice
        // tab, and that tab is tapped. Join makes the app send bob a packet of type 25, read here
        // so later next() calls see newer packets.
        bob.send(24, "1", "bob", "50", "bob", "57", name, "52", "alice", "13", "0");
        tapTab(notice("Conference Invite"));
        app.waitFor(ContactRequestCanvas.class);
        app.command("Join");
        bob.next(25);
        app.waitFor(ConferenceScreen.class);
    }

    @Test
    public void newConferenceTalksInvitesMoreListsUsersAndLeaves() throws Exception {
        // The wait ends once bob's roster priority is no longer 3.
        App.waitUntil("bob online", () -> app.midlet.service.roster.findBuddy("bob").priority != 3);
        app.command("New Conference");
        app.waitFor(ConferenceInviteForm.class);
        ChoiceGroup invite = (ChoiceGroup) app.item("Invite");
        assertEquals(1, invite.size()); // online buddies only: carol is not alice's buddy
        assertEquals("bob", invite.getString(0));
        invite.setSelectedIndex(0, true);
        app.field("Message").setString("join us");
        app.command("OK");
        Peer.Packet in = bob.next(24);
        final String room = in.get("57");
        // A new room's name starts with "alice-", and the invite carries the inviter and the
        // message.
        assertTrue(room, room.startsWith("alice-"));
        assertEquals("alice", in.get("50"));
        assertEquals("join us", in.get("58"));
        app.waitFor(ConferenceScreen.class);
        // The room's tab is keyed "conf-" plus the room name and is selected.
        assertEquals("conf-" + room, tab(app.midlet.tabs.getSelectedIndex()).key);

        // bob joins and then talks, and the room keeps both as lines, so getSize reaches 2.
        bob.send(25, "1", "bob", "3", "alice", "57", room);
        bob.send(29, "1", "bob", "57", room, "14", "hello all", "53", "alice");
        App.waitUntil("bob's join and message", () -> room(room).getSize() == 2);
        say("hi both");
        Peer.Packet said = bob.next(29);
        // alice's own line reaches bob with alice as the sender.
        assertEquals("alice", said.get("3"));
        assertEquals("hi both", said.get("14"));

        // carol writes first, so she is listed as a stranger and can be invited
        carol.send(6, "1", "carol", "5", "alice", "14", "let me in");
        App.waitUntil("carol as a stranger", () -> app.midlet.service.roster.findBuddy("carol") != null);
        app.waitFor(ConferenceScreen.class);
        app.command("Invite More");
        app.waitFor(ConferenceInviteForm.class);
        TextField name = app.field("Room");
        assertEquals(room, name.getString());
        // Invite More fills the Room field with the current room and makes it read-only.
        assertTrue((name.getConstraints() & TextField.UNEDITABLE) != 0);
        invite = (ChoiceGroup) app.item("Invite");
        assertEquals("carol", invite.getString(1));
        invite.setSelectedIndex(1, true);
        name.setString("elsewhere"); // the given room's name is used, not the field
        app.command("OK");
        // Inviting into an open room reaches carol as a packet of type 28, not the 24 used when
        // creating one.
        Peer.Packet more = carol.next(28);
        assertEquals(room, more.get("57"));
        assertEquals("alice", more.get("50"));
        carol.send(25, "1", "carol", "3", "alice", "57", room);
        waitForMembers(room, "bob+ carol+");

        app.waitFor(ConferenceScreen.class);
        app.command("User List");
        app.waitFor(InfoScreen.class);
        for (int i = 0; i < 3; i++) { // Count, User: 2, bob, carol
            app.gameKey(Canvas.DOWN);
        }
        // With carol selected in the user list, Private Message opens her chat tab.
        app.command("Private Message");
        app.waitFor(ChatCanvas.class);
        assertEquals("chat-carol", tab(app.midlet.tabs.getSelectedIndex()).key);

        // LEFT goes back to the previous tab, the conference.
        app.gameKey(Canvas.LEFT);
        app.waitFor(ConferenceScreen.class);
        // Close sends each member a packet of type 27 naming alice, removes the room from the
        // roster and drops its tab.
        app.command("Close");
        assertEquals("alice", bob.next(27).get("56"));
        assertEquals("alice", carol.next(27).get("56"));
        assertNull(room(room));
        assertEquals(-1, app.midlet.tabs.indexOfTab("conf-" + room, false));
    }

    @Test
    public void theInvitationPageJoinsOrDeclinesWithAReason() throws Exception {
        // The invite's tab lands at index 1, right after the friend list, and RIGHT opens it.
        bob.send(24, "1", "bob", "50", "bob", "57", "Lounge", "58", "come in", "52", "alice", "13", "0");
        App.waitUntil("the invitation tab", () -> tab(1) != null);
        app.gameKey(Canvas.RIGHT);
        ContactRequestCanvas page = app.waitFor(ContactRequestCanvas.class);
        assertEquals("Conference Invite", page.frame.text);
        assertEquals("[Join, Decline, Close]", app.labels().toString());
        app.command("Decline");
        app.waitFor(TextBox.class);
        // Decline fills in a reason that the user can replace.
        assertEquals("No Thanks !", ((TextBox) app.current()).getString());
        app.typeText("busy now");
        app.command("OK");
        Peer.Packet declined = bob.next(26);
        assertEquals("Lounge", declined.get("57"));
        assertEquals("alice", declined.get("54"));
        assertEquals("busy now", declined.get("14"));
        app.waitFor(FriendListCanvas.class);
        // Declining removes the notice tab and creates no room.
        assertNull(tab(1));
        assertNull(room("Lounge"));

        // A later invite can still be joined, and bob, who sent it, is listed online.
        joinBobsRoom("Lounge2");
        assertEquals("bob+", members("Lounge2"));
    }

    @Test
    public void joiningARoomThatIsGoneShowsTheFailurePage() throws Exception {
        bob.send(24, "1", "bob", "50", "bob", "57", "Gone", "52", "alice", "13", "0");
        App.waitUntil("the invitation tab", () -> tab(1) != null);
        // bob leaves before alice joins, so the room has no one in it. The chat tab from his later
        // line is waited on so that the leave has been sent ahead of it, while RIGHT still opens
        // the invite at tab 1.
        bob.send(27, "1", "bob", "3", "alice", "57", "Gone"); // its only member leaves
        bob.send(6, "1", "bob", "5", "alice", "14", "bye");
        App.waitUntil("bob's chat tab", () -> tab(2) != null);
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ContactRequestCanvas.class);
        app.command("Join");
        // Joining the empty room gives a Conference Failed notice instead of a room or a tab, and
        // its page offers only Close.
        int failed = notice("Conference Failed");
        assertNull(room("Gone"));
        assertEquals(-1, app.midlet.tabs.indexOfTab("conf-Gone", false));
        tapTab(failed);
        app.waitFor(ContactRequestCanvas.class);
        assertEquals("[Close]", app.labels().toString());
    }

    @Test
    public void aMessageForAnUnknownRoomMakesTheAppLeaveIt() throws Exception {
        // A line for a room the app does not hold makes it send a leave for that room, without
        // opening a room or a tab.
        bob.send(29, "1", "bob", "57", "Ghost", "14", "anyone?", "53", "alice");
        Peer.Packet left = bob.next(27);
        assertEquals("Ghost", left.get("57"));
        assertEquals("alice", left.get("56"));
        assertNull(room("Ghost"));
        assertNull(tab(1));
        // Exit must still complete afterwards and set the midlet's destroyed field.
        app.midlet.exit(false, false);
        assertEquals(Boolean.TRUE, App.get(app.midlet, "destroyed"));
    }

    @Test
    public void membersFollowInvitesMessagesDeclinesAndLeaves() throws Exception {
        joinBobsRoom("Den");
        assertEquals("bob+", members("Den"));
        // Invited by bob, carol is added to the open room as not online.
        bob.send(28, "1", "bob", "50", "bob", "57", "Den", "51", "carol", "13", "0");
        waitForMembers("Den", "bob+ carol-"); // the open room is updated without a new page
        assertNull(tab(2));
        carol.send(29, "1", "carol", "57", "Den", "14", "hi", "53", "alice");
        waitForMembers("Den", "bob+ carol+"); // an invited member who talks has joined
        // Her decline removes carol, bob's leave removes him, and a line from him while unlisted
        // adds him back as online.
        carol.send(26, "1", "carol", "3", "alice", "57", "Den", "14", "must go");
        waitForMembers("Den", "bob+");
        bob.send(27, "1", "bob", "3", "alice", "57", "Den");
        waitForMembers("Den", "");
        bob.send(29, "1", "bob", "57", "Den", "14", "back", "53", "alice");
        waitForMembers("Den", "bob+"); // an unlisted sender is shown joining
        // Join, hi, Decline, Leave, Join, back
        assertEquals(6, room("Den").getSize());
    }

    @Test
    public void theRoomKeepsOnlyTheConferenceMaxMessageCount() throws Exception {
        // Set before joining, so of the join line and the five messages only the newest three are
        // kept.
        app.midlet.conferenceMaxMessage = 3;
        joinBobsRoom("Den");
        for (int i = 1; i <= 5; i++) {
            bob.send(29, "1", "bob", "57", "Den", "14", "line " + i, "53", "alice");
        }
        // This private line gives tab 2 to wait on, after the five room lines were sent.
        bob.send(6, "1", "bob", "5", "alice", "14", "done");
        App.waitUntil("the last line", () -> tab(2) != null);
        assertEquals(3, room("Den").getSize());
    }

    @Test
    public void linesArrivingTogetherShowInTheirOrder() throws Exception {
        joinBobsRoom("Den");
        ChatRoom den = room("Den");
        for (String line : new String[] { "one", "two" }) { // both land before the screen refreshes
            // Both lines are added to the room directly before a single refresh, which must show
            // them in order with the last one selected.
            ChatState entry = new ChatState();
            entry.group = app.midlet.parser.layoutMarkup(line);
            den.addItem(entry);
        }
        ConferenceScreen.instance.refreshChat();
        assertTrue(app.text(), app.text().endsWith("one\n*two\n"));
    }

    @Test
    public void creatingARoomSaysWhetherItsInvitationWentOut() throws Exception {
        Vector invited = new Vector();
        invited.addElement("bob");
        // createGroup returns true when an invitation was sent, and false with nobody to invite.
        assertTrue(app.midlet.handler.createGroup("Den", invited, "join us"));
        assertEquals("Den", bob.next(24).get("57"));
        assertFalse(app.midlet.handler.createGroup("Empty", new Vector(), "")); // nobody to invite
    }

    @Test
    public void aLineWithNobodyJoinedIsNotSent() throws Exception {
        App.waitUntil("bob online", () -> app.midlet.service.roster.findBuddy("bob").priority != 3);
        app.command("New Conference");
        app.waitFor(ConferenceInviteForm.class);
        ((ChoiceGroup) app.item("Invite")).setSelectedIndex(0, true);
        app.command("OK");
        final String room = bob.next(24).get("57");
        say("anyone?");
        assertEquals(2, room(room).getSize()); // the own line and "- No User -"
        bob.send(25, "1", "bob", "3", "alice", "57", room);
        waitForMembers(room, "bob+");
        say("now?");
        // bob's next packet of this type carries "now?", so "anyone?" was never sent to him.
        assertEquals("now?", bob.next(29).get("14"));
    }

    private void say(String text) throws Exception {
        // Each call starts from the conference screen and types the line in its composer.
        app.waitFor(ConferenceScreen.class);
        app.command("Chat");
        app.waitFor(TextBox.class);
        app.typeText(text);
        app.command("Send");
    }

    @Test
    public void logOffLeavesEveryRoom() throws Exception {
        joinBobsRoom("Den");
        joinBobsRoom("Lounge");
        // Tab 0 is the friend list, where Log Off is offered, and Yes confirms it on a message
        // screen.
        tapTab(0);
        app.waitFor(FriendListCanvas.class);
        app.command("Log Off");
        app.waitFor(MessageCanvas.class);
        app.command("Yes");
        assertEquals("Lounge", bob.next(27).get("57")); // the app leaves each room before it logs off
        assertEquals("Den", bob.next(27).get("57"));
        app.waitFor(LoginForm.class);
        // Logging off empties the list of rooms and drops their tabs.
        assertEquals(0, app.midlet.handler.roster.entries.size());
        assertEquals(-1, app.midlet.tabs.indexOfTab("conf-Lounge", false));
    }

    @Test
    public void anInviteListsTheOthersButNotTheUser() throws Exception {
        // Builds an invite packet by hand and passes it straight to the handler. Keys may repeat,
        // as the two 52 and two 53 entries show.
        YmMessageReader invite = new YmMessageReader(null, "YMSG");
        invite.messageType = 24;
        String[] fields = { "50", "Bob", "57", "Den", "13", "9", "52", "carol", "52", "ALICE", "53", "dave", "53", "alice" };
        for (int i = 0; i < fields.length; i += 2) {
            invite.textDecoder.keys.addElement(fields[i]);
            invite.textDecoder.values.addElement(fields[i + 1]);
        }
        app.midlet.handler.handlePacket(invite);
        App.waitUntil("the invitation tab", () -> tab(1) != null);
        ChatRoom room = (ChatRoom) ((Notification) tab(1).data).pending.elementAt(0);
        // The inviter's name is lower-cased into the subject, and the value under 13 becomes the
        // room's index.
        assertEquals("bob", room.subject);
        assertEquals(9, room.index);
        // Three members, with carol at 1 listed offline and dave at 2 listed online; alice, given
        // in either letter case, is not among them.
        assertEquals(3, room.members.size());
        assertEquals("carol", room.getMember(1).name);
        assertEquals("dave", room.getMember(2).name);
        assertTrue(room.getMember(2).online && !room.getMember(1).online);
        assertNull(room("Den")); // listed only once the user joins
    }
}
