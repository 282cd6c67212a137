/*
 * Supplies the fixed texts the user sees: two one-line messages, one numbered help string, and
 * three vectors of display lines for the agreement, about and attention screens. The vector lines
 * carry inline tags for font size, colour, bold, italic and underline, written exactly as they
 * will be handed on. Elements holding only "\r\n" act as blank spacer lines between sections.
 * Every method is static and builds a new object on each call, so a caller may change what it
 * receives without affecting later calls.
 */
import java.util.Vector;

public final class HelpTexts
{
    public static byte[] encodedA;

    public static byte[] encodedB;

    public static String encodedC;

    static
    {
        int[] values = new int[3];
        values[0] = 2;
        values[1] = 1;
    }

    public HelpTexts()
    {
    }

    /**
     * Returns a fixed text that names the US-ASCII encoding; the method itself performs no
     * encoding check.
     */
    public static String unsupportedEncodingMessage()
    {
        return "Unsupported character encoding 'US-ASCII' for Yahoo System";
    }

    /**
     * Returns a fixed one-line text; nothing is computed.
     */
    public static String donationMessage()
    {
        return "Donate us at www.mobichat.example";
    }

    /**
     * Builds the 27 numbered help entries in one StringBuffer. Every entry except the last ends
     * with two newlines, so entries are separated by one blank line and the result has no trailing
     * newline.
     */
    public static String helpText()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("1. Use 'Default Setting' if you dont have any experience\n\n");
        buffer.append("2. All changed in 'Quick Setting' not be saved\n\n");
        buffer.append("3. Goto 'www.mobichat.example' for more information\n\n");
        // The server names and ports listed in these entries are only text shown to the user; this
        // method checks no setting against them.
        buffer.append("4. 'Yahoo Server' can be filled one of this 'scs.msg.yahoo.com','cn.scs.msg.yahoo.com',and from 'scsa.msg.yahoo.com' to 'scsf.msg.yahoo.com'\n\n");
        buffer.append("5. 'Yahoo Port' can be filled one of this '20,23,25,80,119,5050'\n\n");
        buffer.append("6. 'Time Fixed' this option to fixed current time with java system time\n\n");
        buffer.append("7. 'GMT Fixed' this option to fixed offline message time\n\n");
        // The entries that mention saving heap memory describe options held elsewhere; editing
        // this text changes no behaviour.
        buffer.append("8. 'Chat Max Message' to limited your private chat message.Smaller value saving 'Heap Memory'\n\n");
        buffer.append("9. 'Conference Max Message' to limited your conference chat message.Smaller value saving 'Heap Memory'\n\n");
        buffer.append("10. 'Keyboard Layout' to arrage layout 'Menu'\n\n");
        buffer.append("11. 'Auto Connect' to enabled automatic connect when application load first time\n\n");
        buffer.append("12. 'Show Offline' to show offline user if friendlist\n\n");
        buffer.append("13. 'Ignore Not Friend' to ignored any user when doesn't in friendlist\n\n");
        buffer.append("14. 'Format Chat' to enabled chat formating (color, emoticon, etc)\n\n");
        buffer.append("15. 'Clear Chat On Close' to enabled automatic clear message after closing windows private chat.Use this option to saving 'Heap Memory'\n\n");
        buffer.append("16. 'Generic Light' to save LCD lightening in old handphone\n\n");
        buffer.append("17. 'Generic Insert Text' to insert text/emoticon at the last text,use this option when your handphone has failure inserting text/emoticon\n\n");
        buffer.append("18. 'Generic Keyboard' to using Mobichat keyboard typing\n\n");
        buffer.append("19. 'Sound' to enabled sound setting.This effect depending 'Handphone Setting' and 'Model'\n\n");
        buffer.append("20. 'Vibrate' to enabled vibrate setting.This effect depending 'Handphone Setting' and 'Model'\n\n");
        buffer.append("21. 'Light' to enabled light setting.This effect depending 'Handphone Setting' and 'Model'\n\n");
        buffer.append("22. 'Default Setting' to reset all this setting.Use this option when you don't have any experience\n\n");
        buffer.append("23. 'Font Setting' to customize default your format chat.This effect depending 'Handphone Setting' and 'Model'\n\n");
        // The 0-100 volume range, with 0 meaning off, and the millisecond units in the next two
        // entries are only descriptions; nothing here enforces them.
        buffer.append("24. 'Sound Settting' to customize sound volume.This setting in 0-100, use 0 to disabled sound\n\n");
        buffer.append("25. 'Vibrate Setting' to customize vibrate length.This setting in milisecond\n\n");
        buffer.append("26. 'Light Setting' to customize light length.This setting in milisecond\n\n");
        buffer.append("27. 'Help' to display help");
        return buffer.toString();
    }

    /**
     * Returns a new Vector whose first element is the plain screen title, followed by the tagged
     * lines in display order. The last line tells the user that pressing Agree accepts the terms.
     */
    public static Vector agreementItems()
    {
        Vector vector = new Vector();
        vector.addElement("Agreement");
        vector.addElement("<font size=\"20\"><#ff0000><b><u>Mobichat Yahoo");
        vector.addElement("<font size=\"10\"><#0000ff><b>Version: 2.1.0 (Rebuild)");
        vector.addElement("<font size=\"10\"><#0000ff>Build: 15 October 2009");
        // A bare CR LF element marks an empty line between the version block and the next section.
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\"><#0000ff><b>YM Version: 8.1.0.421");
        vector.addElement("<font size=\"10\"><#0000ff>Protocol Version: 15");
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\"><#000000>Created by <#0000ff><b>Alex Carter</b><#000000> Salatiga-Indonesia");
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\">www.mobichat.example");
        vector.addElement("\r\n");
        // The warning heading is followed by five numbered lines at the smallest font size used in
        // this list.
        vector.addElement("<font size=\"10\"><#ff0000><u>Warning:</u>");
        vector.addElement("<font size=\"6\"><#000000>1. <i>Mobichat Yahoo</i> used standart J2ME programming, and doesn't responsible for any Handphone crashing");
        vector.addElement("<font size=\"6\"><#000000>2. <i>Mobichat Yahoo</i> is mini client Yahoo Messenger in handphone and using protocol version Protocol Version, and doesn't responsible for any server update & illegally content");
        vector.addElement("<font size=\"6\"><#000000>3. <i>Mobichat Yahoo</i> is <b><blue>Freeware</blue></b>.Dont distribute for commercially");
        vector.addElement("<font size=\"6\"><#000000>4. Yahoo Messenger and Emoticon copyright by <i><b>Yahoo Inc");
        vector.addElement("<font size=\"6\"><#000000>5. By pressing <red>Agree<black> you has been agreed with this term");
        return vector;
    }

    public static Vector aboutItems()
    {
        Vector vector = new Vector();
        vector.addElement("About Program");
        vector.addElement("<font size=\"20\"><#ff0000><b><u>Mobichat Yahoo");
        vector.addElement("<font size=\"10\"><#0000ff><b>Version: 2.1.0 (Rebuild)");
        vector.addElement("<font size=\"10\"><#0000ff>Build: 15 October 2009");
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\"><#0000ff><b>YM Version: 8.1.0.421");
        vector.addElement("<font size=\"10\"><#0000ff>Protocol Version: 15");
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\"><#000000>Created by <#0000ff><b>Alex Carter</b><#000000> Salatiga-Indonesia");
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\">Please <b><blue>Donate<black></b> us to continues this project on www.mobichat.example");
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\"><#ff0000><u>Notice:</u>");
        vector.addElement("<font size=\"6\"><#000000>1. Yahoo Messenger and Emoticon copyright by <i><b>Yahoo Inc");
        return vector;
    }

    /**
     * The first line reports the given count. For example, count 7 gives "<blue>Count: <black>7".
     * All later lines are fixed. Unlike the other two lists, no title element comes first.
     */
    public static Vector attentionItems(int count)
    {
        Vector vector = new Vector();
        vector.addElement(new StringBuffer("<blue>Count: <black>").append(count).toString());
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\"><#000000>Created by <#0000ff><b>Alex Carter</b><#000000> Salatiga-Indonesia");
        vector.addElement("\r\n");
        vector.addElement("<font size=\"10\">Please <b><blue>Donate<black></b> us to continues this project on www.mobichat.example");
        vector.addElement("\r\n");
        // The attention heading is followed by three numbered lines about network outages, slow
        // server responses, and logging off through the menu.
        vector.addElement("<b><red><u>Attention:");
        vector.addElement("<font size=\"8\">1. Sometimes <blue>GPRS network down without notice<black>, and your application cannot recieve/send any update data (Login, Chat message,Friend list, Etc)");
        vector.addElement("<font size=\"8\">2. <blue>Status/Add/Remove/Move/Stealth/Ignore Friend, Rename Group<black> sometimes doesn't respond during Server busy on Yahoo");
        vector.addElement("<font size=\"8\">3. Please <blue>Log Off<black> after used! Using <blue>Menu >> Log Off<black> to make sure you are exit from Yahoo Server and prevent <red>Applicaton Error");
        return vector;
    }
}
