/*
 * Keeps decoded previews in a size-limited cache keyed by arbitrary objects, with a priority per
 * key and a set of pinned entries that cannot be replaced or evicted. Each entry's size is
 * whatever its getTimestamp reports, and currentSize is the running total of those values. put
 * first asks canMakeRoom whether freeing every unpinned entry of equal or lower priority would be
 * enough, then evicts lowest-priority entries one at a time until the new entry fits. Keys are
 * matched by equals and hashCode on the maps, and access order decides ties between entries of the
 * same priority.
 */
package app.editor;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapCache implements AutoCloseable {
    /**
     * Capped at 32 MiB or a tenth of the heap limit, whichever is smaller; for example, a 256 MiB
     * heap gives about 25.6 MiB.
     */
    public final long maxSize;
    /**
     * Access-ordered, so iteration runs from least to most recently used, and every get, including
     * those in canMakeRoom and evict, moves the key to the end.
     */
    public final LinkedHashMap<Object, TimedResource> entries1
            = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Holds one entry per key in entries1; put and evict add and remove the two maps together.
     */
    public final HashMap<Object, Integer> priorities = new HashMap<>();
    /**
     * Pinning is by entry instance, not key, so a replacement stored under the same key is not
     * pinned.
     */
    public final HashSet<TimedResource> pinned = new HashSet<>();
    public long currentSize;
    public long hitCount;

    public BitmapCache() {
        maxSize = Math.max(0, Math.min(33554432, Runtime.getRuntime().maxMemory() / 10));
    }

    /**
     * Answers without changing anything. Example: with maxSize 100, currentSize 90, and unpinned A
     * (priority 1, size 40) and B (priority 3, size 50), a request of 30 at priority 2 counts 10
     * free plus A's 40, giving 50, which is enough.
     */
    public boolean canMakeRoom(Object key, long requiredSize, int priority) {
        // A zero or negative size, one larger than the whole cache, or a key whose current entry
        // is pinned can never be stored.
        if (requiredSize <= 0 || requiredSize > maxSize || pinned.contains(entries1.get(key))) {
            return false;
        }
        long availableSize = maxSize - currentSize;
        for (Map.Entry<Object, TimedResource> entry : entries1.entrySet()) {
            // The entry already under this key counts as reclaimable whatever its priority,
            // because put replaces it.
            if (!pinned.contains(entry.getValue())
                    && (entry.getKey().equals(key)
                    || priorities.get(entry.getKey()) <= priority)) {
                availableSize += entry.getValue().getTimestamp();
            }
        }
        return availableSize >= requiredSize;
    }

    @Override
    public void close() {
        try {
            // Items are closed before the maps are cleared, so if one close throws, the remaining
            // entries stay in place and the exception is rethrown unchanged.
            for (TimedResource item : entries1.values()) {
                item.close();
            }
            entries1.clear();
            priorities.clear();
            pinned.clear();
            currentSize = 0;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The entry stays pinned until it is removed from pinned; while pinned, it blocks both
     * eviction and replacement under its key.
     */
    public ResourceLock lock(TimedResource item) {
        pinned.add(item);
        return new ResourceLock(this, item);
    }

    public TimedResource get(Object key) {
        TimedResource item = entries1.get(key);
        if (item != null) {
            // Only successful lookups are counted; misses change nothing.
            hitCount++;
        }
        return item;
    }

    public boolean put(Object key, TimedResource item, int priority) {
        try {
            if (!canMakeRoom(key, item.getTimestamp(), priority)) {
                return false;
            }
            // The old value for the key is removed and closed before the eviction loop runs, so it
            // is gone even if the loop later returns false.
            TimedResource removed = entries1.remove(key);
            priorities.remove(key);
            if (removed != null) {
                currentSize -= removed.getTimestamp();
                removed.close();
            }
            // Evict the lowest-priority unpinned entries until the new item fits.
            while (currentSize + item.getTimestamp() > maxSize) {
                Object candidateKey = null;
                int candidatePriority = Integer.MAX_VALUE;
                for (Map.Entry<Object, TimedResource> entry : entries1.entrySet()) {
                    int entryPriority = priorities.get(entry.getKey());
                    // The strict less-than keeps the first match in access order, so among equal
                    // priorities the least recently used entry is evicted. Example: with maxSize
                    // 100 and currentSize 90, adding 30 at priority 2 evicts A (priority 1, size
                    // 40), after which 50 + 30 fits.
                    if (!pinned.contains(entry.getValue()) && entryPriority < candidatePriority) {
                        candidateKey = entry.getKey();
                        candidatePriority = entryPriority;
                    }
                }
                // Stops when only pinned entries remain, or when the cheapest candidate outranks
                // the new item.
                if (candidateKey == null || candidatePriority > priority) {
                    return false;
                }
                evict(candidateKey);
            }
            entries1.put(key, item);
            priorities.put(key, priority);
            currentSize += item.getTimestamp();
            return true;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public void cacheBitmap(PreviewKey key, Bitmap original, int priority) {
        // The check uses the source bitmap's allocation size, while put checks again with the size
        // reported by the copy's wrapper.
        if (!canMakeRoom(key, original.getAllocationByteCount(), priority)) {
            return;
        }
        try {
            Bitmap copy = original.copy(Bitmap.Config.ARGB_8888, false);
            if (copy != null) {
                GpuPreview preview = new GpuPreview(copy);
                // A preview that was rejected is closed here, because the cache only takes
                // ownership of entries it stores.
                if (!put(key, preview, priority)) {
                    preview.close();
                }
            }
        } catch (OutOfMemoryError ignored) {
            // Running out of memory while copying empties the whole cache, pinned entries
            // included.
            close();
        }
    }

    public void evict(Object key) throws Exception {
        TimedResource item = entries1.get(key);
        // Missing keys and pinned entries are ignored.
        if (item != null && !pinned.contains(item)) {
            entries1.remove(key);
            priorities.remove(key);
            currentSize -= item.getTimestamp();
            item.close();
        }
    }

    // Rethrows checked exceptions from closing entries without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
