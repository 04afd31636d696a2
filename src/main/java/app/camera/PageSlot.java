package app.camera;

import android.graphics.Bitmap;

/**
 * One page of the sample sheet: the encoded image, keyed by its output path, and the decode state
 * of the bitmap shown for it.
 */
public final class PageSlot {
    public final byte[] data;
    public final String key;
    public Bitmap bitmap;
    public boolean loading;
    public boolean cancelled;
    public boolean failed;
    public boolean reloading;
    public boolean decoding;

    public PageSlot(byte[] data, String photoPath, String source, String key) {
        this.data = data;
        this.key = key;
    }
}
