/*
 * Holder with final fields pairing a layer index, its BackgroundConfig source and a Bitmap.
 */
package app.editor;

import android.graphics.Bitmap;

public final class LayerPreview {
    public final int index;
    public final BackgroundConfig source;
    public final Bitmap bitmap;

    public LayerPreview(int index, BackgroundConfig source, Bitmap bitmap) {
        this.index = index;
        this.source = source;
        this.bitmap = bitmap;
    }
}
