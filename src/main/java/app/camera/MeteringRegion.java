/*
 * Immutable value pairing a metering rectangle with an ActionType2 anchor and a label.
 */
package app.camera;

import android.graphics.RectF;

public final class MeteringRegion {
    public final RectF bounds;
    public final ActionType2 anchor;
    public final String label;

    public MeteringRegion(RectF rectF, ActionType2 anchor, String label) {
        this.bounds = rectF;
        this.anchor = anchor;
        this.label = label;
    }
}
