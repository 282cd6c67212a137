/*
 * Shows one group chat room's messages on a canvas and turns menu commands, keys and taps into
 * room actions. A single shared screen is built lazily by open(), which binds it to a ChatRoom,
 * copies every entry into chatView, marks each copied entry active and restores the room's saved
 * selection. refreshChat() later adds only the entries still inactive, and appendMessage() posts
 * the user's own text to the room through the midlet's handler. Child screens (emoticon picker,
 * composer, user list, invite form) report back through handle(), which puts this canvas on screen
 * again before acting on the result. The menu and some keys depend on midlet.stage, and close()
 * releases the widgets and clears the shared instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// 群组聊天屏幕，显示房间消息并处理群组命令。
public final class ConferenceScreen extends Canvas implements Handler, CommandListener {

    private MidletMain midlet;
    private CommandMenu commands;
    /**
     * Room being shown; null until open() binds one, and replaced on each open().
     */
    private ChatRoom conference;
    private TextEntryList chatView;
    /**
     * Callback list named "FrameChat" that holds the object passed to open(); it is cleared on
     * every open(), so only the latest opener is registered.
     */
    private CallbackList frame;
    /**
     * Shared screen built on first open() and set back to null by close(), so the next open()
     * builds a fresh one.
     */
    public static ConferenceScreen instance;

    /**
     * Configures chatView as a read-only line list with the midlet's icons and a cursor colour
     * packed from RGB 200, 224, 250, then installs the menu.
     */
    private ConferenceScreen(MidletMain midlet) {
        this.frame = new CallbackList("FrameChat");
        this.setTitle("Nefanasa Yahoo");
        this.midlet = midlet;
        this.commands = new CommandMenu(this.midlet);
        this.chatView = new TextEntryList(this);
        this.chatView.images = this.midlet.icons;
        this.chatView.cursorColor = TextRenderer.packColor(200, 224, 250);
        this.chatView.lineMode = true;
        this.chatView.shortcutsEnabled = true;
        this.chatView.textEntryEnabled = false;
        this.updateCommands();
    }

    /**
     * Makes this canvas the current display; used at the end of open() and whenever a child screen
     * exits.
     */
    private void leaveFrame() {
        this.midlet.setCanvas(this);
    }

    /**
     * Rebuilds the menu from scratch: six commands when midlet.stage is 4, otherwise only User
     * List, Clear and Close. The labels must match the strings compared in commandAction().
     */
    public final void updateCommands() {
        this.commands.clearCommands(this);
        if (this.midlet.stage == 4) {
            this.commands.addLabel("Chat");
            this.commands.addLabel("Emoticon");
            this.commands.addLabel("User List");
            this.commands.addLabel("Invite More");
            this.commands.addLabel("Clear");
            this.commands.addLabel("Close");
        } else {
            this.commands.addLabel("User List");
            this.commands.addLabel("Clear");
            this.commands.addLabel("Close");
        }
        this.commands.apply((Displayable)this, this);
    }

    /**
     * Saves chatView's selection into the room so open() can restore it with setSelection(); does
     * nothing while no room is bound.
     */
    private void syncScrollState() {
        if (this.conference != null) {
            this.conference.selectedIndex = this.chatView.getSelectedIndex();
            this.conference.pendingIndex = this.chatView.getSelectedSubIndex();
        }
    }

    /**
     * Adds only entries not yet shown, oldest first. It walks back from the newest entry to the
     * first one already marked active, because open() and earlier refreshes mark every entry they
     * add.
     */
    public final void refreshChat() {
        int flag = 1;
        if (this.conference != null) {
            // Takes the same room lock that open() takes while copying entries, so both see a
            // consistent list.
            synchronized (this.conference) {
                // Recorded before new lines go in, so the view follows new messages only if the
                // user was already on the last line.
                boolean wasAtEnd = this.chatView.isLastSelected();
                int index;
                // Example: with five entries where only the first three are active, the walk stops
                // at index 3 and the next loop adds entries 3 and 4. If no entry is active, index
                // ends at 0 and every entry is added. Null entries are skipped by both loops.
                for (index = this.conference.getSize(); index > 0; index--) {
                    ChatState chatState = this.conference.getItem(index - 1);
                    if (chatState != null && chatState.active) {
                        break;
                    }
                }

                for (; index < this.conference.getSize(); index++) {
                    ChatState chatState;
                    if ((chatState = this.conference.getItem(index)) != null) {
                        chatState.active = true;
                        this.chatView.addItem(-1, "", chatState.group);
                        // midlet.conferenceMaxMessage is used as the cap on shown lines. For each line added
                        // beyond it, the oldest shown line is dropped.
                        if (this.chatView.getSize() > this.midlet.conferenceMaxMessage) {
                            this.chatView.removeItem(0);
                        }
                    }
                }

                // Clears the room's pendingRefresh flag now that its entries are in the view.
                if (this.conference.pendingRefresh) {
                    this.conference.pendingRefresh = false;
                }

                if (wasAtEnd) {
                    this.chatView.selectLast();
                }

                this.repaint();
            }
        }
    }

    /**
     * Opens the composer titled with the room name; its result returns through handle() as
     * "FrameChatTyping". It reads conference.name, so a room must be bound.
     */
    private void openTypingScreen() {
        ChatComposer.open(this, this.conference.name, "", this.conference);
    }

    /**
     * Adds a local copy of the text, prefixed with the user's own name in blue bold, then sends
     * it. When sendNotice() returns false, a "- No User -" line is added to the room as well.
     */
    private void appendMessage(String string) {
        if (this.conference != null) {
            boolean wasAtEnd = this.chatView.isLastSelected();
            this.midlet.handler.roster.addNoticeItem(this.conference, "<blue><b>" + this.midlet.service.roster.name + ": </b></blue>" + string);
            if (!this.midlet.handler.sendNotice(this.conference, string)) {
                this.midlet.handler.roster.addChatItem(this.conference, "<black><b>- No User -");
            }

            // Keeps the view on the newest line if it was there before the message was added.
            if (wasAtEnd) {
                this.chatView.selectLast();
            }

            this.repaint();
        }
    }

    /**
     * Dispatches on the command label. Clear empties both the room and the view, and Close hands
     * the room to handler.closeGroup().
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label;
        if ((label = command.getLabel()).equals("Chat")) {
            this.openTypingScreen();
        } else if (label.equals("Close")) {
            this.midlet.handler.closeGroup(this.conference);
        } else if (label.equals("Emoticon")) {
            EmoticonPicker.show(this);
        } else if (label.equals("Clear")) {
            this.conference.clear();
            this.chatView.clear();
            this.repaint();
        } else if (label.equals("User List")) {
            if (this.conference != null) {
                ChatRoom conference = this.conference;
                // lines holds the text to show, and names holds the user name for each list line,
                // or "" for header lines. The title line gets no name, so names stays one shorter
                // than lines.
                Vector lines = new Vector();
                Vector names = new Vector();
                lines.addElement("Conference User List");
                lines.addElement("<blue>Count: " + conference.members.size());
                names.addElement("");
                lines.addElement("");
                names.addElement("");
                // Index of the placeholder line that is overwritten with the online count once the
                // loop has counted. Example: three members with two online gives "User: 2" here
                // and "Invite: 1" for the later group.
                int headerIndex = lines.size() - 1;
                int count = 0;
                int memberCount = conference.members.size();

                for (int index = 0; index < memberCount; index++) {
                    RoomUser user;
                    if ((user = conference.getMember(index)) != null && user.online) {
                        lines.addElement("<green>" + user.name);
                        names.addElement(user.name);
                        count++;
                    }
                }

                lines.setElementAt("<blue>User: <black>" + count, headerIndex);
                lines.addElement("");
                names.addElement("");
                headerIndex = lines.size() - 1;
                count = 0;
                memberCount = conference.members.size();

                // Second pass lists the members that are offline, under the "Invite:" header.
                for (int index = 0; index < memberCount; index++) {
                    RoomUser user;
                    if ((user = conference.getMember(index)) != null && !user.online) {
                        lines.addElement("<green>" + user.name);
                        names.addElement(user.name);
                        count++;
                    }
                }

                lines.setElementAt("<blue>Invite: <black>" + count, headerIndex);
                int infoMode = 2;
                InfoScreen.show(this, infoMode, lines, names);
            }
        } else if (label.equals("Invite More") && this.conference != null) {
            ConferenceInviteForm.show(this, this.conference);
        }
    }

    /**
     * Routes child-screen results by frame name and event and always returns 0. Each branch reads
     * the child's data before releasing or disposing the child, because after that its instance is
     * gone.
     */
    public final int handle(String frameName, String event, String result) {
        if (frameName.equals("FrameEmoticon") && event.equals("Exit")) {
            this.leaveFrame();
            // Only "After OK" sends the picked emoticon label; any other result just closes the
            // picker.
            if (result.equals("After OK")) {
                this.appendMessage(EmoticonPicker.instance.selectedLabel);
            }

            EmoticonPicker.release();
        } else if (frameName.equals("FrameChatTyping") && event.equals("Exit")) {
            this.leaveFrame();
            if (result.equals("After Send")) {
                this.appendMessage(ChatComposer.instance.buildFormattedText());
            }
        } else {
            // Any event from the info screen refreshes the screens. "After Private Message" opens
            // a chat with the first selected name, and only when the service, both screens and the
            // selection exist.
            if (frameName.equals("FrameInfo")) {
                this.midlet.refreshScreens(true);
                if (result.equals("After Private Message") && this.midlet.service != null && InfoScreen.instance != null && FriendListCanvas.instance != null && InfoScreen.instance.selectedNames != null) {
                    String selectedName;
                    if ((selectedName = (String)InfoScreen.instance.selectedNames.elementAt(0)) != null) {
                        FriendListCanvas.instance.openChatByName(selectedName);
                    }
                }

                InfoScreen.dispose();
            } else if (frameName.equals("FrameConferenceInvite") && event.equals("Exit")) {
                this.midlet.refreshScreens(true);
                // On "After OK", sends the invite using the form's name, selected friends and
                // message; then the form is destroyed.
                if (result.equals("After OK")) {
                    this.midlet.handler
                        .sendGroupMessage(
                            ConferenceInviteForm.instance.name, ConferenceInviteForm.instance.selectedFriends, ConferenceInviteForm.instance.message
                        );
                }

                ConferenceInviteForm.destroy();
            }
        }

        return 0;
    }

    /**
     * The title bar's returned height offsets chatView, which fills the rest of the canvas; the
     * tabs are painted last, on top. A room must be bound, because its name is read here.
     */
    public final void paint(Graphics graphics) {
        int titleHeight = TextRenderer.drawTitleBar(graphics, this.conference.name, this.getWidth());
        this.chatView.paint(graphics, 0, titleHeight, this.getWidth(), this.getHeight() - titleHeight);
        this.midlet.tabs.paint(this, graphics);
    }

    /**
     * Saves the scroll position first. Key 1 opens the emoticon picker, and keys 2 to 9 or FIRE
     * open the composer, both only when midlet.stage is 4. At other stages these keys do nothing.
     * All other keys go to chatView and then to the tabs.
     */
    protected final void keyPressed(int keyCode) {
        this.midlet.backlightOn();
        this.syncScrollState();
        if (keyCode == Canvas.KEY_NUM1) {
            if (this.midlet.stage == 4) {
                EmoticonPicker.show(this);
            }
        } else if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9 || getGameAction(keyCode) == Canvas.FIRE) {
            if (this.midlet.stage == 4) {
                this.openTypingScreen();
            }
        } else {
            this.chatView.handleKeyPressed(keyCode);
            this.midlet.tabs.handleKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        this.midlet.backlightOn();
        this.chatView.handleKeyReleased(keyCode);
    }

    /**
     * The tabs get the tap first; only a tap they do not consume reaches chatView. At stage 4, a
     * tap on a list item also opens the composer.
     */
    protected final void pointerPressed(int x, int y) {
        this.midlet.backlightOn();
        if (!this.midlet.tabs.handlePointer(x, y)) {
            this.chatView.handlePointer(x, y);
            if (this.midlet.stage == 4) {
                if (this.chatView.indexAtPoint(x, y) >= 0) {
                    this.openTypingScreen();
                }
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        this.midlet.backlightOn();
    }

    protected final void showNotify() {
        this.midlet.onCanvasShown(this);
    }

    protected final void hideNotify() {
        this.midlet.onCanvasHidden(this);
    }

    /**
     * Registers object as the sole callback. syncScrollState() runs before conference is replaced,
     * so the previous room keeps its own position.
     */
    public static void open(Object object, ChatRoom conference) {
        if (instance == null) {
            instance = new ConferenceScreen(ChatInfo.midlet);
        }

        instance.frame.clearCallbacks();
        instance.frame.addCallback(object);
        instance.syncScrollState();
        instance.conference = conference;
        instance.chatView.clear();
        if (instance.conference != null) {
            synchronized (instance.conference) {
                int size = instance.conference.getSize();

                // Marks each copied entry active so a later refreshChat() starts after them rather
                // than adding them twice.
                for (int index = 0; index < size; index++) {
                    ChatState chatState;
                    if ((chatState = instance.conference.getItem(index)) != null) {
                        chatState.active = true;
                        instance.chatView.addItem(-1, "", chatState.group);
                    }
                }

                instance.chatView.setSelection(instance.conference.selectedIndex, instance.conference.pendingIndex);
                if (instance.conference.pendingRefresh) {
                    instance.conference.pendingRefresh = false;
                }
            }
        }

        instance.repaint();
        // Shows the canvas after the view is filled and repainted.
        instance.leaveFrame();
    }

    /**
     * Releases the callback list, menu and list view; instance is cleared even when none exists.
     */
    public static void close() {
        ConferenceScreen conferenceScreen;
        if ((conferenceScreen = instance) != null) {
            CallbackList.release(conferenceScreen.frame);
            conferenceScreen.frame = null;
            CommandMenu.release(conferenceScreen.commands);
            conferenceScreen.commands = null;
            TextEntryList.release(conferenceScreen.chatView);
            conferenceScreen.chatView = null;
        }

        instance = null;
    }
}
