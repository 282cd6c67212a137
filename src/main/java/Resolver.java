/**
 * Callback that takes a list name and an int value and returns an int code.
 */
public interface Resolver {
    int resolve(String name, int value);
}
