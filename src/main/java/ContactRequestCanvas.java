/*
 * Shows one pending notification, whose type (1, 2 or 3) decides which soft-key commands are
 * offered, as a scrollable list under a title bar. showFrame loads a Notification into the list
 * and restores its saved selection, while saveScrollPosition writes the current selection back
 * into the outgoing notification's count and flags fields, so each notification keeps its own
 * scroll place. Commands either act at once through the midlet's service or handler, or open a
 * FrameManager prompt or the add-friend form. The result of a prompt or form comes back through
 * handle as an event name with an "Exit" parameter. lastState caches the installed menu type so
 * commands are rebuilt only when it changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ContactRequestCanvas extends Canvas implements Handler, CommandListener {

    /**
     * Notification currently shown; paint and most commands read it, so showFrame must have set it
     * first.
     */
    public Notification frame;

    private MidletMain midlet;

    private CommandMenu commands;

    private TextEntryList listPanel;

    public CallbackList notifier = new CallbackList("FrameNotify");

    /**
     * Type whose menu is installed; 0 stands for the Close-only menu.
     */
    private int lastState = 0;
    public static ContactRequestCanvas instance;

    public ContactRequestCanvas(MidletMain midlet) {
        
        this.setTitle("Nefanasa Yahoo");
        this.midlet = midlet;
        this.commands = new CommandMenu(this.midlet);
        
        // The list draws the notification rows with the midlet's icons, one item per line, with
        // shortcuts on and text entry off.
        this.listPanel = new TextEntryList(this);
        listPanel.images = this.midlet.icons;
        // Cursor colour packed from the components 200, 224 and 250.
        listPanel.cursorColor = TextRenderer.packColor(0xc8, 0xe0, 250);
        listPanel.lineMode = true;
        listPanel.shortcutsEnabled = true;
        listPanel.textEntryEnabled = false;
    }

    /**
     * Releases the notifier, command menu and list and nulls each, so updateCommands, paint and
     * key handling cannot run on this canvas afterwards.
     */
    public final void dispose() {
        CallbackList.release(this.notifier);
        this.notifier = null;
        CommandMenu.release(this.commands);
        this.commands = null;
        TextEntryList.release(this.listPanel);
        this.listPanel = null;
    }

    public final void returnToMain() {
        this.midlet.setCanvas(this);
    }

    /**
     * The type-based menu is built only when a notification is set and the midlet is at stage 4;
     * otherwise the Close-only menu is used.
     */
    public final void updateCommands() {
        if ((this.frame != null) && (this.midlet.stage == 4)) {
            //rebuild the command menu
            if (this.frame.type == this.lastState) {
                return;
            }
            // Old commands are removed before the new labels are added, so menus never mix.
            this.commands.clearCommands(this);
            if (this.frame.type == 1) {
                this.commands.addLabel("Close");
            } else {
                if (this.frame.type == 2) {
                    // Connection mode 0 also offers Ignore; mode 1 drops it. Any other mode
                    // leaves type 2 with an empty menu.
                    if (this.midlet.connectionMode == 0) {
                        this.commands.addLabel("Approve");
                        this.commands.addLabel("Reject");
                        this.commands.addLabel("Private Message");
                        this.commands.addLabel("Approve and Add");
                        this.commands.addLabel("Ignore");
                        this.commands.addLabel("Close");
                    } else {
                        if (this.midlet.connectionMode == 1) {
                            this.commands.addLabel("Approve");
                            this.commands.addLabel("Reject");
                            this.commands.addLabel("Private Message");
                            this.commands.addLabel("Approve and Add");
                            this.commands.addLabel("Close");
                        }
                    }
                } else {
                    if (this.frame.type == 3) {
                        this.commands.addLabel("Join");
                        this.commands.addLabel("Decline");
                        this.commands.addLabel("Close");
                    }
                }
            }
            // Recorded even for a type outside 1 to 3, whose menu stays empty.
            this.lastState = this.frame.type;
            this.commands.apply(this, this);
        } else {
            //nothing to show: offer only Close
            if (this.lastState != 0) return;
            this.commands.clearCommands(this);
            this.commands.addLabel("Close");
            this.commands.apply(this, this);
            this.lastState = 0;
        }
    }

    /**
     * The position is saved on the old notification before the field is replaced, or it would be
     * written into the new one.
     */
    public final void showFrame(Notification frame) {
        //store current scroll position before switching
        this.saveScrollPosition();
        this.frame = frame;
        this.updateCommands();
        //update contents
        this.listPanel.clear();
        int count = this.frame.items.size();
        for (int i = 0; i < count; i++) {
            // Each item is cast to RowBlock and added under its index with an empty label.
            this.listPanel.addItem(i, "", (RowBlock)this.frame.items.elementAt(i));
        }
        // Restores the row and sub-row saved by saveScrollPosition when this notification was last
        // left.
        this.listPanel.setSelection(this.frame.count, this.frame.flags);
        this.repaint();
    }

    private void saveScrollPosition() {
        if (this.frame != null) {
            // The selected index and sub-index are kept in the notification's count and flags
            // fields.
            this.frame.count = this.listPanel.getSelectedIndex();
            this.frame.flags = this.listPanel.getSelectedSubIndex();
        }
    }

    /**
     * Receives the outcome of the decline prompt, the reject prompt and the add-friend form, and
     * always returns 0. Only the "After OK" or "After Add" extra carries out the action. Any other
     * extra, such as a cancel, just returns to this canvas.
     */
    public final int handle(String event, String param, String extra) {
        ChatRoom room2;
        String id2;
        String label;
        int result = 0;
        // A FrameDecline/Exit pair skips this block and is handled at the bottom of the method.
        if (!event.equals("FrameDecline") || !param.equals("Exit")) {
            if (event.equals("FrameReject") && param.equals("Exit")) {
                if (extra.equals("After OK")) {
                    // For a reject, the first pending element is the contact id, and the prompt's
                    // typed text is the rejection message.
                    label = (String)this.frame.pending.elementAt(0);
                    id2 = FrameManager.instance.getInput();
                    this.midlet.service.rejectContact(label, id2);
                    this.frame.notifyObject.invokeString("Exit", "After Reject");
                    this.midlet.removeNotify(this.frame);
                } else {
                    this.returnToMain();
                }
                // The prompt is closed in both branches, after its input has been read.
                FrameManager.close();
            } else {
                // Events other than the three expected pairs return 0 without doing anything.
                if (!event.equals("FrameFriendAdd") || !param.equals("Exit")) return result;
                if (extra.equals("After Add")) {
                    this.midlet.service.sendMessage(AddFriendForm.instance.friendId, AddFriendForm.instance.message, AddFriendForm.instance.groupName);
                    this.midlet.removeNotify(this.frame);
                } else {
                    this.returnToMain();
                }
                // The add-friend form is read before it is destroyed, so destroy must stay after
                // sendMessage.
                AddFriendForm.destroy();
            }

            return result;
        }
        if (extra.equals("After OK")) {
            // For a decline, the first pending element is a ChatRoom, and the typed text is sent
            // to it only when the room is not null.
            room2 = (ChatRoom)this.frame.pending.elementAt(0);
            label = FrameManager.instance.getInput();
            if (room2 != null) {this.midlet.handler.sendChatMessage(room2, label);}
            this.frame.notifyObject.invokeString("Exit", "After Decline");
            this.midlet.removeNotify(this.frame);
        } else {
            this.returnToMain();
        }
        FrameManager.close();
        return result;
    }

    /**
     * Dispatches on the command label. Each action reads the first pending element of the
     * notification, which is a ChatRoom for Join and for Close on type 3, and a contact id string
     * otherwise.
     */
    public final void commandAction(Command command, Displayable screen) {
        String id;
        String label;
        ChatRoom room;
        if ((label = command.getLabel()).equals("Join")) {
            room = (ChatRoom)this.frame.pending.elementAt(0);
            if (room != null) {
                // The tab comes first, so a refusal that arrives at once can close it again.
                this.midlet.handler.refreshGroup(room);
                this.midlet.handler.removeGroup(room);
            }
            this.midlet.removeNotify(this.frame);
        } else if (label.equals("Decline")) {
            // Decline is finished later in handle once the prompt exits.
            FrameManager.show(this, "FrameDecline", "Conference Reject", "No Thanks !");
        } else if (label.equals("Approve and Add")) {
            id = (String)this.frame.pending.elementAt(0);
            this.midlet.service.approveContact(id);
            // Approval is sent before the form opens; handle finishes the flow on FrameFriendAdd.
            AddFriendForm.show(this, id);
        } else if (label.equals("Approve")) {
            id = (String)this.frame.pending.elementAt(0);
            this.midlet.service.approveContact(id);
            this.frame.notifyObject.invokeString("Exit", "After Approve");
            this.midlet.removeNotify(this.frame);
        } else if (label.equals("Private Message")) {
            id = (String)this.frame.pending.elementAt(0);
            // Opens a chat with the contact and leaves the notification pending.
            FriendListCanvas.instance.openChatByName(id);
        } else if (label.equals("Reject")) {
            // Mode 0 asks for a rejection message first; other modes reject at once with a
            // null message.
            if (this.midlet.connectionMode == 0) {
                FrameManager.show(this, "FrameReject", "Contact Reject", "No Thanks !");
            } else {
                id = (String)this.frame.pending.elementAt(0);
                this.midlet.service.rejectContact(id, null);
                this.frame.notifyObject.invokeString("Exit", "After Reject");
                this.midlet.removeNotify(this.frame);
            }
        } else if (label.equals("Ignore")) {
            id = (String)this.frame.pending.elementAt(0);
            // Ignore rejects with an empty message, then calls sendTyping for the same id with
            // true before removing the notification.
            this.midlet.service.rejectContact(id, "");
            this.midlet.service.sendTyping(id, true);
            this.frame.notifyObject.invokeString("Exit", "After Ignore");
            this.midlet.removeNotify(this.frame);
        } else if (label.equals("Close")) {
            // Closing a type 3 notification also tells the handler to forget its room.
            if (this.frame.type == 3) {
                room = (ChatRoom)this.frame.pending.elementAt(0);
                this.midlet.handler.forgetGroup(room);
            }
            this.midlet.removeNotify(this.frame);
        }
    }

    public final void paint(Graphics g) {
        // drawTitleBar returns the height it used, and the list fills the rest of the canvas below
        // it.
        int i = TextRenderer.drawTitleBar(g, this.frame.text, this.getWidth());
        this.listPanel.paint(g, 0, i, this.getWidth(), this.getHeight() - i);

        // Tabs are painted last, so they draw over the list.
        this.midlet.tabs.paint(this, g);
    }

    protected final void keyPressed(int keyCode) {
        // Saved before the key is handled, so the notification holds the position from before this
        // press.
        this.saveScrollPosition();
        this.midlet.backlightOn();
        this.midlet.tabs.handleKey(keyCode);
        this.listPanel.handleKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.midlet.backlightOn();
        this.listPanel.handleKeyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        this.midlet.backlightOn();
        // The list only gets the press when the overlay does not consume it.
        if (!this.midlet.tabs.handlePointer(x, y)) {
            this.listPanel.handlePointer(x, y);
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
}
