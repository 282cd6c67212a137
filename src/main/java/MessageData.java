/**
 * Holds a label string, empty by default, and a new RowBlock.
 */
public final class MessageData {
   public String label = "";
   public RowBlock data = new RowBlock();
}
