/*
 * Runs an abstract game loop on a fixed 240x320 Surface: run() calls init(), then repeatedly takes
 * a locked snapshot of key input, calls update() with the elapsed milliseconds, and, when a
 * repaint was requested, waits until paint() has called render(). Key events flow from
 * keyPressed/keyReleased into handleKey, which keeps held and newly-pressed bitmasks under the
 * class lock. All state is static and shared, and the constructor must run before run() or any key
 * event, since it sets instance, random and screen. When finished becomes true the loop ends,
 * onExit() runs, and the MIDlet quits unless exitRequested is set.
 */
package unnamed;

import core.DCEGameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas2 extends Canvas implements Runnable {
    /**
     * Set by the constructor; handleKey calls getGameAction through it.
     */
    public static GameCanvas2 instance = null;
    private static Random random = null;
    /**
     * Running sum that nextRandom adds each draw to, wrapping on int overflow.
     */
    private static int randomState = 0;
    private static Surface screen = null;
    public static boolean finished = false;
    public static boolean paused = false;
    public static boolean exitRequested = false;
    
    /**
     * Soft key presses accumulated since the last update():
     * left soft key (-6) sets bit value 1, right soft key (-7) sets bit value 2.
     */
    private static int pendingSoftKeys = 0;
    
    /**
     * Bitmask of numeric keys currently held.
     * Numpad keys 0-9 map to bits 0-9, '*' to bit 10, '#' to bit 11.
     */
    private static int heldNumKeys = 0;
    /**
     * Numeric presses since the last snapshot, set only on an up-to-down change, so repeated
     * keyPressed events while a key is held count once.
     */
    private static int pendingNumKeys = 0;    
    /**
     * Bitmasks indexed by the Canvas game action value, for example FIRE (8) is bit value 256.
     */
    private static int heldGameKeys = 0;
    private static int pendingGameKeys = 0;
    
    /**
     * Snapshot of the soft key presses taken for the current update.
     */
    private static int softKeysPressed = 0;
    private static int numKeysPressed = 0;
    private static int gameKeysHeld = 0;
    private static int gameKeysPressed = 0;
    /**
     * Time of last successful game loop update (in milliseconds).
     */
    private static long lastTickTime = 0;
    /**
     * When set, the next loop pass restarts the clock without calling update, so a long pause is
     * not passed on as one large dt.
     */
    private static boolean resetTimerFlag = false;
    
    /**
     * Set true to repaint Surface onto the screen in paint().
     */
    private static boolean repaintPending = false;

    public GameCanvas2() {
        instance = this;
        random = new Random(System.currentTimeMillis());
        randomState = random.nextInt();
        screen = new Surface();
    }
    
    protected final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }
    
    protected final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }
    
    /**
     * Clears repaintPending even when nothing was drawn, which releases the wait loop in run().
     */
    protected final void paint(Graphics graphics) {
        setFullScreenMode(true);
        if (!finished && repaintPending) {
            screen.attach(graphics, 240, 320);
            render(screen);
        }
        repaintPending = false;
        Thread.yield();
    }

    public final void run() {
        init();
        lastTickTime = System.currentTimeMillis();
        while (!GameCanvas2.finished) {
            if (GameCanvas2.resetTimerFlag) {
                lastTickTime = System.currentTimeMillis();
                GameCanvas2.resetTimerFlag = false;
            } else {
                long t = System.currentTimeMillis();
                long dt = t - lastTickTime;
                // If the clock has not advanced, update is skipped and the pending key bits stay
                // for the next pass.
                if (dt > 0) {
                    lastTickTime = t;
                    // Pending press bits are copied and cleared together, under the lock that
                    // handleKey holds, so update() sees each press exactly once. A press arriving
                    // after this point waits for the next tick.
                    synchronized (GameCanvas2.class) {
                        softKeysPressed = pendingSoftKeys;
                        numKeysPressed = pendingNumKeys;
                        gameKeysHeld = heldGameKeys;
                        gameKeysPressed = pendingGameKeys;
                        pendingNumKeys = 0;
                        pendingSoftKeys = 0;
                        pendingGameKeys = 0;
                    }
                    update(dt);
                }
                
                // Request repaint and yield thread to give Surface time to paint.
                if (isShown() && !GameCanvas2.finished && GameCanvas2.repaintPending) {                
                    repaint();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ie) {
                    }
                    // Blocks until queued paints finish; the loop below covers a paint that has
                    // not yet cleared the flag.
                    serviceRepaints();
                    // Wait until paint() has consumed the pending repaint.
                    while (isShown() && !finished && repaintPending) {
                        Thread.yield();
                    }
                }
            }
        }
        // onExit receives exitRequested, and quit() is called only when it is false.
        onExit(exitRequested);
        if (!exitRequested) {
            DCEGameMIDlet.instance.quit();
        }
    }    
    
    
    public abstract void init();

    public abstract void update(long dt);

    public abstract void render(Surface scene);
    
    public abstract void onExit(boolean save);

    
    /**
     * Being static synchronized, it holds the same GameCanvas2.class lock as the snapshot block in
     * run().
     */
    private static final synchronized void handleKey(int keyCode, boolean isDown) {
        int keyBit = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // KEY_NUM0 to KEY_NUM9 are the consecutive codes of '0' to '9', so KEY_NUM7 (55)
                // minus 48 gives bit 7, mask 128.
                keyBit = keyCode - Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_STAR:
                keyBit = 10;
                break;
            case Canvas.KEY_POUND:
                keyBit = 11;
                break;
            default:
                keyBit = -1;
        }
        if (keyBit >= 0) {
            int keyMask = 1 << keyBit;
            if (isDown) {
                pendingNumKeys |= (keyMask & ~heldNumKeys);
                heldNumKeys |= keyMask;
            } else {
                heldNumKeys &= ~keyMask;
            }
        }

        // Soft keys return early, so they never reach getGameAction; releases are ignored and no
        // held state is kept.
        keyBit = 0;
        if(keyCode == -7) {keyBit = 2;}
        if(keyCode == -6) {keyBit = 1;}
        if(keyBit != 0) {
            if(isDown) {
                pendingSoftKeys |= keyBit;
            }
            return;
        }

        // getGameAction returns 0 when the key has no action, which the > 0 test filters out; a
        // numeric key may also map to an action and set both masks.
        keyBit = instance.getGameAction(keyCode);
        if (keyBit > 0) {
            int keyMask = 1 << keyBit;
            if (isDown) {
                pendingGameKeys |= (keyMask & ~heldGameKeys);
                heldGameKeys |= keyMask;
            } else {
                heldGameKeys &= ~keyMask;
            }   
        }
    }

    public static final int nextRandom() {
        randomState += random.nextInt();
        return randomState;
    }
    /**
     * softKey is a bit index, so 0 tests the left soft key (value 1) and 1 tests the right (value
     * 2).
     */
    public static final boolean isSoftKeyPressed(int softKey) {
        return (softKeysPressed & (1 << softKey)) != 0;
    }
    /**
     * numKeyCode is the bit index 0 to 11, not a Canvas key code; '*' is 10.
     */
    public static final boolean isNumKeyPressed(int numKeyCode) {
        return (numKeysPressed & (1 << numKeyCode)) != 0;
    }
    public static final boolean isGameKeyPressed(int gameKey) {
        return (gameKeysPressed & (1 << gameKey)) != 0;
    }
    public static final boolean isGameKeyHeld(int gameKey) {
        return (gameKeysHeld & (1 << gameKey)) != 0;
    }

    /**
     * Reads record ID 1 and returns null if the store is missing or any RecordStoreException
     * occurs; an opened store is closed either way.
     */
    public static final byte[] loadRecord(String name) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
        } catch (RecordStoreException e) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        return data;
    }

    /**
     * Deleting first gives a fresh store whose first addRecord gets ID 1, the ID loadRecord reads.
     * Failures are ignored, and null data throws NullPointerException at data.length.
     */
    public static final void saveRecord(String name, byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    public static final void resetTimer() {
        GameCanvas2.resetTimerFlag = true;
    }
    /**
     * Without this call from update, the loop never repaints and render is not run.
     */
    public static final void requestRepaint() {
        repaintPending = true;
    }
    /**
     * The loop stops after its current pass.
     */
    public static final void requestExit() {
        GameCanvas2.finished = true;
    }

}
