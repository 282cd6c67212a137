/*
 * Keeps the client's contact list as a Vector of named groups of ChatContact entries, and turns
 * decoded server packets into changes to it: chat and status lines, adds, renames, ignore results
 * and friend-status results. Incoming and sent text goes through buildMessageText and is stored on
 * each contact by addMessage, while formatEntry redraws a contact's one-line list entry after any
 * flag or status change. On a list reload, swapGroups parks the old groups, handleBuddyList
 * rebuilds groups and reuses the old contact objects, and mergeStrangers carries the ":::Not
 * Friend::" group over before emptying the parked list. Several handlers return 3 when a stranger
 * was added or a contact went online or offline while offline entries are hidden, and 0 otherwise.
 */
import java.util.Vector;

public final class BuddyList {

	private MidletMain midlet;

	// clientside info
	public String name = "";
	public String statusText = "";

	// main list
	public Vector groups = new Vector();

	// internal structures
	private Vector previousGroups = new Vector();
	/**
	 * Names from the server list whose "301" value is "320", plus names added by a successful
	 * ignore while beginIgnore is in effect; these are never added to groups by handleBuddyList.
	 */
	public Vector ignoredNames = new Vector();
	/**
	 * Names with a pending friend request, kept without duplicates by handleFriendStatus.
	 */
	public Vector awaitingNames = new Vector();
	/**
	 * After handleIgnoreResult this holds two strings: the buddy name, then a readable outcome
	 * such as "Ignored".
	 */
	public Vector ignoreResults = new Vector();

	/**
	 * Only ever reset to 0 in this class, by clearLists and swapGroups.
	 */
	public long updateTime = 0;

	/**
	 * Set by beginIgnore and reset by handleIgnoreResult, so only the first result after
	 * beginIgnore changes ignoredNames.
	 */
	private boolean ignoring = false;

	public BuddyList(MidletMain midlet) {
		this.midlet = midlet;
	}

	public synchronized void dispose() {
		// Empties everything before the fields are nulled; any later call that touches these
		// Vectors would throw NullPointerException.
		clearLists();
		groups = null;
		previousGroups = null;
		ignoredNames = null;
		awaitingNames = null;
		ignoreResults = null;
	}

	public synchronized void clearLists() {

		updateTime = 0;
		groups.removeAllElements();
		previousGroups.removeAllElements();
		ignoredNames.removeAllElements();
		awaitingNames.removeAllElements();
		clearResults();
	}

	public synchronized void swapGroups() {
		updateTime = 0;
		// The old groups are kept rather than cleared so addBuddyEntry can reuse their ChatContact
		// objects, with their chat history, when handleBuddyList refills groups.
		previousGroups = groups;
		groups = new Vector();
		ignoredNames.removeAllElements();
		awaitingNames.removeAllElements();
		clearResults();
	}

	public void clearResults() {
		// Assigns a fresh Vector instead of emptying the old one, so a caller still holding the
		// previous result keeps its contents.
		ignoreResults = new Vector();
		ignoreResults.trimToSize();
	}

	// ---------------------------------
	// message handling
	// ---------------------------------

	public int handleChatMessages(YmMessageReader packet, boolean ignored) {
		// Stays 0 unless a message comes from someone in no group, in which case it becomes 3.
		int newStrangersFlag = 0;
		ChatContact chatContact = null;

		Vector messages = Dictionary.groupBySection(packet.textDecoder, "31");
		int msgMax = messages.size();
		for (int i = 0; i < msgMax; i++) {
			Dictionary messageDict = (Dictionary) messages.elementAt(i);
			String name = messageDict.get("4");
			String private_name = messageDict.get("5");
			String message = messageDict.get("14");
			String timestamp = messageDict.get("15");
			if (name != null && private_name != null && message != null) {
				midlet.service.recordActivity(name, message);
				// With ignoreNonFriend set, a sender in no group leaves chatContact null, so
				// updateEntry and the block below skip the message.
				if ((chatContact = findBuddy(name)) == null
						&& !midlet.ignoreNonFriend) {
					chatContact = addStranger(name);
					newStrangersFlag = 3;
				}
				// Flag 2 sets pendingRefresh (unread), flag 1 clears muted (the typing mark), and
				// the last argument stamps lastMessageTime.
				updateEntry(chatContact, null, 0, 2, 1, 0, 0, 0, System
						.currentTimeMillis());

				if (chatContact != null) {
					boolean ding = false;
					// Any casing such as "<DING>" is normalized to "<ding>", because
					// buildMessageText compares case-sensitively when it picks the buzz text.
					if (message.length() == 6 && message.toLowerCase().equals("<ding>")) {
						ding = true;
						message = "<ding>";
					}
					addMessage(chatContact, 1, buildMessageText(1, message,
							timestamp));
					if (ding)
						midlet.sounds.playBuzz();
					else
						midlet.sounds.playMessage();
					midlet.showChat(chatContact);
				}
			}
		}
		return newStrangersFlag;
	}

