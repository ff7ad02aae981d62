package unnamed;

import static org.junit.Assert.assertTrue;

import core.DCEGameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Test helper: runs core.DCEGameMIDlet in headless MicroEmulator (in-memory record store), sends
// keys to its canvas and reads what it draws and stores.
final class Emulator {
    /**
     * Negative codes are the game keys the canvas receives. Number keys and '#' are sent as their
     * characters, for example press('5').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * offscreen() fills with this colour. find() treats pattern pixels of this colour as
     * background.
     */
    static final int MAGENTA = 0xff00ff;

    private static BitmapFont font = null;
    private static SpriteSheet sheet = null;

    static void start() {
        // 240x320 sets the display size. The canvas is created asynchronously, hence the wait.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "core.DCEGameMIDlet"});
        waitFor(() -> GameCanvas2.instance != null, "the MIDlet's canvas");
    }

    // Destroys the MIDlet as the system does, with no settings stored, and waits until its game
    // thread has ended.
    static void destroy() throws Exception {
        // loadRecord gives null for a missing store, so deleteRecordStore is called only when one
        // exists.
        if (GameCanvas2.loadRecord("settings") != null) RecordStore.deleteRecordStore("settings");
        MIDletBridge.getMIDletAccess().destroyApp(true);
        waitFor(() -> !gameRunning(), "the game thread's end");
    }

    // True while a game thread runs GameCanvas2.run().
    private static boolean gameRunning() {
        // The game thread is never kept in a field, so it is found by its class and method name in
        // every thread's stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement call : stack)
                if (call.getClassName().equals(GameCanvas2.class.getName()) && call.getMethodName().equals("run")) return true;
        return false;
    }

    // A new MIDlet start once the last one's game thread has ended: the static state of a new
    // VM, the same record store.
    static void restart() {
        waitFor(() -> !gameRunning(), "the game thread's end");
        // Clearing instance makes the next startApp build a new canvas instead of only lifting the
        // pause.
        DCEGameMIDlet.instance = null;
        GameCanvas2.instance = null;
        // These flags stay set from the last destroyApp. A new VM would start with them false.
        GameCanvas2.finished = false;
        GameCanvas2.exitRequested = false;
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> GameCanvas2.instance != null, "the MIDlet's canvas");
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameCanvas2.instance.keyPressed(key);
            // 80 ms held and 80 ms apart gives the game thread time to see each press and each
            // release.
            sleep(80);
            GameCanvas2.instance.keyReleased(key);
            sleep(80);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // After 60 s the test fails with the awaited thing named.
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    // Waits until the screen shows the text and no fade runs, so that keys count.
    static void await(String text) {
        waitFor(() -> shows(text) && state("stateTimer") >= 600L && state("subTimer") == 0L, '"' + text + '"');
    }

    // Start, "SOUND?" answered with the given soft key, the title, FIRE: the main menu.
    static void startToMenu(int soundKey) {
        // The first test in a run starts the emulator. Later ones restart the MIDlet in it,
        // because static state outlives a test.
        if (GameCanvas2.instance == null) start();
        else restart();
        await("SOUND?");
        press(soundKey);
        await("Press any Key");
        press(FIRE);
        await("Options");
    }

    // True when the screen holds the text as the game's font draws it, in any of its palettes.
    static boolean shows(String text) {
        if (font == null) {
            Surface image = new Surface("font.image");
            image.load();
            font = new BitmapFont(image, "font.metrics");
        }
        // font.palette is left at the last palette tried. This font belongs to Emulator alone.
        for (int palette = 1; palette <= 3; palette++) {
            Image pattern = Image.createImage(font.textWidth(text), font.ascent + font.descent);
            font.palette = palette;
            font.drawText(offscreen(pattern), text, 0, 0, 0, 0);
            if (find(pattern)) return true;
        }
        return false;
    }

    // True when the screen holds the sprite frame as the game's sprite sheet draws it.
    static boolean showsFrame(int frame, boolean flipX, boolean flipY) {
        if (sheet == null) {
            Surface image = new Surface("sprites.image");
            image.load();
            sheet = new SpriteSheet(image, "sprites.offsets");
        }
        // 40x40 with the frame at 14,14 leaves a magenta margin, for example 10 pixels on the
        // right for a 16-wide frame. find() then also checks that the frame is not part of a
        // larger shape.
        Image pattern = Image.createImage(40, 40);
        sheet.draw(offscreen(pattern), 14, 14, 0, 0, frame, flipX, flipY);
        return find(pattern);
    }

