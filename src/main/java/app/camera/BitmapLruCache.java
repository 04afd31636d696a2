/*
 * An android.util.LruCache whose entry sizes, and so the unit of maxSize, depend on sizeMode; in
 * mode 1 it also recycles bitmaps that leave the cache.
 */
package app.camera;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapLruCache extends LruCache {

    public final int sizeMode;

    public BitmapLruCache(int maxSize, int sizeMode) {
        super(maxSize);
        this.sizeMode = sizeMode;
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        // Most modes count a bitmap in KiB with a floor of 1, so a 1920x1080 ARGB_8888 bitmap of
        // 8,294,400 bytes counts 8100. Mode 5 counts a byte array's length, and modes 6 and 8
        // count raw allocation bytes, so maxSize must use the same unit.
        return switch (sizeMode) {
            case 0 -> Math.max(1, ((Bitmap) value).getByteCount() / 1024);
            case 1 -> Math.max(1, ((Bitmap) value).getAllocationByteCount() / 1024);
            case 2 -> Math.max(1, ((Bitmap) value).getAllocationByteCount() / 1024);
            case 3 -> Math.max(1, ((Bitmap) value).getByteCount() / 1024);
            case 4 -> Math.max(1, ((Bitmap) value).getByteCount() / 1024);
            case 5 -> ((byte[]) value).length;
            case 6 -> ((Bitmap) value).getAllocationByteCount();
            case 7 -> Math.max(1, ((Bitmap) value).getByteCount() / 1024);
            case 8 -> ((Bitmap) value).getAllocationByteCount();
            case 9 -> Math.max(1, ((Bitmap) value).getByteCount() / 1024);
            default -> {
                Bitmap bitmap = (Bitmap) value;
                // The key must be a String; a null key or value throws NullPointerException.
                Intrinsics.checkNotNullParameter((String) key, "key");
                Intrinsics.checkNotNullParameter(bitmap, "value");
                yield Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    @Override
    public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        switch (sizeMode) {
            case 1 -> {
                Bitmap oldBitmap = (Bitmap) oldValue;
                // Putting the same instance again under its key must not recycle the bitmap that
                // is still cached.
                if (oldBitmap != newValue) {
                    LibraryView.recycleIfPresent(oldBitmap);
                }
            }
            default -> super.entryRemoved(evicted, key, oldValue, newValue);
        }
    }
}