	/**
	 * Type 2 is a line the user sent (sendLine) and type 1 a received one. Parts are prepended in
	 * reverse, so the result reads arrow, then time, then text; with formatChat off, type 1, "hi"
	 * and a timestamp give "=>[time] hi".
	 */
	public RowBlock buildMessageText(int type, String msg,
			String time) {
		StringBuffer buffer = new StringBuffer();

		// Markup mode wraps parts in colour tags and lays them out with layoutMarkup; the plain
		// branch below uses layoutText and ASCII arrows instead.
		if (midlet.formatChat) {

			if (msg.equals("<ding>")) {
				if (type == 2) {
					buffer
							.append("<blue><font size=\"12\"><b>Buzzz</b></font>");
				} else {
					buffer
							.append("<red><font size=\"12\"><b>Buzzz</b></font>");
				}
			} else {
				buffer.append(msg);
			}
			if (time != null && time.length() > 0) {
				String timeText = DateFormatter.formatTimestamp(time,	midlet.gmtFixed, 17);
				// Inserted at position 0 after the message is in place, so the time comes before
				// the text; the arrow inserted next goes in front of it.
				buffer.insert(0, new StringBuffer("<green>[").append(timeText)	.append("]</green><black> ").toString());
			}
			if (type == 2) {
				buffer.insert(0, "<red><b>></b><black>");
			} else {
				buffer.insert(0, "<blue><b>></b><black>");
			}
			return midlet.parser.layoutMarkup(buffer.toString());
		}

		if (msg.equals("<ding>")) {
			buffer.append("Buzz");
		} else {
			buffer.append(msg);
		}
		if (time != null && time.length() > 0) {
			String timeText = DateFormatter.formatTimestamp(time, midlet.gmtFixed, 17);
			buffer.insert(0, new StringBuffer("[").append(timeText).append("] ").toString());
		}
		if (type == 2) {
			buffer.insert(0, "->");
		} else {
			buffer.insert(0, "=>");
		}
		return midlet.parser.layoutText(buffer.toString(), true);
	}

