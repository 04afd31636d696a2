/*
 * Adapts PortraitMasks to TimedResource: close is forwarded to the delegate, and the timestamp is
 * always 0.
 */
package app.editor;

public final class SizedCloseableWrapper implements TimedResource {
    public final PortraitMasks delegate;

    public SizedCloseableWrapper(PortraitMasks closeable) {
        this.delegate = closeable;
    }

    @Override
    public final long getTimestamp() {
        return 0L;
    }

    @Override
    public final void close() {
        this.delegate.close();
    }
}
