/*
 * Holds one storage entry as an immutable record: an id, a label, five byte sizes, a rank, an
 * update time and a count.
 */
package app.camera;

public final class StorageSnapshot {
    public final int id;

    public final String label;

    public final long cacheSize;

    public final long appSize;

    public final long dataSize;

    public final long mediaSize;

    public final long otherSize;

    public final int rank;

    public final long updatedAt;

    public final int count;

    public StorageSnapshot(int id, String label, long cacheSize, long appSize, long dataSize, long mediaSize, long otherSize, int rank, long updatedAt, int count) {
        // The constructor turns a null or empty label into "UNKNOWN".
        if (label == null || label.isEmpty()) {
            label = "UNKNOWN";
        }
        this.id = id;
        this.label = label;
        // Every numeric field except id is clamped to zero or more, so a cacheSize of -1 is stored
        // as 0, while a negative id is kept as given.
        this.cacheSize = Math.max(0L, cacheSize);
        this.appSize = Math.max(0L, appSize);
        this.dataSize = Math.max(0L, dataSize);
        this.mediaSize = Math.max(0L, mediaSize);
        this.otherSize = Math.max(0L, otherSize);
        this.rank = Math.max(0, rank);
        this.updatedAt = Math.max(0L, updatedAt);
        this.count = Math.max(0, count);
    }
}
