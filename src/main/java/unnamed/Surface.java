package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Wraps either an image loaded by name or an offscreen image, together with
// a Graphics target whose clip is applied lazily before each draw.
public final class Surface {
    private String imageName = null;
    private int width = 0;
    private int height = 0;
    private Image image = null;
    private Graphics graphics = null;
    private int clipX = 0;
    private int clipY = 0;
    private int clipW = 0;
    private int clipH = 0;
    private boolean clipDirty = false;

    public Surface() {
    }

    // Image-backed surface, loaded from the JAR root by name.
    public Surface(String imageName) {
        this.imageName = imageName;
    }

    // Offscreen surface of (width x height), allocated by load().
    public Surface(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // Load (named surfaces) or allocate (offscreen surfaces) the image.
    // Does nothing once the image exists.
    public final void load() {
        if (this.image != null) return;
        if (this.imageName != null) {
            try {
                // The leading slash makes the name absolute, so "a.png" is looked up as "/a.png".
                this.image = Image.createImage(new StringBuffer().append("/").append(this.imageName).toString());
                this.width = this.image.getWidth();
                this.height = this.image.getHeight();
            } catch (IOException e) {
                // image missing — surface stays null
            }
            // A named surface never falls back to an offscreen image. If loading failed, image
            // stays null and width and height stay 0.
            return;
        }
        // A zero or negative size leaves the surface without an image.
        if (this.width > 0 && this.height > 0) {
            this.image = Image.createImage(this.width, this.height);
            this.graphics = this.image.getGraphics();
            // On first allocation the clip fields are still 0, so this marks the clip dirty for
            // the first draw.
            setClip(0, 0, this.width, this.height);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    // Bind a Graphics context as this surface's 240x320 render target.
    public final void attach(Graphics g, int unusedA, int unusedB) {
        this.graphics = g;
        this.width = 240;
        this.height = 320;
        this.clipX = 0;
        this.clipY = 0;
        this.clipW = this.width;
        this.clipH = this.height;
        // Set directly rather than through setClip. setClip would skip an unchanged rectangle and
        // leave the new Graphics without it.
        this.clipDirty = true;
    }

    // Flush a pending clip change onto the underlying Graphics.
    private final void applyClip() {
        if (!this.clipDirty) return;
        // intersectClip can store a negative width or height. It is clamped here, and
        // getClipW/getClipH report the clamped value from then on.
        if (this.clipW < 0) this.clipW = 0;
        if (this.clipH < 0) this.clipH = 0;
        this.graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        this.clipDirty = false;
    }

    public final int getClipX() {
        return this.clipX;
    }

    public final int getClipY() {
        return this.clipY;
    }

    public final int getClipW() {
        return this.clipW;
    }

    public final int getClipH() {
        return this.clipH;
    }

    /**
     * Only records the rectangle; the Graphics sees it on the next draw. Repeating the current
     * rectangle leaves the dirty flag alone.
     */
    public final void setClip(int x, int y, int w, int h) {
        if (this.clipX == x && this.clipY == y && this.clipW == w && this.clipH == h) return;
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
        this.clipDirty = true;
    }

    // Intersect current clip with the given rectangle in-place.
    // Returns false if the result is empty.
    public final boolean intersectClip(int x, int y, int w, int h) {
        // Example: clip (0,0,240,320) with (200,300,100,100) gives (200,300,40,20). Disjoint
        // rectangles give a negative width or height.
        int nx = Math.max(this.clipX, x);
        int ny = Math.max(this.clipY, y);
        int nw = Math.min(this.clipX + this.clipW, x + w) - nx;
        int nh = Math.min(this.clipY + this.clipH, y + h) - ny;
        setClip(nx, ny, nw, nh);
        // An empty result is still stored, so later draws are clipped away until the clip is set
        // again.
        return (nw > 0 && nh > 0);
    }

    /**
     * Colour takes effect immediately, unlike the clip.
     */
    public final void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public final void fillRect(int x, int y, int w, int h) {
        applyClip();
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawImage(Surface source, int x, int y) {
        applyClip();
        this.graphics.drawImage(source.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRegion(Surface source, int x, int y, int sx, int sy, int sw, int sh) {
        drawRegionFlipped(source, x, y, 0, sx, sy, sw, sh);
    }

    /**
     * Maps flipMode to lcdui.game.Sprite transforms: TRANS_MIRROR_ROT180 is a vertical flip and
     * TRANS_ROT180 both flips.
     */
    private static final int[] transforms = new int[4];
    static {
        transforms[1] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR; // horizontal mirror
        transforms[2] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180; // vertical mirror
        transforms[3] = javax.microedition.lcdui.game.Sprite.TRANS_ROT180; // both
    }

    // Draw a sub-region of `source`, flipped per `flipMode` (0=none,
    // 1=horizontal mirror, 2=vertical mirror, 3=both). Anchor is Graphics.LEFT|TOP.
    public final void drawRegionFlipped(Surface source, int x, int y, int flipMode, int sx, int sy, int sw, int sh) {
        applyClip();
        // flipMode & 3 keeps the index inside the table, so 5 acts as 1.
        this.graphics.drawRegion(source.image, sx, sy, sw, sh, transforms[flipMode & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * load() only checks image for null, so calling it afterwards loads or allocates the image
     * again.
     */
    public final void release() {
        this.image = null;
        this.graphics = null;
    }
}
