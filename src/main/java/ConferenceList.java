import java.util.Vector;

// Cache of multi-user chat conferences.
public final class ConferenceList
{
	private MidletMain midlet;
	public Vector entries;
	public Vector spare;

	public ConferenceList(MidletMain midlet)
	{
		this.entries = new Vector();
		this.spare = new Vector();

		this.midlet = midlet;
	}

	/**
	 * The index argument is ignored; the conference is always appended and its new position
	 * returned.
	 */
	public final int addConference(int index, ChatRoom conference)
	{
		this.entries.addElement(conference);
		return this.entries.size() - 1;
	}

	// Remove the conference with the given name.
	public final boolean removeByName(String conferenceName)
	{
		int index = this.indexOfName(conferenceName);
		// indexOfName returns -1 for a null or unknown name, which this range check rejects.
		if ((index < 0) || (index >= this.entries.size()))
			return false;

		this.entries.removeElementAt(index);
		return true;
	}

	// Select a conference from the conference list by index.
	public final ChatRoom getAt(int index)
	{
		if ((index < 0) || (index >= this.entries.size()))
			return null;

		return (ChatRoom) this.entries.elementAt(index);
	}

	// Select a conference from the conference list from conference name.
	public final ChatRoom findByName(String conferenceName)
	{
		return this.getAt(this.indexOfName(conferenceName));
	}

	// Get the index of the conference with the given name.
	private int indexOfName(String conferenceName)
	{
		if (conferenceName == null)
			return -1;

		int count = this.entries.size();
		for (int i = 0; i < count; ++i)
		{
			ChatRoom conference = this.getAt(i);
			// Names are compared exactly, so callers must pass the same case that was stored.
			if ((conference != null) && (conference.name.equals(conferenceName)))
				return i;
		}

		return -1;
	}

	// Add a member or update its flag. Returns the index of a newly
	// added member, or -1 if nothing was added.
	public static int setMemberFlag(ChatRoom conference, String memberName,
			boolean isFriend)
	{
		int memberIndex = -1;
		if ((conference != null) && (memberName != null))
		{
			// An existing member keeps its list position; only its online flag is overwritten.
			int existingIndex = conference.indexOfMember(memberName);
			if (existingIndex < 0)
				// If new member then add the member into conference
				// member list.
				memberIndex = conference.addMember(-1, memberName, isFriend);
			else
			{
				// Otherwise, update the member information, then.
				RoomUser member = conference.getMember(existingIndex);
				if (member != null)
					member.online = isFriend;
			}
		}

		return memberIndex;
	}

	// Create a conference and its member list.
	public final ChatRoom createConference(String conferenceName,
			Vector members, String inviteMessage)
	{
		ChatRoom chatRoom = new ChatRoom();
		FontSettings.copy(chatRoom, this.midlet.fontSettings);
		chatRoom.name = conferenceName;
		// The subject holds the creator's name, matching updateFromPacket, where the sender id is
		// stored there.
		chatRoom.subject = this.midlet.service.roster.name;
		chatRoom.message = inviteMessage;
		// The index field holds the flags value in updateFromPacket; 255 is what local creation
		// puts there.
		chatRoom.index = 255;

		// Add every listed member except the local user.
		int count = members.size();
		for (int i = 0; i < count; ++i)
		{
			String memberName = (String) members.elementAt(i);
			// Null names are skipped, and so is the local user, who is never listed as a member.
			if ((memberName != null)
					&& (!memberName.equals(this.midlet.service.roster.name)))
				ConferenceList.setMemberFlag(chatRoom, memberName, false);
		}

		this.addConference(-1, chatRoom);

		return chatRoom;
	}

	// Parse the packet from incoming conference error.
	// Drop the conference and report the error message.
	public final void handleError(YmMessageReader packet)
	{
		String conferenceName = packet.decodeText("57");
		String errorMessage = packet.decodeText("14");
		String unknownError = packet.decodeText("16");

		// Key 14 text is preferred, then key 16, then a fixed message, so the report is never
		// null.
		if (errorMessage == null)
		{
			if (unknownError != null)
				errorMessage = unknownError;
			else
				errorMessage = "Unknown Error";
		}

		// Check the conference name and get the conference.
		ChatRoom conference = this.findByName(conferenceName);
		if (conference != null)
		{
			// Remove the conference.
			this.midlet.removeConference(conference);
			this.removeByName(conferenceName);
		}

		// The failure is reported even when no conference of that name is in the list.
		ChatInfo.showConferenceFailed(conferenceName, errorMessage);
	}

