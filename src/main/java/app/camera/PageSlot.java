package app.camera;

import android.graphics.Bitmap;

/**
 * One page of the sample sheet: the encoded image, keyed by its output path, and the decode state
 * of the bitmap shown for it.
 */
public final class PageSlot {
    public final byte[] data;
    public final String key;
    /** The label shown on the page's badge (the sample's profile, when the camera has several). */
    public final String title;
    /** The sample's source name: its key in sample_community.json's sampleAuthorIDs. */
    public final String authorKey;
    public Bitmap bitmap;
    public boolean loading;
    public boolean cancelled;
    public boolean failed;
    public boolean reloading;
    public boolean decoding;

    public PageSlot(byte[] data, String title, String source, String key) {
        this.data = data;
        this.title = title;
        this.authorKey = source;
        this.key = key;
    }
}
