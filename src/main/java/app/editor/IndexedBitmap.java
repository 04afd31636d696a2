/*
 * Bundles a bitmap with an index and the BackgroundConfig it belongs to, as three final fields.
 */
package app.editor;

import android.graphics.Bitmap;

public final class IndexedBitmap {
    public final int index;
    public final BackgroundConfig source;
    public final Bitmap bitmap;

    public IndexedBitmap(int index, BackgroundConfig source, Bitmap bitmap) {
        this.index = index;
        this.source = source;
        this.bitmap = bitmap;
    }
}
