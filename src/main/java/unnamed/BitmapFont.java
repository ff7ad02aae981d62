package unnamed;

import java.io.DataInputStream;

// A bitmap font: font.image holds one row of glyphs for each palette, the metrics file gives
// the ascent, the descent and each character's place and width in a row.
public final class BitmapFont {
    private Surface image = null;
    private int firstChar = 0;
    private int[] glyphX = null;
    private int[] glyphWidths = null;
    // 1..3: the colour row drawn from.
    public int palette = 1;
    public int ascent = 0;
    public int descent = 0;

    public BitmapFont(Surface image, String metricsName) {
        this.image = image;
        try {
            // Metrics layout: ascent, descent, first character and count, one byte each. Then each
            // glyph has a 16-bit x and an 8-bit width.
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(metricsName).toString()));
            this.ascent = input.readUnsignedByte();
            this.descent = input.readUnsignedByte();
            this.firstChar = input.readUnsignedByte();
            int count = input.readUnsignedByte();
            this.glyphX = new int[count];
            this.glyphWidths = new int[count];
            for (int i = 0; i < count; i++) {
                this.glyphX[i] = input.readUnsignedShort();
                this.glyphWidths[i] = input.readUnsignedByte();
            }
            input.close();
        } catch (Exception exception) {}
    }

    // anchorX: 0 left, 1 centre, 2 right; anchorY: 0 top, 1 baseline, 2 bottom.
    public final void drawText(Surface target, String text, int x, int y, int anchorX, int anchorY) {
        int width = textWidth(text);
        int height = this.ascent + this.descent;
        // Centre anchor: a width of 37 moves x back by 18, since the shift rounds down.
        if (anchorX == 1) x -= width >> 1;
        if (anchorX == 2) x -= width;
        if (anchorY == 1) y -= this.ascent;
        if (anchorY == 2) y -= height;
        // Each palette's row is one line tall. With ascent 9 and descent 3, palette 2 starts at y
        // 12 and palette 3 at y 24.
        int rowY = (this.palette - 1) * height;
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - this.firstChar;
            // Characters below firstChar or past the last glyph draw nothing and don't advance x.
            if (glyph < 0 || glyph >= this.glyphX.length) continue;
            target.drawRegion(this.image, x, y, this.glyphX[glyph], rowY, this.glyphWidths[glyph], height);
            x += this.glyphWidths[glyph];
        }
    }

    // The width that drawText covers; characters the font lacks count 0.
    public final int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - this.firstChar;
            if (glyph >= 0 && glyph < this.glyphX.length) width += this.glyphWidths[glyph];
        }
        return width;
    }
}
