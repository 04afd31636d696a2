/*
 * Schedules scaled-down preview renders on a one-thread executor whose queue holds one waiting
 * task, so at most one preview runs and one waits. updatePreview skips a request matching the
 * running task's inputs; otherwise it cancels the current task, hands a new PreviewRenderer its
 * own bitmap snapshot, retains the callback and drops any still-queued task. The displayed and
 * pending fields form two slots: commitPending moves pending into displayed, and clearPreviews
 * recycles both.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PreviewRenderer2 {
    public final EditorEventAdapter host; public PreviewRenderer currentTask; public ThreadPoolExecutor executor;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Bitmap displayedBitmap, pendingBitmap; public PrivacyMask displayedState, pendingState;
    public String displayedKey, pendingKey; public int maxPreviewSize = 768; public long lastUpdateTime;
    public Bitmap previewBitmap; public PrivacyScene previewSource; public String previewKeyA, previewKeyB;

    public PreviewRenderer2(EditorEventAdapter host) { this.host = host; }

    public final void updatePreview(Bitmap source, List layers, String keyA, PrivacyScene callback, String keyB, PrivacyMask state) {
        PreviewRenderer current = currentTask;
        if (current != null) {
            boolean running;
            synchronized (current) { running = !current.stopped && !current.cancelled.get(); }
            // Inputs match by bitmap and callback identity and by key equality, and only a task
            // that is neither stopped nor cancelled is kept.
            if (running && source == previewBitmap && callback == previewSource && Objects.equals(keyA, previewKeyA) && Objects.equals(keyB, previewKeyB)) return;
        }
        cancelCurrentTask();
        if (source == null || source.isRecycled()) return;
        previewBitmap = source; previewSource = callback; previewKeyA = keyA; previewKeyB = keyB;
        // The longer side is capped at maxPreviewSize: a 4000x3000 source gives scale 0.192 and a
        // 768x576 preview, while a 500x400 source keeps scale 1.
        double scale = Math.min(1.0, (double) maxPreviewSize / Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(source,
                Math.max(1, (int) Math.round(source.getWidth() * scale)),
                Math.max(1, (int) Math.round(source.getHeight() * scale)), true);
        Bitmap snapshot = scaled.copy(Bitmap.Config.ARGB_8888, false);
        // createScaledBitmap can return the source itself when the size is unchanged, so only a
        // separate scaled bitmap is recycled here.
        if (scaled != source) scaled.recycle();
        if (callback != null) callback.retain();
        currentTask = new PreviewRenderer(this, snapshot, layers, keyA, callback, state);
        if (executor == null) executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1));
        // A queued task that never started is dropped so only the newest preview renders.
        Runnable stale = executor.getQueue().poll();
        if (stale instanceof PreviewRenderer) {
            PreviewRenderer old = (PreviewRenderer) stale;
            synchronized (old) { old.cancelled.set(true); old.notifyAll(); }
            // The dropped task's bitmap is recycled and its callback released, balancing the
            // retain made when that task was created.
            if (!old.source.isRecycled()) old.source.recycle();
            if (old.callback != null) old.callback.release();
        }
        executor.execute(currentTask);
    }

    public final void clearPreviews() {
        cancelCurrentTask();
        // displayedBitmap may be the same object as pendingBitmap after commitPending, so it is
        // recycled only when distinct, and the shared one is recycled once below.
        if (displayedBitmap != null && displayedBitmap != pendingBitmap && !displayedBitmap.isRecycled()) displayedBitmap.recycle();
        displayedBitmap = null;
        if (pendingBitmap != null && !pendingBitmap.isRecycled()) pendingBitmap.recycle();
        pendingBitmap = null; displayedState = null; pendingState = null; displayedKey = null; pendingKey = null;
    }

    public final void commitPending() {
        cancelCurrentTask();
        if (displayedBitmap != null && displayedBitmap != pendingBitmap && !displayedBitmap.isRecycled()) displayedBitmap.recycle();
        // The pending fields are not cleared, so both slots may share one bitmap afterwards.
        displayedBitmap = pendingBitmap; displayedState = pendingState; displayedKey = pendingKey;
    }

    public final void cancelCurrentTask() {
        PreviewRenderer current = currentTask;
        if (current != null) synchronized (current) { current.cancelled.set(true); current.notifyAll(); }
        currentTask = null; previewBitmap = null; previewSource = null; previewKeyA = null; previewKeyB = null;
    }
}
