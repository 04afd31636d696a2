package app.camera;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** A decoded still and a direct copy of its RGBA pixels; closing recycles the bitmap. */
public final class DecodedImage implements AutoCloseable {
    public final Bitmap bitmap;
    public final ByteBuffer pixels;

    public DecodedImage(Bitmap bitmap, ByteBuffer pixels) {
        this.bitmap = bitmap;
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (!bitmap.isRecycled()) bitmap.recycle();
    }
}
