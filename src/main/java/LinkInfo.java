// One emoticon match: the image id and keyword found by SmileyTable.findSmiley, and the image size.
public final class LinkInfo
{
	public int imageId;
	public String keyword;
	public int width;
	public int height;
}
