/*
 * Immutable value pairing a RectF bounds with a float corner radius, both set once at
 * construction.
 */
package app.editor;

import android.graphics.RectF;

public final class RoundedRect {
    public final RectF bounds;
    public final float cornerRadius;

    public RoundedRect(RectF rectF, float cornerRadius) {
        this.bounds = rectF;
        this.cornerRadius = cornerRadius;
    }
}
