import java.util.Vector;

/**
 * The messenger session: logs in and off, reads server packets on its own thread and hands them
 * to the roster, conference handler and pages, sends every contact, chat and status packet, and
 * answers the login, connection and timer callbacks.
 */
public final class YahooSession implements Handler, Resolver, Runnable {
  private static final String[] STATES = { "Available", "Be Right Back", "Busy", "Not At Home",
      "Not At My Desk", "Not In The Office", "On The Phone", "On Vacation", "Out To Lunch",
      "Stepped Out" };

  public BuddyList roster;
  public PacketBuilder builder;
  public SocketClient socket;
  private MidletMain midlet;
  private TickTimer timer;
  private int initialStatus;
  private String reason;
  private boolean loggingOff;
  private boolean dropped;

  public YahooSession(MidletMain midlet) {
    super();
    this.midlet = midlet;

    this.roster = new BuddyList(midlet);
    this.builder = new PacketBuilder();
  }

  public static void release(YahooSession session) {
    if (session != null) {
      session.close(session.socket);
      session.socket = null;
      PacketBuilder.release(session.builder);
      session.builder = null;
      session.roster.dispose();
      session.roster = null;
    }
  }

  // ---------------------------------
  // login and logoff
  // ---------------------------------

  /**
   * Shows the connection screen and starts the thread that connects and reads. The status goes
   * into the header of the login packet.
   */
  public final void login(int status) {
    this.close(this.socket);
    this.initialStatus = status;
    this.reason = null;
    this.loggingOff = false;
    this.midlet.stage = 3;

    MessageCanvas.show(this, 0, "Connecting", new StringBuffer("Connecting to ").append(this.midlet.serverHost)
        .append(":").append(this.midlet.serverPort).append(" ...").toString());
    MessageCanvas.instance.active = true;
    this.midlet.tabs.setSelectedIndex(this.midlet.showConnectionScreen());

    synchronized (this.builder) {
      this.builder.reset();
      this.builder.userId = this.midlet.yahooId;
      this.builder.token = this.midlet.yahooPassword;
    }
    this.roster.name = this.midlet.yahooId;

    synchronized (this) {
      this.socket = new SocketClient(this);
      this.dropped = false;
    }
    new Thread(this).start();
  }

  /**
   * Queues the logoff packet. The session ends when the queue has been written (checked by the
   * timer), when the server closes, or on "Force Close".
   */
  public final void logOff() {
    synchronized (this.builder) {
      // set under the queue's lock with the packet, so neither the timer nor the end of the
      // connection (which needs the packet written) can come between the two
      synchronized (SocketClient.getQueue(this.socket)) {
        this.socket.send(this.builder.buildSync());
        this.loggingOff = true;
      }
    }
  }

  /**
   * The reader thread: connects, sends the first login packet, then reads until the connection
   * ends.
   */
  public final void run() {
    SocketClient conn = this.socket;
    YmMessageReader reader = new YmMessageReader(this, "YMSG");

    if (conn.open(this.midlet.serverHost, this.midlet.serverPort)) {
      new Thread(new SendLoop(conn)).start();
      synchronized (this.builder) {
        conn.send(this.builder.buildHeartbeat());
      }
      while (reader.readPacket(conn) == 1) {
        try {
          this.dispatch(conn, reader);
        } catch (Exception ex) {
          System.out.println(new StringBuffer("Error ").append(reader.messageType).append(",Session:").append(ex.toString()).toString());
        }
      }
    }
    reader.close();
    this.lost(conn);
  }

  /**
   * Closes conn if it is the current connection; true only for the first call, so each
   * connection ends once whoever notices first.
   */
  private boolean close(SocketClient conn) {
    synchronized (this) {
      if ((conn == null) || (conn != this.socket) || this.dropped)
        return false;

      this.dropped = true;
      TickTimer.release(this.timer);
      this.timer = null;
    }
    SocketClient.closeWith(conn, "Close", "Closed");
    return true;
  }

  private void lost(SocketClient conn) {
    if (this.close(conn)) {
      if (this.loggingOff) {
        this.offline();
        this.showLogin();
      } else {
        // The reason is shown before the online screens it replaces are torn down. The frame is
        // named again, as a pending Log Off question renames it.
        this.midlet.sounds.playDisconnect();
        MessageCanvas.show(this, 6, "Disconnected", MessageHandler.stringOr(this.reason, "Connection closed"));
        MessageCanvas.instance.frame.name = "FrameWait";
        MessageCanvas.instance.active = true;
        this.offline();
        this.midlet.tabs.setSelectedIndex(this.midlet.showConnectionScreen());
      }
    }
  }

