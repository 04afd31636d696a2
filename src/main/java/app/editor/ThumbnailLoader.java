/*
 * Delivers 90-pixel thumbnails for filter items to a Transformer callback. Shape items are
 * rendered directly at 160 pixels. Other items come from the LRU cache, from a source already in
 * SpriteCache.smallCache scaled down, or from a CameraTask on a two-thread pool. A request for a
 * key that is already loading is queued under pendingRequests instead of starting a second task.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.camera.BitmapLruCache;
import app.camera.CameraTask;
import app.transform.Transformer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThumbnailLoader {
    private static final int SIZE = 90;
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final LinkedHashMap pendingRequests = new LinkedHashMap();
    public static final BitmapLruCache bitmapCache = new BitmapLruCache(4096, 10);

    public static void load(Context context, FilterItem item, Transformer loader) {
        if (item.id.startsWith("shape.")) {
            String identifier = item.id;
            loader.apply(cachedIcon(160, identifier));
            return;
        }
        int pixelSize = (int) (52f * context.getResources().getDisplayMetrics().density);
        // The key includes the device pixel size, so a 52dp source at density 3 gives
        // path@156->90, and keys differ across densities.
        String cacheKey = item.path + "@" + pixelSize + "->90";
        Bitmap cached = (Bitmap) bitmapCache.get(cacheKey);
        if (cached != null) {
            loader.apply(cached);
            return;
        }
        String path = item.path;
        StickerCatalog.validatePath(path);
        Bitmap base = SpriteCache.smallCache.get(StickerCatalog.cacheKey(pixelSize, path));
        // A cached source that fails the validity check is treated as missing, so the load falls
        // through to a background task.
        if (!StickerCatalog.isValidBitmap(base)) {
            base = null;
        }
        if (base != null) {
            Bitmap thumb = scaleToThumbnail(base);
            bitmapCache.put(cacheKey, thumb);
            loader.apply(thumb);
            return;
        }
        // Callers asking for a thumbnail that is already loading wait for the same task
        synchronized (pendingRequests) {
            List callbacks = (List) pendingRequests.get(cacheKey);
            if (callbacks != null) {
                callbacks.add(loader);
                return;
            }
            Transformer[] transformerArray = new Transformer[]{loader};
            // The first caller's callback starts the list that later callers for the same key
            // join.
            pendingRequests.put(cacheKey, new ArrayList(new A2.b_2(0, transformerArray)));
        }
        executor.execute(new CameraTask(context, item, pixelSize, cacheKey, 17));
    }

    public static Bitmap scaleToThumbnail(Bitmap source) {
        int longestEdge = Math.max(source.getWidth(), source.getHeight());
        // The longer edge is scaled to 90 with the aspect ratio kept and each side at least 1px,
        // so 180x120 becomes 90x60.
        if (longestEdge == SIZE) return source;
        float ratio = (float) SIZE / longestEdge;
        float scaledWidth = source.getWidth() * ratio;
        if (Float.isNaN(scaledWidth)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        int width = Math.max(1, Math.round(scaledWidth));
        float scaledHeight = source.getHeight() * ratio;
        if (Float.isNaN(scaledHeight)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Bitmap.createScaledBitmap(source, width, Math.max(1, Math.round(scaledHeight)), true);
    }

    public static Bitmap cachedIcon(int size, String shape) {
        String key = shape + "@" + size;
        Bitmap cached = (Bitmap) bitmapCache.get(key);
        if (cached != null) return cached;
        // Shape icons are cached under shape@size, separately from the ->90 thumbnail keys.
        Bitmap bitmap = GraphicShapes.renderBitmap(size, -5855578, shape);
        bitmapCache.put(key, bitmap);
        return bitmap;
    }
}
