/*
 * Hands one input either to process on the thread that calls run, or to release when cancel wins,
 * and never to both. Both sides take input and clear it while holding this object's monitor, which
 * also guards runner and cancelled, so whichever side gets there first owns the input.
 */
package app.camera;

public abstract class CancellableTask implements Runnable {
    public Object input;
    public Thread runner;
    public boolean cancelled;

    public CancellableTask(Object input) {
        if (input == null) {
            throw new IllegalArgumentException("Task input is required");
        }
        this.input = input;
    }

    /**
     * Calls after the first return early. release and interrupt run after the lock is let go, so
     * subclass code never runs while holding the monitor.
     */
    public final void cancel() {
        Object pending;
        Thread active;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            pending = input;
            input = null;
            active = runner;
        }
        if (pending != null) {
            release(pending);
        }
        if (active != null) {
            active.interrupt();
        }
    }

    public abstract void release(Object input);

    @Override
    public final void run() {
        final Object current;
        synchronized (this) {
            if (cancelled || input == null) {
                return;
            }
            current = input;
            input = null;
            runner = Thread.currentThread();
        }
        try {
            process(current);
        } finally {
            synchronized (this) {
                // runner is cleared only if it still names this thread.
                if (runner == Thread.currentThread()) {
                    runner = null;
                }
            }
        }
    }

    public abstract void process(Object input);
}
