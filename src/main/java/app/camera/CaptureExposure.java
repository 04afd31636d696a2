/*
 * Turns a Camera2 capture result into exposure readings: ISO, exposure time, aperture, an EV100
 * value, an estimated color temperature and whether the flash fired. fromResult reads the raw
 * keys, converts units, and falls back to a caller-supplied aperture and to a fixed Kelvin value
 * per AWB mode. The constructor then passes every numeric value through sanitize, so each field
 * holds a usable number or null. EMPTY is returned for a null result.
 */
package app.camera;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;

public final class CaptureExposure {

  public static final CaptureExposure EMPTY = new CaptureExposure(null, null, null, null, null, null);

  public final Double evValue;

  public final Double iso;

  public final Double aperture;

  public final Double exposureTime;

  public final Double colorTemperature;

  public final Boolean flashFired;

  public CaptureExposure(
      Double evValue,
      Double iso,
      Double exposureTime,
      Double aperture,
      Double colorTemperature,
      Boolean flashFired) {
    this.evValue = sanitize(evValue, false);
    this.iso = sanitize(iso, true);
    this.exposureTime = sanitize(exposureTime, true);
    this.aperture = sanitize(aperture, true);
    this.colorTemperature = sanitize(colorTemperature, true);
    this.flashFired = flashFired;
  }

  /**
   * Non-finite values always become null; positiveRequired also nulls zero and negatives, and EV
   * is exempt because an EV of zero or below is valid.
   */
  public static Double sanitize(Double value, boolean positiveRequired) {
    if (value == null || !Double.isFinite(value) || (positiveRequired && value <= 0.0d)) {
      return null;
    }
    return value;
  }

  // EV100 from aperture, exposure time in seconds and ISO
  public static Double computeEv(Double iso, Double exposureTime, Double aperture) {
    if (iso == null
        || exposureTime == null
        || aperture == null
        || !Double.isFinite(iso)
        || iso <= 0.0d
        || !Double.isFinite(exposureTime)
        || exposureTime <= 0.0d
        || !Double.isFinite(aperture)
        || aperture <= 0.0d) {
      return null;
    }
    // log2(N²/t) minus log2(ISO/100); for f/2.0, 0.01 s and ISO 400 that is log2(400) ≈ 8.64 minus
    // 2, about 6.64.
    return (Math.log((aperture * aperture) / exposureTime) / Math.log(2.0d))
        - (Math.log(iso / 100.0d) / Math.log(2.0d));
  }

  /**
   * 0, 1 and 2 map to false, 3 and 4 to true, and null or any other value to null, meaning
   * unknown.
   */
  public static Boolean flashFromState(Integer state) {
    if (state == null) return null;
    if (state == 0) return false;
    if (state == 3 || state == 4) return true;
    if (state == 2 || state == 1) return false;
    return null;
  }

  public static CaptureExposure fromResult(CaptureResult result, double aperture) {
    if (result == null) return EMPTY;

    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
    Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
    Float reportedAperture = result.get(CaptureResult.LENS_APERTURE);

    // The lens-reported aperture wins when it is finite and positive; otherwise the caller's value
    // is used, and it is still checked below.
    double finalAperture =
        (reportedAperture != null && Float.isFinite(reportedAperture) && reportedAperture > 0f)
            ? reportedAperture.floatValue()
            : aperture;

    Double finalIso = (iso != null && iso > 0) ? iso.doubleValue() : null;
    // Sensor exposure time arrives in nanoseconds, so 10,000,000 becomes 0.01 s.
    Double finalExposureTime =
        (exposureTime != null && exposureTime > 0L) ? exposureTime.longValue() / 1_000_000_000.0d : null;
    Double finalAperture2 =
        (Double.isFinite(finalAperture) && finalAperture > 0.0d) ? finalAperture : null;

    Double evValue = computeEv(finalIso, finalExposureTime, finalAperture2);

    Double colorTemperature = null;
    RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
    if (gains != null
        && Float.isFinite(gains.getRed())
        && gains.getRed() > 0f
        && Float.isFinite(gains.getBlue())
        && gains.getBlue() > 0f) {
      // The red-to-blue gain ratio is raised to 0.8, scaled by 5200 and clamped to 2500–10000 K; a
      // ratio of 1 gives 5200 and a ratio of 2 gives about 9053.
      double ratio = gains.getRed() / gains.getBlue();
      colorTemperature = Math.max(2500.0d, Math.min(10000.0d, Math.pow(ratio, 0.8d) * 5200.0d));
    } else {
      // Without usable gains, AWB modes 2 to 8 each map to a fixed temperature, and any other mode
      // leaves it null.
      Integer awbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
      if (awbMode != null) {
        switch (awbMode) {
          case 2:
            colorTemperature = 2850.0;
            break;
          case 3:
            colorTemperature = 4200.0;
            break;
          case 4:
            colorTemperature = 3500.0;
            break;
          case 5:
            colorTemperature = 5500.0;
            break;
          case 6:
            colorTemperature = 6500.0;
            break;
          case 7:
            colorTemperature = 10000.0;
            break;
          case 8:
            colorTemperature = 7500.0;
            break;
          default:
            break;
        }
      }
    }

    return new CaptureExposure(
        evValue,
        finalIso,
        finalExposureTime,
        finalAperture2,
        colorTemperature,
        flashFromState(result.get(CaptureResult.FLASH_STATE)));
  }
}
