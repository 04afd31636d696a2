/*
 * Builds an immutable snapshot of what one camera2 device supports, then clamps overlay requests
 * to those limits. fromCharacteristics reads the raw characteristics and replaces missing or
 * degenerate values with safe ones: exposure compensation is switched off, zoom is at least 1, and
 * the white balance list is never empty. It also picks default and alternate autofocus modes and
 * checks for reprocessing capabilities. resolveRequest then uses the stored limits and
 * defaultAwbMode to turn a possibly null or out-of-range OverlayState into one the device can
 * honour.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;
import android.util.Rational;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CameraCapabilities3 {
    public final Range exposureRange;
    public final float exposureStep;
    public final float maxZoom;
    public final Rect activeArray;
    public final boolean afRegionsSupported;
    public final boolean aeRegionsSupported;
    public final float minFocusDistance;
    public final List whiteBalanceModes;
    public final int afModeDefault;
    public final int afModeAlternate;
    public final boolean supportsRawCapture;

    public CameraCapabilities3(Range exposureRange, float exposureStep, float maxZoom, Rect activeArray, boolean afRegionsSupported, boolean aeRegionsSupported, float minFocusDistance, ArrayList whiteBalanceModes, int afModeDefault, int afModeAlternate, boolean supportsRawCapture) {
        this.exposureRange = exposureRange;
        this.exposureStep = exposureStep;
        this.maxZoom = maxZoom;
        // The rectangle is copied, so later changes to the caller's Rect do not alter the
        // snapshot.
        this.activeArray = activeArray == null ? null : new Rect(activeArray);
        this.afRegionsSupported = afRegionsSupported;
        this.aeRegionsSupported = aeRegionsSupported;
        this.minFocusDistance = minFocusDistance;
        // This is a read-only view over the caller's list, not a copy, and a null list throws
        // here.
        this.whiteBalanceModes = Collections.unmodifiableList(whiteBalanceModes);
        this.afModeDefault = afModeDefault;
        this.afModeAlternate = afModeAlternate;
        this.supportsRawCapture = supportsRawCapture;
    }

    /**
     * Does a linear scan. A null array counts as "not present", so a missing characteristic reads
     * as unsupported.
     */
    public static boolean containsValue(int[] values, int wanted) {
        if (values == null) return false;
        for (int value : values) {
            if (value == wanted) return true;
        }
        return false;
    }

    public static CameraCapabilities3 fromCharacteristics(CameraCharacteristics characteristics) {
        Range exposureRange = CameraPhotoUtils.getRangeSafely(characteristics, CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Compensation counts only when both keys exist, the step is positive and the range is not
        // a single value. For example, a range of [0, 0] turns the feature off.
        boolean exposureAvailable = exposureRange != null && exposureStep != null && exposureStep.floatValue() > 0f && !exposureRange.getLower().equals(exposureRange.getUpper());
        if (!exposureAvailable) {
            // A [0, 0] range makes resolveRequest clamp every exposure index to 0. The null step
            // becomes 0f in the constructor call below.
            exposureRange = new Range(0, 0);
            exposureStep = null;
        }
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Integer maxAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer maxAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        Float minFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        ArrayList whiteBalanceModes = new ArrayList();
        // Only the eight listed AWB constants get labels. Any other reported mode, such as
        // CONTROL_AWB_MODE_OFF, is dropped.
        if (modes != null) for (int mode : modes) {
            NamedItem option = null;
            switch (mode) {
                case CaptureRequest.CONTROL_AWB_MODE_AUTO: option = new NamedItem(mode, "Auto"); break;
                case CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT: option = new NamedItem(mode, "Tungsten"); break;
                case CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT: option = new NamedItem(mode, "Fluorescent"); break;
                case CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT: option = new NamedItem(mode, "Warm fluorescent"); break;
                case CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT: option = new NamedItem(mode, "Daylight"); break;
                case CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT: option = new NamedItem(mode, "Cloudy"); break;
                case CaptureRequest.CONTROL_AWB_MODE_TWILIGHT: option = new NamedItem(mode, "Twilight"); break;
                case CaptureRequest.CONTROL_AWB_MODE_SHADE: option = new NamedItem(mode, "Shade"); break;
            }
            if (option != null) whiteBalanceModes.add(option);
        }
        // Lists built here always hold at least AUTO, which defaultAwbMode's get(0) fallback
        // depends on.
        if (whiteBalanceModes.isEmpty()) whiteBalanceModes.add(new NamedItem(CaptureRequest.CONTROL_AWB_MODE_AUTO, "Auto"));
        // Default AF prefers continuous-picture, then auto, then off. Alternate AF prefers
        // continuous-video, then auto, then off.
        int defaultAf = containsValue(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE : containsValue(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO) ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_OFF;
        int alternateAf = containsValue(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : containsValue(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO) ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_OFF;
        // True only on API 26 or later and only when private or YUV reprocessing is listed among
        // the capabilities.
        boolean raw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (containsValue(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING) || containsValue(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING));
        // AF regions need an active array, at least one AF region and AUTO focus mode. AE regions
        // need an active array and at least one AE region. Zoom is floored at 1 and minimum focus
        // distance at 0.
        return new CameraCapabilities3(
            exposureRange,
            exposureStep == null ? 0f : exposureStep.floatValue(),
            Math.max(1f, maxZoom == null ? 1f : maxZoom.floatValue()),
            activeArray,
            activeArray != null && maxAf != null && maxAf.intValue() > 0 && containsValue(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO),
            activeArray != null && maxAe != null && maxAe.intValue() > 0,
            Math.max(0f, minFocus == null ? 0f : minFocus.floatValue()),
            whiteBalanceModes,
            defaultAf,
            alternateAf,
            raw
        );
    }


    /**
     * EV is steps times the step size. For example, a step of 1/3 and 3 steps gives 1.0 EV; the
     * result is 0 when compensation is unsupported.
     */
    public final float exposureStepsToEv(int steps) {
        return supportsExposureCompensation() ? (float) steps * this.exposureStep : 0f;
    }

    public final boolean supportsExposureCompensation() {
        return this.exposureStep > 0f && !this.exposureRange.getLower().equals(this.exposureRange.getUpper());
    }

    /**
     * Returns AUTO if it is listed, otherwise the first listed mode. An empty list throws here.
     */
    public final int defaultAwbMode() {
        for (NamedItem option : (List<NamedItem>) this.whiteBalanceModes) {
            if (option.index == CaptureRequest.CONTROL_AWB_MODE_AUTO) return CaptureRequest.CONTROL_AWB_MODE_AUTO;
        }
        return ((NamedItem) this.whiteBalanceModes.get(0)).index;
    }

    public final OverlayState resolveRequest(OverlayState overlayState) {
        // With no request, it starts from exposure index 0, zoom 1, the default AWB mode and no
        // focus point.
        if (overlayState == null) {
            overlayState = new OverlayState(0, 1f, defaultAwbMode(), null, null);
        }
        // Clamps the exposure index into the range. For example, with [-6, 6] a request of 9
        // becomes 6; with the fallback [0, 0] every index becomes 0.
        int index = Math.max(((Integer) this.exposureRange.getLower()).intValue(), Math.min(((Integer) this.exposureRange.getUpper()).intValue(), overlayState.index));
        // Zoom is clamped to [1, maxZoom], and NaN or infinity becomes 1. For example, maxZoom 4
        // and a request of 10 give 4.
        float scale = Float.isFinite(overlayState.scale) ? Math.max(1f, Math.min(this.maxZoom, overlayState.scale)) : 1f;
        int level = overlayState.level;
        int awb = defaultAwbMode();
        // A requested AWB mode is kept only if the device lists it; otherwise the default mode is
        // used.
        for (NamedItem option : (List<NamedItem>) this.whiteBalanceModes) {
            if (option.index == level) {
                awb = level;
                break;
            }
        }
        Float x = overlayState.offsetX;
        Float y = overlayState.offsetY;
        // A coordinate survives only when AF regions are supported and the value is finite; it is
        // then clamped to [0, 1], so 1.3 becomes 1.
        if (this.afRegionsSupported && x != null && Float.isFinite(x.floatValue())) {
            float value = x.floatValue();
            x = !Float.isFinite(value) ? 0f : Math.max(0f, Math.min(1f, value));
        } else {
            x = null;
        }
        if (this.afRegionsSupported && y != null && Float.isFinite(y.floatValue())) {
            float value = y.floatValue();
            y = !Float.isFinite(value) ? 0f : Math.max(0f, Math.min(1f, value));
        } else {
            y = null;
        }
        // A focus point needs both coordinates.
        if (x == null || y == null) {
            x = null;
            y = null;
        }
        // If the AWB mode is unchanged, the existing state keeps its other fields and only the
        // resolved values are replaced.
        if (awb == overlayState.level) {
            return overlayState.withValues(index, scale, awb, x, y);
        }
        // A changed mode gets a fresh state carrying that mode's preset kelvin and name. The value
        // after kelvin is 0.0 only when a kelvin preset exists, and existing text is kept, or a
        // fixed path is used when it is null.
        Double kelvin = CameraMediaUtils.presetKelvin(awb);
        String label = CameraMediaUtils.awbModeName(awb);
        String stubPath = overlayState.text == null ? "camera2_white_balance_mode_normalized" : overlayState.text;
        return new OverlayState(index, scale, awb, overlayState.label, overlayState.minValue, overlayState.maxValue, label, kelvin, kelvin == null ? null : Double.valueOf(0.0), stubPath, x, y);
    }

}
