package app.editor;

import android.graphics.Bitmap;

/** A cached bitmap (BitmapCache entry): its size is the bitmap's allocation, closing recycles it. */
public final class GpuPreview implements TimedResource {
    public final Bitmap bitmap;

    public GpuPreview(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public long getTimestamp() {
        return bitmap.getAllocationByteCount();
    }

    @Override
    public void close() {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
