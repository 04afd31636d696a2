/*
 * Keeps string values in one shared static map, each with a fixed one-day lifetime. Expiry is
 * checked lazily on read, which removes stale entries.
 */
package cache;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TimedCache {
  public static final ConcurrentHashMap cache = new ConcurrentHashMap();

  public static String getCached(String key) {
    CacheEntry entry;
    if (cache == null || (entry = (CacheEntry) cache.get(key)) == null) {
      return null;
    }
    // Expired or empty entries are dropped.
    if (System.currentTimeMillis() - entry.storedAt >= entry.ttlMillis || entry.value == null) {
      cache.remove(key);
      return null;
    }
    return entry.value;
  }

  public static void putCached(String key, String value) {
    if (value == null) {
      // Null is stored as "", so a later read returns "" rather than null until expiry.
      value = "";
    }
    CacheEntry entry = (CacheEntry) cache.get(key);
    if (entry == null) {
      entry = new CacheEntry();
    }
    entry.value = value;
    // Each put restarts the 86400000 ms lifetime. Stored at t, a read at exactly t+86400000
    // already misses because the check uses >=.
    entry.ttlMillis = 86400000L;
    entry.storedAt = System.currentTimeMillis();
    cache.put(key, entry);
  }
}
