// holds a row block with a flag and a counter
public final class ChatState {
    public RowBlock group = null;
    public boolean active = false;
    public int unread = 0;

    /**
     * Empties the row vector before dropping it, so other holders of the same vector also see it
     * empty. The flag and counter are left as they are.
     */
    public static void reset(final ChatState state) {
        if (state != null) {

            if (state.group != null) {
                RowBlock rb = state.group;
                rb.rows.removeAllElements();
                rb.rows = null;
            }
            state.group = null;
        }
    }
}
