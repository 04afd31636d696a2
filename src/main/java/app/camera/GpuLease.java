/*
 * Closing the lease clears either the foreground hold or the prewarm pin on its shared lock,
 * chosen by the foreground flag, then wakes waiters.
 */
package app.camera;

public final class GpuLease implements AutoCloseable {
    public ExclusiveLock owner;
    public final boolean foreground;
    public final long ticket;

    public GpuLease(ExclusiveLock owner, boolean foreground, long ticket) {
        this.owner = owner;
        this.foreground = foreground;
        this.ticket = ticket;
    }

    @Override
    public final void close() {
        ExclusiveLock current = owner;
        if (current == null) {
            return;
        }
        // Nulling owner first makes a second close return without touching the lock.
        owner = null;
        boolean foreground = this.foreground;
        synchronized (current) {
            if (foreground) {
                if (!current.held) {
                    throw new IllegalStateException("Foreground GPU lease is inactive");
                }
                current.held = false;
            } else {
                if (!current.pinned) {
                    throw new IllegalStateException("GPU prewarm lease is inactive");
                }
                current.pinned = false;
            }
            // Waiters on this lock's monitor can then recheck held and pinned.
            current.notifyAll();
        }
    }
}
