/*
 * Records a photo's source size with a crop equal to the full image, a rounded scale that is at
 * least 1, and a quality of at least 1.
 */
package app.camera;

public final class ImageScale {
    public final int scale;
    public final int sourceWidth;
    public final int quality;
    public final int sourceHeight;
    public final int cropWidth;
    public final int cropHeight;

    ImageScale(Photo photo, double factor, int quality) {
        sourceWidth = photo.width;
        sourceHeight = photo.height;
        cropWidth = sourceWidth;
        cropHeight = sourceHeight;
        // Rounding can yield 0: a factor of 0.4 rounds to 0, which is raised to 1.
        scale = Math.max(1, (int) Math.round(factor));
        this.quality = Math.max(1, quality);
    }
}
