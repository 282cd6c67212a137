/*
 * Shows one buddy's conversation on a full-screen canvas, using a single shared instance. show()
 * swaps in a buddy, saves the outgoing buddy's scroll position, rebuilds the menu and reloads
 * every message into the text pane. refresh() later appends only the messages not yet marked
 * active, since a message is marked active once it is copied to the pane. Menu commands, keys and
 * taps open a composer or emoticon picker, whose exit notifications come back through handle() and
 * are sent by sendMessage. Reads of the buddy's message list happen while holding a lock on the
 * buddy.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as its own command listener and as the handler for exit notifications from the composer and
 * the emoticon picker.
 */
public final class ChatCanvas extends Canvas implements Handler, CommandListener {
  private MidletMain midlet;
  private CommandMenu menu;
  private YahooSession messenger;
  private ChatContact buddy;        // buddy shown in this chat.
  private TextEntryList chatPane;
  private int menuState = 0;
  /**
   * Callback list whose contents show() replaces with its caller on every call.
   */
  private CallbackList frame = new CallbackList("FrameChat");

  /**
   * The shared canvas, created by show() on first use and dropped by destroy().
   */
  public static ChatCanvas instance = null;

  /**
   * Private, so show() is the only way to build the canvas; text entry in the pane is off because
   * messages are typed in the separate composer that startChat opens.
   */
  private ChatCanvas(MidletMain midlet) {
    super();

    setTitle("Nefanasa Yahoo");

    this.midlet = midlet;

    this.menu = new CommandMenu(midlet);

    messenger = midlet.service;

    chatPane = new TextEntryList(this);
    chatPane.images = midlet.icons;
    chatPane.lineMode = true;
    chatPane.cursorColor = TextRenderer.packColor(200, 224, 250);

    chatPane.shortcutsEnabled = true;
    chatPane.textEntryEnabled = false;

    // The buddy is still null here, so this call builds nothing; the first real menu is built when
    // show() sets a buddy.
    updateMenu();
  }

  /**
   * Passes this canvas to midlet.setCanvas; called at the end of show() and whenever the composer
   * or picker exits.
   */
  private void leave() {
    midlet.setCanvas(this);
  }

  /**
   * Menu states: 1 is connected (stage 4), 2 is connected with the buddy's alias equal
   * to the ":::Not Friend::" marker, which adds "Add Friend", and 3 is not connected. Commands are
   * rebuilt only when the state changes. menuState starts at 0, so the first call with a buddy
   * always builds a menu. With no buddy nothing happens.
   */
  public final void updateMenu() {
    if (buddy != null) {
      boolean isBlocked = buddy.alias.equals(":::Not Friend::");
      int state;

      if (midlet.stage == 4) {
        state = isBlocked ? 2 : 1;
      } else {
        state = 3;
      }

      if (state != menuState) {
        // The old commands are removed first, so commands from the previous state do not stay
        // beside the new ones.
        menu.clearCommands(this);

        if (state == 1) {
          menu.addLabel("Close");
          menu.addLabel("Chat");
          menu.addLabel("Emoticon");
          menu.addLabel("Buzz");
          menu.addLabel("Info Friend");
          menu.addLabel("Clear");
        } else if (state == 2) {
          menu.addLabel("Close");
          menu.addLabel("Chat");
          menu.addLabel("Emoticon");
          menu.addLabel("Buzz");
          menu.addLabel("Info Friend");
          menu.addLabel("Add Friend");
          menu.addLabel("Clear");
        } else {
          menu.addLabel("Close");
          menu.addLabel("Info Friend");
          menu.addLabel("Clear");
        }

        menu.apply(this, this);
        menuState = state;
      }
    }
  }

  /**
   * Copies the pane's selection into the buddy, so show() can restore it with setSelection when
   * this buddy returns; called before switching buddies, on Close and on every key press.
   */
  private void storeScroll() {
    if (buddy != null) {
      buddy.selectedIndex = chatPane.getSelectedIndex();
      buddy.pendingIndex = chatPane.getSelectedSubIndex();
    }
  }

