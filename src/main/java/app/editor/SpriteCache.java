package app.editor;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory caches of decoded sticker bitmaps, bounded by bytes: full-size stickers (rendering) and
 * downsampled sprites (panels and previews), keyed by asset path (and size for sprites).
 */
public final class SpriteCache {
    public static final LruCache<String, Bitmap> largeCache = new ByteBoundedCache(48 * 1024 * 1024);
    public static final LruCache<String, Bitmap> smallCache = new ByteBoundedCache(16 * 1024 * 1024);

    private SpriteCache() {
    }

    private static final class ByteBoundedCache extends LruCache<String, Bitmap> {
        ByteBoundedCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.isRecycled() ? 1 : Math.max(1, value.getAllocationByteCount());
        }
    }
}
