package app.editor;

/**
 * A pin on one BitmapCache entry (BitmapCache.lock): while it is open the cache neither evicts nor
 * replaces the entry; closing it releases the pin.
 */
public final class ResourceLock implements AutoCloseable {
    public final BitmapCache cache;
    public final TimedResource item;
    public boolean closed;

    public ResourceLock(BitmapCache cache, TimedResource item) {
        this.cache = cache;
        this.item = item;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            cache.pinned.remove(item);
        }
    }
}
