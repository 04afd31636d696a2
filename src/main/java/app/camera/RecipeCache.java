/*
 * Tracks byte sizes of at most two prepared photo recipes under a byte limit through two steps:
 * reserve evicts idle entries to make room for an 8 MiB arrival and hands out one BufferConfig,
 * then admit consumes it and records the entry. Entries with a nonzero count are skipped by
 * findEvictable and make evictKeys throw. reserve, admit, unpinnedKeys and snapshot are
 * synchronized on the cache.
 */
package app.camera;

import common.AuthReply;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecipeCache {
    public final int maxEntries;
    public final long maxBytes;
    /**
     * The third argument true selects access order, so iteration visits the least recently used
     * keys first, which findEvictable relies on.
     */
    public final LinkedHashMap entries = new LinkedHashMap(4, 0.75f, true);
    public long currentBytes;
    public long rejectedBytes;
    public BufferConfig reservation;

    public RecipeCache(long maxBytes) {
        this.maxEntries = 2;
        if (maxBytes <= 0) throw new IllegalArgumentException("Invalid prepared photo recipe cache bounds");
        this.maxBytes = maxBytes;
    }

    public final synchronized AuthReply admit(BufferConfig r, String key, long size) {
        checkReservation(r);
        if (key == null || key.length() == 0L || size < 0L) {
            throw new IllegalArgumentException("Invalid prepared photo recipe admission");
        }
        if (size > r.maxBytes) {
            throw new IllegalStateException("Prepared photo recipe exceeded its admission reservation");
        }
        // The reservation is consumed before the size limit is checked, so an oversized recipe
        // still uses it up; argument errors above leave it active.
        r.enabled = false;
        reservation = null;
        if (size > maxBytes) {
            // A nonzero rejectedBytes makes every later reserve call return null; nothing in this
            // class sets it back to zero.
            rejectedBytes = size;
            return new AuthReply(false);
        }
        if (entries.size() >= maxEntries) {
            throw new IllegalStateException("Prepared photo recipe entry bound was exceeded");
        }
        entries.put(key, new TimedCount(size));
        currentBytes += size;
        return new AuthReply(true);
    }

    public final void checkReservation(BufferConfig r) {
        if (r != reservation || !r.enabled) {
            throw new IllegalStateException("Prepared photo recipe reservation is not active");
        }
    }

    // Picks unpinned entries in access order until the incoming size fits; null if it cannot.
    public final ArrayList findEvictable(long incomingBytes) {
        long total = currentBytes;
        LinkedHashMap entries = this.entries;
        int count = entries.size();
        long maxBytes = this.maxBytes;
        boolean stopIfEmpty = incomingBytes > maxBytes;
        ArrayList evict = new ArrayList();
        for (Object entry : entries.entrySet()) {
            Map.Entry e = (Map.Entry) entry;

            // An arrival larger than the whole limit needs the cache emptied; otherwise stop once
            // fewer than maxEntries remain and total plus arrival fits. Example: limit 16 MiB,
            // idle entries of 4 and 6 MiB, arrival 8 MiB: count 2 forces evicting the first, then
            // count 1 and 6 ≤ 8 stops.
            if (stopIfEmpty ? (count == 0)
                    : (count < maxEntries && total <= maxBytes - incomingBytes)) {
                break;
            }
            TimedCount tc = (TimedCount) e.getValue();
            if (tc.count != 0) continue;
            evict.add(e.getKey());
            count--;
            total -= tc.startTimeMillis;
        }
        return stopIfEmpty ? (count == 0 ? evict : null)
                : (count < maxEntries && total <= maxBytes - incomingBytes ? evict : null);
    }

    public final void evictKeys(ArrayList keys) {

        int i = 0, n = keys.size();
        while (i < n) {
            String key = (String) keys.get(i);
            i++;
            TimedCount tc = (TimedCount) entries.remove(key);
            if (tc == null || tc.count != 0) {
                throw new IllegalStateException("Prepared photo recipe eviction state diverged");
            }
            currentBytes -= tc.startTimeMillis;
        }
    }

    public final synchronized BufferConfig reserve() {
        if (reservation != null || rejectedBytes != 0L) {
            return null;
        }
        // 8388608 bytes is 8 MiB; victims are removed before the reservation exists, and a null
        // result leaves the cache untouched.
        ArrayList victims = findEvictable(8388608L);
        if (victims == null) return null;
        evictKeys(victims);
        BufferConfig r = new BufferConfig(new ArrayList(victims));
        reservation = r;
        return r;
    }

    /**
     * Removes, not just lists, every zero-count entry, and returns their keys read-only.
     */
    public final synchronized List unpinnedKeys() {
        ArrayList keys = new ArrayList();
        for (Object entry : entries.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (((TimedCount) e.getValue()).count == 0) keys.add(e.getKey());
        }
        evictKeys(keys);
        return Collections.unmodifiableList(keys);
    }

    public final synchronized CacheSnapshot snapshot() {
        BufferConfig r = reservation;
        return new CacheSnapshot(
                entries.size(),
                currentBytes,
                r == null ? 0L : r.maxBytes,
                rejectedBytes);
    }
}
