/*
 * Holds the image screen's working bitmaps and render bookkeeping; release and cancelPending clear
 * it.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.camera.filter.ImageFilterHandler;

import java.util.concurrent.ThreadPoolExecutor;

/** Mutable state of the image screen: working bitmaps and the pending render task. */
public final class ImageSessionState {
    public Bitmap inputBitmap, outputBitmap, cachedBitmap;
    public String pendingKey;
    public long startTime;
    public int maxSize = 768;
    public PrivacyScene request;
    public ThreadPoolExecutor executor;
    public RenderTask task;
    public final ImageFilterHandler host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageSessionState(ImageFilterHandler host) {
        this.host = host;
    }

    public void release() {
        cancelPending();
        // The identity check keeps a bitmap shared by input and cache from being recycled twice;
        // the cache line below recycles it. outputBitmap is only dropped.
        if (inputBitmap != null && inputBitmap != cachedBitmap && !inputBitmap.isRecycled()) {
            inputBitmap.recycle();
        }
        inputBitmap = null;
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) cachedBitmap.recycle();
        cachedBitmap = null;
    }

    public void cancelPending() {
        RenderTask pending = task;
        // The flag is set and notifyAll is called under the task's lock, which wakes any thread
        // waiting on it so it sees the cancellation.
        if (pending != null) synchronized (pending) { pending.cancelled = true; pending.notifyAll(); }
        task = null;
        outputBitmap = null;
        pendingKey = null;
        request = null;
    }
}
