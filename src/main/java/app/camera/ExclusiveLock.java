/*
 * Blocks the caller until the lock is neither held nor pinned, marks it held and returns a
 * GpuLease carrying the nanoseconds spent waiting; an interrupt never aborts the wait but is
 * restored on the thread afterwards.
 */
package app.camera;

public final class ExclusiveLock {
    public int waiters;
    public boolean held;
    public boolean pinned;

    public final GpuLease acquire() {
        long started = System.nanoTime();
        boolean interrupted = false;
        synchronized (this) {
            waiters++;
            try {
                while (held || pinned) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                        interrupted = true;
                    }
                }
                held = true;
            } finally {
                // Decremented in finally so the waiter count stays balanced.
                waiters--;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return new GpuLease(this, true, System.nanoTime() - started);
    }
}
