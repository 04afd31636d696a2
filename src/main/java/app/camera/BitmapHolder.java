/*
 * Pairs a Bitmap with a ByteBuffer for use in try-with-resources. Closing recycles only the
 * bitmap.
 */
package app.camera;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class BitmapHolder implements AutoCloseable {
    public final Bitmap bitmap;
    public final ByteBuffer buffer;

    public BitmapHolder(Bitmap bitmap, ByteBuffer buffer) {
        this.bitmap = bitmap;
        this.buffer = buffer;
    }

    @Override
    public final void close() {
        this.bitmap.recycle();
    }
}
