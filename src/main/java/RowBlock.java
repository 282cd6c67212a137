import java.util.Vector;

public final class RowBlock
{
	public int totalSize;
	public int maxSize;
	public Vector rows;

	public RowBlock()
	{
		this.totalSize = 0;
		this.maxSize = 0;
		this.rows = new Vector();
	}

	// Remove empty rows and recompute the total size and the largest row value.
	public final void compact()
	{
		int newMaxValue = 0;
		int newTotalSize = 0;

		int count = this.rows.size();
		// Every empty row is removed, and maxSize and totalSize are set again after the loop from
		// the remaining rows.
		for (int toRemoveIndex = 0; toRemoveIndex < count; ++toRemoveIndex)
		{
			BuddyGroup row = RowBlock.rowAt(this, toRemoveIndex);
			// A row whose items list is null throws; only rows with an empty list are removed.
			if (row.items.size() == 0)
			{
				int removeIndex = toRemoveIndex;
				BuddyGroup toRemoveRow = RowBlock.rowAt(
						this, removeIndex);

				if (toRemoveRow != null)
				{
					this.totalSize -= toRemoveRow.height;
					this.rows.removeElementAt(removeIndex);
					// maxSize is recounted over all rows after each removal, so compact costs
					// quadratic time when many rows are empty.
					this.maxSize = 0;

					int preNewMaxValueRecountRowCount = this.rows.size();
					for (int i = 0; i < preNewMaxValueRecountRowCount; ++i)
					{
						BuddyGroup preNewMaxValueRowAtI = RowBlock.rowAt(
								this, i);
						if ((preNewMaxValueRowAtI != null)
								&& (preNewMaxValueRowAtI.width > this.maxSize))
						{
							this.maxSize = preNewMaxValueRowAtI.width;
						}
					}
				}

				// Stay on the same index, which now holds the next row.
				--toRemoveIndex;
				// After the removal the count shrinks by one, so stepping back keeps the loop from
				// skipping or overrunning.
				count = this.rows.size();
			}
			else
			{
				if (row.width > newMaxValue)
					newMaxValue = row.width;

				newTotalSize += row.height;
			}
		}

		// These totals cover only the kept rows, replacing the running values set during removal.
		this.maxSize = newMaxValue;
		this.totalSize = newTotalSize;
		this.rows.trimToSize();
	}

	// Add a row, updating the total size and the largest row value.
	public final void addRow(BuddyGroup buddy)
	{
		// maxSize only grows here; it comes down only when compact runs.
		if (buddy.width > this.maxSize)
			this.maxSize = buddy.width;

		this.totalSize += buddy.height;
		this.rows.addElement(buddy);
	}

	// Get the row at the index, or null if there is none.
	public static BuddyGroup rowAt(RowBlock block, int index)
	{
		try
		{
			// An out-of-range index throws ArrayIndexOutOfBoundsException, which is caught so the
			// method returns null instead.
			return (BuddyGroup) block.rows.elementAt(index);
		}
		catch (Exception ex)
		{
		}

		return null;
	}
}
