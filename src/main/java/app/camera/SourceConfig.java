/*
 * fromCapture turns one Camera2 RAW_SENSOR frame, its CameraCharacteristics and its CaptureResult
 * into a RawImageData. It copies the 16-bit samples into a dense width × height array and reads
 * the CFA, the sensor areas, the black and white levels, the white-balance gains, the one- or
 * two-illuminant calibration and the exposure metadata. It throws IOException when anything the
 * develop cannot do without is absent. matrix flattens each 3×3 ColorSpaceTransform into nine
 * row-major doubles for the calibration profile, or gives null when the key is absent.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.util.Rational;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The input of a reference RAW develop: one Camera2 RAW_SENSOR frame copied into a validated
 * RawImageData together with the sensor's calibration and the capture's metadata.
 */
public final class SourceConfig {
    public final RawImageData source;

    public SourceConfig(RawImageData source) {
        this.source = source;
    }

    /**
     * Copies a RAW_SENSOR image (16-bit samples) and reads its calibration from the camera's
     * characteristics and its white balance, black/white levels, exposure and flash from the
     * capture result. The image may be closed once this returns.
     */
    public static SourceConfig fromCapture(Image image, CameraCharacteristics characteristics,
                                           CaptureResult result, int orientation, boolean mirrored)
            throws IOException {
        // Missing inputs fail as IOException, like every other gap below, so callers handle a
        // single exception type.
        if (image == null || characteristics == null || result == null) {
            throw new IOException("Camera2 RAW frame, characteristics or result is missing");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Only the first plane is read, since RAW_SENSOR delivers all samples in one plane.
        Image.Plane plane = image.getPlanes()[0];
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // duplicate() shares the bytes but has its own byte order, so setting little-endian here
        // leaves the Image's buffer untouched.
        ByteBuffer buffer = plane.getBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Row padding is dropped, so samples are dense with index y * width + x.
        short[] samples = new short[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The source stride is honoured: with rowStride 8000 and pixelStride 2, pixel (3,
                // 2) sits at byte 16006.
                int offset = y * rowStride + x * pixelStride;
                // A sample needs two bytes, so a plane ending before offset + 2 is rejected rather
                // than read past its limit.
                if (offset + 2 > buffer.limit()) {
                    throw new IOException("Camera2 RAW plane is truncated");
                }
                samples[y * width + x] = buffer.getShort(offset);
            }
        }
        Integer arrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        // The code indexes BayerPattern's constants, so a value outside their range is rejected.
        if (arrangement == null || arrangement < 0 || arrangement >= BayerPattern.values().length) {
            throw new IOException("Camera2 RAW CFA is missing");
        }
        Rect preCorrection = characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Without a pre-correction area the whole frame is used; without an active area the
        // pre-correction area stands in.
        if (preCorrection == null) preCorrection = new Rect(0, 0, width, height);
        if (active == null) active = preCorrection;
        RawRect sensorArea = new RawRect(preCorrection.left, preCorrection.top, preCorrection.right, preCorrection.bottom, 1);
        RawRect activeArea = new RawRect(active.left, active.top, active.right, active.bottom, 1);

        // The per-frame dynamic black level is preferred over the sensor's static pattern.
        float[] blackLevels = result.get(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL);
        if (blackLevels == null) {
            android.hardware.camera2.params.BlackLevelPattern pattern =
                    characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
            if (pattern == null) throw new IOException("Camera2 RAW black level is missing");
            blackLevels = new float[4];
            // The four entries follow the 2×2 pattern row by row: i = 0..3 gives (column, row)
            // (0,0), (1,0), (0,1), (1,1).
            for (int i = 0; i < 4; i++) blackLevels[i] = pattern.getOffsetForIndex(i % 2, i / 2);
        }
        Integer whiteLevel = result.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
        // The dynamic white level is preferred, and the sensor's static one is the fallback.
        if (whiteLevel == null) whiteLevel = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        if (whiteLevel == null) throw new IOException("Camera2 RAW white level is missing");
        RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        if (gains == null) throw new IOException("Camera2 RAW white-balance gains are missing");
        // Gains are kept in the order red, even green, odd green, blue.
        float[] whiteBalanceGains = new float[]{gains.getRed(), gains.getGreenEven(),
                gains.getGreenOdd(), gains.getBlue()};

        Integer illuminant1 = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
        Byte illuminant2 = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);
        double[] calibration2 = matrix(characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2));
        double[] color2 = matrix(characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2));
        double[] forward2 = matrix(characteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2));
        // The second illuminant is used only with a positive code and all three of its matrices;
        // otherwise all four of its fields are null, never a partial set.
        boolean second = illuminant2 != null && illuminant2 > 0 && calibration2 != null && color2 != null && forward2 != null;
        Rational[] neutral = result.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
        // A missing first illuminant is passed as 0 and a missing neutral point as null.
        RawCalibrationProfile profile = new RawCalibrationProfile(
                matrix(result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)),
                neutral == null ? null : new double[]{neutral[0].doubleValue(), neutral[1].doubleValue(), neutral[2].doubleValue()},
                illuminant1 == null ? 0 : illuminant1,
                matrix(characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1)),
                matrix(characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1)),
                matrix(characteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1)),
                second ? Integer.valueOf(illuminant2) : null,
                second ? calibration2 : null, second ? color2 : null, second ? forward2 : null);

        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposureNanos = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Float aperture = result.get(CaptureResult.LENS_APERTURE);
        Integer flashState = result.get(CaptureResult.FLASH_STATE);
        Integer boost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
        // A missing boost counts as 100, no boost; 200 gives log2(2) = 1 stop of baseline exposure
        // and 100 gives 0.
        int postRawBoost = boost == null ? 100 : boost;
        // Camera2 has no DNG baseline exposure; the post-RAW boost stands in for it, in stops.
        double baselineExposure = Math.log(postRawBoost / 100.0) / Math.log(2.0);
        // The image timestamp wins when positive, then the result's sensor timestamp, else 0.
        long timestamp = image.getTimestamp() > 0 ? image.getTimestamp()
                : result.get(CaptureResult.SENSOR_TIMESTAMP) == null ? 0L : result.get(CaptureResult.SENSOR_TIMESTAMP);
        // Nanoseconds become seconds (10_000_000 ns gives 0.01 s), and orientation is wrapped into
        // 0..359, so -90 becomes 270 and 450 becomes 90.
        RawImageData data = new RawImageData(width, height, rowStride, pixelStride, timestamp, samples,
                BayerPattern.values()[arrangement], sensorArea, activeArea, activeArea,
                blackLevels, whiteLevel, whiteBalanceGains, profile,
                iso == null ? 0 : iso,
                exposureNanos == null ? 0 : exposureNanos / 1_000_000_000.0,
                aperture == null ? 0 : aperture,
                flashState != null && flashState == CaptureResult.FLASH_STATE_FIRED,
                postRawBoost, baselineExposure, (orientation % 360 + 360) % 360, mirrored);
        return new SourceConfig(data);
    }

    /**
     * Returning null for an absent transform lets callers treat that matrix as missing, as the
     * second-illuminant check does.
     */
    private static double[] matrix(ColorSpaceTransform transform) {
        if (transform == null) {
            return null;
        }
        double[] values = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // getElement takes (column, row), and the value is stored at row * 3 + column,
                // giving row-major order.
                values[row * 3 + column] = transform.getElement(column, row).doubleValue();
            }
        }
        return values;
    }
}