	public int handleStatusUpdates(YmMessageReader packet) {
		int newStrangersFlag = 0;

		// A message type of 2 marks every entry in this packet as offline, whatever level the
		// entry reports.
		int scope = packet.messageType;
		Vector messages = Dictionary.groupBySection(packet.textDecoder, "7");
		int statusCount = messages.size();

		for (int i = 0; i < statusCount; i++) {
			Dictionary messageDict = (Dictionary) messages.elementAt(i);
			String name = messageDict.get("7");
			String statusText = MessageHandler.stringOr(messageDict.get("10"), "");
			String awayFlag = MessageHandler.stringOr(messageDict.get("60"), "");
			String customText = MessageHandler.stringOr(messageDict.get("19"), "");
			String idleFlag = MessageHandler.stringOr(messageDict.get("47"), "");
			String idleSeconds = MessageHandler.stringOr(messageDict.get("137"),"");

			if (scope == 2)
				statusText = "12"; // reported as offline

			// Updates for names in no group are ignored entirely; no stranger is created here.
			ChatContact chatContact = findBuddy(name);
			if (chatContact != null) {
				String statusLabel = "";
				int onlineState = 0;

				// A missing or non-numeric level becomes -1 and falls to the default case, which
				// shows the contact as offline (priority 3).
				int level = MessageHandler.parseIntOr(statusText, -1);
				switch (level) {
				case 0:
					onlineState = 1;
					break;
				case 99:
					onlineState = 1;
					if (idleFlag.equals("1"))
						onlineState = 5;
					break;
				case 999:
					onlineState = 4;
					statusLabel = "Idle";
					break;
				case 1:
					onlineState = 4;
					statusLabel = "Be Right Back";
					break;
				case 2:
					onlineState = 5;
					statusLabel = "Busy";
					break;
				case 3:
					onlineState = 5;
					statusLabel = "Not At Home";
					break;
				case 4:
					onlineState = 5;
					statusLabel = "Not At My Desk";
					break;
				case 5:
					onlineState = 5;
					statusLabel = "Not In The Office";
					break;
				case 6:
					onlineState = 5;
					statusLabel = "On The Phone";
					break;
				case 7:
					onlineState = 5;
					statusLabel = "On Vacation";
					break;
				case 8:
					onlineState = 5;
					statusLabel = "Out To Lunch";
					break;
				case 9:
					onlineState = 5;
					statusLabel = "Stepped Out";
					break;
				case 12:
					onlineState = 3;
					break;
				default:
					onlineState = 3;
					break;
				}

				// The away flag overrides whatever state the level gave, and then the custom text
				// becomes the label.
				if (awayFlag.equals("1"))
					onlineState = 2;
				if (level == 99 || onlineState == 2) {
					if (customText.toLowerCase().startsWith("i'm mobile http:"))
						statusLabel = "I'm mobile";
					else
						statusLabel = customText;
				}

				int seconds = MessageHandler.parseIntOr(idleSeconds, 0);
				// Example: level 99, idle flag not "1", custom text "hi", 300 idle seconds gives
				// the label "hi [<duration> idle]", priority 4 instead of 1, and level 999, so the
				// line below uses the idle colour.
				if (level == 99 && seconds > 0) {
					if (statusLabel.length() > 0) {
						statusLabel = new StringBuffer(statusLabel)
								.append(" [").append(MessageHandler.formatDuration(seconds))
								.append(" idle]").toString();
					} else {
						statusLabel = new StringBuffer(MessageHandler
								.formatDuration(seconds)).append(" idle")
								.toString();
					}

					if (onlineState == 1) {
						onlineState = 4;
						level = 999;
					}
				}

				// Read before updateEntry overwrites priority, so a change into or out of priority
				// 3 (offline) can be detected.
				int oldPriority = chatContact.priority;
				updateEntry(chatContact, statusLabel, onlineState, 0, 0, 0, 0,
						0, 0);
				int sound = 0;
				// Only a transition plays a sound and logs Online or Offline; a contact already
				// offline that is reported offline again produces neither.
				if (oldPriority == 3 && onlineState != 3) {
					sound = 1;
					appendSystemLine(chatContact, "<red>Online");
				} else if (oldPriority != 3 && onlineState == 3) {
					sound = 2;
					appendSystemLine(chatContact, "<red>Offline");
				}
				// Level 12 (offline) adds no status line; the Offline line above already covers
				// it.
				if (level == 0) {
					appendSystemLine(chatContact, "<green>Available");
				} else if (level != 12) {
					if(level == 99 || onlineState == 2){
						if(statusLabel.equals("I'm mobile")){
							appendSystemLine(chatContact, new StringBuffer("<blue>").append(	statusLabel).toString());
						} else {
							appendSystemLine(chatContact, new StringBuffer("<black>").append(	statusLabel).toString());
						}	
					}else if (level == 999){
						appendSystemLine(chatContact, new StringBuffer("<#117682>").append(statusLabel).toString());
					}else{
						appendSystemLine(chatContact, new StringBuffer("<black>").append(statusLabel).toString());
					}
				}
				
				if (sound == 1)
					midlet.sounds.playOnline();
				else if (sound == 2)
					midlet.sounds.playOffline();

				// With offline entries hidden, a contact crossing into or out of offline changes
				// what the list shows, so the caller is told with 3.
				if (sound > 0 && !midlet.showOffline)
					newStrangersFlag = 3;
			}
		}
		return newStrangersFlag;
	}

	private void appendSystemLine(ChatContact chatContact, String message) {
		// Info lines are recorded only when a tab named "chat-" plus the contact name exists;
		// otherwise status changes leave no trace in the history.
		int pos = midlet.tabs.indexOfTab(new StringBuffer("chat-")
				.append(chatContact.name).toString(), false);
		if (pos >= 0) {
			appendInfo(chatContact, new StringBuffer("<#535353>** ").append(message).toString());
		}
	}

	public void sendLine(ChatContact chatContact, String message,
			String user) {

		// The user argument is not read; the line is stored as type 2 with no timestamp.
		addMessage(chatContact, 2, buildMessageText(2, message, null));
	}

	private void appendInfo(ChatContact chatContact, String message) {
		addMessage(chatContact, 3, midlet.parser.layoutMarkup(message));
	}

	private int notifyUser(String name, String message) {
		int newStrangersFlag = 0;
		ChatContact chatContact;
		// Same stranger handling as handleChatMessages: with ignoreNonFriend set, an unknown
		// sender is dropped and nothing is shown.
		if ((chatContact = findBuddy(name)) == null && !midlet.ignoreNonFriend) {
			chatContact = addStranger(name);
			newStrangersFlag = 3;
		}
		updateEntry(chatContact, null, 0, 2, 1, 0, 0, 0, System
				.currentTimeMillis());

		if (chatContact != null) {
			appendInfo(chatContact, new StringBuffer("<red><b>Notify: </b><black> ").append(message).toString());
			midlet.sounds.playMessage();
			midlet.showChat(chatContact);
		}
		return newStrangersFlag;
	}

