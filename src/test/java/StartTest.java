/*
 * Covers what a start shows: the loading screen and the agreement on a first run, the login form
 * with the saved settings on later starts, and the About, Help and System Info pages. Each test
 * stops its app afterwards, and App.nextStart() is used to start again on the records the stopped
 * app left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Test;

/** Start-up: the loading screen, the first-run agreement, later starts, and the info pages. */
public class StartTest {
    private App app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void firstStartLoadsToCompleteThenAsksForTheAgreement() throws Exception {
        app = App.start();
        app.waitFor(InfoScreen.class);
        // Stage 1 goes with the agreement, before the login form's stage 2.
        assertEquals(1, app.midlet.stage);
        assertEquals(Arrays.asList("Agree", "Disagree"), app.labels());

        // start() returns once loading is over and its screen released; the constructor's two
        // loading steps are run again on this first-run start to watch the screen they show.
        LoadingScreen.show(app.midlet);
        LoadingScreen screen = app.waitFor(LoadingScreen.class);
        screen.initialize();
        App.waitUntil("the loading screen released", () -> LoadingScreen.instance == null);
        app.waitFor(InfoScreen.class);
        assertEquals(100, App.get(screen, "progress"));
        assertEquals("Complete", App.get(screen, "subStatus"));
        // The loading screen ends at 100 with the status "Complete", and its log starts with the
        // system time line.
        assertTrue(((String) App.get(screen, "log")).startsWith("Java System Time:\n"));
    }

    @Test
    public void disagreeExits() throws Exception {
        app = App.start();
        app.waitFor(InfoScreen.class);
        app.command("Disagree");
        assertEquals(Boolean.TRUE, App.get(app.midlet, "destroyed"));
        // Disagreeing exits before any session service is created.
        assertNull(app.midlet.service);
    }

    @Test
    public void afterAgreeLaterStartsGoStraightToTheLoginFormWithTheSavedSettings() throws Exception {
        app = App.startAtLogin();
        assertEquals(2, app.midlet.stage);
        app.command("Setting");
        app.waitFor(SettingsForm.class);
        app.field("Yahoo Server").setString("127.0.0.1");
        app.field("Yahoo Port").setString("5151");
        app.command("Save");
        app.waitFor(LoginForm.class);
        app.stop();

        app = App.nextStart();
        app.waitFor(LoginForm.class);
        assertEquals(2, app.midlet.stage);
        assertEquals("127.0.0.1", app.midlet.serverHost);
        // The server and port saved on the Setting form are loaded again before the login form is
        // shown.
        assertEquals(5151, app.midlet.serverPort);
    }

    @Test
    public void autoConnectWithNoSavedIdShowsTheLoginForm() throws Exception {
        app = App.startAtLogin();
        app.command("Setting");
        app.waitFor(SettingsForm.class);
        ((ChoiceGroup) app.item("System:")).setSelectedIndex(0, true); // Auto Connect
        app.command("Save");
        app.waitFor(LoginForm.class);
        app.stop();

        app = App.nextStart();
        app.waitFor(LoginForm.class);
        // Auto Connect stays on, but with no saved ID there is nothing to log in with, so the
        // login form is shown.
        assertTrue(app.midlet.autoLogin);
    }

    @Test
    public void recordsOfAnotherVersionAreWipedAndTheAgreementComesBack() throws Exception {
        app = App.startAtLogin();
        app.command("Setting");
        app.waitFor(SettingsForm.class);
        app.field("Yahoo Port").setString("5151");
        app.command("Save");
        app.waitFor(LoginForm.class);
        SettingStore identity = new SettingStore("dbid");
        identity.load();
        // Key "0" of the dbid store holds the records' version; setting a different value makes
        // the next start treat every record as foreign.
        identity.setString("0", "2.0");
        identity.save();
        SettingStore.release(identity);
        app.stop();

        app = App.nextStart();
        app.waitFor(InfoScreen.class);
        assertEquals(1, app.midlet.stage);
        // The agreement comes back at stage 1, and the saved port 5151 is gone, leaving the
        // default 5050.
        assertEquals(5050, app.midlet.serverPort);
    }

    @Test
    public void aboutWithItsAgreementHelpAndSystemInfoWithRunGc() throws Exception {
        app = App.startAtLogin();
        app.command("About");
        app.waitFor(InfoScreen.class);
        assertEquals(Arrays.asList("Agreement", "Close"), app.labels());
        app.command("Agreement");
        // Once agreed, the agreement page offers only Agree, which returns to About.
        assertEquals(Arrays.asList("Agree"), app.labels()); // no Disagree once agreed
        assertTrue(app.text().contains("Version: 2.1.0 (Rebuild)"));
        app.command("Agree"); // back to About
        assertEquals(Arrays.asList("Agreement", "Close"), app.labels());
        app.command("Close");
        app.waitFor(LoginForm.class);

        app.command("Setting");
        app.waitFor(SettingsForm.class);
        app.command("Help");
        app.waitFor(HelpScreen.class);
        app.command("Close");
        app.waitFor(SettingsForm.class);
        app.command("Cancel");
        app.waitFor(LoginForm.class);

        app.command("System Info");
        app.waitFor(InfoScreen.class);
        assertEquals(Arrays.asList("Close", "Run GC"), app.labels());
        String[] before = app.text().split("\n");
        app.command("Run GC");
        String[] after = app.text().split("\n");
        // Run GC redraws the page with the same number of lines.
        assertEquals(before.length, after.length);
        assertTrue(after[5], after[5].matches("Max Memory: \\d+ KB"));
        assertTrue(after[6], after[6].matches("Free Memory: \\d+ KB"));
        app.command("Close");
        app.waitFor(LoginForm.class);
    }
}
