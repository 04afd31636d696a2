package app.editor;

/**
 * A value taken from a BitmapCache together with what keeps it alive: the cache pin, or the
 * entry itself when the cache did not take it. Closing the guard releases that; value and owner
 * may both be null when nothing was loaded.
 */
public final class ResourceGuard implements AutoCloseable {
    public final Object value;
    public final AutoCloseable owner;

    public ResourceGuard(Object value, AutoCloseable owner) {
        this.value = value;
        this.owner = owner;
    }

    @Override
    public void close() throws Exception {
        if (owner != null) {
            owner.close();
        }
    }
}
