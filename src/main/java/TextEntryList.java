/*
 * Shows a scrollable list of items on a MIDP Canvas, handles the keys and pointer that move its
 * selection, and runs a multi-tap letter search. Each item holds a RowBlock of BuddyGroup rows,
 * and each row is a vector of one-letter-tagged strings that drawCell interprets. paint picks the
 * first visible item and its start y and stores them in layoutStartIndex and layoutStartY;
 * indexAtPoint and handlePointer rely on those values, so paint must run before any hit test. A
 * single TickTimer is reused for three jobs (up/down repeat, multi-tap timeout, message expiry) by
 * renaming it in startTimer, and it calls back into resolve, which switches on those same names. A
 * transient message drawn over the list lasts until messageExpiry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextEntryList implements Resolver
{
	// row background modes for drawCell
	private static final int CELL_NO_CHANGE = 0;
	/**
	 * Fill for the other rows of the selected item when one sub row is highlighted in block layout
	 * (highlightColor).
	 */
	private static final int CELL_MID_HOVER = 1;
	/**
	 * Fill for the highlighted row, or for every row of the selected item when the block is drawn
	 * with sub index -1 (cursorColor).
	 */
	private static final int CELL_MAX_HOVER = 2;

	public int cursorColor = TextRenderer.packColor (36, 93, 219);

	// item
	private int normalBgColor = TextRenderer.packColor (236, 245, 255);
	private int highlightColor = TextRenderer.packColor (86, 143, 255);
	/**
	 * Fills the whole list area at the start of each paint, under the rows.
	 */
	private int backgroundColor = normalBgColor;

	// scroll bar 
	private int scrollTrackColor = TextRenderer.packColor (0, 0, 0);
	/**
	 * Width of the strip at the right edge reserved for the scroll bar; the item clip and
	 * indexAtPoint both leave it out, and handlePointer only reacts inside it.
	 */
	private int scrollBarWidth = 5;
	private int scrollThumbHeight = 10;
	private int scrollThumbWidth = 3;
	/**
	 * paddingTop and paddingBottom shorten the thumb's travel and bound the pointer area of the
	 * scroll bar.
	 */
	private int paddingTop = 2;
	private int paddingBottom = 2;
	private int thumbOffsetX = 1;
	private int thumbColor = TextRenderer.packColor (0, 0, 255);

	// message area
	private int messageDuration = 3000; // 3s
	private int messageBgColor = TextRenderer.packColor (255, 255, 255);
	private int messageBorderColor = TextRenderer.packColor (0, 0, 255);
	private int messageTextColor = TextRenderer.packColor (0, 0, 255);

	// scrolling
	private int startOffset = 0;
	/**
	 * The first item is laid out this far below painter.y; listBottomInset sets visibleBottom the
	 * same way from the bottom edge.
	 */
	private int listTopInset = 2;
	private int listBottomInset = 2;
	private int selectionOffset = 0;
	/**
	 * Period in ms of the TimerUpDown repeat while up or down is held.
	 */
	private int repeatDelay = 1000;
	/**
	 * Window in ms within which pressing the same digit again cycles its letters; once it passes,
	 * the TimerKey tick runs the search.
	 */
	private int keyTimeout = 1500;
	private boolean scrollBarVisible = true;

	// modes
	public boolean lineMode = false;
	public boolean textEntryEnabled = false;
	public boolean shortcutsEnabled = false;

	public ImageList images;
	public TextRenderer painter;
	private Canvas canvas;
	private Graphics graphics;
	private Vector items = new Vector(); // Vector<MessageData>
	private TickTimer timer;
	/**
	 * Bottom of the drawable area as of the last paint; moveSelection and indexAtPoint read this
	 * stored value, which is 0 before any paint.
	 */
	private int visibleBottom = 0;
	/**
	 * -1 means no selection; addItem selects item 0 when the first item arrives.
	 */
	private int selectedIndex = -1;
	private int selectedSubIndex = 0;
	/**
	 * Index 0 is set while up is held and index 1 while down is held; handleNavKeys reads them and
	 * clearNavState zeroes both.
	 */
	private int[] navKeyState = new int[2];
	/**
	 * Per-digit press count of the current multi-tap sequence, indexed by digit 0..9;
	 * getKeyLetters uses it to pick the letter.
	 */
	private int[] keyPressCounts = new int[10];
	/**
	 * Digit of the running multi-tap sequence; cancelKeyEntry sets it to -1 to mean no sequence.
	 */
	private int lastKey = 0;
	private long lastKeyTime = 0;
	private String message = "";
	private long messageExpiry;

	/**
	 * Set by the first paint that has items; indexAtPoint and handlePointer return early until
	 * then.
	 */
	private boolean layoutValid = false;
	/**
	 * Top y of the first drawn item, which in row scrolling can be above the view top, and that
	 * item's index.
	 */
	private int layoutStartY;
	private int layoutStartIndex;

	/**
	 * The timer gets a 100 ms period and this list as its callback but is not started here;
	 * startTimer later renames it to one of the keys resolve switches on and starts it.
	 */
	public TextEntryList (Canvas canvas)
	{
		this.canvas = canvas;
		this.painter = new TextRenderer (null);

		timer = new TickTimer ();
		timer.setDelay (100);
		timer.logger.name = "TimerKey";
		timer.logger.addCallback (this);
	}

	/**
	 * Stops the timer and drops the timer, painter and item vector, so the list must not be used
	 * after this call.
	 */
	public static void release (TextEntryList l)
	{
		if (l != null)
		{
			l.timer.stop ();
			l.timer = null;
			TextRenderer.release (l.painter);
			l.painter = null;
			l.items.removeAllElements ();
			l.items = null;
		}
	}

	/**
	 * An item with no rows is refused with -1 and nothing is inserted. A slot inside 0..size-1
	 * inserts there; any other slot appends. Returns the index the item ended up at. Example:
	 * selection 3, insert at 2 gives selection 4, still on the same item.
	 */
	public final int addItem(int slot, String id, RowBlock data)
	{
		MessageData item = new MessageData();
		item.label = id;
		item.data = data;
		if (item.data.rows.size() <= 0)
		{
			return -1;
		}
		if ((slot >= 0) && (slot < items.size()))
		{
			items.insertElementAt(item, slot);
			// the selected item moves down with the rest
			if (slot <= selectedIndex)
			{
				selectedIndex++;
			}
		}
		else
		{
			items.addElement(item);
			slot = items.size() - 1;
		}
		if (selectedIndex == -1)
		{
			setSelection(0, 0);
		}
		return slot;
	}


	/**
	 * An out-of-range slot returns false and leaves the list unchanged. Removing the only item
	 * drops the selection to -1: index 0 is not above slot 0, but 0 >= new size 0.
	 */
	public final boolean removeItem (int slot)
	{
		if ((slot < 0) || (slot >= items.size()))
		{
			return false;
		}

		items.removeElementAt (slot);
		// The selection keeps its item; a removed last item hands it to the one before.
		if ((selectedIndex > slot) || (selectedIndex >= items.size()))
		{
			selectedIndex--;
		}
		return true;
	}

	/**
	 * Any out-of-range index, including -1, yields null through the caught exception; rowAt and
	 * setSelection rely on that.
	 */
	public final MessageData getItem(int slot)
	{
		try
		{
			return (MessageData)items.elementAt(slot);
		}
		catch (Exception e)
		{
			return null;
		}
	}


	public final void trimToSize ()
	{
		items.trimToSize();
	}


	public final int getSize()
	{
		return items.size();
	}



	public final void clear ()
	{
		items.removeAllElements();
		selectedIndex = -1;
		selectedSubIndex = 0;
	}


	/**
	 * Passing size relies on setSelection clamping it to the last index, and sub -1 picks that
	 * item's last row.
	 */
	public final void selectLast ()
	{
		setSelection (items.size(), -1);
	}


	/**
	 * Also true on an empty list, because -1 + 1 equals size 0.
	 */
	public final boolean isLastSelected ()
	{
		if (selectedIndex + 1 == items.size())
		{
			return true;
		}
		return false;
	}


	public final int getSelectedIndex ()
	{
		return selectedIndex;
	}


	public final int getSelectedSubIndex ()
	{
		return selectedSubIndex;
	}


	public final void selectItem (int slot)
	{
		setSelection (slot, 0);
	}


	/**
	 * The text stays for messageDuration; the 1 s TimerInfo ticks let resolve repaint and stop the
	 * timer once it expires.
	 */
	public final void showMessage(String note)
	{
		setMessage(note);
		startTimer("TimerInfo",1000);
	}


	/**
	 * Fills the background, lays out the items from the selection, draws them clipped away from
	 * the scroll bar, then draws the scroll bar thumb and the message box. Block layout starts at
	 * the selected item if items after it overflow the view; otherwise it fills upward from
	 * visibleBottom. Example: visibleBottom 100, top 2, three one-row items of height 40,
	 * selection 2: they all fit, so the upward walk reaches 100-40-40-40 = -20 <= 2 and drawing
	 * starts at item 0 at y -20, leaving item 2 ending exactly at 100.
	 */
	public final void paint (Graphics g, int x, int y, int width, int height)
	{
		int items_size, i;
		int default_y_pos, curr_scr_empty;
		int i_first, i_find_tmp;
		boolean can_scroll_down = false;

		graphics = g;
		painter.reset(g, 0, y, width, height);
		visibleBottom = y + height - listBottomInset;

		int clip_x = 0, clip_y = y, clip_w = width, clip_h = height;
		// The caller's clip is saved here and restored at the end, so the clips set in between do
		// not leak out.
		int[] storeMainClip = MessageHandler.saveClip(g);
		g.setClip(clip_x, clip_y, clip_w, clip_h); // set_clip

		painter.setColorRgb(backgroundColor);
		graphics.fillRect(painter.x,painter.y,painter.width,painter.height);

		if (items.size() > 0)
		{
			try
			{
				int bx = 0 + painter.x, by;
				int indexSel = selectedIndex;
				int subSel = selectedSubIndex;

				// With no selection, layout starts from item 0.
				i_first = (indexSel < 0) ? 0 : indexSel;
				by = default_y_pos = painter.y + listTopInset;
				curr_scr_empty = default_y_pos;
				boolean lineModeInternal = lineMode;
				if (!lineModeInternal)
				{
					RowBlock row_block = rowAt(i_first);
					// An item taller than the view can never fit whole, so it is scrolled row by
					// row.
					if ((row_block != null) && (row_block.totalSize > visibleBottom - default_y_pos))
					{
						lineModeInternal = true;
					}
				}
				int sel_row;
				if (!lineModeInternal)
				{
					items_size = items.size();
					for (i = i_first; i < items_size; i++)
					{
						RowBlock full_row;
						if ((full_row = rowAt(i)) == null)
						{
							continue;
						}
						// The first item that does not fit means the selection can stay at the top
						// with more content below it.
						if ((curr_scr_empty + full_row.totalSize) > visibleBottom)
						{
							can_scroll_down = true;
							break;
						}
						curr_scr_empty = curr_scr_empty + full_row.totalSize;
					}
					if (!can_scroll_down)
					{
						// everything fits below the selection: fill the view from the bottom up
						by = visibleBottom;
						for (i_find_tmp = items.size() - 1; i_find_tmp >= 0; i_find_tmp--)
						{
							RowBlock full_row;
							if ((full_row = rowAt(i_find_tmp)) != null)
							{
								for (int cur_row_id = full_row.rows.size() - 1; cur_row_id >= 0; cur_row_id--)
								{
									BuddyGroup cur_row;
									if ((cur_row = RowBlock.rowAt(full_row, cur_row_id)) != null)
									{
										// The inner loop keeps subtracting the rest of the item's
										// rows, so by ends at that item's top, possibly above the
										// view where the clip hides it.
										if ((by = by - cur_row.height) <= default_y_pos)
										{
											i_first = i_find_tmp;
											can_scroll_down = true;
										}
									}
								}
							}
							if (can_scroll_down)
							{
								break;
							}
						}
						// The upward walk never reached the top, so the whole list fits and starts
						// at item 0.
						if (by > default_y_pos)
						{
							i_first = 0;
							by = default_y_pos;
						}
					}
					// -1 makes drawRow paint every row of the selected item in cursorColor.
					sel_row = -1;
				}
				else
				{
					int start_idx = i_first;
					items_size = items.size();
					for (i = start_idx; i < items_size; i++)
					{
						int curr_local_row = 0;
						if (i == start_idx)
						{
							// Only the selected item starts counting from the selected sub row;
							// later items count all their rows.
							curr_local_row = subSel;
						}
						RowBlock full_row;
						if ((full_row = rowAt(i)) != null)
						{
							int rows_size = full_row.rows.size();
							for (int cur_row_id = curr_local_row; cur_row_id < rows_size; cur_row_id++)
							{
								BuddyGroup cur_row;
								if ((cur_row = RowBlock.rowAt(full_row, cur_row_id)) != null)
								{
									if ((curr_scr_empty + cur_row.height) > visibleBottom)
									{
										can_scroll_down = true;
										break;
									}
									curr_scr_empty = curr_scr_empty + cur_row.height;
								}
							}
						}
					}

					if (!can_scroll_down)
					{
						by = visibleBottom;
						for (i_find_tmp = items.size() - 1; i_find_tmp >= 0; i_find_tmp--)
						{
							RowBlock full_row;
							if ((full_row = rowAt(i_find_tmp)) != null)
							{
								// This upward fill steps by whole items rather than single rows.
								if ((by = by - full_row.totalSize) <= default_y_pos)
								{
									i_first = i_find_tmp;
									can_scroll_down = true;
									break;
								}
							}
						}
						if (!can_scroll_down)
						{
							by = default_y_pos;
							i_first = 0;
						}
					}
					else
					{
						// shift up so the selected sub row is the first visible line
						by = default_y_pos;
						RowBlock full_row;
						if ((full_row = rowAt(i_first)) != null)
						{
							// Subtracting the heights of the rows above the selected one puts that
							// row at the top inset.
							for (i = 0; i < subSel; i++)
							{
								BuddyGroup cur_row;
								if ((cur_row = RowBlock.rowAt(full_row, i)) != null)
								{
									by = by - cur_row.height;
								}
							}
						}
					}
					sel_row = subSel;
				}

				// Saved for indexAtPoint and handlePointer, which repeat this walk without laying
				// out again.
				layoutValid = true;
				layoutStartY = by;
				layoutStartIndex = i_first;

				int[] storeItemClip = MessageHandler.saveClip(graphics);
				int cx = painter.x;
				int cy = painter.y;
				// The item clip stops short of the scroll bar strip and of the bottom inset.
				int cw = painter.width - cx - scrollBarWidth;
				int ch = painter.height - listBottomInset;
				graphics.setClip(cx, cy, cw, ch); // set_clip

				items_size = items.size();
				for (i = i_first; i < items_size; i++)
				{
					RowBlock full_row;
					if ((full_row = rowAt(i)) != null)
					{
						// Only the selected item receives sel_row. With the lineMode field set,
						// only that row gets cursorColor; otherwise a non-negative sel_row gives
						// the other rows highlightColor.
						if (i == indexSel)
						{
							drawRow(bx, by, full_row, true, lineMode, sel_row);
						}
						else
						{
							drawRow(bx, by, full_row, false, lineMode, -1);
						}
						// Stops once the next item would start at or below visibleBottom.
						if ((by = by + full_row.totalSize) >= visibleBottom)
						{
							break;
						}
					}
				}
				MessageHandler.restoreClip(graphics, storeItemClip);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				String errorText = "Error "+ toString() + ",DrawList:" + ex.getMessage();
				System.out.println(errorText);
			}
		}

		if (scrollBarVisible)
		{
			painter.setColorRgb(scrollTrackColor);
			graphics.fillRect(painter.width - scrollBarWidth,painter.y,scrollBarWidth,painter.height);
			int size = items.size();
			// With fewer than two items no thumb is drawn, which also keeps size - 1 from being
			// zero.
			if (size > 1)
			{
				int slotIndex = (selectedIndex < 0) ? 0 : selectedIndex;
				int trackHeight = painter.height - scrollThumbHeight - paddingTop - paddingBottom;
				// Example: height 100, thumb 10, paddings 2 give track 86; with 5 items and
				// selection 2, thumbY = y + 2 + 86*2/4 = y + 45; the last item gives y + 88, so
				// the thumb ends 2 px above the bottom.
				int thumbY = painter.y + paddingTop + ((trackHeight * slotIndex) / (size - 1));
				painter.setColorRgb(thumbColor);
				graphics.fillRect(painter.width - scrollBarWidth + thumbOffsetX,thumbY,scrollThumbWidth,scrollThumbHeight);
			}
		}

		// Once the message has expired, the next paint empties it.
		if ((message.length() > 0) && (messageExpiry >= System.currentTimeMillis()))
		{
			painter.resetStyle();
			painter.setBold(true);
			int lineH = graphics.getFont().getHeight();
			int notifyX = painter.x;
			int notifyY = painter.y;
			// The box is the text width plus 4 and at least 20 by 20, with the text centred in it.
			int boxW = graphics.getFont().stringWidth(message) + 4;
			int boxH = lineH;
			if (boxW < 20) boxW = 20;
			if (boxH < 20) boxH = 20;
			painter.setColorRgb(messageBgColor);
			graphics.fillRect(notifyX, notifyY, boxW, boxH);
			painter.setColorRgb(messageBorderColor);
			graphics.drawRect(notifyX, notifyY, boxW, boxH);
			painter.setColorRgb(messageTextColor);
			graphics.drawString(message, (notifyX + (boxW / 2)), (notifyY + ((boxH / 2) - (lineH / 2))), Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			message = "";
		}

		MessageHandler.restoreClip(g, storeMainClip);
	}


	/**
	 * Clamps index to the range -1..size-1, so an empty list always ends up at -1. A negative sub
	 * means the item's last row; sub is not checked against the upper row count. Example:
	 * setSelection(size, -1) on 3 items where item 2 has 4 rows gives (2, 3).
	 */
	public final void setSelection (int index, int sub)
	{
		if (index < -1)
		{
			index = -1;
		}
		else if (index >= items.size())
		{
			index = items.size() - 1;
		}
		if (sub < 0)
		{
			MessageData item = getItem(index);
			if (item != null)
			{
				RowBlock data = item.data;
				if ((data != null) && (data.rows.size() > 0))
				{
					sub = data.rows.size() - 1;
				}
				else
				{
					sub = 0;
				}
			}
			else
			{
				sub = 0;
			}
		}
		selectedIndex = index;
		selectedSubIndex = sub;
	}


	public final int drawCell (int x, int y, BuddyGroup row, int rowType)
	{
		int x_inc = x, y_inc = y;
		int prev_fg_color;
		String tmpStr;
		String type;
		Image ico;

		Vector v = row.items; // Vector<String>
		String tmp;

		// A rowType outside 0..2 leaves the background as it is.
		if ((rowType >= CELL_NO_CHANGE) && (rowType <= CELL_MAX_HOVER))
		{
			prev_fg_color = painter.getColor();
			if (rowType == CELL_NO_CHANGE)
			{
				painter.setColorRgb(normalBgColor);
			}
			else if (rowType == CELL_MID_HOVER)
			{
				painter.setColorRgb(highlightColor);
			}
			else if (rowType == CELL_MAX_HOVER)
			{
				painter.setColorRgb(cursorColor);
			}
			graphics.fillRect(painter.x,y_inc - 1,painter.width - painter.x,row.height);
			painter.setColorRgb(prev_fg_color);
		}

		// each entry is a one letter tag followed by its value
		int v_size = v.size();
		for (int v_idx = 0; v_idx < v_size; v_idx++)
		{
			tmpStr = ((String)v.elementAt(v_idx));
			type = tmpStr.substring(0, 1);
			tmp = tmpStr.substring(1, tmpStr.length());
			// Entries tagged N are skipped.
			if (!type.equals("N"))
			{
				if (type.equals("S"))
				{
					painter.setFontSize(Integer.parseInt(tmp));
				}
				else if (type.equals("C"))
				{
					painter.setColorRgb(Integer.parseInt(tmp));
				}
				else if (type.equals("G"))
				{
					// A cursor value of 0 or more makes the T and L entries after it draw over a
					// box of that color.
					painter.setCursor(Integer.parseInt(tmp));
				}
				else if (type.equals("B"))
				{
					painter.setBold(tmp.equals("1") ? true : false);
				}
				else if (type.equals("I"))
				{
					painter.setItalic(tmp.equals("1") ? true : false);
				}
				else if (type.equals("U"))
				{
					painter.setUnderlined(tmp.equals("1") ? true : false);
				}
				else if (type.equals("R"))
				{
					// reverse flag is read but not applied
				}
				else if ((type.equals("T")) || (type.equals("L")))
				{
					int txtWidth = graphics.getFont().stringWidth(tmp);
					if (painter.getCursor() >= 0)
					{
						prev_fg_color = painter.getColor();
						painter.setColorRgb(painter.getCursor());
						graphics.fillRect(x_inc,y_inc - 1,txtWidth,row.height);
						painter.setColorRgb(prev_fg_color);
					}
					// Text sits on a baseline 5 px above the row bottom.
					graphics.drawString(tmp,x_inc,y_inc + row.height - 5, Graphics.BASELINE | Graphics.LEFT);
					x_inc = x_inc + txtWidth;
				}
				else if (type.equals("M"))
				{
					ico = images.getImage(Integer.parseInt(tmp));
					if (ico != null)
					{
						graphics.drawImage(ico, x_inc, y_inc, Graphics.TOP | Graphics.LEFT);
						x_inc = x_inc + ico.getWidth();
					}
					else
					{
						// A missing image still reserves 16 px so the items after it keep their
						// place.
						x_inc = x_inc + 16;
					}
				}
			}
		}
		return y_inc + row.height;
	}

	/**
	 * Maps a point to the item index using the layout stored by the last paint. Returns -1 outside
	 * the list area (the scroll bar strip and insets are left out), before any paint, or past the
	 * last drawn item. A y on a shared boundary goes to the earlier item. Example: layoutStartY
	 * -20 with items of height 40: y 25 falls in 20..60, so the result is layoutStartIndex + 1.
	 */
	public final int indexAtPoint(int x, int y)
	{
		int firstVisible;

		int	areaLeft = painter.x;
		int areaRight = painter.x + painter.width - scrollBarWidth;
		int areaTop = painter.y + listTopInset;
		int areaBottom = painter.y + painter.height - listBottomInset;

		if ((x < areaLeft) || (x > areaRight) || (y < areaTop) || (y > areaBottom))
		{
			return -1;
		}

		if (!layoutValid)
		{
			return -1;
		}

		int curr_scr_empty = layoutStartY;
		firstVisible = layoutStartIndex;
		int items_size = items.size();
		for (; firstVisible < items_size; firstVisible++)
		{
			RowBlock full_row;
			if ((full_row = rowAt(firstVisible)) != null)
			{
				int row_top = curr_scr_empty;
				curr_scr_empty = curr_scr_empty + full_row.totalSize;
				if ((y >= row_top) && (y <= curr_scr_empty))
				{
					return firstVisible;
				}
				if (curr_scr_empty >= visibleBottom)
				{
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Stacks the block's rows from y and picks each row's rowType; the lineMode parameter hides
	 * the field of the same name. Returns the y after the last row.
	 */
	private int drawRow (int x, int y, RowBlock rowBlock, boolean hasSelectedRow, boolean lineMode, int selectedSubIndex)
	{
		int ret = y;
		painter.resetStyle();

		int count = rowBlock.rows.size();
		for (int i = 0; i < count; i++)
		{
			BuddyGroup row = RowBlock.rowAt (rowBlock, i);
			if (lineMode)
			{
				if ((hasSelectedRow) && (selectedSubIndex == i))
				{
					drawCell (x, ret, row, CELL_MAX_HOVER);
				}
				else
				{
					drawCell (x, ret, row, CELL_NO_CHANGE);
				}
			}
			else if (hasSelectedRow)
			{
				if (selectedSubIndex == -1)
				{
					drawCell (x, ret, row, CELL_MAX_HOVER);
				}
				else if (i == selectedSubIndex)
				{
					drawCell(x, ret, row, CELL_MAX_HOVER);
				}
				else
				{
					drawCell (x, ret, row, CELL_MID_HOVER);
				}
			}
			else
			{
				drawCell (x, ret, row, CELL_NO_CHANGE);
			}
			ret = ret + row.height;
		}
		return ret;
	}

	/**
	 * dir is -1 or +1. Down moves to the next item's first row (wrapping to item 0) when the
	 * selected item fits below the top inset, and otherwise steps by row. Up checks totalSize
	 * against visibleBottom and moves to the previous item's last row, wrapping from item 0 to the
	 * last item. An invalid selection becomes item 0, or -1 when the list is empty.
	 */
	private void moveSelection(int dir)
	{
		RowBlock row;
		int idx = selectedIndex;
		if (lineMode)
		{
			moveWithinRow(dir);
			return;
		}
		if ((row = rowAt(idx)) != null)
		{
			if (dir > 0)
			{
				if (row.totalSize <= visibleBottom - painter.y - listTopInset)
				{
					idx = idx + dir;
					if (idx >= items.size())
					{
						setSelection(0, 0);
						return;
					}
					setSelection(idx, 0);
					return;
				}
				moveWithinRow(dir);
				return;
			}
			if (row.totalSize <= visibleBottom)
			{
				idx = idx + dir;
				if (idx >= 0)
				{
					setSelection(idx, 0);
					selectLastSubItem();
					return;
				}
				setSelection(items.size(), 0);
				selectLastSubItem();
				return;
			}
			moveWithinRow(dir);
			return;
		}
		else if (items.size() > 0)
		{
			setSelection(0, 0);
			return;
		}
		else
		{
			setSelection(-1, 0);
		}
	}

	/**
	 * Steps selectedSubIndex by dir. Stepping past the last row moves to the next item's row 0,
	 * wrapping to item 0; stepping above row 0 moves to the previous item's last row, wrapping to
	 * the last item. Example: 3 rows, sub 2, dir +1 gives sub 3 >= 3, so the next item is
	 * selected.
	 */
	private void moveWithinRow(int dir)
	{
		int idx;
		RowBlock row;
		if ((idx = selectedIndex) < 0 && items.size() > 0)
		{
			idx = 0;
		}
		if ((row = rowAt(idx)) != null)
		{
			int sub = selectedSubIndex + dir;
			if (sub >= row.rows.size())
			{
				idx++;
				if (idx >= items.size())
				{
					setSelection(0, 0);
					return;
				}
				setSelection(idx, 0);
				return;
			}
			if (sub < 0)
			{
				if (--idx < 0)
				{
					setSelection(items.size(), 0);
					selectLastSubItem();
					return;
				}
				setSelection(idx, 0);
				selectLastSubItem();
				return;
			}
			else
			{
				selectedSubIndex = selectedSubIndex + dir;
				return;
			}
		}
		else
		{
			setSelection(-1, 0);
		}
	}

	private void selectLastSubItem()
	{
		RowBlock row;
		if ((row = rowAt(selectedIndex)) != null)
		{
			selectedSubIndex = row.rows.size() - 1;
		}
		else
		{
			selectedSubIndex = 0;
		}
	}

	/**
	 * Returns null for an out-of-range index as well as for an item without data.
	 */
	private RowBlock rowAt(int index)
	{
		RowBlock data = null;
		MessageData item = getItem(index);
		if (item != null)
		{
			data = item.data;
		}
		return data;
	}

	private void requestRepaint()
	{
		// Takes the same canvas lock that handleNavKeys holds while it moves the selection.
		synchronized (canvas)
		{
			canvas.repaint();
		}
	}

	/**
	 * Changes the shared timer's period, resets its tick to 0 and gives it a new name. TimerUpDown
	 * keeps the nav state so a held key keeps repeating; every other name clears it, and TimerInfo
	 * also ends the multi-tap sequence. A timer that is already running is not started again.
	 */
	private void startTimer(String name, int period)
	{
		timer.setDelay(period);
		timer.resetTick(0);
		timer.logger.name = name;
		if (name.equals("TimerUpDown"))
		{
			cancelKeyEntry();
		}
		else
		{
			if (name.equals("TimerInfo"))
			{
				cancelKeyEntry();
			}
			clearNavState();
		}
		if (!timer.isRunning())
		{
			timer.start();
		}
	}

	private void cancelKeyEntry()
	{
		// Zeroes only the count of the last digit and marks that no sequence is running.
		if (lastKey >= 0)
		{
			keyPressCounts[lastKey] = 0;
			lastKey = -1;
		}
	}

	private void clearNavState()
	{
		navKeyState[0] = 0;
		navKeyState[1] = 0;
	}

	private boolean handleNavKeys()
	{
		boolean handled = false;
		// Up wins if both flags were set; one step is taken under the canvas lock.
		if (navKeyState[0] == 1)
		{
			synchronized (canvas)
			{
				moveSelection(-1);
				handled = true;
			}
		}
		else if (navKeyState[1] == 1)
		{
			synchronized (canvas)
			{
				moveSelection(1);
				handled = true;
			}
		}
		return handled;
	}

	private void setMessage(String text)
	{
		message = text;
		messageExpiry = System.currentTimeMillis() + messageDuration;
	}

	/**
	 * keyCode here is a digit; 0 and 1 are refused. The search runs from after the selection to
	 * the end, then from 0 up to just before the selection. Example: selection 3 of 6 searches 4,
	 * 5, then 0, 1, 2.
	 */
	private boolean jumpToKeyMatch(int keyCode)
	{
		int matched = -1;
		if (keyCode <= 1 || items.size() <= 0)
		{
			return false;
		}
		String letters = getKeyLetters (keyCode);
		matched = findMatchingItem(selectedIndex + 1, items.size(), letters);
		if (matched == -1)
		{
			matched = findMatchingItem(0, selectedIndex, letters);
		}
		if (matched >= 0)
		{
			setSelection(matched, 0);
			return true;
		}
		return false;
	}

	/**
	 * Looks for entries starting with an uppercase T and compares them in lowercase against "t"
	 * plus the letter, so "TBob" matches "b" through "tbob". Only the first row of an item that
	 * holds a T entry is checked.
	 */
	private int findMatchingItem(int start, int end, String letters)
	{
		String q = "T";
		String needle = (q + letters).toLowerCase();
		for (int i = start; i < end; i++)
		{
			RowBlock data = rowAt(i);
			boolean foundLabel = false;
			int rows = data.rows.size();
			for (int r = 0; r < rows; r++)
			{
				BuddyGroup row = RowBlock.rowAt(data, r);
				Vector v = row.items;
				int count = v.size();
				for (int j = 0; j < count; j++)
				{
					String item = (String)v.elementAt(j);
					if (item.startsWith(q))
					{
						foundLabel = true;
						String lower = item.toLowerCase();
						if (lower.startsWith(needle))
						{
							return i;
						}
					}
				}
				// only the first row holding text is compared
				if (foundLabel)
				{
					break;
				}
			}
		}
		return -1;
	}

	/**
	 * Picks the letter by cycling through the key's list with the press count. Example: key 2
	 * pressed 5 times gives (5-1) % 4 = 0, "a"; pressed 4 times gives "2". Keys outside 1..9 give
	 * "".
	 */
	private String getKeyLetters(int keyCode)
	{
		if (keyCode > 0 && keyCode <= 9)
		{
			String[][] lk = new String[10][];
			lk[0] = new String[] {" ", "0"};
			lk[1] = new String[] {".",",","?","!","1","=","+","&","%","(",")","<",">","{","}","[","]","/","\\","*","@",":","_",";","'","\"","-","#","|","$","~","^","?","?","?","?","?","?","?"};
			lk[2] = new String[] {"a","b","c","2"};
			lk[3] = new String[] {"d","e","f","3"};
			lk[4] = new String[] {"g","h","i","4"};
			lk[5] = new String[] {"j","k","l","5"};
			lk[6] = new String[] {"m","n","o","6"};
			lk[7] = new String[] {"p","q","r","s","7"};
			lk[8] = new String[] {"t","u","v","8"};
			lk[9] = new String[] {"w","x","y","z","9"};
			int pressCount = keyPressCounts[keyCode];
			int pressIdx = (pressCount - 1) % lk[keyCode].length;
			return lk[keyCode][pressIdx];
		}
		return "";
	}

	/**
	 * Reacts only inside the scroll bar strip. A press between the paddings selects an item
	 * proportional to y; a press above them selects the first item and one below them the last.
	 * Example: height 100, paddings 2, thumb 10 give divisor 86; with 5 items, y = painter.y + 45
	 * gives 43*5/86 = 2.
	 */
	public final void handlePointer(int screen_x, int screen_y)
	{
		if (!layoutValid)
		{
			return;
		}
		int startX = painter.x + painter.width - scrollBarWidth;
		int endX = painter.x + painter.width;
		int startY = painter.y + paddingTop;
		int endY = painter.y + painter.height - paddingBottom;
		int idx;
		if ((screen_x >= startX) && (screen_x <= endX) && (screen_y >= startY) && (screen_y <= endY))
		{
			int sz;
			if ((sz = items.size()) <= 1)
			{
				return;
			}
			idx = ((screen_y - (painter.y + paddingTop)) * sz) / (painter.height - paddingTop - paddingBottom - scrollThumbHeight);
			if (idx < 0)
			{
				idx = 0;
			}
			else if (idx > sz - 1)
			{
				idx = sz - 1;
			}
			setSelection(idx, 0);
			requestRepaint();
			return;
		}
		if ((screen_x >= startX) && (screen_x <= endX) && (screen_y <= startY))
		{
			setSelection(0, 0);
			requestRepaint();
			return;
		}
		if ((screen_x >= startX) && (screen_x <= endX) && (screen_y >= endY))
		{
			setSelection(items.size() - 1, 0);
			requestRepaint();
		}
	}

	// key press: navigation, shortcuts and multi-tap search
	public final void handleKeyPressed(int keyCode)
	{
		boolean repaint = false;
		// KEY_NUM2 and KEY_NUM8 are kept out of the game-action mapping, where they can mean UP
		// and DOWN, so they stay free for multi-tap.
		if ((keyCode != Canvas.KEY_NUM2) && (keyCode != Canvas.KEY_NUM8))
		{
			switch (canvas.getGameAction(keyCode))
			{
				// The first move happens at once and
				// the timer then repeats it.
				case Canvas.UP :
					navKeyState[0] = 1;
					navKeyState[1] = 0;
					if (handleNavKeys())
					{
						repaint = true;
					}
					// The first step has already happened; the timer repeats it only after resolve
					// sees a val above 2.
					startTimer("TimerUpDown", repeatDelay);
					break;
				case Canvas.DOWN :
					navKeyState[0] = 0;
					navKeyState[1] = 1;
					if (handleNavKeys())
					{
						repaint = true;
					}
					startTimer("TimerUpDown", repeatDelay);
					break;
			}
		}

		// Shortcuts run only if no navigation happened. 0 picks size / 2, for example item 3 of 7.
		// showMessage then restarts the stopped timer as TimerInfo.
		if (shortcutsEnabled && repaint != true)
		{
			if (keyCode == Canvas.KEY_STAR)
			{
				timer.stop();
				cancelKeyEntry();
				setSelection(0, 0);
				showMessage("First");
				repaint = true;
			}
			else if (keyCode == Canvas.KEY_NUM0)
			{
				timer.stop();
				cancelKeyEntry();
				setSelection(items.size() / 2, 0);
				showMessage("Middle");
				repaint = true;
			}
			else if (keyCode == Canvas.KEY_POUND)
			{
				timer.stop();
				cancelKeyEntry();
				selectLast();
				showMessage("Last");
				repaint = true;
			}
		}
		if (textEntryEnabled && repaint != true && keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9)
		{
			// KEY_NUM0 is 48, so keys '2'..'9' become digits 2..9.
			int num = keyCode - 48;
			// The same digit within keyTimeout cycles its letter. A different digit first runs the
			// search for the previous digit and ends that sequence.
			if (num == lastKey && (lastKeyTime + keyTimeout) >= System.currentTimeMillis())
			{
				keyPressCounts[num]++;
			}
			else
			{
				if (lastKey >= 0)
				{
					jumpToKeyMatch(lastKey);
					cancelKeyEntry();
				}
				keyPressCounts[num] = 1;
			}
			// The message shows the letter currently chosen.
			setMessage (getKeyLetters (num));
			lastKey = num;
			lastKeyTime = System.currentTimeMillis();
			// 100 ms TimerKey ticks poll until keyTimeout has passed since this press.
			startTimer("TimerKey", 100);
			repaint = true;
		}
		if (repaint)
		{
			requestRepaint();
		}
	}


	// key release: stops the up/down repeat
	public final void handleKeyReleased(int keyCode)
	{
		if ((keyCode != Canvas.KEY_NUM2) && (keyCode != Canvas.KEY_NUM8))
		{
			switch (canvas.getGameAction(keyCode))
			{
				case Canvas.UP:
				case Canvas.DOWN:
					// The timer is shared, so this stops it whatever job it was running.
					clearNavState();
					timer.stop();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Timer callback; it always returns 0. TimerUpDown repeats a step only when val is above 2.
	 * TimerKey waits until keyTimeout has passed since the last digit, then runs the search, ends
	 * the sequence and switches to TimerInfo so the letter message can clear. TimerInfo repaints
	 * once after the message expires, which lets paint empty it, and then stops the timer.
	 */
	public final int resolve(String key, int val)
	{
		synchronized (this)
		{
			if (key.equals("TimerUpDown"))
			{
				if (val > 2)
				{
					if (handleNavKeys())
					{
						requestRepaint();
					}
				}
			}
			else if (key.equals("TimerKey"))
			{
				if (lastKey >= 0)
				{
					if ((lastKeyTime + keyTimeout) >= System.currentTimeMillis())
					{
						return 0;
					}
					if (jumpToKeyMatch(lastKey))
					{
						requestRepaint();
					}
					cancelKeyEntry();
				}
				startTimer("TimerInfo", 1000);
			}
			else if (key.equals("TimerInfo"))
			{
				if (messageExpiry < System.currentTimeMillis())
				{
					requestRepaint();
					timer.stop();
				}
			}
		}
		return 0;
	}
}
