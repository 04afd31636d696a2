/*
 * Immutable video width and height with a preview size. The constructor rejects a zero or negative
 * width or height, and it does not check previewSize, which can be null.
 */
package app.camera;

import android.util.Size;

public final class VideoDimensions {
    public final int width;
    public final int height;
    public final Size previewSize;

    public VideoDimensions(int width, int height, Size previewSize) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Video dimensions must be positive");
        }
        this.width = width;
        this.height = height;
        this.previewSize = previewSize;
    }
}
