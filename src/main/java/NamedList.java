import java.util.Vector;

/**
 * A named buddy group: its rendered header row and its contacts, a Vector of ChatContact.
 */
public final class NamedList {
	public String name = "";
	public RowBlock current = null;
	public Vector entries = new Vector();

	public final ChatContact get(int index) {
		if (index < 0 || index >= entries.size()) {
			return null;
		}
		return (ChatContact) entries.elementAt(index);
	}

	public final ChatContact find(String name) {
		int index = indexOf(name);
		return index < 0 ? null : get(index);
	}

	public final void add(ChatContact contact) {
		if (!entries.contains(contact)) {
			entries.addElement(contact);
		}
	}

	// Returns the index the contact had, or -1 when no contact has that name.
	public final int remove(String name) {
		int index = indexOf(name);
		if (index >= 0) {
			entries.removeElementAt(index);
		}
		return index;
	}

	private int indexOf(String name) {
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			if (get(i).name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
