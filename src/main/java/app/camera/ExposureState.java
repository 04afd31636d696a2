package app.camera;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

/**
 * What the manual controls panel shows: each override is the session's manual value (null while
 * that control is automatic), each default what the last capture result applied. Shutter times are
 * in seconds, focus is the 0..1 position (0 closest, 1 infinity) and the angle is in degrees.
 */
public final class ExposureState {
    public final Integer isoOverride;
    public final Integer isoDefault;
    public final Double shutterOverride;
    public final Double shutterDefault;
    public final Float focusOverride;
    public final Float focusDefault;
    public final Double angleOverride;

    /** No session: every value is unknown. */
    public ExposureState() {
        this(null, null, null, null, null, null, null);
    }

    public ExposureState(Integer isoOverride, Integer isoDefault, Double shutterOverride, Double shutterDefault,
            Float focusOverride, Float focusDefault, Double angleOverride) {
        this.isoOverride = isoOverride;
        this.isoDefault = isoDefault;
        this.shutterOverride = shutterOverride;
        this.shutterDefault = shutterDefault;
        this.focusOverride = focusOverride;
        this.focusDefault = focusDefault;
        this.angleOverride = angleOverride;
    }

    /** Reads the session's manual values and its last capture result. */
    public ExposureState(BaseCameraSession session) {
        Long exposureNs = session.exposureTime;
        TotalCaptureResult result = session.lastResult;
        Long resultNs = result == null ? null : result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Float diopters = result == null ? null : result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        float minFocus = session.exposureConfig.minFocusDistance;
        this.isoOverride = session.sensitivity;
        this.isoDefault = result == null ? null : result.get(CaptureResult.SENSOR_SENSITIVITY);
        this.shutterOverride = exposureNs == null ? null : exposureNs / 1_000_000_000d;
        this.shutterDefault = resultNs == null ? null : resultNs / 1_000_000_000d;
        this.focusOverride = session.focusDistance;
        // The inverse of the request mapping: diopters = (1 - position) * minimum focus distance.
        this.focusDefault = diopters == null || !(minFocus > 0f)
                ? null : Math.max(0f, Math.min(1f, 1f - diopters / minFocus));
        this.angleOverride = session.shutterAngle;
    }
}
