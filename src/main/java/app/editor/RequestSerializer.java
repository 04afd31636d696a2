package app.editor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import app.camera.DeliveryPublisher;
import app.camera.ViewTaskRunnable;
import app.camera.filter.ImageFilterHandler;

/**
 * Runs editor pipeline requests one at a time on its own thread. Only the newest waiting request
 * is kept: a request submitted while another still waits replaces it, and the replaced one's
 * future is cancelled. A failing request completes its future exceptionally and is reported to
 * errorListener. The caller keeps lastTimestamp and inFlight to reuse a request for the same edit.
 */
public final class RequestSerializer {
    public final Consumer errorListener;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ImageFilterHandler pendingRequest;
    public boolean draining;
    public long lastTimestamp;
    public CompletableFuture inFlight;

    public RequestSerializer(Consumer errorListener) {
        this.errorListener = errorListener;
    }

    public synchronized CompletableFuture submit(DeliveryPublisher task) {
        // Type 14: the task with its pending future.
        ImageFilterHandler request = new ImageFilterHandler(14, task, new CompletableFuture());
        if (pendingRequest != null) {
            ((CompletableFuture) pendingRequest.state).cancel(false);
        }
        pendingRequest = request;
        if (!draining && !executor.isShutdown()) {
            draining = true;
            executor.execute(new ViewTaskRunnable(21, this));
        }
        return (CompletableFuture) request.state;
    }

    public void close() {
        synchronized (this) {
            if (pendingRequest != null) {
                ((CompletableFuture) pendingRequest.state).cancel(false);
                pendingRequest = null;
            }
        }
        executor.shutdownNow();
    }
}
