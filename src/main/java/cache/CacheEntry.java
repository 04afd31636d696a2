package cache;

/**
 * One slot of a cache: a value with its lifetime (TimedCache), plus the flags that owners
 * guard with the entry's monitor (locked: a release is pending; pending: work is queued).
 */
public final class CacheEntry {
    public String value;
    public long ttlMillis;
    public long storedAt;
    public boolean locked;
    public boolean pending;
}
