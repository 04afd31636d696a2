package app.editor;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ThumbnailApplier implements F2.k_2 {
    public final IconToggleButton target;
    public final FilterItem request;

    /**
     * The bitmap is applied only when Intrinsics.areEqual accepts the target's label and the request key.
     */
    @Override
    public final Object a(Object thumbnail) {
        Bitmap bitmap = (Bitmap) thumbnail;
        if (Intrinsics.areEqual(target.label, request.key)) {
            target.iconView.setImageBitmap(bitmap);
        }
        return Unit.INSTANCE;
    }

    public ThumbnailApplier(IconToggleButton target, FilterItem request) {
        this.target = target;
        this.request = request;
    }
}
