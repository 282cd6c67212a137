import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The numbered resources: images 0..87 (emoticons), 88..95 (status icons) and 96..102 (tab
 * icons), and entry 103, the emoticon keyword table. The art is missing, so every image entry is
 * the same blank placeholder.
 */
public final class Resources
{

    private static Image blank;

    private static byte[] keywords;

    /**
     * A resource that fails to load stays null, and the failure is logged.
     */
    public static void init()
    {
        blank = ImageList.loadImage("/blank.png");
        try
        {
            InputStream in = Resources.class.getResourceAsStream("/smileys.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0)
            {
                out.write(b);
            }
            in.close();
            keywords = out.toByteArray();
        }
        catch (Exception e)
        {
            System.out.println("Error Resources,init:" + e.getMessage());
        }
    }

    public static Image label(int index)
    {
        return blank;
    }

    /**
     * Only entry 103 exists. A table that did not load gives an empty array, never null, so
     * SmileyTable builds an empty keyword list.
     */
    public static byte[] getBytes(int index)
    {
        return keywords != null ? keywords : new byte[0];
    }

    public static void load()
    {
        blank = null;
        keywords = null;
    }
}
