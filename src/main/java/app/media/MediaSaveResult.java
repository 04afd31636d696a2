package app.media;

/** A saved media file as a prompt tracks it: whether it counts, who saved it and where it went. */
public final class MediaSaveResult {
    public final boolean enabled;
    public final Object owner;
    public final String path;

    public MediaSaveResult(boolean enabled, Object owner, String path) {
        this.enabled = enabled;
        this.owner = owner;
        this.path = path;
    }
}
