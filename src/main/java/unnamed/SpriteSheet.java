/*
 * Reads the frame table once in the constructor; draw then copies one frame from the shared image
 * through Surface.drawRegionFlipped. A frame index given to draw must be below the count read
 * here, since it indexes all six arrays directly.
 */
package unnamed;

import java.io.DataInputStream;

// The frames of sprites.image: the offsets file gives each frame its rectangle and its pivot.
public final class SpriteSheet {
    private Surface image = null;
    private int[] cellX = null;
    private int[] cellY = null;
    private int[] cellHeights = null;
    private int[] pivotX = null;
    private int[] pivotY = null;
    public int[] cellWidths = null;

    public SpriteSheet(Surface image, String offsetsName) {
        this.image = image;
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(offsetsName).toString()));
            // After this count each frame holds x and y as unsigned shorts, then width, height,
            // pivot x and pivot y as unsigned bytes. So a cell can start anywhere up to 65535 but
            // is at most 255 pixels in each direction.
            int count = input.readUnsignedShort();
            this.cellX = new int[count];
            this.cellY = new int[count];
            this.cellWidths = new int[count];
            this.cellHeights = new int[count];
            this.pivotX = new int[count];
            this.pivotY = new int[count];
            for (int i = 0; i < count; i++) {
                this.cellX[i] = input.readUnsignedShort();
                this.cellY[i] = input.readUnsignedShort();
                this.cellWidths[i] = input.readUnsignedByte();
                this.cellHeights[i] = input.readUnsignedByte();
                this.pivotX[i] = input.readUnsignedByte();
                this.pivotY[i] = input.readUnsignedByte();
            }
            input.close();
        } catch (Exception exception) {}
    }

    // anchor 0 puts the frame's left/top edge at x/y, 1 its pivot, 2 its right/bottom edge.
    // A flip mirrors the frame and its pivot.
    public final void draw(Surface target, int x, int y, int anchorX, int anchorY, int frame, boolean flipX, boolean flipY) {
        int width = this.cellWidths[frame];
        int height = this.cellHeights[frame];
        // Flipping measures the pivot from the opposite edge. For a frame 10 wide with pivot 3,
        // the flipped pivot is 10 - 1 - 3 = 6, so anchor 1 still lands on the same mirrored pixel.
        int px = flipX ? width - 1 - this.pivotX[frame] : this.pivotX[frame];
        int py = flipY ? height - 1 - this.pivotY[frame] : this.pivotY[frame];
        if (anchorX == 1) x -= px;
        if (anchorX == 2) x -= width;
        if (anchorY == 1) y -= py;
        if (anchorY == 2) y -= height;
        // Flip bits are 1 for horizontal and 2 for vertical, 3 for both. The source rectangle is
        // always the cell as stored.
        target.drawRegionFlipped(this.image, x, y, (flipX ? 1 : 0) | (flipY ? 2 : 0), this.cellX[frame], this.cellY[frame], width, height);
    }
}
