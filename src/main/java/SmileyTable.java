import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Smiley lookup table: maps text keywords to smiley image ids.
public final class SmileyTable extends ImageList
{
	private String[] keywords;
	private int[] imageIds;
	public int smileyCount = 0;

	public SmileyTable()
	{
		// Insert the smiley and status images from the resources.
		this.smileyCount = 88;

		// Ids 1 to 88 and 10001 to 10008 lie past the end of the list, so each image is appended:
		// resource images 0 to 87 land at 0 to 87, and the next 8, 88 to 95, at 88 to 95.
		for (int i = 0; i < 88; ++i)
			this.insertImage(i + 1, Resources.label(i));

		for (int i = 0; i < 8; ++i)
			this.insertImage(i + 10001, Resources.label(i + 88));

		// Load the text - smiley description file.
		Vector keys = new Vector();
		Vector images = new Vector();

		try
		{
			byte[] bytes = Resources
					.getBytes(103);

			// Bytes are decoded with the platform default encoding.
			String source = new String(bytes, 0, bytes.length);
			// CRLF becomes CR first, so splitting on CR leaves no stray line feed at the start of
			// the next line.
			source = MessageHandler.replace(source, "\r\n", "\r");

			String[] lines = MessageHandler.split(source, "\r");

			int lineCount = lines.length;
			for (int i = 0; i < lineCount; ++i)
			{
				String[] parts = MessageHandler.split(lines[i], "!!");
				// Only lines with exactly one "!!" separator are kept; any other line is skipped
				// without a message.
				if (parts.length == 2)
				{
					keys.addElement(parts[0].toLowerCase());
					images.addElement(parts[1]);
				}
			}

			int count = keys.size();
			this.keywords = new String[count];
			this.imageIds = new int[count];

			for (int i = 0; i < count; ++i)
			{
				this.keywords[i] = (String) keys.elementAt(i);

				// Image numbers in the file count from 1, so "5" becomes id 4. A number that does
				// not parse ends the loop and leaves later entries unset.
				this.imageIds[i] = Integer.parseInt((String) images
						.elementAt(i)) - 1;

				this.setLabel(this.imageIds[i], this.keywords[i]);
			}

			keys.removeAllElements();
			images.removeAllElements();
		}
		catch (Exception ex)
		{
		}

		MessageHandler.closeStream((InputStream) null);
	}

	public final void clear()
	{
		this.images.removeAllElements();
		this.images = null;

		this.labels.removeAllElements();
		this.labels = null;

		this.keywords = null;
		this.imageIds = null;
	}

	public static void release(SmileyTable table)
	{
		if (table != null)
			table.clear();
	}

	// Find the first table keyword that occurs in the text and has an image.
	// Returns its position in the text, or -1.
	public final int findSmiley(String smileyText, LinkInfo linkInfo)
	{
		// Keywords are stored in lowercase, so the text is lowered too for a case-insensitive
		// match.
		smileyText = smileyText.toLowerCase();
		int count = this.keywords.length;

		for (int i = 0; i < count; ++i)
		{
			int index;
			// Keywords are tried in file order, not by position in the text, so the result is not
			// always the earliest smiley.
			if ((index = smileyText.indexOf(this.keywords[i])) >= 0)
			{
				Image image = this.getImage(this.imageIds[i]);
				if (image != null)
				{
					linkInfo.imageId = this.imageIds[i];
					linkInfo.keyword = this.keywords[i];
					linkInfo.width = image.getWidth();
					linkInfo.height = image.getHeight();
					return index;
				}
			}
		}

		return -1;
	}
}