  /**
   * Appends only messages not yet shown. The pane keeps at most midlet.chatMaxMessage rows, and the view
   * follows new messages only if the last row was selected before they arrived.
   */
  public final void refresh() {
    ChatState lm; // current message
    int li; // index of lm
    boolean atEnd;

    if (buddy != null) {
      // The lock is held across both scans and the appends, so other code that synchronizes on the
      // buddy cannot change the list midway.
      synchronized(buddy) {
        // Read before any rows are added, because once new rows arrive the old last row is no
        // longer last.
        atEnd = chatPane.isLastSelected();

        // find the new messages, stopping at the first one already shown
        for (li = buddy.getSize(); li > 0; li--) {
          lm = buddy.getItem(li - 1);

          if (lm != null && lm.active)
            break;
        }

        // add them oldest first
        for (; li < buddy.getSize(); li++) {
          lm = buddy.getItem(li);

          if (lm != null) {
            lm.active = true;
            chatPane.addItem(-1, "", lm.group);

            // delete top element if too large
            if (chatPane.getSize() > midlet.chatMaxMessage)
              chatPane.removeItem(0);
          }
        }

        // A pending reformat of the buddy's roster entry is done once and the flag is cleared, so
        // later refreshes skip it.
        if (buddy.pendingRefresh) {
          buddy.pendingRefresh = false;
          messenger.roster.formatEntry(buddy);
        }

        if (atEnd)
          chatPane.selectLast();

        repaint();
      }
    }
  }

  /**
   * Opens the composer addressed to the buddy and calls sendNotify; buddy must not be null here,
   * because its name is read.
   */
  private void startChat() {
    ChatComposer.open(this, "To: " + buddy.name, "", buddy);
    messenger.sendNotify(buddy.name);
  }

  /**
   * The line goes to the roster first, and refresh() runs before sendInvite is called with the
   * same text, so the message shows in the pane; nothing happens when no buddy is set.
   */
  private void sendMessage(String text) {
    if (buddy != null) {
      this.midlet.service.roster.sendLine(buddy, text, null);
      refresh();
      messenger.sendInvite(buddy.name, text);
    }
  }

  /**
   * Dispatches on the command label, so these strings must match the labels added in updateMenu.
   * On Close, midlet.clearChatOnClose decides whether the buddy's history is cleared or its scroll
   * position is kept, before the midlet removes the chat.
   */
  public final void commandAction(Command cmd, Displayable screen) {
    String label = cmd.getLabel();

    if (label.equals("Chat")) {
      startChat();
    } else if (label.equals("Close")) {
      if (midlet.clearChatOnClose)
        buddy.clear();
      else
        storeScroll();

      midlet.removeChat(buddy);
    } else if (label.equals("Emoticon")) {
      EmoticonPicker.show(this);
    } else if (label.equals("Buzz")) {
      sendMessage("<ding>");
    } else if (label.equals("Clear")) {
      // Empties both the stored messages and the pane, so a later show() has nothing to reload for
      // this buddy.
      buddy.clear();
      chatPane.clear();
      repaint();
    } else if (label.equals("Info Friend")) {
      ChatInfo.showFriendInfo(FriendListCanvas.instance, buddy);
    } else if (label.equals("Add Friend")) {
      FriendListCanvas.instance.openChat(buddy.name);
    }
  }

  // handles notifications
  public final int handle(String type, String action, String pressed) {
    // On-Screen Messages
    if (type.equals("FrameEmoticon") && action.equals("Exit")) {
      // The canvas is shown again first, and text is sent only when the pressed label is the OK or
      // Send one; the picker is released only after its selected label has been read. Always
      // returns 0.
      leave();

      if (pressed.equals("After OK"))
        sendMessage(EmoticonPicker.instance.selectedLabel);

      EmoticonPicker.release();
    } else if (type.equals("FrameChatTyping") && action.equals("Exit")) {
      leave();

      if (pressed.equals("After Send"))
        sendMessage(ChatComposer.instance.buildFormattedText());
    }

    return 0;
  }

