/**
 * Callback that takes a list name, an event and an object and returns an int code.
 */
public interface CallbackInputStream {
    int score(String name, String event, Object data);
}
