package app.editor;

import android.graphics.Bitmap;

public final class ThumbnailApplier implements F2.k_2 {
    public final IconToggleButton target;
    public final FilterItem request;

    /**
     * The bitmap is applied only when G2.d_2.a accepts the target's label and the request key.
     */
    @Override
    public final Object a(Object thumbnail) {
        Bitmap bitmap = (Bitmap) thumbnail;
        if (G2.d_2.a(target.label, request.key)) {
            target.iconView.setImageBitmap(bitmap);
        }
        return z2.d_2.c;
    }

    public ThumbnailApplier(IconToggleButton target, FilterItem request) {
        this.target = target;
        this.request = request;
    }
}
