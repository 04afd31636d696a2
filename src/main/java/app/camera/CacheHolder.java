package app.camera;

/** A one-slot holder a camera session or picker keeps a shared value in (a lock snapshot, a cache). */
public final class CacheHolder {
    public Object host;
}
