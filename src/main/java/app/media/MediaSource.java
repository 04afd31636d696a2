package app.media;

/** The container of a video file: its MIME type and the file extension that goes with it. */
public final class MediaSource {
    public final String mimeType;
    public final String extension;

    // The third argument is 1 at every call site and carries nothing.
    public MediaSource(String mimeType, String extension, int unused) {
        this.mimeType = mimeType;
        this.extension = extension;
    }
}