	/**
	 * For outgoing, muted and blocked, 0 leaves the field unchanged, 1 sets it false and 2 sets it
	 * true (through isOutgoing). Positive times overwrite, a null statusText or zero onlineState
	 * keeps the old value, and online is never read. The entry is always redrawn at the end.
	 */
	private void updateEntry(ChatContact chatContact, String statusText,
			int onlineState, int outgoing, int muted, int blocked, int online,
			long blockedTime, long mutedTime) {
		if (chatContact != null) {
			if (statusText != null)
				chatContact.status = statusText;
			if (onlineState > 0)
				chatContact.priority = onlineState;

			if (outgoing > 0)
				chatContact.pendingRefresh = isOutgoing(outgoing);
			if (muted > 0)
				chatContact.muted = isOutgoing(muted);
			if (blocked > 0)
				chatContact.blocked = isOutgoing(blocked);
			if (blockedTime > 0)
				chatContact.lastSeenTime = blockedTime;
			if (mutedTime > 0)
				chatContact.lastMessageTime = mutedTime;

			formatEntry(chatContact);
		}
	}

	private static boolean isOutgoing(int n) {
		if (n == 2)
			return true;
		else
			return false;
	}

	/**
	 * Locks the contact so adding and trimming happen together. Only the oldest message is
	 * dropped, so the history stays at midlet.chatMaxMessage only if it was within the limit before.
	 */
	private void addMessage(ChatContact chatContact, int type, RowBlock block) {
		if (chatContact != null) {
			synchronized (chatContact) {
				// The unread field carries the line type: 1 received, 2 sent, 3 info.
				ChatState state = new ChatState();
				state.group = block;
				state.unread = type;
				chatContact.addItem(state);
				if (chatContact.getSize() > midlet.chatMaxMessage) {
					chatContact.removeFirst(0);
				}
			}
		}
	}

	// ---------------------------------
	// buddy management
	// ---------------------------------

	public final NamedList getGroup(int index) {
		return groupAt(groups, index);
	}

	public final NamedList findGroup(String name) {
		return findGroupIn(groups, name);
	}

	private static NamedList groupAt(Vector groups, int index) {
		// An index out of range yields null instead of an exception, so callers only need a null
		// check.
		try {
			return (NamedList) groups.elementAt(index);
		} catch (Exception ex) {
			return null;
		}
	}

