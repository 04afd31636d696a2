/*
 * Works out manual-control support from Camera2 characteristics and answers per-control queries
 * from that result. fromCharacteristics turns the manual-sensor capability and the ISO and
 * exposure ranges into one manual-exposure flag. It turns the minimum focus distance and the AF
 * modes into a manual-focus flag. supportsControl then maps control names onto those two flags,
 * plus a shutter-angle flag the caller supplies.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

public final class CameraCapabilities {

    /**
     * Stands for a camera with no manual exposure and no manual focus, with every range zeroed.
     */
    public static final CameraCapabilities EMPTY =
        new CameraCapabilities(false, 0, 0, 0L, 0L, false, 0f);

    public final boolean supported;

    public final int minIso;
    public final int maxIso;
    public final long minExposureNs;
    public final long maxExposureNs;

    public final boolean hasFocus;
    public final float minFocusDistance;

    public CameraCapabilities(
        boolean supported,
        int minIso,
        int maxIso,
        long minExposureNs,
        long maxExposureNs,
        boolean hasFocus,
        float minFocusDistance
    ) {
        this.supported = supported;
        this.minIso = minIso;
        this.maxIso = maxIso;
        this.minExposureNs = minExposureNs;
        this.maxExposureNs = maxExposureNs;
        this.hasFocus = hasFocus;
        this.minFocusDistance = minFocusDistance;
    }

    public static CameraCapabilities fromCharacteristics(
        CameraCharacteristics characteristics
    ) {
        int[] capabilities = characteristics.get(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
        );
        Range<Integer> isoRange = CameraPhotoUtils.getRangeSafely(
            characteristics,
            CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE
        );
        Range<Long> exposureRange = CameraPhotoUtils.getRangeSafely(
            characteristics,
            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE
        );
        boolean manualSensor = BaseCameraSession.contains(
            capabilities,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
        );
        // Manual exposure needs the MANUAL_SENSOR capability and two non-empty ranges whose upper
        // bound is strictly above the lower one, so an ISO range of 100..100 counts as
        // unsupported.
        boolean supported = manualSensor
            && isoRange != null
            && exposureRange != null
            && isoRange.getUpper() > isoRange.getLower()
            && exposureRange.getUpper() > exposureRange.getLower();

        Float minimumFocus = characteristics.get(
            CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE
        );
        int[] afModes = characteristics.get(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES
        );
        // A minimum focus distance of 0 or less means no manual focus, and so does a device whose
        // AF modes lack OFF.
        boolean hasFocus = minimumFocus != null
            && minimumFocus > 0f
            && BaseCameraSession.contains(
                afModes,
                CameraCharacteristics.CONTROL_AF_MODE_OFF
            );

        // Ranges are filled in only when supported, so callers see zeros instead of partial
        // values, and a null range is never unboxed.
        return new CameraCapabilities(
            supported,
            supported ? isoRange.getLower() : 0,
            supported ? isoRange.getUpper() : 0,
            supported ? exposureRange.getLower() : 0L,
            supported ? exposureRange.getUpper() : 0L,
            hasFocus,
            hasFocus ? minimumFocus : 0f
        );
    }

    public boolean supportsControl(
        String control,
        boolean shutterAngleAvailable
    ) {
        if ("iso".equals(control) || "shutter".equals(control)) {
            return supported;
        }
        if ("manual_focus".equals(control)) {
            return hasFocus;
        }
        // Shutter angle needs both the caller's availability flag and manual exposure support.
        if ("shutter_angle".equals(control)) {
            return shutterAngleAvailable
                && supported;
        }
        // White balance and timecode are reported as available whatever the sensor flags are; any
        // unknown name returns false.
        return "white_balance".equals(control)
            || "timecode".equals(control);
    }
}
