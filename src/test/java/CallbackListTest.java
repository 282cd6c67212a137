/*
 * Checks that a CallbackList hands an event to its callbacks in the order they were added and
 * stops at the first one that returns non-zero. Each handler writes its tag and arguments to a
 * shared log, so the tests can see which callbacks ran and with what values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallbackListTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty log.
     */
    private final StringBuilder seen = new StringBuilder();

    private Handler handler(final String tag, final int result) {
        return new Handler() {
            public int handle(String screen, String token, String text) {
                seen.append(tag).append(':').append(screen).append(',').append(token).append(',').append(text).append(';');
                return result;
            }
        };
    }

    @Test
    public void stringEventsReachHandlersUntilOneAnswers() {
        CallbackList list = new CallbackList("FrameTest");
        list.addCallback(handler("a", 0));
        list.addCallback(handler("b", 7));
        list.addCallback(handler("c", 0));
        // b returns 7, so the call returns 7 and c never runs: the log ends after b's entry.
        assertEquals(7, list.invokeString("Exit", "After OK"));
        assertEquals("a:FrameTest,Exit,After OK;b:FrameTest,Exit,After OK;", seen.toString());
    }

    @Test
    public void intEventsReachResolversWithTheListName() {
        CallbackList list = new CallbackList("TimerClient");
        // The list passes over the null entry. The Resolver answers 1 with the list's own name, so
        // the Handler added after it never runs.
        list.addCallback(null);
        list.addCallback(new Resolver() {
            public int resolve(String name, int value) {
                seen.append(name).append('=').append(value);
                return 1;
            }
        });
        list.addCallback(handler("never", 1));
        assertEquals(1, list.invokeInt("Tick", 5));
        assertEquals("TimerClient=5", seen.toString());
    }
}