	private NamedList findGroupIn(Vector groups, String name) {
		if (name != null) {
			NamedList buddyList;
			int max = groups.size();
			for (int i = 0; i < max; i++) {
				if ((buddyList = groupAt(groups, i)).name.equals(name)) {
					return buddyList;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public final ChatContact findEntry(String groupName, String name) {
		NamedList buddyList;
		if ((buddyList = findGroupIn(groups, groupName)) != null) {
			return buddyList.find(name);
		} else {
			return null;
		}
	}

	public final ChatContact findBuddy(String name) {
		return findBuddyIn(groups, name);
	}

	/**
	 * Scans groups in order and stops at the first match, so a name present in two groups resolves
	 * to the earlier group.
	 */
	private ChatContact findBuddyIn(Vector groups, String nameElem) {
		Vector result = new Vector();
		ChatContact chatContact;

		if (nameElem != null) {
			NamedList buddyList;
			int max = groups.size();
			for (int i = 0; i < max; i++) {
				if ((buddyList = groupAt(groups, i)) != null
						&& (chatContact = buddyList.find(nameElem)) != null) {
					result.addElement(chatContact);
					break;
				}
			}
		}
		if (result.size() == 0)
			return null;
		return (ChatContact) result.elementAt(0);
	}

	public int handleTyping(YmMessageReader packet) {
		int newStrangersFlag = 0;
		String name = packet.decodeText("4");
		String flag = packet.decodeText("49");
		if (name != null && flag != null) {
			flag = flag.toUpperCase();
			// The comparison is case-insensitive. Typing sets muted (flag 2) and stamps
			// lastSeenTime; expireNotices clears the mark twenty minutes later.
			if (flag.equals("TYPING"))
				updateEntry(findBuddy(name), null, 0, 0, 2, 0, 0, System
						.currentTimeMillis(), 0);
			else {
				if (flag.equals("WEBCAMINVITE")) {
					String test = packet.decodeText("14");
					if (test != null) {
						// A single space marks a new invite, "-1" a decline and "1" an acceptance;
						// any other value is ignored.
						if (test.equals(" ")) {
							midlet.service.setLabel(name, "WebCam");
							midlet.service.setPlaybackState(name, "-1");
							newStrangersFlag = notifyUser(name, "WebCam Invite");
						} else if (test.equals("-1")) {
							newStrangersFlag = notifyUser(name,
									"WebCam Decline");
						} else if (test.equals("1")) {
							newStrangersFlag = notifyUser(name,
									"WebCam Accepted");
						}
					}
				}
			}
		}

		return newStrangersFlag;
	}

	public int handleVoicePm(YmMessageReader packet) {
		int newStrangersFlag = 0;
		String name = packet.decodeText("4");
		String room = packet.decodeText("57");
		if (name != null) {
			midlet.service.setLabel(name, "Voice PM");
			// A missing room is appended by StringBuffer as the text "null".
			newStrangersFlag = notifyUser(name, new StringBuffer().append("Voice PM <blue>Room: <black>").append(room).toString());
		}
		return newStrangersFlag;
	}

	public int handleAudible(YmMessageReader packet) {
		int newStrangersFlag = 0;
		String name = packet.decodeText("4");
		String sound = packet.decodeText("230");
		String message = packet.decodeText("231");
		if (name != null) {
			midlet.service.setLabel(name, "Audible");
			newStrangersFlag = notifyUser(name, new StringBuffer().append("Audible [")
					.append(sound).append("] <blue>").append(message).toString());
		}
		return newStrangersFlag;
	}

	public boolean handleBuddyAdd(YmMessageReader packet) {
		boolean updateMode = false;

		NamedList buddyList;
		ChatContact chatContact;
		String name = packet.decodeText("7");
		String oldGroupName = packet.decodeText("224");
		String newGroupName = packet.decodeText("264");

		if (name != null && oldGroupName != null && newGroupName != null) {
			// The target group is created and inserted in sorted position if it does not exist
			// yet.
			if ((buddyList = getOrCreateGroup(newGroupName)) != null) {
				if ((chatContact = findEntry(oldGroupName, name)) != null) {
					// The contact is added to the new group before it is removed from the old one;
					// removeEntry drops the old group if it becomes empty.
					buddyList.add(chatContact);
					chatContact.alias = buddyList.name;
					removeEntry(oldGroupName, name);
				} else {
					addBuddyEntry(buddyList, name, 0);
				}
			}
			// True whenever all three fields are present, even if nothing moved.
			updateMode = true;
		}
		return updateMode;
	}

	public boolean handleBuddyList(YmMessageReader packet) {
		Vector groups = Dictionary.groupBySection(packet
				.textDecoder, "65");
		int groupMax = groups.size();
		for (int i = 0; i < groupMax; i++) {
			Dictionary groupDict = (Dictionary) groups.elementAt(i);
			// Logs each group dictionary under a label "I=" plus its index.
			Dictionary.dump(groupDict, new StringBuffer("I=").append(i).toString());

			NamedList buddyList;
			String groupName = groupDict.get("65");
			if (groupName != null) {
				if ((buddyList = getOrCreateGroup(groupName)) != null) {
					Vector buddies = Dictionary.groupBySection(groupDict, "7");
					int buddyMax = buddies.size();
					for (int j = 0; j < buddyMax; j++) {
						Dictionary buddyDict = (Dictionary) buddies
								.elementAt(j);
						String name = buddyDict.get("7");
						if (name != null) {
							String waiting = buddyDict.get("317");
							String ignoredString = buddyDict.get("301");
							String mobileFlag = buddyDict.get("231");

							boolean addEntry = true;
							boolean isWaiting = false;
							boolean isMobile = false;

							if (waiting != null && waiting.equals("2")) {
								isWaiting = true;
								// A waiting entry is both remembered here and shown with the
								// blocked (italic) style, through addBuddyEntry's value 2.
								awaitingNames.addElement(name);
							}
							if (ignoredString != null
									&& ignoredString.equals("320")) {
								ignoredNames.addElement(name);
								addEntry = false;
							}
							if (mobileFlag != null
									&& mobileFlag.equals("1")) {
								isMobile = true;
							}
							if (addEntry) {
								// The values passed mean 2 sets blocked, 1 sets typing (shown as "
								// - Add Pending") and 0 sets neither.
								if (isWaiting)
									addBuddyEntry(buddyList, name, 2);
								else
								if (isMobile)
									addBuddyEntry(buddyList, name, 1);
								else
									addBuddyEntry(buddyList, name, 0);
							}
						}
					}
				}
			}
		}
		// Must run after all groups are added, so the ":::Not Friend::" group ends up last.
		mergeStrangers();
		return false;
	}

	private void mergeStrangers() {
		NamedList newGroup = new NamedList();
		newGroup.name = ":::Not Friend::";
		refreshGroupLabel(newGroup);
		groups.addElement(newGroup);

		NamedList oldGroup;
		NamedList buddyList;
		// Strangers from before the reload are moved into the new group so their chat history
		// survives.
		if ((buddyList = findGroupIn(previousGroups, ":::Not Friend::")) != null) {
			ChatContact chatContact;
			int max = (oldGroup = buddyList).entries.size();
			for (int i = 0; i < max; i++) {
				if ((chatContact = oldGroup.get(i)) != null) {
					newGroup.add(chatContact);
				}
			}
		}
		// Emptied last, because addBuddyEntry searched it while the new list was being built.
		previousGroups.removeAllElements();
	}

	public void beginIgnore() {
		ignoring = true;
	}

	public boolean handleIgnoreResult(YmMessageReader packet) {
		boolean found = false;
		String buddyName = packet.decodeText("0");
		String action = packet.decodeText("13");
		String actionResult = packet.decodeText("66");

		// A packet without all three fields ends the ignore request without recording anything.
		if (action == null || actionResult == null || buddyName == null) {
			ignoring = false;
			return found;
		} else
		if (buddyName.equals("example_relay")) {
			return found;
		}
		found = true;
		clearResults();
		ignoreResults.addElement(buddyName);
		if (actionResult.equals("0")) {
			// Result "0" is success: action "1" means ignore and "2" means unignore; ignoredNames
			// changes only if beginIgnore came first.
			if (action.equals("1")) {
				if (ignoring)
					ignoredNames.addElement(buddyName);
				ignoreResults.addElement("Ignored");
			} else
			if (action.equals("2")) {
				if (ignoring)
					ignoredNames.removeElement(buddyName);
				ignoreResults.addElement("Not Ignored");
			} else {
				ignoreResults.addElement("Unknown Error");
			}
		} else
		if (actionResult.equals("2"))
			ignoreResults.addElement("Already Ignored");
		else 
		if (actionResult.equals("3"))
			ignoreResults.addElement("Not Currently Ignored");
		else
		if (actionResult.equals("12"))
			ignoreResults.addElement("Already in Friend List");
		else {
			ignoreResults.addElement(new StringBuffer("Unknown Error ")
					.append(actionResult).toString());
			found = true;
		}
		
		ignoring = false;
		return found;
	}

	public boolean handleFriendStatus(YmMessageReader packet) {
		boolean flag = false;
		String action = packet.decodeText("31");
		String actionResult = packet.decodeText("66");
		String name = packet.decodeText("7");

		if (action != null && actionResult != null && name != null) {
			if (name.equals("example_relay"))
				return flag;

			int onlineState = 1;
			int needFlag = 0;
			// Example: result "0" with action "1" gives state 2, so the name is added to
			// awaitingNames and the contact is drawn blocked; result "0" with action "2" gives
			// state 1, which removes the name and clears blocked.
			if (actionResult.equals("0")) {
				if (action.equals("1"))
					onlineState = 2;
				else if (action.equals("2"))
					onlineState = 1;
			} else if (actionResult.equals("2"))
				onlineState = 2;

			// State 1 maps to updateEntry value 1 (blocked false) and state 2 to value 2 (blocked
			// true).
			needFlag = onlineState == 1 ? 1 : 2;

			if (onlineState == 1) {
				awaitingNames.removeElement(name);
			} else {
				if (awaitingNames.indexOf(name) < 0) {
					awaitingNames.addElement(name);
				}
			}

			ChatContact chatContact;
			if ((chatContact = findBuddy(name)) != null) {
				updateEntry(chatContact, null, 0, 0, 0, needFlag, 0, 0, 0);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Clears every contact's chat history. Unread (pendingRefresh) entries are redrawn from the saved state.
	 */
	public void clearHistories() {
		NamedList buddyList;
		Object element;
		int i, j, max = groups.size(), max2;

		for (i = 0; i < max; i++) {
			if ((buddyList = getGroup(i)) != null) {
				max2 = buddyList.entries.size();
				for (j = 0; j < max2; j++) {
					if ((element = buddyList.get(j)) != null) {
						// Read before clear(), so the unread state from before the clear decides
						// whether to redraw.
						boolean outgoing = ((ChatContact) element).pendingRefresh;
						((ChatContact) element).clear();

						if (outgoing)
							formatEntry((ChatContact) element);
					}
				}
			}
		}
	}

	private NamedList getOrCreateGroup(String groupName) {
		NamedList buddyList;
		if ((buddyList = findGroup(groupName)) == null) {
			buddyList = new NamedList();
			buddyList.name = groupName;
			refreshGroupLabel(buddyList);
			// Inserted in sorted position, so a newly created group does not always go at the end.
			insertGroupSorted(buddyList);
		}
		return buddyList;
	}

	/**
	 * Scans until the first group whose name is not smaller, or until ":::Not Friend::", so that
	 * group stays after all others. Example: inserting "Friends" into [Family, Work, :::Not
	 * Friend::] gives index 1, between Family and Work. compareTo is case-sensitive, so upper-case
	 * names sort before lower-case ones.
	 */
	private void insertGroupSorted(NamedList buddyList) {
		if (buddyList != null) {
			NamedList currentList;
			int index = 0;
			for (int i = 0, max = groups.size(); i < max; i++) {
				if ((currentList = getGroup(i)) != null) {
					if (!currentList.name.equals(":::Not Friend::")) {
						if (buddyList.name.compareTo(currentList.name) <= 0) {
							break;
						} else {
							index = i + 1;
						}
					} else {
						break;
					}
				}
			}
			groups.insertElementAt(buddyList, index);
		}
	}

	public boolean handleRename(YmMessageReader packet) {

		boolean updateMode = false;
		NamedList buddyList;
		ChatContact chatContact;

		String rc = packet.decodeText("66");
		String oldName = packet.decodeText("67");
		String newName = packet.decodeText("65");

		if (rc != null && oldName != null && newName != null) {
			// Only result "0" renames; any other result leaves the group as it was.
			if (rc.equals("0")) {
				if ((buddyList = findGroup(oldName)) != null) {
					buddyList.name = newName;
					refreshGroupLabel(buddyList);

					// Removing and reinserting keeps the group list in sorted order under the new
					// name.
					groups.removeElement(buddyList);
					insertGroupSorted(buddyList);

					Object element;
					int max = buddyList.entries.size();
					for (int i = 0; i < max; i++) {
						if ((element = buddyList.get(i)) != null) {
							chatContact = (ChatContact) element;
							chatContact.alias = newName;
						}
					}
					updateMode = true;
				}
			}
		}
		return updateMode;
	}

	private ChatContact addBuddyEntry(NamedList buddyList, String name,
			int blocked) {
		ChatContact chatContact = null;
		if (buddyList != null) {
			// Looks first in the parked groups to keep history across a reload, then promotes an
			// existing stranger, and only then builds a new contact with the current font
			// settings.
			if ((chatContact = findBuddyIn(previousGroups, name)) == null) {
				if ((chatContact = findEntry(":::Not Friend::", name)) != null)
					removeEntry(":::Not Friend::", name);
				else {
					chatContact = new ChatContact();
					FontSettings.copy(chatContact, midlet.fontSettings);
				}
			}
			if (chatContact != null) {
				// All fields are reset even for a reused contact; priority 3 shows it offline
				// until a status update arrives.
				chatContact.name = name;
				chatContact.alias = buddyList.name;
				chatContact.status = "";
				chatContact.data = null;
				chatContact.priority = 3;
				chatContact.muted = false;
				chatContact.blocked = false;
				chatContact.online = false;
				chatContact.typing = false;

				if (blocked == 1) {
					chatContact.typing = true;
				} else if (blocked == 2) {
					chatContact.blocked = true;
				}

				formatEntry(chatContact);
				buddyList.add(chatContact);
			}
		}
		return chatContact;
	}

	public ChatContact addEntry(String groupName, String name, int blocked) {
		return addBuddyEntry(getOrCreateGroup(groupName), name, blocked);
	}

	public boolean removeEntry(String groupName, String name) {
		boolean removed = false;
		NamedList buddyList;
		if ((buddyList = findGroup(groupName)) != null) {
			removed = buddyList.remove(name) >= 0;
			// An emptied ordinary group is removed, but the ":::Not Friend::" group is kept even
			// when empty.
			if (!buddyList.name.equals(":::Not Friend::")
					&& buddyList.entries.size() == 0)
				groups.removeElement(buddyList);
		}

		return removed;
	}

	public ChatContact addStranger(String name) {
		ChatContact stranger = addEntry(":::Not Friend::", name, 0);
		return stranger;
	}

	private void refreshGroupLabel(NamedList buddyList) {
		if (buddyList != null)
			buddyList.current = midlet.parser.layoutMarkup(new StringBuffer(
					"<b><u>").append(buddyList.name).append(":")
					.toString());
	}

	/**
	 * Puts an icon token such as "#?3?#" at the front. Muted plus unread gives 8, muted alone 6,
	 * unread alone 7, otherwise the priority. When a RowBlock already exists it is updated in
	 * place, so views that hold it see the change.
	 */
	public String formatEntry(ChatContact chatContact) {
		String markupStream = "";

		if (chatContact != null) {
			// The contact name comes first; "<i>" marks blocked entries, and a pending add
			// replaces the status text.
			StringBuffer chatContactBuffer = new StringBuffer(chatContact.name);
			if (chatContact.blocked)
				chatContactBuffer.insert(0, "<i>");
			if (chatContact.typing) {
				chatContactBuffer.append(" - Add Pending");
			} else {
				if (chatContact.status.length() > 0)
					chatContactBuffer.append(new StringBuffer(" - ").append(
							chatContact.status).toString());
			}

			if (chatContact.muted && chatContact.pendingRefresh) {
				chatContactBuffer.insert(0, "#?8?#");
			} else if (chatContact.muted) {
				chatContactBuffer.insert(0, "#?6?#");
			} else if (chatContact.pendingRefresh) {
				chatContactBuffer.insert(0, "#?7?#");
			} else {
				chatContactBuffer.insert(0, new StringBuffer("#?").append(
						chatContact.priority).append("?#").toString());
			}
			markupStream = chatContactBuffer.toString();
			RowBlock block = midlet.parser.layoutMarkup(markupStream);
			chatContactBuffer.delete(0, chatContactBuffer.length());
			if (chatContact.data == null)
				chatContact.data = block;
			else {
				chatContact.data.rows = block.rows;
				chatContact.data.totalSize = block.totalSize;
				chatContact.data.maxSize = block.maxSize;
			}
		}
		return markupStream;
	}

	/**
	 * Clears the muted flag when lastSeenTime plus 1200000 ms, which is 20 minutes, is in the past,
	 * and redraws those entries. Returns true if any entry changed.
	 */
	public boolean expireNotices() {
		boolean expired = false;
		int i, j, max, max2;
		NamedList buddyList;
		Object element;

		max = groups.size();
		for (i = 0; i < max; i++) {
			if ((buddyList = getGroup(i)) != null) {
				max2 = buddyList.entries.size();
				for (j = 0; j < max2; j++) {
					// lastSeenTime is stamped only by handleTyping, so a typing mark set at time t
					// clears on the first call after t plus 1200000 ms.
					if ((element = buddyList.get(j)) != null
							&& ((ChatContact) element).muted
							&& (((ChatContact) element).lastSeenTime
									+ 1200000L < System
									.currentTimeMillis())) {
						((ChatContact) element).muted = false;
						expired = true;
						formatEntry((ChatContact) element);
					}
				}
			}
		}
		return expired;
	}

	/**
	 * Skips ":::Not Friend::" and removeGroupName, then appends addGroupName at the end without
	 * checking whether it is already listed.
	 */
	public String[] listGroupNames(String addGroupName, String removeGroupName) {
		NamedList buddyList;
		Vector groupList = new Vector();
		int max = groups.size();
		boolean addToList = true;

		for (int i = 0; i < max; i++) {
			if ((buddyList = getGroup(i)) != null) {
				addToList = true;
				if (buddyList.name.equals(":::Not Friend::"))
					addToList = false;
				if (removeGroupName != null)
					if (buddyList.name.equals(removeGroupName))
						addToList = false;

				if (addToList)
					groupList.addElement(buddyList.name);
			}
		}
		if (addGroupName != null) {
			groupList.addElement(addGroupName);
		}
		return MessageHandler.toArray(groupList);
	}

	public String[] listBuddyNames(String removeName) {
		NamedList buddyList;
		Object element;
		Vector names = new Vector();
		int max = groups.size();

		for (int i = 0; i < max; i++) {
			if ((buddyList = getGroup(i)) != null) {
				boolean isNotFriends = buddyList.name.equals(":::Not Friend::");
				int max2 = buddyList.entries.size();
				for (int j = 0; j < max2; j++) {
					// Friends are listed only if their priority is not 3 (offline), while
					// strangers are always listed; entries with the online field set are excluded
					// either way.
					if ((element = buddyList.get(j)) != null
							&& (((ChatContact) element).priority != 3 || isNotFriends)
							&& !((ChatContact) element).online) {
						names.addElement(((ChatContact) element).name);
					}
				}
			}
		}
		return MessageHandler.toArray(names);
	}

}
