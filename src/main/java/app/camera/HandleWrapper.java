/*
 * Wraps a FramebufferSet so try-with-resources closes it, and reports the first entry of its
 * textures array as the count.
 */
package app.camera;

public final class HandleWrapper implements AutoCloseable {
    public final FramebufferSet handle;

    public HandleWrapper(FramebufferSet handle) {
        this.handle = handle;
    }

    public final int getCount() {
        return handle.textures[0];
    }

    @Override
    public final void close() {
        handle.close();
    }
}
