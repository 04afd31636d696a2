/*
 * Runs BitmapDecodeTasks one at a time on a single-thread executor whose PriorityBlockingQueue
 * orders waiting tasks by their natural ordering, and tracks tasks by path in tasksByKey.
 * reprioritize moves a still-queued task ahead.
 */
package app.camera;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class PriorityTaskRunner {
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue());
    public final ViewInsetsListener loader;
    public volatile boolean paused;
    public final AtomicLong sequence = new AtomicLong();
    public final Set activeTasks = Collections.synchronizedSet(new HashSet());
    public final ConcurrentHashMap tasksByKey = new ConcurrentHashMap();
    public final ConcurrentHashMap pendingTasks = new ConcurrentHashMap();
    public final ResourceBitmapLoader store;

    public PriorityTaskRunner(ResourceBitmapLoader resourceBitmapLoader, ViewInsetsListener viewInsetsListener) {
        this.store = resourceBitmapLoader;
        this.loader = viewInsetsListener;
    }

    // Raises a queued task's priority by re-enqueueing it; lower values run first.
    public final void reprioritize(BitmapDecodeTask bitmapDecodeTask, int i) {
        int min = Math.min(bitmapDecodeTask.priority, i);
        // Priority can only drop: if i is not lower, or the task has left the queue (running or
        // finished), nothing changes. Example: priority 5 with i = 2 becomes 2 and is re-queued; i
        // = 7 leaves it at 5.
        if (min == bitmapDecodeTask.priority || !this.executor.getQueue().remove(bitmapDecodeTask)) {
            return;
        }
        // Set only after removal, since changing a queued element's key would not reorder the
        // heap.
        bitmapDecodeTask.priority = min;
        try {
            this.executor.execute(bitmapDecodeTask);
        } catch (RejectedExecutionException e) {
            // The two-argument remove drops the path entry only if it still maps to this task.
            this.tasksByKey.remove(bitmapDecodeTask.path, bitmapDecodeTask);
        }
    }
}
