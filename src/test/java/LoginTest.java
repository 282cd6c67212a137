/*
 * Logs alice in and checks the app's logged-in state: stage 4, the friend list as tab 0, no
 * connection tab, the roster named alice and a Log Off command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LoginTest {
    private App app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void logsInToTheFriendList() throws Exception {
        app = App.loggedIn("alice", "alicepw");
        assertEquals(4, app.midlet.stage);
        assertEquals("FrmFriend", app.midlet.tabs.getTab(0).screen);
        assertEquals(-1, app.midlet.tabs.indexOfTab("system-connection", false));
        assertEquals("alice", app.midlet.service.roster.name);
        assertTrue(app.labels().contains("Log Off"));
    }
}
