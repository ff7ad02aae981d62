package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameCanvas2;

// The MIDlet: starts the game canvas on its own thread and passes pause and exit on to it.
public final class DCEGameMIDlet extends MIDlet {
    public static DCEGameMIDlet instance = null;

    protected final void startApp() {
        // startApp runs again after pauseApp. The canvas and its thread already exist then, so
        // only the pause is lifted.
        if (instance != null) {
            GameCanvas2.paused = false;
            return;
        }
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected final void pauseApp() {
        GameCanvas2.paused = true;
    }

    // run() ends and saves the settings through onExit(true).
    protected final void destroyApp(boolean unconditional) {
        GameCanvas2.exitRequested = true;
        GameCanvas2.finished = true;
    }

    public final void quit() {
        // This ends the MIDlet without destroyApp being called.
        notifyDestroyed();
    }
}
