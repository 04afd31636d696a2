package app.cache;

/**
 * Per-activity state of the ordered-stills workflow that must change at most once, such as the
 * launch of the detail screen; callers guard it with the object's own lock.
 */
public final class CacheEntry {
    public boolean launched;
}
