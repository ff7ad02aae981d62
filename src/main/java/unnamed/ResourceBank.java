package unnamed;

import java.util.Vector;

// Holds the images and sounds of one screen, so they are loaded and released together.
public final class ResourceBank {
    private Vector surfaces = new Vector();
    private Vector sounds = new Vector();

    public final void add(Surface surface) {
        this.surfaces.addElement(surface);
    }

    public final void add(SoundClip sound) {
        this.sounds.addElement(sound);
    }

    /**
     * SoundClip.load does nothing while a player exists, so calling load again keeps the sounds
     * that are already loaded.
     */
    public final void load() {
        for (int i = 0; i < this.surfaces.size(); i++)
            ((Surface)this.surfaces.elementAt(i)).load();
        for (int i = 0; i < this.sounds.size(); i++)
            ((SoundClip)this.sounds.elementAt(i)).load();
    }

    /**
     * Sounds are stopped and closed here, and their players dropped. A later load creates them
     * anew.
     */
    public final void release() {
        for (int i = 0; i < this.surfaces.size(); i++)
            ((Surface)this.surfaces.elementAt(i)).release();
        for (int i = 0; i < this.sounds.size(); i++)
            ((SoundClip)this.sounds.elementAt(i)).release();
    }

    // Called once a second: looping sounds that stopped are started again.
    public final void tick() {
        for (int i = 0; i < this.sounds.size(); i++)
            ((SoundClip)this.sounds.elementAt(i)).resume();
    }
}
