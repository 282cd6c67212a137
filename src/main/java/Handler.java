/**
 * Single callback taking a screen, token and text and returning an int.
 */
public interface Handler {
    int handle(String screen, String token, String text);
}
