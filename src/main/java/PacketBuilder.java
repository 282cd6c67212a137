/*
 * Assembles binary protocol packets for a chat session. Each public build method clears the shared
 * body buffer, appends its fields in call order as id/value pairs, and wraps the body in a fixed
 * header through buildFrame. The header carries a per-packet code, the body length and two
 * four-entry int arrays; these are either the stored checksums and keys or arrays the method
 * supplies. userId and token are read as they stand at build time and are empty strings after
 * reset. The group builders are synchronized, and three of them join one packet per room member.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PacketBuilder
{
    public String userId;
    public String token;
    /**
     * keys supplies four values, each written as one byte into the second header block of most
     * packets; reset replaces it with zeros.
     */
    public int[] keys;
    /**
     * checksums supplies the four values of the first header block in buildPacket; reset replaces
     * it with zeros.
     */
    private int[] checksums;
    /**
     * Holds the callType of the previous buildTyped call, so that a closing call packet can be
     * sent when type 12 ends.
     */
    private int lastType;
    /**
     * Every builder resets this shared buffer first, so unsynchronized builders running at once on
     * one instance would mix their fields.
     */
    private ByteArrayOutputStream body;

    public PacketBuilder()
    {
        lastType = 0;
        body = new ByteArrayOutputStream();
        // reset allocates keys and checksums and clears body, so body must already exist.
        reset();
    }

    public static void release(PacketBuilder builder)
    {
        if (builder != null)
        {
            builder.body.reset();
            // With body null, any later build fails, so a released builder cannot be reused.
            builder.body = null;
            builder.keys = null;
        }
    }

    public final void reset()
    {
        userId = "";
        token = "";
        lastType = 0;
        keys = new int[4];
        checksums = new int[4];
        body.reset();
    }

    /**
     * Writes the id and then the value using the platform default charset, each followed by the
     * HelpTexts.encodedB separator. For example, addField("1", userId) adds "1", a separator, the
     * user ID and another separator. On an IOException the field may be only partly written, and
     * just a message is printed.
     */
    private void addField(String fieldId, String fieldValue)
    {
        try
        {
            body.write(fieldId.getBytes());
            body.write(HelpTexts.encodedB);
            body.write(fieldValue.getBytes());
            body.write(HelpTexts.encodedB);
            return;
        }
        catch (IOException ex)
        {
            String s2 = new StringBuffer("Error ").append(toString()).append(",PacketAdd:").append(ex.getMessage()).toString();
            System.out.println(s2);
            return;
        }
    }

    private byte[] buildPacket(int checksum)
    {
        return buildFrame(15, checksum, checksums, keys, body.toByteArray());
    }

    private byte[] buildPacketWithKeys(int checksum, int[] version, int[] key)
    {
        return buildFrame(15, checksum, version, key, body.toByteArray());
    }

    /**
     * Header layout: encodedA, then the bytes 0, 15, 0, 0, the first two entries of
     * toBase256(payload length), 0, the checksum byte, four bytes from first, four from second,
     * and then the payload. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each
     * int written here is taken mod 256. An exception is logged and the bytes written so far are
     * returned.
     */
    private byte[] buildFrame(int extraLength, int checksum, int[] first, int[] second, byte[] payload)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int[] lengthBytes = MessageHandler.toBase256(payload.length);
        try
        {
            stream.write(HelpTexts.encodedA);
            stream.write(0);
            stream.write(15);
            stream.write(0);
            stream.write(0);
            stream.write(lengthBytes[0]);
            stream.write(lengthBytes[1]);
            stream.write(0);
            stream.write(checksum);
            stream.write(first[0]);
            stream.write(first[1]);
            stream.write(first[2]);
            stream.write(first[3]);
            stream.write(second[0]);
            stream.write(second[1]);
            stream.write(second[2]);
            stream.write(second[3]);
            stream.write(payload);
        }
        catch (Exception ex)
        {
            String s = new StringBuffer("Error ").append(toString()).append(",PacketHeader:").append(ex.getMessage()).toString();
            System.out.println(s);
        }
        return stream.toByteArray();
    }

    public final byte[] buildHeartbeat()
    {
        body.reset();
        addField("0", userId);
        addField("1", userId);
        // Heartbeat puts the stored checksums in both header blocks and does not use keys.
        return buildPacketWithKeys(87, checksums, checksums);
    }

    public final byte[] buildLogon(YmMessageReader reader, int extraFlag)
    {
        String s;
        // Logon needs field 94 from the received reader; without it no packet is built and null is
        // returned.
        if ((s = reader.decodeText("94")) != null)
        {
            Authenticator auth;
            String[] ss;
            try
            {
                // Authenticator turns the token and that value into two strings, sent as fields 6
                // and 96; any exception aborts with null.
                ss = (auth = new Authenticator()).authenticate(token, s);
                if (auth != null)
                {
                    auth.release();
                }
            }
            catch (Exception ex)
            {
                String s1 = new StringBuffer("Error ").append(toString()).append(",Logon:").append(ex.getMessage()).toString();
                System.out.println(s1);
                return null;
            }
            body.reset();
            addField("6", ss[0]);
            addField("96", ss[1]);
            addField("0", userId);
            addField("2", "1");
            addField("1", userId);
            addField("135", "8.1.0.421");
            addField("148", "300");
            // The first header block is zero except for its last entry, which carries extraFlag.
            int[] is = new int[4];
            is[3] = extraFlag;
            return buildPacketWithKeys(84, is, keys);
        }
        else
        {
            String s1 = new StringBuffer("Error ").append(toString()).append(",Logon:Key or Version null value").toString();
            System.out.println(s1);
            return null;
        }
    }

    public final byte[] buildLogout()
    {
        body.reset();
        return buildPacket(18);
    }

    public final byte[] buildSync()
    {
        body.reset();
        addField("0", userId);
        return buildPacket(2);
    }

    public final byte[] buildSubscribe(String contactId, String message)
    {
        body.reset();
        addField("1", userId);
        addField("5", contactId);
        addField("14", message);
        addField("97", "1");
        addField("63", "");
        addField("64", "2");
        int[] is;
        (is = new int[4])[0] = 90;
        is[1] = 85;
        is[2] = 170;
        is[3] = 86;
        return buildPacketWithKeys(6, is, keys);
    }

    public final byte[] buildTyping(String userId, String targetUserId)
    {
        body.reset();
        addField("5", targetUserId);
        addField("4", userId);
        addField("14", "");
        addField("13", "1");
        addField("49", "TYPING");
        return buildPacket(75);
    }

    public final byte[] buildMessage(String targetUserId, String text, String font, String format, String color)
    {
        body.reset();
        // Empty text, font, format or color values are left out; none may be null, since length()
        // is called on each.
        if (text.length() > 0)
        {
            addField("14", text);
        }
        if (font.length() > 0)
        {
            addField("65", font);
        }
        addField("97", "1");
        if (format.length() > 0)
        {
            addField("216", format);
        }
        if (color.length() > 0)
        {
            addField("254", color);
        }
        addField("1", userId);
        addField("302", "319");
        addField("300", "319");
        addField("7", targetUserId);
        addField("334", "0");
        addField("301", "319");
        addField("303", "319");
        return buildPacket(131);
    }

    public final byte[] buildRead(String targetUserId, String message)
    {
        body.reset();
        addField("1", userId);
        addField("7", targetUserId);
        addField("65", message);
        return buildPacket(132);
    }

    public final byte[] buildPresence(String targetUserId, boolean availability)
    {
        body.reset();
        addField("1", userId);
        if (availability)
        {
            addField("13", "1");
        }
        else
        {
            addField("13", "2");
        }
        addField("302", "319");
        addField("300", "319");
        addField("7", targetUserId);
        addField("301", "319");
        addField("303", "319");
        return buildPacket(133);
    }

    public final byte[] buildVisibility(String contactId, boolean visible)
    {
        body.reset();
        addField("1", userId);
        if (visible)
        {
            addField("31", "1");
        }
        else
        {
            addField("31", "2");
        }
        addField("13", "2");
        addField("302", "319");
        addField("300", "319");
        addField("7", contactId);
        addField("301", "319");
        addField("303", "319");
        return buildPacket(185);
    }

    public final byte[] buildStatus(String targetUserId, String availability, String message)
    {
        body.reset();
        addField("1", userId);
        addField("302", "240");
        addField("300", "240");
        addField("7", targetUserId);
        addField("224", availability);
        addField("264", message);
        addField("301", "240");
        addField("303", "240");
        return buildPacket(231);
    }

    public final byte[] buildRemove(String contactId)
    {
        body.reset();
        addField("1", userId);
        addField("5", contactId);
        addField("13", "1");
        addField("334", "0");
        return buildPacket(214);
    }

    public final byte[] buildRename(String contactId, String alias)
    {
        body.reset();
        addField("1", userId);
        addField("5", contactId);
        addField("13", "2");
        addField("334", "0");
        addField("97", "1");
        addField("14", alias);
        return buildPacket(214);
    }

    public final byte[] buildInvite(String contactId, String username)
    {
        body.reset();
        addField("1", userId);
        addField("5", contactId);
        addField("14", username);
        addField("13", "0");
        addField("49", "WEBCAMINVITE");
        return buildPacket(75);
    }

    public final byte[] buildSearch(String contactId, String searchType)
    {
        body.reset();
        addField("0", userId);
        addField("1", userId);
        addField("5", contactId);
        addField("221", "1");
        addField("222", searchType);
        return buildPacket(210);
    }

    public final byte[] buildJoin(String contactId, String conference, String url)
    {
        body.reset();
        addField("1", userId);
        addField("5", contactId);
        // A null url leaves field 265 out.
        if (url != null)
        {
            addField("265", url);
        }
        addField("222", conference);
        return buildPacket(220);
    }

    private byte[] buildCall(String callType)
    {
        body.reset();
        addField("13", callType);
        return buildPacket(197);
    }

    private byte[] buildContactCommand(int type, String userId, String username, boolean enabled)
    {
        body.reset();
        addField("10", userId);
        // An empty username leaves field 19 out.
        if (username.length() > 0)
        {
            addField("19", username);
        }
        if (enabled)
        {
            addField("47", "1");
        }
        else
        {
            // Disabled still sends field 47, with an empty value.
            addField("47", "");
        }
        int[] is;
        (is = new int[4])[3] = type;
        return buildPacketWithKeys(198, is, keys);
    }

    /**
     * Returns up to two packets joined together: first a closing call packet ("1") when the
     * previous call was type 12 and this one is not, then the packet for callType. For example,
     * after type 12, buildTyped(3, ...) yields the closing call packet followed by a contact
     * command with userId "3", no username and an empty field 47.
     */
    public final byte[] buildTyped(int callType, String userId, boolean enabled)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try
        {
            if (callType != 12 && lastType == 12)
            {
                stream.write(buildCall("1"));
            }
            if (callType >= 0 && callType <= 9)
            {
                // Types 0 to 9 ignore the userId and enabled arguments; only type 2 sets field 47
                // to "1".
                stream.write(buildContactCommand(callType, String.valueOf(callType), "", callType == 2));
            }
            else if (callType == 12)
            {
                stream.write(buildCall("2"));
            }
            else if (callType == 99)
            {
                stream.write(buildContactCommand(callType, "99", userId, enabled));
            }
            else
            {
                // Any other value is stored as 0 in lastType and adds no bytes to the result.
                callType = 0;
                buildContactCommand(0, "0", "", false);
            }
        }
        catch (Exception ex)
        {
        }
        // lastType is updated even when writing failed, and the bytes gathered so far are
        // returned.
        lastType = callType;
        return stream.toByteArray();
    }

    public final byte[] buildAlias(String targetUserId, String detail)
    {
        body.reset();
        addField("1", userId);
        addField("65", targetUserId);
        addField("67", detail);
        return buildPacket(137);
    }

    public final byte[] buildUpdate(String targetUserId, String alias, String timestamp)
    {
        body.reset();
        addField("1", userId);
        addField("5", targetUserId);
        addField("180", alias);
        addField("13", timestamp);
        return buildPacket(183);
    }

    /**
     * Returns null when the room has no non-null member, so callers must check before sending;
     * otherwise each member name becomes a field 52 in a single packet.
     */
    public final synchronized byte[] buildGroupRemove(ChatRoom room)
    {
        int found = 0;
        body.reset();
        addField("1", userId);
        addField("50", room.subject);
        addField("57", room.name);
        addField("58", room.message);
        addField("97", "1");
        int size = room.members.size();
        for (int i = 0; i < size; i++)
        {
            RoomUser member;
            if ((member = room.getMember(i)) != null)
            {
                found = 1;
                addField("52", member.name);
            }
        }
        addField("13", "0");
        if (found != 0)
        {
            return buildPacket(24);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null unless group holds at least one non-null name; room members alone do not count.
     * Online members go as field 53 and the rest as field 52.
     */
    public final synchronized byte[] buildGroupEdit(ChatRoom room, Vector group, String message)
    {
        int found = 0;
        body.reset();
        addField("1", userId);
        addField("50", room.subject);
        addField("57", room.name);
        addField("58", message);
        addField("97", "1");
        int size = group.size();
        for (int i = 0; i < size; i++)
        {
            String s1;
            if ((s1 = (String)group.elementAt(i)) != null)
            {
                found = 1;
                addField("51", s1);
            }
        }
        int size1 = room.members.size();
        for (int i = 0; i < size1; i++)
        {
            RoomUser member;
            if ((member = room.getMember(i)) != null)
            {
                if (member.online)
                {
                    addField("53", member.name);
                }
                else
                {
                    addField("52", member.name);
                }
            }
        }
        addField("13", "0");
        if (found != 0)
        {
            return buildPacket(28);
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds one packet per non-null member, each on a freshly reset body, and returns them
     * joined: three members give three framed packets back to back. A member whose packet fails to
     * write is skipped.
     */
    public final synchronized byte[] buildGroupMembers(ChatRoom room)
    {
        int found = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int size = room.members.size();
        for (int i = 0; i < size; i++)
        {
            RoomUser member;
            if ((member = room.getMember(i)) != null)
            {
                found = 1;
                body.reset();
                addField("1", userId);
                addField("3", member.name);
                addField("57", room.name);
                try
                {
                    stream.write(buildPacket(25));
                }
                catch (Exception ex)
                {
                }
            }
        }
        if (found != 0)
        {
            return stream.toByteArray();
        }
        else
        {
            return null;
        }
    }

    /**
     * Follows the same per-member pattern with code 26; a null message leaves field 14 out of
     * every packet.
     */
    public final synchronized byte[] buildGroupNotify(ChatRoom room, String message)
    {
        int found = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int size = room.members.size();
        for (int i = 0; i < size; i++)
        {
            RoomUser member;
            if ((member = room.getMember(i)) != null)
            {
                found = 1;
                body.reset();
                addField("1", userId);
                addField("3", member.name);
                addField("57", room.name);
                if (message != null)
                {
                    addField("14", message);
                }
                try
                {
                    stream.write(buildPacket(26));
                }
                catch (Exception ex)
                {
                }
            }
        }
        if (found != 0)
        {
            return stream.toByteArray();
        }
        else
        {
            return null;
        }
    }

    /**
     * Follows the same per-member pattern as buildGroupMembers, with code 27.
     */
    public final synchronized byte[] buildGroupLeave(ChatRoom room)
    {
        int found = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int size = room.members.size();
        for (int i = 0; i < size; i++)
        {
            RoomUser member;
            if ((member = room.getMember(i)) != null)
            {
                found = 1;
                body.reset();
                addField("1", userId);
                addField("3", member.name);
                addField("57", room.name);
                try
                {
                    stream.write(buildPacket(27));
                }
                catch (Exception ex)
                {
                }
            }
        }
        if (found != 0)
        {
            return stream.toByteArray();
        }
        else
        {
            return null;
        }
    }

    /**
     * Only online members are listed, and null is returned when none is online, even if the room
     * has members.
     */
    public final synchronized byte[] buildGroupMessage(ChatRoom room, String text)
    {
        int found = 0;
        body.reset();
        addField("1", userId);
        addField("57", room.name);
        addField("14", text);
        int size = room.members.size();
        for (int i = 0; i < size; i++)
        {
            RoomUser member;
            if ((member = room.getMember(i)) != null && member.online)
            {
                found = 1;
                addField("53", member.name);
            }
        }
        if (found != 0)
        {
            return buildPacket(29);
        }
        else
        {
            return null;
        }
    }
}
