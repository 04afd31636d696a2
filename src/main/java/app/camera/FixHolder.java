/*
 * Holds the latest location fix and a future that completes once, with that fix. The constructor
 * completes the future at once unless it gets a null snapshot with source no_recent_fix. In that
 * case the first updateResult call stores its result and completes the future; any later call is
 * ignored because the future is done.
 */
package app.camera;

import java.util.concurrent.CompletableFuture;

public final class FixHolder {
    public final CompletableFuture future;
    public final ClockSupplier tracker;
    public volatile ItemRef result;
    public boolean fixed;
    public long timestamp;

    public FixHolder(LocationSnapshot snapshot, String source) {
        ClockSupplier clockSupplier = new ClockSupplier(0);
        this.future = new CompletableFuture();
        this.tracker = clockSupplier;
        this.result = new ItemRef(snapshot, source);
        if (snapshot == null && "no_recent_fix".equals(source)) {
            return;
        }
        this.future.complete(this.result);
    }

    public final synchronized void updateResult(LocationSnapshot snapshot, String source) {
        if (this.future.isDone()) {
            return;
        }
        this.result = new ItemRef(snapshot, source);
        this.future.complete(this.result);
    }
}