  /**
   * The first buddy list after the login packet: stage 4, the friend list and its tab, own status
   * and the timer.
   */
  private void online() {
    this.midlet.stage = 4;
    this.roster.updateTime = System.currentTimeMillis();

    FriendListCanvas.instance = new FriendListCanvas(this.midlet);
    MidletMain.updateMenus();
    this.midlet.tabs.insertTab(0, "system-friend", "FrmFriend", FriendListCanvas.instance, 0);
    this.midlet.removeConnectionScreen();
    MessageCanvas.dispose();
    this.midlet.tabs.setSelectedIndex(0);

    this.sendAuth();
    synchronized (this) {
      if (!this.dropped) {
        this.timer = new TickTimer();
        this.timer.setDelay(1000);
        this.timer.logger.addCallback(this);
        this.timer.start();
      }
    }
  }

  /**
   * Back to stage 2: the friend list tab and the online screens go; chat tabs stay.
   */
  private void offline() {
    this.midlet.stage = 2;
    this.midlet.tabs.removeTabsNamed("FrmFriend");
    MidletMain.closeScreens(false);
    MidletMain.updateMenus();
  }

  private void showLogin() {
    this.midlet.removeConnectionScreen();
    MessageCanvas.dispose();
    LoginForm.show(this);
  }

  // ---------------------------------
  // receiving
  // ---------------------------------

  private void dispatch(SocketClient conn, YmMessageReader reader) {
    switch (reader.messageType) {
    case 87:
      synchronized (this.builder) {
        System.arraycopy(reader.statusFlags, 0, this.builder.keys, 0, 4);
        byte[] logon = this.builder.buildLogon(reader, this.initialStatus);

        if (logon == null)
          SocketClient.closeWith(conn, "Error", "Login failed");
        else
          conn.send(logon);
      }
      return;
    case 84:
      String code = reader.decodeText("66");

      SocketClient.closeWith(conn, "Error", "13".equals(code) ? "Wrong Yahoo ID or Password"
          : new StringBuffer("Login refused, error ").append(code).toString());
      return;
    case 241:
      this.roster.swapGroups();
      this.roster.handleBuddyList(reader);

      if (this.midlet.stage != 4)
        this.online();
      break;
    case 1:
    case 2:
    case 3:
    case 4:
    case 198:
    case 240:
      this.roster.handleStatusUpdates(reader);
      break;
    case 6:
      this.roster.handleChatMessages(reader, false);
      break;
    case 75:
      this.roster.handleTyping(reader);
      break;
    case 74:
      this.roster.handleVoicePm(reader);
      break;
    case 208:
      this.roster.handleAudible(reader);
      break;
    case 231:
      this.roster.handleBuddyAdd(reader);
      break;
    case 185:
      this.roster.handleFriendStatus(reader);
      break;
    case 137:
      this.roster.handleRename(reader);
      break;
    case 133:
      // the results hold the name, then the outcome
      if (this.roster.handleIgnoreResult(reader))
        ChatInfo.showPage(null, 1, true, "Ignore Friend", this.roster.ignoreResults, null);

      break;
    case 214:
      this.authorization(reader);
      break;
    case 11:
      ChatInfo.showNewEmail(reader);
      return;
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
      this.midlet.handler.handlePacket(reader);
      return;
    default:
      return;
    }

    this.refresh();
  }

  /**
   * Without field 13 it is someone's request to add the user: a notice whose pending[0] is the
   * requester. With 13 it answers the user's own request (1 approved, 2 rejected).
   */
  private void authorization(YmMessageReader reader) {
    String from = reader.decodeText("4");
    String answer = reader.decodeText("13");
    Vector items = new Vector();

    if (from == null)
      return;

    items.addElement("<blue>From: <black>" + from);
    if (answer == null) {
      Vector pending = new Vector();

      pending.addElement(from);
      items.addElement(MessageHandler.stringOr(reader.decodeText("14"), ""));
      ChatInfo.showPage(null, 2, true, "Contact Request", items, pending);
    } else {
      ChatContact contact = this.roster.findBuddy(from);

      items.addElement(answer.equals("1") ? "<green>Approved" : "<red>Rejected");
      items.addElement(MessageHandler.stringOr(reader.decodeText("14"), ""));
      ChatInfo.showPage(null, 1, true, "Contact Answer", items, null);

      // an approved add is no longer pending; a rejected one leaves the list
      if (answer.equals("1") && (contact != null)) {
        contact.typing = false;
        this.roster.formatEntry(contact);
      } else if (contact != null)
        this.roster.removeEntry(contact.alias, from);
    }
  }

  private void refresh() {
    if (FriendListCanvas.instance != null)
      FriendListCanvas.instance.rebuildList(true);

    this.midlet.refreshScreens(false);
  }

  // ---------------------------------
  // sending
  // ---------------------------------

  /**
   * Sends the own status from the midlet (code, message, busy) and keeps its text for the user
   * information page.
   */
  public final void sendAuth() {
    int code = this.midlet.statusCode;

    synchronized (this.builder) {
      this.socket.send(this.builder.buildTyped(code, this.midlet.statusMessage, this.midlet.busy));
    }

    if (code == 99)
      this.roster.statusText = this.midlet.statusMessage;
    else if (code == 12)
      this.roster.statusText = "Invisible";
    else if ((code >= 0) && (code <= 9))
      this.roster.statusText = STATES[code];
  }

