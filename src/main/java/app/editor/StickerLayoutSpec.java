package app.editor;

/**
 * Sizing rule for stickers: at scale 1 a sticker's longer side is baseFraction of the image's
 * shorter side; a sticker never shrinks below minimumPixels on its longer side.
 */
public final class StickerLayoutSpec {
    public final double baseFraction;
    public final double minimumPixels;

    public StickerLayoutSpec(double baseFraction, double minimumPixels) {
        this.baseFraction = baseFraction;
        this.minimumPixels = minimumPixels;
    }

    public static StickerLayoutSpec defaults() {
        return new StickerLayoutSpec(0.35, 8);
    }
}
