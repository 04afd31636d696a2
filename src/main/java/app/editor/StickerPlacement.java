package app.editor;

/**
 * Where one sticker lands on an image: centre and size as fractions (0..1) of the image's width
 * and height, rotation in degrees and the opacity it is drawn with.
 */
public final class StickerPlacement {
    public final float centerX;
    public final float centerY;
    public final float width;
    public final float height;
    public final float rotation;
    public final float opacity;

    public StickerPlacement(float centerX, float centerY, float width, float height, float rotation, float opacity) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.opacity = opacity;
    }
}
