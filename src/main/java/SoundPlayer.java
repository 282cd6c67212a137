import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// plays the notification sounds, vibration and backlight flashes
public final class SoundPlayer {
    // pointers
    private MidletMain midlet;

    // initialization and release -----------------------------

    // data holders
    private Player player1;
    private Player player2;
    private Player player3;
    private Player player4;
    private Player player5;
    private Player player6;
    private Player player7;

    public SoundPlayer(MidletMain midlet) {
        this.midlet = midlet;

        // load all sound files
        this.player1 = loadPlayer(this.midlet.soundSettings.soundFile0);
        // Players are loaded at construction, so changing a sound file name in the settings takes
        // effect only for a new SoundPlayer.
        this.player2 = loadPlayer(this.midlet.soundSettings.soundFile1);
        this.player3 = loadPlayer(this.midlet.soundSettings.soundFile2);
        this.player4 = loadPlayer(this.midlet.soundSettings.soundFile3);
        this.player5 = loadPlayer(this.midlet.soundSettings.soundFile4);
        this.player6 = loadPlayer(this.midlet.soundSettings.soundFile5);
        this.player7 = loadPlayer(this.midlet.soundSettings.soundFile6);
    }

    /**
     * Closes the players and drops the references; a null argument is ignored.
     */
    public static void release(final SoundPlayer sp) {
        if (sp != null) {
            Player[] players = { sp.player1, sp.player2, sp.player3, sp.player4, sp.player5, sp.player6, sp.player7 };
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                }
            }
            sp.player1 = null;
            sp.player2 = null;
            sp.player3 = null;
            sp.player4 = null;
            sp.player5 = null;
            sp.player6 = null;
            sp.player7 = null;
        }
    }

    // interface ----------------------------------------------

    // plays the first sound
    public final void playSound1() {
        // Each sound takes its volume from soundSettings, its vibration length from vibrateSettings
        // and its flash length from ledSettings, all with the same index.
        playEffects(player1, midlet.soundSettings.intSetting0, midlet.vibrateSettings.intSetting0, midlet.ledSettings.intSetting0);
    }

    // plays the second sound
    public final void playSound2() {
        playEffects(player2, midlet.soundSettings.intSetting1, midlet.vibrateSettings.intSetting1, midlet.ledSettings.intSetting1);
    }

    // plays the third sound
    public final void playSound3() {
        playEffects(player3, midlet.soundSettings.intSetting2, midlet.vibrateSettings.intSetting2, midlet.ledSettings.intSetting2);
    }

    // plays the fourth sound
    public final void playSound4() {
        playEffects(player4, midlet.soundSettings.intSetting3, midlet.vibrateSettings.intSetting3, midlet.ledSettings.intSetting3);
    }

    // plays the fifth sound
    public final void playSound5() {
        playEffects(player5, midlet.soundSettings.intSetting4, midlet.vibrateSettings.intSetting4, midlet.ledSettings.intSetting4);
    }

    // plays the sixth sound
    public final void playSound6() {
        playEffects(player6, midlet.soundSettings.intSetting5, midlet.vibrateSettings.intSetting5, midlet.ledSettings.intSetting5);
    }

    // plays the seventh sound
    public final void playSound7() {
        playEffects(player7, midlet.soundSettings.intSetting6, midlet.vibrateSettings.intSetting6, midlet.ledSettings.intSetting6);
    }

    // generic effect handler: plays sound and triggers vibrate and flashLight
    private void playEffects(final Player player, final int sound, final int vibrate, final int flash) {
        // A setting of 0 or below turns the sound off for this event even when sound is enabled
        // globally.
        if (player != null && midlet.enableSound && sound > 0) {
            try {
                // A failure to set the volume is caught on its own, so the sound still starts at
                // its current level.
                Control c = ((Controllable) player).getControl("VolumeControl");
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
                // This reuses a player that was realized once, so repeated notifications need no
                // reload.
                player.start();
            } catch (Exception e) {
                String s = new StringBuffer("Error ").append(this.toString()).append(", PlaySound:").append(player).toString();
                System.out.println(s);
            }
        }

        // Vibration and backlight run even when the player failed to load or the sound failed.
        if (midlet.enableVibrate && vibrate > 0) {
            midlet.display.vibrate(vibrate);
        }

        // The backlight flash is skipped while backlightLocked is set, even if flashing is
        // enabled.
        if (midlet.enableLED && flash > 0 && !midlet.backlightLocked) {
            midlet.display.flashBacklight(flash);
        }
    }

    private Player loadPlayer(final String fileName) {
        // sniff file format from file name
        String ext = fileName;
        // The extension includes the dot, so "alert.WAV" gives ".wav" after lowercasing; a name
        // with no dot is compared whole and gets no format.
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
            // An unknown extension passes a null content type, which leaves the format to the
            // platform; on failure the method returns null or an unrealized player.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), format);
            player.realize();
        } catch (Exception e) {
            String s = new StringBuffer("Error ").append(this.toString()).append(", LoadPlayer:").append(fileName).toString();
            System.out.println(s);
        }
        return player;
    }
}