  public final void paint(Graphics g) {
    int yOfs; // vertical offset

    // drawTitleBar returns the height it used, which becomes the top of the chat pane and the
    // height of the clip for the buddy's name.
    yOfs = TextRenderer.drawTitleBar(g, null, this.getWidth());

    // paint chat-entries
    chatPane.paint(g, 0, yOfs, this.getWidth(), this.getHeight() - yOfs);

    // paint buddy-handle
    chatPane.painter.resetStyle();
    chatPane.painter.setColor(255, 255, 255);
    chatPane.painter.setBold(true);
    // Clipping to the title bar keeps the buddy's first row, drawn at 0,0, inside it; buddy must
    // be set, because buddy.data is read.
    g.setClip(0, 0, g.getClipWidth(), yOfs);
    chatPane.drawCell(0, 0, RowBlock.rowAt(buddy.data, 0), -1);

    // undo clip
    g.setClip(0, 0, g.getClipWidth(), this.getHeight());

    // paint overlay screen
    midlet.tabs.paint(this, g);
  }

  // key-handlers
  protected final void keyPressed(int keyCode) {
    // record last buddy scroll-selection
    storeScroll();

    midlet.backlightOn();

    // Key 1 opens the picker, and keys 2 to 9 or fire open the composer, both only at stage 4; at
    // other stages those keys do nothing, while all remaining keys go to the pane and then to the
    // tab overlay.
    if (keyCode == Canvas.KEY_NUM1) {
      if (midlet.stage == 4)
        EmoticonPicker.show(this);
    } else if ((keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9) || (this.getGameAction(keyCode) == Canvas.FIRE)) {
      if (midlet.stage == 4)
        startChat();

    } else {
      chatPane.handleKeyPressed(keyCode);
      midlet.tabs.handleKey(keyCode);
    }
  }

  protected final void keyReleased(int keyCode) {
    midlet.backlightOn();
    chatPane.handleKeyReleased(keyCode);
  }

  protected final void pointerPressed(int ofsX, int ofsY) {
    midlet.backlightOn();

    // The tab overlay gets the first chance at a tap; otherwise the pane moves its selection and,
    // at stage 4, the composer opens straight away.
    if (midlet.tabs.handlePointer(ofsX, ofsY)) {
      // handled
    } else {
      // proceed with chat-pane
      chatPane.handlePointer(ofsX, ofsY);

      if (midlet.stage == 4)
        startChat();

    }
  }

  protected final void pointerReleased(int x, int y) {
    midlet.backlightOn();
  }

  /**
   * Reports visibility changes to the midlet.
   */
  protected final void showNotify() {
    midlet.onCanvasShown(this);
  }


  protected final void hideNotify() {
    midlet.onCanvasHidden(this);
  }

  /**
   * storeScroll runs before the buddy field is overwritten, so the outgoing buddy keeps its
   * position. Every message is then reloaded and marked active, so a later refresh() adds only
   * newer ones; a null buddy leaves an empty pane with the menu unchanged.
   */
  public static void show(Object caller, ChatContact buddy) {
    if (instance == null) {
      instance = new ChatCanvas(ChatInfo.midlet);
    }

    instance.frame.clearCallbacks();
    instance.frame.addCallback(caller);

    ChatState lm; // current message

    instance.storeScroll();
    instance.buddy = buddy;
    instance.updateMenu();

    // reload the buddy's messages
    instance.chatPane.clear();

    if (instance.buddy != null) {
      synchronized (instance.buddy) {
        for (int idx = 0, ids = instance.buddy.getSize(); idx < ids; idx++) {
          lm = instance.buddy.getItem(idx);

          if (lm != null) {
            lm.active = true;
            instance.chatPane.addItem(-1, "", lm.group);
          }
        }

        // Restores the position that storeScroll saved for this buddy.
        instance.chatPane.setSelection(instance.buddy.selectedIndex, instance.buddy.pendingIndex);

        if (instance.buddy.pendingRefresh) {
          instance.buddy.pendingRefresh = false;
          instance.messenger.roster.formatEntry(instance.buddy);
        }
      }
    }

    // force first repaint
    instance.repaint();

    instance.leave();
  }

  /**
   * Releases the callback list, menu and pane and clears the instance, so the next show() builds a
   * fresh canvas; with no instance, it only sets instance to null.
   */
  public static void destroy() {
    if (instance != null) {
      CallbackList.release(instance.frame);
      instance.frame = null;
      CommandMenu.release(instance.menu);
      instance.menu = null;
      TextEntryList.release(instance.chatPane);
      instance.chatPane = null;
    }

    instance = null;
  }
}
