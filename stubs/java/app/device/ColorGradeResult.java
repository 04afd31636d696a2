// Material's AdjustedCornerSize (com.google.android.material.shape, served) under the name that
// app.device.OffsetWrapper wraps a corner size with: the other size plus an adjustment, handed on to it.
package app.device;

import android.graphics.RectF;

import com.google.android.material.shape.AdjustedCornerSize;

public final class ColorGradeResult implements AccessoryKinds {

    public final AdjustedCornerSize size;

    public ColorGradeResult(float adjustment, AccessoryKinds other) {
        this.size = new AdjustedCornerSize(adjustment, other);
    }

    @Override
    public float getCornerSize(RectF bounds) {
        return size.getCornerSize(bounds);
    }
}
