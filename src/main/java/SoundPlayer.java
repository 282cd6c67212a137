/*
 * Turns seven notification events into a sound, a vibration and a backlight flash. The constructor
 * creates and realizes one media player per event from the resource names in the midlet's sound
 * settings, so a later play only starts a player that is already prepared. Each play method passes
 * its player and three per-event levels to playEffects, which checks a global enable flag and a
 * level above zero for each effect on its own. release closes the seven players and drops them.
 */
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// plays the notification sounds, vibration and backlight flashes
public final class SoundPlayer {
    // pointers
    private MidletMain midlet;

    // initialization and release -----------------------------

    // data holders
    private Player onlinePlayer;
    private Player offlinePlayer;
    private Player buzzPlayer;
    private Player messagePlayer;
    private Player conferencePlayer;
    private Player notifyPlayer;
    private Player disconnectPlayer;

    public SoundPlayer(MidletMain midlet) {
        this.midlet = midlet;

        // load all sound files
        this.onlinePlayer = loadPlayer(this.midlet.soundSettings.onlineSound);
        this.offlinePlayer = loadPlayer(this.midlet.soundSettings.offlineSound);
        this.buzzPlayer = loadPlayer(this.midlet.soundSettings.buzzSound);
        this.messagePlayer = loadPlayer(this.midlet.soundSettings.messageSound);
        this.conferencePlayer = loadPlayer(this.midlet.soundSettings.conferenceSound);
        this.notifyPlayer = loadPlayer(this.midlet.soundSettings.notifySound);
        this.disconnectPlayer = loadPlayer(this.midlet.soundSettings.disconnectSound);
    }

    /**
     * Closes the players and drops the references; a null argument is ignored.
     */
    public static void release(final SoundPlayer sp) {
        if (sp != null) {
            // Collecting the players into an array lets one loop close each of them; a player
            // whose load failed is null and is skipped.
            Player[] players = { sp.onlinePlayer, sp.offlinePlayer, sp.buzzPlayer, sp.messagePlayer, sp.conferencePlayer, sp.notifyPlayer, sp.disconnectPlayer };
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                }
            }
            sp.onlinePlayer = null;
            sp.offlinePlayer = null;
            sp.buzzPlayer = null;
            sp.messagePlayer = null;
            sp.conferencePlayer = null;
            sp.notifyPlayer = null;
            sp.disconnectPlayer = null;
        }
    }

    // interface ----------------------------------------------

    // Friend Online
    public final void playOnline() {
        // Each sound takes its volume from soundSettings, its vibration length from vibrateSettings
        // and its flash length from ledSettings, all for the same event.
        playEffects(onlinePlayer, midlet.soundSettings.onlineLevel, midlet.vibrateSettings.onlineLevel, midlet.ledSettings.onlineLevel);
    }

    // Friend Offline
    public final void playOffline() {
        playEffects(offlinePlayer, midlet.soundSettings.offlineLevel, midlet.vibrateSettings.offlineLevel, midlet.ledSettings.offlineLevel);
    }

    // Chat Buzz
    public final void playBuzz() {
        playEffects(buzzPlayer, midlet.soundSettings.buzzLevel, midlet.vibrateSettings.buzzLevel, midlet.ledSettings.buzzLevel);
    }

    // Chat Message
    public final void playMessage() {
        playEffects(messagePlayer, midlet.soundSettings.messageLevel, midlet.vibrateSettings.messageLevel, midlet.ledSettings.messageLevel);
    }

    // Conference Message
    public final void playConference() {
        playEffects(conferencePlayer, midlet.soundSettings.conferenceLevel, midlet.vibrateSettings.conferenceLevel, midlet.ledSettings.conferenceLevel);
    }

    // Notify Message
    public final void playNotify() {
        playEffects(notifyPlayer, midlet.soundSettings.notifyLevel, midlet.vibrateSettings.notifyLevel, midlet.ledSettings.notifyLevel);
    }

    // Network Disconnect
    public final void playDisconnect() {
        playEffects(disconnectPlayer, midlet.soundSettings.disconnectLevel, midlet.vibrateSettings.disconnectLevel, midlet.ledSettings.disconnectLevel);
    }

    // generic effect handler: plays sound and triggers vibrate and flashLight
    private void playEffects(final Player player, final int sound, final int vibrate, final int flash) {
        // A missing player, disabled sound or a level of zero or below skips only the sound;
        // vibration and flash are still checked below.
        if (player != null && midlet.enableSound && sound > 0) {
            try {
                // The volume is set before every start, so a changed level applies at the next
                // play, and VolumeControl takes levels from 0 to 100. A player without that
                // control plays at its current volume, and a failed cast is printed without
                // stopping playback.
                Control c = player.getControl("VolumeControl");
                if (c != null) {
                    try {
                        VolumeControl v = (VolumeControl) c;
                        if (v != null) {
                            v.setLevel(sound);
                        }
                    } catch (Exception e) {
                        String s = new StringBuffer("Error ").append(this.toString()).append(", PlaySound:Volume not found").toString();
                        System.out.println(s);
                    }
                }
                // A failure to start is printed and not rethrown, so the vibration and flash below
                // still run.
                player.start();
            } catch (Exception e) {
                String s = new StringBuffer("Error ").append(this.toString()).append(", PlaySound:").append(player).toString();
                System.out.println(s);
            }
        }

        if (midlet.enableVibrate && vibrate > 0) {
            // The vibrate level is used directly as the vibration length in milliseconds.
            midlet.display.vibrate(vibrate);
        }

        // The flash level is a length in milliseconds, and no flash is made while backlightLocked
        // is set.
        if (midlet.enableLED && flash > 0 && !midlet.backlightLocked) {
            midlet.display.flashBacklight(flash);
        }
    }

    private Player loadPlayer(final String fileName) {
        // sniff file format from file name
        String ext = fileName;
        // The extension is taken from the last dot, so "snd/Online.WAV" gives ".wav" and thus
        // "audio/x-wav"; a name with no dot keeps the whole name, matches none of the three cases
        // and leaves format null.
        int p = MessageHandler.lastIndexOf(fileName, ".");
        if (p >= 0) {
            ext = ext.substring(p);
        }
        ext = ext.toLowerCase();

        // set correct format string
        String format = null;
        if (ext.equals(".mid")) {
            format = "audio/midi";
        } else if (ext.equals(".wav")) {
            format = "audio/x-wav";
        } else if (ext.equals(".jts")) {
            format = "audio/x-tone-seq";
        }

        // load player
        Player player = null;
        try {
            // A missing resource makes getResourceAsStream return null and createPlayer throw;
            // that error and any failure to realize are printed, and null is returned, which
            // playEffects treats as no sound.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), format);
            player.realize();
        } catch (Exception e) {
            String s = new StringBuffer("Error ").append(this.toString()).append(", LoadPlayer:").append(fileName).toString();
            System.out.println(s);
        }
        return player;
    }
}
