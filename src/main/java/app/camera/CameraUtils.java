package app.camera;

import android.util.Range;

public final class CameraUtils {

    private CameraUtils() {
    }

    /**
     * The exposure compensation range in steps: columns is the lowest step, rows the highest and
     * scale the EV per step. It is visible only when the camera supports compensation.
     */
    public static EvRange exposureRange(CameraCapabilities3 capabilities) {
        Range range = capabilities.exposureRange;
        int lower = ((Number) range.getLower()).intValue();
        int upper = ((Number) range.getUpper()).intValue();
        return new EvRange(capabilities.exposureStep, lower, upper, capabilities.supportsExposureCompensation());
    }
}