    // True when the screen holds the pattern's pixels that are not magenta, and around them no
    // pixel of the pattern's colour.
    private static boolean find(Image pattern) {
        int w = pattern.getWidth();
        int[] p = pixels(pattern);
        // The pattern is taken as one colour: that of its last non-magenta pixel.
        int colour = MAGENTA;
        for (int i = 0; i < p.length; i++)
            if (p[i] != MAGENTA) colour = p[i];
        Image screen = (Image)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int sw = screen.getWidth();
        int[] s = pixels(screen);
        // p.length / w is the pattern's height.
        for (int y = 0; y + p.length / w <= screen.getHeight(); y++) {
            for (int x = 0; x + w <= sw; x++) {
                boolean match = true;
                for (int i = 0; match && i < p.length; i++) {
                    // Pattern pixel i lies at screen row y + i / w and column x + i % w.
                    int c = s[(y + i / w) * sw + x + i % w];
                    // Magenta pattern pixels must differ from the colour on screen. All other
                    // pixels must match exactly.
                    match = (p[i] == MAGENTA) ? c != colour : c == p[i];
                }
                if (match) return true;
            }
        }
        return false;
    }

    // A number of GameCanvas's private state.
    static long state(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            // getLong(null) needs a static field of a type that widens to long: byte, short, char,
            // int or long.
            return field.getLong(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // A Surface that draws on the image, filled with the background colour magenta.
    static Surface offscreen(Image image) {
        Surface surface = new Surface();
        surface.attach(image.getGraphics(), 240, 320);
        surface.setColor(MAGENTA);
        surface.fillRect(0, 0, image.getWidth(), image.getHeight());
        return surface;
    }

    // The pixels of an image, RGB.
    static int[] pixels(Image image) {
        int[] p = new int[image.getWidth() * image.getHeight()];
        image.getRGB(p, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < p.length; i++)
            p[i] &= 0xffffff;
        return p;
    }

    // left, top, right and bottom (exclusive) of the pixels that are not magenta.
    static int[] bounds(Image image) {
        int w = image.getWidth();
        int[] p = pixels(image);
        // The bounds start inverted, so an all-magenta image returns left >= right.
        int[] b = {w, image.getHeight(), 0, 0};
        for (int i = 0; i < p.length; i++) {
            if (p[i] == MAGENTA) continue;
            b[0] = Math.min(b[0], i % w);
            b[1] = Math.min(b[1], i / w);
            b[2] = Math.max(b[2], i % w + 1);
            b[3] = Math.max(b[3], i / w + 1);
        }
        return b;
    }

    // The first sprite of the type in GameCanvas.activeSprites, or null.
    static Sprite sprite(int type) {
        Object[] sprites = GameCanvas.activeSprites.toArray();
        for (int i = 0; i < sprites.length; i++)
            if (((Sprite)sprites[i]).type == type) return (Sprite)sprites[i];
        return null;
    }

    // The "settings" record: volume, Action name and score, Classic name and score.
    static final class Settings {
        int volume;
        String actionName;
        int actionScore;
        String classicName;
        int classicScore;

        static Settings read() throws IOException {
            byte[] data = GameCanvas2.loadRecord("settings");
            if (data == null) return null;
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            Settings settings = new Settings();
            settings.volume = input.readInt();
            settings.actionName = readName(input);
            settings.actionScore = input.readInt();
            settings.classicName = readName(input);
            settings.classicScore = input.readInt();
            return settings;
        }

        static void write(int volume, String actionName, int actionScore, String classicName, int classicScore) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(volume);
            // Each name is an int length and then UTF-16 chars, the form readName reads back. "Jb"
            // takes 4 + 4 bytes.
            output.writeInt(actionName.length());
            output.writeChars(actionName);
            output.writeInt(actionScore);
            output.writeInt(classicName.length());
            output.writeChars(classicName);
            output.writeInt(classicScore);
            GameCanvas2.saveRecord("settings", bytes.toByteArray());
        }

        private static String readName(DataInputStream input) throws IOException {
            StringBuffer name = new StringBuffer();
            // The count comes from readInt. --i >= 0 reads that many chars, none for 0.
            for (int i = input.readInt(); --i >= 0;)
                name.append(input.readChar());
            return name.toString();
        }
    }
}
