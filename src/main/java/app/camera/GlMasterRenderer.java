package app.camera;

/** A pooled GL renderer of the camera screen; closed when the screen is destroyed. */
public final class GlMasterRenderer implements AutoCloseable {
    public boolean closed;

    @Override
    public synchronized void close() {
        closed = true;
    }
}
