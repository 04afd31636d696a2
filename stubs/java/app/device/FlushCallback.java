// Material's RelativeCornerSize (com.google.android.material.shape, served) under the name that
// app.device.OffsetWrapper passes through: a corner size that is a fraction of the bounds, handed on to it.
package app.device;

import android.graphics.RectF;

import com.google.android.material.shape.RelativeCornerSize;

public final class FlushCallback implements AccessoryKinds {

    public final RelativeCornerSize size;

    public FlushCallback(float percent) {
        this.size = new RelativeCornerSize(percent);
    }

    @Override
    public float getCornerSize(RectF bounds) {
        return size.getCornerSize(bounds);
    }
}
