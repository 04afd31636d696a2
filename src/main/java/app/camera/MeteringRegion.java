package app.camera;

import android.graphics.RectF;

/**
 * The RectF is stored by reference, so later changes to it show through bounds.
 */
public final class MeteringRegion {
    public final RectF bounds;
    public final Anchor anchor;
    public final String label;

    public MeteringRegion(RectF rectF, Anchor anchor, String label) {
        this.bounds = rectF;
        this.anchor = anchor;
        this.label = label;
    }
}
