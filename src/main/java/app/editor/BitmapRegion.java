/*
 * Pairs a bitmap with optional bounds; a non-null RectF is copied, so later changes to the
 * caller's rectangle don't reach it.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.RectF;

public final class BitmapRegion {
    public final Bitmap bitmap;
    public final RectF bounds;

    public BitmapRegion(Bitmap bitmap, RectF rectF) {
        this.bitmap = bitmap;
        this.bounds = rectF == null ? null : new RectF(rectF);
    }
}
