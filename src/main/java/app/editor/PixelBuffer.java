/*
 * Holds an int array of width × height pixels beside an ARGB_8888 bitmap of the same dimensions.
 */
package app.editor;

import android.graphics.Bitmap;

public final class PixelBuffer {
    public final int[] pixels;
    public final Bitmap cachedFace;

    public PixelBuffer(int width, int height) {
        this.pixels = new int[width * height];
        this.cachedFace = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
