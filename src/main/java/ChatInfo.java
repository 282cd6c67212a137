/*
 * Builds lists of markup lines for information screens and notifications. It hands them to
 * InfoScreen or, through showPage, to the midlet as a Notification. Every method is static and
 * reads the shared midlet field, which must be assigned before any call. Lines use colour tags
 * such as "<blue>" and "<black>". showPage runs each line through midlet.parser.layoutMarkup,
 * while the InfoScreen callers pass the raw strings.
 */
import java.util.Vector;

public final class ChatInfo
{

    /**
     * Read by every method here and by ChatComposer.open; it stays null until something assigns
     * it.
     */
    public static MidletMain midlet;

    /**
     * Shows the lines as InfoScreen mode 0 with no extra menu vector.
     */
    public static void showLines(Object owner, Vector items)
    {
        InfoScreen.show(owner, 0, items, null);
    }

    /**
     * Parses each line with midlet.parser.linkLookup set from innerLinks, then sets linkLookup
     * back to true whatever it held before. The Notification receives the parsed markup, not the
     * raw items. trimToSize on items, markup and pending shrinks their storage to the element
     * count before they are kept.
     */
    public static void showPage(Object owner, int type, boolean innerLinks, String text, Vector items, Vector pending)
    {
        Notification notification;
        notification = new Notification();

        Vector markup;
        markup = new Vector();
        midlet.parser.linkLookup = innerLinks;
        items.trimToSize();
        int itemCount;
        itemCount = items.size();
        int i;
        for (i = 0; i < itemCount; ++i)
        {
            markup.addElement(midlet.parser.layoutMarkup((String) items.elementAt(i)));
        }
        markup.trimToSize();
        midlet.parser.linkLookup = true;

        if (pending != null)
        {
            pending.trimToSize();
        }

        notification.notifyObject.addCallback(null);
        // type selects how the midlet presents the notification; the callers here use 1 for email
        // and failure notices and 3 for conference invites.
        notification.type = type;
        notification.text = text;
        notification.items = markup;
        notification.pending = pending;

        // The notify sound plays before the notification is handed to the midlet for display.
        midlet.sounds.playNotify();
        midlet.showNotify(notification);
    }

    /**
     * Shows the about lines from HelpTexts as InfoScreen mode 4.
     */
    public static void showList(Object owner)
    {
        InfoScreen.show(owner, 4, HelpTexts.aboutItems(), null);
    }

    /**
     * Both paths show the agreement lines in mode 7. A null target passes no menu vector, and any
     * other target is wrapped as the only element of a new vector.
     */
    public static void showOptions(Object owner, Object target)
    {
        if (target == null)
        {
            InfoScreen.show(owner, 7, HelpTexts.agreementItems(), null);
            return;
        }

        Vector menu;
        menu = new Vector();
        menu.addElement(target);

        InfoScreen.show(owner, 7, HelpTexts.agreementItems(), menu);
    }

    /**
     * The first element is the title line. currentTimeMillis is read once, so Java Time and App
     * Time show the same instant. Memory figures are divided by 1024 for KB, so 2097152 bytes
     * shows as 2048 KB. A missing system property is appended as "null" by StringBuffer.
     */
    public static void showSystemInfo(Object owner)
    {
        Vector items;
        items = new Vector();

        items.addElement("System Information");
        long startTime;
        startTime = System.currentTimeMillis();
        items.addElement(new StringBuffer().append("<blue>Java Time: <black>").append(DateFormatter.format(startTime, midlet.timeFixed, 18)).toString());
        items.addElement(new StringBuffer().append("<blue>Time Fixed: <black>").append(midlet.timeFixed).toString());
        items.addElement(new StringBuffer().append("<blue>Start Time: <black>").append(DateFormatter.format(midlet.startTime, midlet.timeFixed, 18)).toString());
        items.addElement(new StringBuffer().append("<blue>App Time: <black>").append(DateFormatter.format(startTime, midlet.timeFixed, 18)).toString());
        // The width comes from screenWidth, which the loader sets to the canvas width.
        items.addElement(new StringBuffer().append("<blue>Screen: <black>").append(midlet.screenWidth).append("x").append(midlet.screenHeight).toString());
        items.addElement(new StringBuffer().append("<blue>Max Memory: <black>").append(Runtime.getRuntime().totalMemory() / 1024L).append(" KB").toString());
        items.addElement(new StringBuffer().append("<blue>Free Memory: <black>").append(Runtime.getRuntime().freeMemory() / 1024L).append(" KB").toString());
        items.addElement(new StringBuffer().append("<blue>Platform: <black>").append(System.getProperty("microedition.platform")).toString());
        items.addElement(new StringBuffer().append("<blue>Encoding: <black>").append(System.getProperty("microedition.encoding")).toString());
        items.addElement(new StringBuffer().append("<blue>Locale: <black>").append(System.getProperty("microedition.locale")).toString());
        items.addElement(new StringBuffer().append("<blue>CLDC: <black>").append(System.getProperty("microedition.configuration")).toString());
        items.addElement(new StringBuffer().append("<blue>MIDP: <black>").append(System.getProperty("microedition.profiles")).toString());

        InfoScreen.show(owner, 6, items, null);
    }

