package app.sync;

/**
 * The request that may still publish into a view. Readers and writers hold the object's monitor;
 * token 0 never matches, and cancelled marks the token as used up or withdrawn.
 */
public final class ViewLock {
    public long token;
    public boolean cancelled;

    public ViewLock(long token) {
        this.token = token;
    }
}
