/*
 * Carries four cache figures as one immutable value, so a caller reads a matching entry count and
 * byte totals without touching the cache again.
 */
package app.camera;

/** Point-in-time figures of a RecipeCache, taken under its lock. */
public final class CacheSnapshot {
    public final int entryCount;
    public final long currentBytes;
    public final long reservedBytes;
    public final long rejectedBytes;

    /**
     * Stores each value as given; nothing is checked or derived here.
     */
    public CacheSnapshot(int entryCount, long currentBytes, long reservedBytes, long rejectedBytes) {
        this.entryCount = entryCount;
        this.currentBytes = currentBytes;
        this.reservedBytes = reservedBytes;
        this.rejectedBytes = rejectedBytes;
    }
}
