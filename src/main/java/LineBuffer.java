// text buffer with a counter
final class LineBuffer {
    StringBuffer text = new StringBuffer();
    /**
     * The counter is kept separately and is not updated by this class.
     */
    int length = 0;
}
