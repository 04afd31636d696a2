package common;

/**
 * Answer to a prepared recipe admission: cacheable is true when the recipe was kept in the cache,
 * false when it was too large and is only used once.
 */
public final class AuthReply {
    public final boolean cacheable;

    public AuthReply(boolean cacheable) {
        this.cacheable = cacheable;
    }
}
