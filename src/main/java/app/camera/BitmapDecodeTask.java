/*
 * Loads one picker bitmap by path through the runner's store and records the outcome. A decoded
 * bitmap is stored under its path in pendingTasks, while a missing one is added to activeTasks and
 * logged. Each finished path is then queued on the picker grid, with at most one repaint posted
 * for the next animation frame. compareTo gives the runner an order: smaller priority values come
 * first, and ties go to the lower sequence.
 */
package app.camera;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

/**
 * Decodes one picker asset; tasks order by priority, then by sequence.
 */
public final class BitmapDecodeTask implements Runnable, Comparable {
    public final String path;
    public final long sequence;
    /**
     * Volatile so that a priority changed from another thread is seen by compareTo.
     */
    public volatile int priority;
    public final PriorityTaskRunner cache;

    public BitmapDecodeTask(PriorityTaskRunner cache, String path, int priority, long sequence) {
        this.cache = cache;
        this.path = path;
        this.priority = priority;
        this.sequence = sequence;
    }

    @Override public void run() {
        long decodeStarted = SystemClock.elapsedRealtime();
        Bitmap bitmap = cache.store.load(path);
        long decodeMs = SystemClock.elapsedRealtime() - decodeStarted;
        // The two-argument remove clears the entry only if it still maps to this task, so a newer
        // task for the same path stays registered.
        cache.tasksByKey.remove(path, this);
        // While paused, the bitmap is discarded: nothing is recorded and no repaint is requested.
        if (cache.paused) return;
        if (bitmap == null) {
            cache.activeTasks.add(path);
            Log.w("MMPickerPerf", "asset_missing path=" + path);
        } else {
            bitmap.prepareToDraw();
            cache.pendingTasks.put(path, bitmap);
            // Only slow decodes, of 16 ms or more, are logged.
            if (decodeMs >= 16) Log.i("MMPickerPerf", "asset_decode_ms=" + decodeMs + " path=" + path);
        }
        CameraPickerScene grid = cache.loader.view;
        if (!grid.suppressed && path != null && !path.isEmpty()) {
            grid.pendingLoads.add(path);
            // schedule a single repaint for all assets queued until the next animation frame
            if (grid.started.compareAndSet(false, true)) {
                // Later tasks only add their path while the flag stays true, so one posted
                // runnable handles the whole batch.
                grid.postOnAnimation(grid.hideRunnable);
            }
        }
    }

    @Override public int compareTo(Object candidate) {
        BitmapDecodeTask other = (BitmapDecodeTask) candidate;
        // For example, priority 1 against 3 gives a negative result; with equal priorities,
        // sequence 5 against 7 decides it.
        int priorityCompare = Integer.compare(priority, other.priority);
        return priorityCompare != 0 ? priorityCompare : Long.compare(sequence, other.sequence);
    }
}
