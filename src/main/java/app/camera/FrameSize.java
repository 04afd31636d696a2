/*
 * Holds a frame's channel count and dimensions along with a derived whole-megapixel figure.
 */
package app.camera;

public final class FrameSize {
    public final int channels;
    public final int width;
    public final int height;
    public final int megapixels;

    public FrameSize(int layers, int width, int height) {
        this.channels = layers;
        this.width = width;
        this.height = height;
        long pixels = pixelCount();
        // A 4032×3024 frame (12,192,768 pixels) gives 12; a 640×480 frame is raised to 1; zero or
        // negative products give 0.
        megapixels = pixels <= 0
                ? 0
                : (int) Math.max(1, Math.min(Integer.MAX_VALUE, pixels / 1_000_000));
    }

    public final long pixelCount() {
        return (long) width * height;
    }
}
