package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import java.util.function.Supplier;

/**
 * A {@link Supplier} backed by a {@link CameraCharacteristics} object,
 * returning the available auto-exposure target FPS ranges.
 */
public final class FpsRangeSupplier implements Supplier<Range<Integer>[]> {

    public final CameraCharacteristics characteristics;

    public FpsRangeSupplier(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    @Override
    public Range<Integer>[] get() {
        // Returns whatever the characteristics hold for this key, so the array is null when the
        // device does not report it.
        return characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    }
}
