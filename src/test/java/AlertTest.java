import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Notification effects. The host's players are the ones SoundPlayer created (a started one stays
 * STARTED here, as there is no MIDI device); vibrations are caught on the emulator's device, which
 * Display.vibrate calls. Display.flashBacklight does nothing on this host, so the light is not seen.
 */
public class AlertTest {
    private App app;
    private Peer bob;
    private Device device;
    private final Vector<Integer> vibrations = new Vector<Integer>();

    @After
    public void stop() throws Exception {
        if (device != null) {
            DeviceFactory.setDevice(device);
        }
        if (bob != null) {
            bob.close();
        }
        if (app != null) {
            app.stop();
        }
    }

    private void watchVibrations() throws Exception {
        device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        effects();
    }

    /** The started players (1..7, stopped again here) and the vibrations since the last call. */
    private String effects() throws Exception {
        StringBuilder s = new StringBuilder();
        String[] events = { "online", "offline", "buzz", "message", "conference", "notify", "disconnect" };
        for (int i = 1; i <= 7; i++) {
            Player p = (Player) App.get(app.midlet.sounds, events[i - 1] + "Player");
            if (p.getState() == Player.STARTED) {
                s.append(i);
                p.stop();
            }
        }
        s.append(' ').append(vibrations);
        vibrations.clear();
        return s.toString();
    }

    /** The effects of the next event; each event in the first test vibrates after its sound. */
    private String next() throws Exception {
        App.waitUntil("a vibration", () -> !vibrations.isEmpty());
        return effects();
    }

    @Test
    public void eachEventPlaysItsSoundAndVibration() throws Exception {
        App.freshServer();
        app = App.loggedIn("alice", "alicepw");
        NotifySettings.applyIntSettings(app.midlet.soundSettings, new int[] { 50, 50, 50, 50, 50, 50, 50 });
        NotifySettings.applyIntSettings(app.midlet.vibrateSettings, new int[] { 101, 102, 103, 104, 105, 106, 107 });
        watchVibrations();

        bob = Peer.login("bob", "bobpw");
        assertEquals("1 [101]", next());
        bob.send(6, "1", "bob", "5", "alice", "14", "hello");
        assertEquals("4 [104]", next());
        bob.send(6, "1", "bob", "5", "alice", "14", "<DING>");
        assertEquals("3 [103]", next());
        bob.send(24, "1", "bob", "50", "bob", "57", "bobroom", "52", "alice", "13", "0");
        assertEquals("6 [106]", next());
        app.gameKey(Canvas.RIGHT); // the tabs: friends, the chat with bob, the invitation
        app.waitFor(ChatCanvas.class);
        app.gameKey(Canvas.RIGHT);
        app.waitFor(ContactRequestCanvas.class);
        app.command("Join");
        bob.next(25);
        bob.send(29, "1", "bob", "57", "bobroom", "53", "alice", "14", "hi all");
        assertEquals("5 [105]", next());
        bob.close();
        assertEquals("2 [102]", next());
        App.freshServer(); // the connection is gone
        assertEquals("7 [107]", next());
    }

    @Test
    public void profilesAndSwitchesDecideEachEffect() throws Exception {
        app = App.startAtLogin();
        watchVibrations();
        SoundPlayer sounds = app.midlet.sounds;
        sounds.playOnline(); // the default profiles: online neither sounds nor vibrates
        assertEquals(" []", effects());
        sounds.playBuzz();
        assertEquals("3 [3000]", effects());
        sounds.playMessage();
        assertEquals("4 []", effects());
        app.midlet.enableSound = false;
        sounds.playDisconnect();
        assertEquals(" [3000]", effects());
        app.midlet.enableSound = true;
        app.midlet.enableVibrate = false;
        sounds.playDisconnect();
        assertEquals("7 []", effects());
    }
}
