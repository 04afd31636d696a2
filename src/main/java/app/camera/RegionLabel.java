/*
 * Immutable record that ties an index and a rect to a text label and the CameraModel used as its
 * style.
 */
package app.camera;

import android.graphics.RectF;

public final class RegionLabel {
    public final int index;
    public final RectF bounds;
    public final String label;
    public final CameraModel style;

    public RegionLabel(int index, RectF bounds, String label, CameraModel style) {
        this.index = index;
        this.bounds = bounds;
        this.label = label;
        this.style = style;
    }
}
