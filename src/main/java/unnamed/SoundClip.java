package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// A sound loaded by name from the JAR root: type 1 is MIDI, 2 is WAV. Where the device can't
// create a player the clip stays silent and the game goes on.
public final class SoundClip {
    private String name = null;
    private int type = 0;
    private Player player = null;
    private boolean looping = false;
    /**
     * The volume is kept so that load() can apply it to a player created later.
     */
    private int volume = 100;
    // Set by play(), cleared by stop(): a looping clip that should be heard.
    private boolean playing = false;

    public SoundClip(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public final void load() {
        if (this.player != null) return;
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(this.name).toString()), (this.type == 1) ? "audio/midi" : "audio/x-wav");
            this.player.realize();
            this.player.prefetch();
            // -1 loops without end. Only load applies the loop count, so setLooping must come
            // before load.
            this.player.setLoopCount(this.looping ? -1 : 1);
            setVolume(this.volume);
        } catch (Exception e) {
            // no audio device or an unsupported format: the clip stays silent
            this.player = null;
        }
    }

    /**
     * stop() clears playing first, so tick() won't start a released clip again.
     */
    public final void release() {
        stop();
        if (this.player != null) this.player.close();
        this.player = null;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    // 0..100
    public final void setVolume(int volume) {
        this.volume = volume;
        if (this.player == null) return;
        // A device may offer no VolumeControl. Then only the stored volume changes.
        VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
        if (control != null) control.setLevel(volume);
    }

    // Plays from the given media time in microseconds.
    public final void play(int from) {
        stop();
        try {
            // A player that can't seek plays on from where it stands.
            if (this.player != null) this.player.setMediaTime(from);
        } catch (Exception e) {
        }
        play();
    }

    public final void play() {
        this.playing = true;
        // A player that has run to its end may have been closed: create it again.
        if (this.player != null && this.player.getState() == Player.CLOSED) {
            this.player = null;
            load();
        }
        if (this.player == null) return;
        try {
            this.player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        // playing is cleared first, so resume() won't restart a clip that was stopped on purpose.
        this.playing = false;
        if (this.player == null) return;
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }

    // Starts a looping clip again when its player has stopped although it should be heard.
    final void resume() {
        if (this.looping && this.playing && this.player != null && this.player.getState() != Player.STARTED) play();
    }
}
