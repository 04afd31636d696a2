/*
 * Loads bitmaps by key without blocking the caller. loadBitmap returns a cached bitmap at once.
 * For a key that is neither pending nor failed, it queues a CameraTask on a two-thread pool and
 * returns null, so the caller can ask again later. The task receives this loader, so it can reach
 * both concurrent key sets. release marks the loader dead, clears both sets and stops the pool,
 * and no new work is queued after that.
 */
package app.camera;

import android.graphics.Bitmap;
import android.view.View;

import app.camera.task.CameraTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BitmapLoader {
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final AtomicBoolean loading = new AtomicBoolean();
    public final ConcurrentHashMap.KeySetView pendingKeys = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap.KeySetView failedKeys = ConcurrentHashMap.newKeySet();
    public final View view;
    public final ResourceBitmapLoader resolver;
    public volatile boolean released;

    public BitmapLoader(View view, ResourceBitmapLoader resourceBitmapLoader) {
        if (resourceBitmapLoader == null) {
            throw new IllegalArgumentException("Asset owner and resolver are required");
        }
        this.view = view;
        this.resolver = resourceBitmapLoader;
    }

    public final Bitmap loadBitmap(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        Bitmap cached = ResourceBitmapLoader.getCached(str);
        // The cache hit is returned first. Otherwise the result is null when the loader is
        // released, when this key failed before, or when add reports the key already pending. A
        // key is therefore queued at most once while pending, and a released loader never adds
        // keys.
        if (cached != null || this.released || this.failedKeys.contains(str) || !this.pendingKeys.add(str)) {
            return cached;
        }
        try {
            this.executor.execute(new CameraTask(1, this, str));
            return null;
        } catch (RejectedExecutionException unused) {
            // The pool refused the task, for example after shutdown, so the key is dropped and a
            // later call can queue it again.
            this.pendingKeys.remove(str);
            return null;
        }
    }

    public final void release() {
        // This is set before the sets are cleared so that concurrent loadBitmap calls stop queuing
        // first.
        this.released = true;
        this.pendingKeys.clear();
        this.failedKeys.clear();
        this.executor.shutdownNow();
    }
}
