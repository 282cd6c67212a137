/*
 * Handles conference traffic, keeping a ConferenceList of rooms in step with the server.
 * handlePacket switches on the packet's message type, reads text fields by numeric keys, updates
 * room membership and posts status lines into a room's chat. Each group action builds a packet
 * through midlet.service.builder, sends it through midlet.service.socket, and updates the roster
 * or the selected tab. handle() acts on the choice made on the invite screen. Static helpers for
 * numbers, strings, hex colors, ASCII bytes and clip saving follow.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageHandler implements Handler {
  public ConferenceList roster;
  private MidletMain midlet;

  public MessageHandler(MidletMain midlet) {
    super();
    this.midlet = midlet;

    this.roster = new ConferenceList(midlet);
  }

  /**
   * Returns packet.status; message types without a case are ignored.
   */
  public final int handlePacket(YmMessageReader packet) {
    switch (packet.messageType) {
    case 23:
      roster.handleError(packet);
      break;
    case 24:
      // Types 24 and 28 both go through updateFromPacket and differ only in the flag passed; a
      // non-null room is shown on the invite screen.
      ChatRoom invite = this.roster.updateFromPacket(packet, true);

      if (invite != null)
        ChatInfo.showConferenceInvite(invite);

      break;
    // A known member is marked online and an unknown one is added; packets missing either field,
    // or naming an unknown room, change nothing.
    case 25: { // join
      ChatRoom group;
      String roomName = packet.decodeText("57");
      String userName = packet.decodeText("53");

      if ((roomName != null) && (userName != null)) {
        group = roster.findByName(roomName);

        if (group != null) {
          int idx = group.indexOfMember(userName);

          if (idx < 0) {
            group.addMember(-1, userName, true);
          } else {
            RoomUser usr = group.getMember(idx);

            if (usr != null)
              usr.online = true;
          }

          // update ui
          this.roster.addChatItem(group, "<green><b>Join: </b><blue>" + userName);
        }
      }
    }
      break;
    // The decliner is removed only if present, and the reason field is appended to the status
    // line.
    case 26: { // decline
      ChatRoom group;
      String roomName = packet.decodeText("57");
      String userName = packet.decodeText("54");
      String reason = packet.decodeText("14");

      if ((roomName != null) && (userName != null)) {
        group = roster.findByName(roomName);

        if (group != null) {
          int idx = group.indexOfMember(userName);

          if (idx >= 0)
            group.removeMember(idx);

          // update ui
          this.roster.addChatItem(group, "<red><b>Decline: </b><blue>" + userName + " <black>" + reason);
        }
      }
    }
      break;
    // Same as decline, except the user comes from field 56 and no reason is shown.
    case 27: { // leave
      ChatRoom group;
      String roomName = packet.decodeText("57");
      String userName = packet.decodeText("56");

      if ((roomName != null) && (userName != null)) {
        group = roster.findByName(roomName);

        if (group != null) {
          int idx = group.indexOfMember(userName);

          if (idx >= 0)
            group.removeMember(idx);

          // update ui
          this.roster.addChatItem(group, "<red><b>Leave: </b><blue>" + userName);
        }
      }
    }
      break;
    case 28:
      ChatRoom confirm = this.roster.updateFromPacket(packet, false);

      if (confirm != null)
        ChatInfo.showConferenceInvite(confirm);

      break;
    // msgStatus records the outcome: 1 means posted to a known room, 2 means an unknown room that
    // must be left, and 0 means nothing more to do. A sender who is new, or known but offline,
    // gets a Join line before the message, so the message appears after it.
    case 29: { // message
      ChatRoom msgGroup = null;
      String msgRoom = packet.decodeText("57");
      String fromId = packet.decodeText("3");
      String chatText = packet.decodeText("14");
      String notify = packet.decodeText("16");
      int msgStatus = 0;

      if ((msgRoom != null) && (fromId != null) && (chatText != null)) {
        msgGroup = this.roster.findByName(msgRoom);

        if (msgGroup != null) {
          // known room: post the message
          int idx = msgGroup.indexOfMember(fromId);

          if (idx < 0) {
            msgGroup.addMember(-1, fromId, true);

            // update ui
            this.roster.addChatItem(msgGroup, "<green><b>Join: </b><blue>" + fromId);
          } else {
            // known member that is marked offline
            RoomUser rusr = msgGroup.getMember(idx);

            if ((rusr != null) && (rusr.online == false)) {
              rusr.online = true;

              // update ui
              this.roster.addChatItem(msgGroup, "<green><b>Join: </b><blue>" + fromId);
            }
          }

          this.roster.addFocusItem(msgGroup, "<blue><b>" + fromId + ": </b></blue>" + chatText);
          msgStatus = 1;
        } else if ((msgRoom != null) && (fromId != null)) {
          // unknown room: remember it so it can be left
          this.roster.spare = new Vector();
          // The room name and sender travel through roster.spare, in that order, to the leave step
          // below.
          roster.spare.addElement(msgRoom);
          roster.spare.addElement(fromId);

          msgStatus = 2;
        } else {
          if (notify != null) {
            // update ui
            this.roster.addChatItem(msgGroup, new StringBuffer().append("<red><b>Notify: </b></blue>").append(notify).toString());
          }

          msgStatus = 0;
        }
      } else {
        // When a required field is missing, any notify text is reported as a failed conference for
        // the named room.
        if (notify != null)
          ChatInfo.showConferenceFailed(msgRoom, notify);

        msgStatus = 0;
      }

      // Builds a throwaway room whose only member is the sender, solely to produce a leave packet.
      // spare is then emptied and set to null.
      if (msgStatus == 2) {
        // create a new ghost-group that will be dropped immediately
        String name = (String) this.roster.spare.elementAt(0);
        String username = (String) this.roster.spare.elementAt(1);
        ChatRoom ghost = new ChatRoom();

        FontSettings.copy(ghost, this.midlet.fontSettings);
        ghost.name = name;

        ghost.addMember(-1, username, false);

        // send out packet to drop it
        byte[] dropRoomPack = midlet.service.builder.buildGroupLeave(ghost);

        if (dropRoomPack != null)
          midlet.service.socket.send(dropRoomPack);

        this.roster.spare.removeAllElements();
        this.roster.spare = null;
      }
    }
      break;
    default:
    }

    return packet.status;
  }

  /**
   * Adds the room to the roster, sends the packet from buildGroupRemove and selects the room's
   * tab; the result is true only when a packet was built.
   */
  public final boolean createGroup(String roomName, Vector friendIds, String chatMessage) {
    boolean ok = false;
    ChatRoom rm = this.roster.createConference(roomName, friendIds, chatMessage);

    // send out this new packet
    if (rm != null) {
      byte[] dropRoomPack = midlet.service.builder.buildGroupRemove(rm);
      ok = dropRoomPack != null;

      midlet.service.socket.send(dropRoomPack);

      this.refreshGroup(rm);
    }

    return ok;
  }

  /**
   * Sends the edit packet for an existing room, then records each listed friend other than the own
   * user id as a member not yet online. Member flags and the tab update happen even when no packet
   * was built; the result reflects only the packet.
   */
  public final boolean sendGroupMessage(String roomName, Vector friendIds, String chatMessage) {
    boolean ok = false;
    ChatRoom rm = this.roster.findByName(roomName);

    if (rm != null) {
      byte[] pac = midlet.service.builder.buildGroupEdit(rm, friendIds, chatMessage);

      if (pac != null) {
        ok = true;
        midlet.service.socket.send(pac);
      }

      // add the other members to the room, not yet online
      for (int i = 0, is = friendIds.size(); i < is; i++) {
        String person = (String) friendIds.elementAt(i);

        if (person != null) {
          if (person.equals(midlet.service.builder.userId)) {
            // pass
          } else {
            ConferenceList.setMemberFlag(rm, person, false);
          }
        }
      }

      this.refreshGroup(rm);
    }

    return ok;
  }

  /**
   * Called when an invite is accepted. Only when a packet is built is the room passed to
   * addConference and the packet sent; returns true in that case.
   */
  public final boolean removeGroup(ChatRoom rm) {
    boolean removed = false;

    if (rm != null) {
      byte[] pac = midlet.service.builder.buildGroupMembers(rm);

      if (pac != null) {
        removed = true;

        roster.addConference(-1, rm);

        midlet.service.socket.send(pac);
      }
    }

    return removed;
  }

  /**
   * Returns true only when a notify packet was built and sent; a null room gives false.
   */
  public final boolean sendChatMessage(ChatRoom rm, String chatMessage) {
    boolean ok = false;

    if (rm != null) {
      byte[] pac = midlet.service.builder.buildGroupNotify(rm, chatMessage);

      if (pac != null) {
        ok = true;
        midlet.service.socket.send(pac);
      }
    }

    return ok;
  }

  /**
   * Same contract as sendChatMessage, but using buildGroupMessage.
   */
  public final boolean sendNotice(ChatRoom rm, String chatMessage) {
    boolean ok = false;

    if (rm != null) {
      byte[] pac = midlet.service.builder.buildGroupMessage(rm, chatMessage);

      if (pac != null) {
        ok = true;
        midlet.service.socket.send(pac);
      }
    }

    return ok;
  }

  /**
   * The room is forgotten locally even when no leave packet could be built.
   */
  public final boolean closeGroup(ChatRoom rm) {
    boolean ok = false;

    if (rm != null) {
      byte[] pac = midlet.service.builder.buildGroupLeave(rm);

      if (pac != null) {
        ok = true;
        midlet.service.socket.send(pac);
      }

      forgetGroup(rm);
    }

    return ok;
  }

  /**
   * Rooms are closed from the last one down, as closing a room takes it out of the list.
   */
  public final void reopenAll() {
    int gCount = roster.entries.size();

    for (int i = gCount - 1; i >= 0; i--) {
      ChatRoom room = roster.getAt(i);

      this.closeGroup(room);
    }
  }

  /**
   * Changes only local state and sends nothing: the midlet drops the room, its members are
   * cleared, and the roster entry is removed by name.
   */
  public final void forgetGroup(ChatRoom rm) {
    if (rm != null) {
      midlet.removeConference(rm);
      rm.clearMembers();

      roster.removeByName(rm.name);
    }
  }

  /**
   * showConference returns a tab index, and only a non-negative one moves the tab selection.
   */
  public final void refreshGroup(ChatRoom rm) {
    if (rm != null) {
      // update screen.
      int idx = midlet.showConference(rm);

      if (idx >= 0)
        midlet.tabs.setSelectedIndex(idx);
    }
  }

  /**
   * The invite screen's items hold the room first and, for a decline, an optional reason second.
   * Join accepts through removeGroup and then shows the room; Decline sends the reason and forgets
   * the room; Close forgets it without sending. Always returns 0.
   */
  public final int handle(String notifyType, String action, String selectedItem) {
    Vector items;
    ChatRoom rm;

    // process responses to frame-notify
    if (notifyType.equals("FrameNotify") && action.equals("Exit")) {
      // gather items from frame-notify
      items = ContactRequestCanvas.instance.frame.items;

      if (items != null) {
        rm = (ChatRoom) items.elementAt(0);

        if (rm != null) {
          if (selectedItem.equals("After Join")) {
            this.removeGroup(rm);
            this.refreshGroup(rm);
          } else if (selectedItem.equals("After Decline")) {
            String decReason = "";

            // decline may have a reason as well
            if (items.size() > 1)
              decReason = (String) items.elementAt(1);

            this.sendChatMessage(rm, decReason);
            this.forgetGroup(rm);
          } else if (selectedItem.equals("After Close")) {
            this.forgetGroup(rm);
          }
        }
      }
    }

    return 0;
  }

  /**
   * Splits src into high and low parts by repeated subtraction: 300 gives {1, 44}. Any value up to
   * 255, including negatives, gives {0, src}.
   */
  public static int[] toBase256(int src) {
    int[] i2 = new int[2];

    i2[0] = 0;
    i2[1] = src;

    while (i2[1] > 255) {
      i2[1] -= 256;
      i2[0]++;
    }

    return i2;
  }

  /**
   * Example: 90061 seconds gives 1d1h1m. Units that are zero are skipped, leftover seconds are
   * dropped, and anything under 60 gives an empty string.
   */
  public static String formatDuration(int seconds) {
    StringBuffer result = new StringBuffer();
    int days = seconds / (60 * 60 * 24);

    if (days > 0) {
      result.append(new StringBuffer().append(days).append("d").toString());
      seconds -= (days * 60 * 60 * 24);
    }

    int hours = seconds / (60 * 60);

    if (hours > 0) {
      result.append(new StringBuffer().append(hours).append("h").toString());
      seconds -= (hours * 60 * 60);
    }

    int minutes = seconds / 60;

    if (minutes > 0) {
      result.append(new StringBuffer().append(minutes).append("m").toString());
    }

    return result.toString();
  }

  /**
   * Each output byte is the unsigned input byte minus the array length divided by (i mod 10 + 1),
   * so the amount repeats every ten positions. For a 20-byte array, index 0 subtracts 20, index 1
   * subtracts 10 and index 9 subtracts 2.
   */
  public static byte[] transformBytes(byte[] data) {
    int dataLength = data.length;
    byte[] keyData = new byte[dataLength];

    for (int i = 0; i < dataLength; i++)
      keyData[i] = (byte) (((data[i] & 0xff) - dataLength / ((i % 10) + 1)) % 256);

    return keyData;
  }

  // numeric functions
  public static int parseIntOr(String text, int defaultValue) {
    int result = defaultValue;

    try {
      result = Integer.parseInt(text);
    } catch (Exception ex) {
    }

    return result;
  }

  /**
   * Long version of parseIntOr, with the same fallback.
   */
  public static long parseLongOr(String text, long defaultValue) {
    long result = defaultValue;

    try {
      result = Long.parseLong(text);
    } catch (Exception ex) {
    }

    return result;
  }

  // typecasting functions

  public static boolean parseBoolean(String text) {
    return text.toLowerCase().equals("true");
  }

  public static String stringOr(String text, String replaceIfNull) {
    return (text == null) ? replaceIfNull : text;
  }

  /**
   * Negative values become 0, values above max become max, and all others pass unchanged.
   */
  public static int clamp(int value, int min, int max) {
    int result = value;

    if (value < 0)
      result = 0;
    else if (value > max)
      result = max;

    return result;
  }

  // string-functions

  public static String[] split(String text, String divider) {
    Vector parts = new Vector();
    int pos, div = divider.length(); // length of divider.

    // divide strings into paragraphs
    pos = 0;

    while (pos >= 0) {
      // search for 'divider' again
      pos = text.indexOf(divider);

      if (pos >= 0) {
        parts.addElement(text.substring(0, pos));

        // start next line right after it.
        text = text.substring(pos + div);
      }
    }

    // the last part is the remainder
    if (text.length() > 0)
      parts.addElement(text);

    String[] result = new String[parts.size()];

    for (int i = 0; i < result.length; i++)
      result[i] = (String) parts.elementAt(i);

    parts.removeAllElements();

    return result;
  }

  // replace string-functions
  public static String replace(String text, String find, String replace) {
    String result;
    char[] src;
    StringBuffer out;
    int findLength = find.length();
    String fnd;

    out = new StringBuffer();
    src = text.toCharArray();

    for (int i = 0, s = src.length; i < s; i++) {
      if (i + findLength <= s) {
        fnd = text.substring(i, i + findLength);

        if (fnd.equals(find)) {
          out.append(replace);
          i = (i + findLength) - 1;
        } else
          out.append(src[i]);
      } else
        out.append(src[i]);
    }

    result = out.toString();

    return result;
  }

  /**
   * Commas are removed first, then one leading # and one 0x prefix; exactly six hex digits must
   * remain, or defaultValue is returned. The first pair lands in the lowest byte, so #FF0000 gives
   * 255.
   */
  public static int parseColor(String text, int defaultValue) {
    int color = defaultValue;
    String data = replace(text.trim(), ",", "");

    // check size
    if (data.length() < 6)
      return color;

    // remove optional chars from the front ("#" or "0x")
    if (data.startsWith("#"))
      data = data.substring(1);

    if (data.substring(0, 2).toLowerCase().equals("0x"))
      data = data.substring(2);

    // at this point, test if data is still ok
    if (data.length() != 6)
      return color;

    for (int i = 0; i < 6; i++)
      if (Character.digit(data.charAt(i), 16) < 0)
        return color;

    int r, g, b;

    r = parseHexByte(data.substring(0, 2), 0);
    g = parseHexByte(data.substring(2, 4), 0);
    b = parseHexByte(data.substring(4, 6), 0);

    color = rgb(r, g, b);

    return color;
  }

  /**
   * Puts r in the lowest byte, g in the next and b in the third: rgb(1, 2, 3) is 0x030201.
   */
  public static int rgb(int r, int g, int b) {
    int result = r + (g << 8) + (b << 8 << 8);

    return result;
  }

  /**
   * Scans backward from the last position where the whole of find fits; returns -1 when find is
   * absent or longer than text.
   */
  public static int lastIndexOf(String text, String find) {
    int result = -1;
    int searchLen = find.length();

    for (int i = text.length() - searchLen; i >= 0; i--) {
      String part = text.substring(i, i + searchLen);

      if (part.equals(find)) {
        result = i;
        break;
      }
    }

    return result;
  }

  // for string data
  public static int parseHexByte(String text, int defaultValue) {
    int result = 0;
    byte[] sub = toAsciiBytes(text.toLowerCase());

    // combine nibbles
    if (sub.length > 1)
      result = (hexDigitValue(sub[0]) << 4) + hexDigitValue(sub[1]);
    else if (sub.length == 1)
      result = hexDigitValue(sub[0]);

    return result;
  }

  /**
   * ASCII 0 to 9 map to 0 to 9, and lowercase a to f map to 10 to 15, since 0x57 is the code of a
   * minus 10. Other bytes come back as their own value, so text must be lowercased first, as
   * parseHexByte does.
   */
  public static int hexDigitValue(byte hex) {
    int result = hex;

    // normalize byte
    result = result & 0xff;

    // digits 0-9
    if ((result >= 0x30) && (result <= 0x39))
      result -= 0x30;

    // a-f
    if ((hex >= 0x61)) {
      if (hex <= 0x66)
        result -= 0x57;
    }

    return result;
  }

  /**
   * Returns null, after printing the error, if the US-ASCII conversion throws.
   */
  public static byte[] toAsciiBytes(String buffer) {
    byte b[] = null;

    try {
      b = (buffer.toString()).getBytes("US-ASCII");
    } catch (Exception e) {
      String error = new StringBuffer().append("Error Function,ByteEncoding:").append(e.getMessage()).toString();
      System.out.println(error);
    }

    return b;
  }

  /**
   * Returns null, after printing the error, if the conversion throws.
   */
  public static String fromAsciiBytes(byte[] buffer) {
    String b = null;

    try {
      b = new String(buffer, "US-ASCII");
    } catch (Exception e) {
      String error = new StringBuffer().append("Error Function,StringEncoding:").append(e.getMessage()).toString();
      System.out.println(error);
    }

    return b;
  }

  /**
   * Every element must be a String, or the cast throws.
   */
  public static String[] toArray(Vector sourceVector) {
    String[] data;
    int size, i;

    data = new String[sourceVector.size()];

    size = sourceVector.size();

    for (i = 0; i < size; i++)
      (data[i]) = (String) sourceVector.elementAt(i);

    return data;
  }

  /**
   * Any exception from reset or close gives false; the stream is closed even when reset fails. A
   * null stream counts as success.
   */
  public static boolean closeStream(InputStream stream) {
    boolean success = true;

    try {
      if (stream != null) {
        try {
          stream.reset();
        } finally {
          stream.close();
        }
      }
    } catch (Exception ex) {
      success = false;
    }

    return success;
  }

  // useful to save and restore the clip.

  // there does not really seem a way to do a classic 'push' and 'pop' for the clip.
  // basically the only way for pushing an existing clip is to save x, y, w and h.
  public static int[] saveClip(Graphics g) {
    // Returns x, y, width and height in the order restoreClip reads them.
    return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
  }

  public static void restoreClip(Graphics g, int[] data) {
    // restore the saved clip
    g.setClip(data[0], data[1], data[2], data[3]);
  }

  /**
   * Leaves midlet and roster null; only the static helpers work without them.
   */
  public MessageHandler() {
    super();
  }
}