    public static void showFriendInfo(Object owner, ChatContact current)
    {
        Vector items;
        items = new Vector();

        // The first element is the title, followed by the roster's formatted entry for the
        // contact; the empty string adds a blank spacer line.
        items.addElement("Friend Information");
        items.addElement(midlet.service.roster.formatEntry(current));
        items.addElement("");
        items.addElement("<blue>Time");
        items.addElement(new StringBuffer().append("<green>Message: <black>").append(DateFormatter.format(current.lastMessageTime, midlet.timeFixed, 18)).toString());

        // The Typing time row is only added when connectionMode is 0.
        if (midlet.connectionMode == 0)
        {
            items.addElement(new StringBuffer().append("<green>Typing: <black>").append(DateFormatter.format(current.lastSeenTime, midlet.timeFixed, 18)).toString());
        }

        items.addElement("<blue>Current Chat");
        items.addElement(new StringBuffer().append("<green>In: <black>").append(current.inCount).toString());
        items.addElement(new StringBuffer().append("<green>Out: <black>").append(current.outCount).toString());
        // Current Chat's total is the contact's stored item count from getSize, while All Chat's
        // total below is the sum totalIn + totalOut computed here.
        items.addElement(new StringBuffer().append("<green>Total: <black>").append(current.getSize()).toString());
        items.addElement("<blue>All Chat");
        items.addElement(new StringBuffer().append("<green>In: <black>").append(current.totalIn).toString());
        items.addElement(new StringBuffer().append("<green>Out: <black>").append(current.totalOut).toString());
        items.addElement(new StringBuffer().append("<green>Total: <black>").append(current.totalIn + current.totalOut).toString());

        showLines(owner, items);
    }

    /**
     * Reads field "9" from the message and parses it with 0 as the fallback value. HelpTexts
     * builds the displayed lines from that count.
     */
    public static void showNewEmail(YmMessageReader data)
    {
        String countText;
        countText = data.decodeText("9");
        int count;
        count = MessageHandler.parseIntOr(countText, 0);

        Vector items;
        items = HelpTexts.attentionItems(count);
        Vector pending;
        pending = null;

        showPage(null, 1, true, "New Email", items, pending);
    }

    /**
     * A null room shows nothing. The room is the only element of the pending vector handed to
     * showPage. Members are listed in two passes: online members under a "User: n" header, then
     * the rest under "Invite: n".
     */
    public static void showConferenceInvite(ChatRoom current)
    {
        if (current == null)
        {
            return;
        }

        Vector items;
        items = new Vector();

        Vector pending;
        pending = new Vector();
        pending.addElement(current);

        items.addElement(new StringBuffer().append("<blue>From: <black>").append(current.subject).toString());
        items.addElement(new StringBuffer().append("<blue>Room: <black>").append(current.name).toString());
        items.addElement(new StringBuffer().append("<blue>Max User: <black>").append(current.index).toString());

        if ((current.message != null) && (current.message.length() > 0))
        {
            items.addElement(new StringBuffer().append("<blue>").append(current.message).toString());
        }

        RoomUser member;
        int itemCount;
        int headerIndex;
        int activeCount;
        int pendingCount;
        activeCount = 0;
        pendingCount = 0;
        // Each header starts as an empty placeholder and is overwritten after its pass. Example: 3
        // members with 2 online give "User: 2" followed by two names, then "Invite: 1" followed by
        // one name.
        items.addElement("");
        headerIndex = items.size() - 1;
        itemCount = current.members.size();
        int i;
        for (i = 0; i < itemCount; ++i)
        {
            // getMember may return null; such entries are skipped and not counted under either
            // header.
            if ((member = current.getMember(i)) != null)
            {
                if (member.online)
                {
                    items.addElement(new StringBuffer().append("<green>").append(member.name).toString());
                    ++activeCount;
                }
            }
        }
        items.setElementAt(new StringBuffer().append("<blue>User: ").append(activeCount).toString(), headerIndex);
        items.addElement("");
        headerIndex = items.size() - 1;
        itemCount = current.members.size();
        int i1;
        for (i1 = 0; i1 < itemCount; ++i1)
        {
            if ((member = current.getMember(i1)) != null)
            {
                if (!member.online)
                {
                    items.addElement(new StringBuffer().append("<green>").append(member.name).toString());
                    ++pendingCount;
                }
            }
        }
        items.setElementAt(new StringBuffer().append("<blue>Invite: ").append(pendingCount).toString(), headerIndex);

        showPage(null, 3, false, "Conference Invite", items, pending);
    }

    /**
     * A null label leaves out the Room line, so only the detail line is shown.
     */
    public static void showConferenceFailed(String label, String detail)
    {
        Vector items;
        items = new Vector();

        if (label != null)
        {
            items.addElement(new StringBuffer().append("<blue>Room: <black>").append(label).toString());
        }

        items.addElement(detail);
        showPage(null, 1, false, "Conference Failed", items, null);
    }

}