	// Parse the packet that received to update the member list in the conference.
	public final ChatRoom updateFromPacket(YmMessageReader evPacket, boolean clearExistingMembers)
	{
		String yahooId = evPacket.decodeText("50");
		String conferenceName = evPacket.decodeText("57");
		String note = MessageHandler.stringOr(evPacket.decodeText("58"), "");
		int flags = MessageHandler.parseIntOr(evPacket.decodeText("13"),
				0);

		// Without a sender or a conference name the packet cannot be matched, so nothing changes.
		if ((yahooId == null) || (conferenceName == null))
			return null;

		// Use the conference already in the list, or build a new one
		// that is not added to the list.
		ChatRoom conference = this.findByName(conferenceName);
		// A conference found in the list is updated in place; a new one is returned without being
		// added, so the caller must add it.
		if (conference == null)
		{
			conference = new ChatRoom();
			FontSettings.copy(conference, this.midlet.fontSettings);
		}

		// Drop the current members before refilling them from the packet.
		if (clearExistingMembers)
			conference.members.removeAllElements();

		conference.name = conferenceName;
		conference.subject = yahooId.toLowerCase();
		conference.message = note;
		conference.index = flags;

		// Add the sender as a member unless it is the local user.
		if (!conference.subject.equals(this.midlet.service.roster.name))
			ConferenceList.setMemberFlag(conference, conference.subject, true);

		// Add the members listed under key 52.
		this.addMembersFromPacket(conference, "52", false, evPacket);

		// Add the members listed under key 53.
		this.addMembersFromPacket(conference, "53", true, evPacket);

		// Null is also returned when a screen already exists, but the list entry has still been
		// updated above.
		int screenIndex = this.midlet.tabs.indexOfTab("conf-"
				+ conference.name, false);

		if (screenIndex >= 0)
			// A screen for this conference already exists.
			return null;

		return conference;
	}

	// Add every member listed under the given packet key.
	private void addMembersFromPacket(ChatRoom conference,
			String packetKey, boolean isInactive, YmMessageReader evPacket)
	{
		Dictionary dict = evPacket.textDecoder;
		int count = dict.keys.size();

		for (int i = 0; i < count; ++i)
		{
			String key = (String) dict.keys.elementAt(i);
			// A packet can repeat a key, so every matching pair is used, not just the first.
			if (!key.equals(packetKey))
				continue;

			String memberName = (String) dict.values
					.elementAt(i);

			if (memberName == null)
				continue;

			// Member names are compared in lowercase.
			memberName = memberName.toLowerCase();

			if (!memberName.equals(this.midlet.service.roster.name))
			{
				// Skip the local user.
				ConferenceList.setMemberFlag(conference, memberName, isInactive);
			}
		}
	}

	public final ChatState addChatItem(ChatRoom conference,
			String message)
	{
		return this.createEntry(conference, 3,
				message);
	}

	public final ChatState addFocusItem(ChatRoom conference,
			String message)
	{
		conference.pendingRefresh = true;

		this.midlet.sounds.playConference();
		return this.createEntry(conference, 1,
				message);
	}

	public final ChatState addNoticeItem(ChatRoom conference,
			String message)
	{
		return this.createEntry(conference, 2,
				message);
	}

	// Add a message entry, dropping the oldest one past the limit.
	private ChatState createEntry(ChatRoom conference, int type,
			String message)
	{
		ChatState entry;
		(entry = new ChatState()).group = this.midlet.parser.layoutMarkup(message);
		entry.unread = type;

		conference.addItem(entry);
		// The message limit is midlet.conferenceMaxMessage, which SettingsForm saves from the "Conference
		// Max Message" field. Only one entry is dropped per call.
		if (conference.getSize() > this.midlet.conferenceMaxMessage)
			conference.removeFirst(0);

		this.midlet.showConference(conference);
		return entry;
	}
}
