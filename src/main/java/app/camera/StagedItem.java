/*
 * Owns a staged bitmap along with its URI and optional metadata; close recycles the bitmap once,
 * and later calls do nothing.
 */
package app.camera;

import android.graphics.Bitmap;
import android.net.Uri;

public final class StagedItem implements AutoCloseable {
    public final Bitmap bitmap;
    public final MediaType metadata;
    public final Uri uri;

    public StagedItem(Uri uri, MediaType metadata, Bitmap bitmap) {
        // metadata is not checked and may be null.
        if (uri == null || bitmap == null) {
            throw new IllegalArgumentException("A staged 2-in-1 item is incomplete");
        }
        this.uri = uri;
        this.metadata = metadata;
        this.bitmap = bitmap;
    }

    @Override
    public final void close() {
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }
}
