package cache;

/**
 * A cached answer together with the version of its source. It is valid once a version has been
 * recorded for it; kind tells which answer it caches.
 */
public final class ResultCache {
    public final int kind;
    public Object result;
    public Object version;

    public ResultCache(int kind, Object result) {
        this.kind = kind;
        this.result = result;
    }

    public boolean isValid() {
        return version != null;
    }
}
