package app.editor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generation number of a background request, with a cancellation flag and its callback.
 */
public final class RequestToken {
    /**
     * Atomic so a cancel set on one thread is seen on another.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final int generation;
    public final DesignLayers callback;

    public RequestToken(int generation, DesignLayers callback) {
        this.generation = generation;
        this.callback = callback;
    }
}