  /**
   * Adds a friend; the entry shows as pending until the friend approves.
   */
  public final void sendMessage(String id, String message, String group) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildMessage(id, message, group, "", ""));
    }
    this.roster.addEntry(group, id, 1);
    this.refresh();
  }

  /**
   * Removes a friend from a group.
   */
  public final void sendStatus(String id, String group) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildRead(id, group));
    }
    this.roster.removeEntry(group, id);
    this.refresh();
  }

  /**
   * Stealth on (true) or off for one friend; the server's answer updates the list.
   */
  public final void sendStatus(String id, boolean stealth) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildVisibility(id, stealth));
    }
  }

  /**
   * Moves a friend to another group; the server's answer moves the entry.
   */
  public final void sendFriendAdd(String id, String oldGroup, String newGroup) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildStatus(id, oldGroup, newGroup));
    }
  }

  /**
   * Ignores (true) or unignores a name; the answer updates the ignore list and shows the result.
   */
  public final void sendTyping(String name, boolean ignore) {
    this.roster.beginIgnore();
    synchronized (this.builder) {
      this.socket.send(this.builder.buildPresence(name, ignore));
    }
  }

  /**
   * Renames a group.
   */
  public final void sendNotice(String oldGroup, String newGroup) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildAlias(newGroup, oldGroup));
    }
  }

  public final void approveContact(String id) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildRemove(id));
    }
  }

  public final void rejectContact(String id, String message) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildRename(id, MessageHandler.stringOr(message, "")));
    }
  }

  /**
   * Tells a friend the user is typing.
   */
  public final void sendNotify(String buddy) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildTyping(this.builder.userId, buddy));
    }
  }

  /**
   * Sends an instant message ("<ding>" is a buzz).
   */
  public final void sendInvite(String buddy, String text) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildSubscribe(buddy, text));
    }
  }

  /**
   * Answers a webcam invite; "-1" declines it.
   */
  public final void setPlaybackState(String from, String value) {
    synchronized (this.builder) {
      this.socket.send(this.builder.buildInvite(from, value));
    }
  }

  /**
   * Called for each incoming message. The roster already clears the typing mark, stores the
   * message and opens its chat tab, so nothing is left to do here.
   */
  public final void recordActivity(String from, String message) {
  }

  /**
   * Called for webcam, voice and audible invites. The roster already shows them as a notice in the
   * chat, so nothing is left to do here.
   */
  public final void setLabel(String from, String what) {
  }

  // ---------------------------------
  // callbacks
  // ---------------------------------

  public final int handle(String list, String event, String value) {
    if (list.equals("Socket")) {
      // the first error is the reason shown when the connection ends
      if (event.equals("Error") && (this.reason == null))
        this.reason = value;
    } else if (!event.equals("Exit")) {
      // pass
    } else if (list.equals("FrameLogin")) {
      if (value.equals("After Connect"))
        this.login(0);
      else if (value.equals("After Close"))
        this.midlet.exit(true, false);
      else if (value.equals("After Setting"))
        SettingsForm.show(this);
      else if (value.equals("After Status"))
        StatusScreen.show(this);
      else if (value.equals("After System Info"))
        ChatInfo.showSystemInfo(this);
      else if (value.equals("After About"))
        ChatInfo.showList(this);
    } else if (list.equals("FrameSetting")) {
      SettingsForm.release();
      LoginForm.show(this);
    } else if (list.equals("FrameStatus")) {
      StatusScreen.dispose();
      LoginForm.show(this);
    } else if (list.equals("FrameInfo")) {
      InfoScreen.dispose();

      // after the first agreement, auto connect needs the saved ID and password
      if (value.equals("After Agree") && this.midlet.autoLogin && (this.midlet.yahooId.length() > 0)
          && (this.midlet.yahooPassword.length() > 0))
        this.login(0);
      else
        LoginForm.show(this);
    } else if (list.equals("FrameWait")) {
      if (value.equals("After Reconnect")) {
        this.login(this.initialStatus);
      } else {
        // Cancel, Force Close or Close
        this.close(this.socket);
        this.offline();
        this.showLogin();
      }
    }

    return 0;
  }

  /**
   * The session timer ticks every second: while logging off it ends the session once the queue is
   * written; otherwise it pings every minute and expires typing marks every 10 seconds.
   */
  public final int resolve(String name, int tick) {
    if (this.loggingOff) {
      if (SocketClient.getQueue(this.socket).isEmpty() && this.close(this.socket)) {
        this.offline();
        this.showLogin();
      }
    } else {
      if (tick % 60 == 0) {
        synchronized (this.builder) {
          this.socket.send(this.builder.buildLogout());
        }
      }

      if ((tick % 10 == 0) && this.roster.expireNotices())
        this.refresh();
    }

    return 0;
  }
}
