/*
 * Validated record of one Camera2 RAW frame and its capture metadata. The constructor checks
 * dimensions, strides, crops, levels, gains and exposure values, throwing IOException, or
 * ArithmeticException from the exact arithmetic, on bad input. It then estimates the neutral
 * white-balance temperature and tint from the calibration profile. Finally it hashes the samples
 * and the metadata into two SHA-256 hex strings. toSummary passes the estimate, geometry and
 * sample digest on as decode settings.
 */
package app.camera;

import q2.Diagnostics;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class RawImageData {
    public final float[] blackLevels;
    public final float[] whiteBalanceGains;
    public final int width;
    public final int height;
    public final int rowStride;
    public final int pixelStride;
    public final long timestamp;
    public final short[] samples;
    public final BayerPattern cfaPattern;
    public final RawRect sensorArea;
    public final RawRect postDistortionCrop;
    public final RawRect defaultCrop;
    public final int whiteLevel;
    public final RawCalibrationProfile calibration;
    public final double iso;
    public final double exposureDuration;
    public final double aperture;
    public final boolean flagEnabled;
    public final int postRawBoost;
    public final double baselineExposure;
    public final int orientation;
    public final boolean mirrored;
    public final double neutralTemperature;
    public final double neutralTint;
    public final String digest;
    public final String metadata;

    public RawImageData(
            int width,
            int height,
            int rowStride,
            int pixelStride,
            long timestamp,
            short[] samples,
            BayerPattern cfaPattern,
            RawRect sensorArea,
            RawRect postDistortionCrop,
            RawRect defaultCrop,
            float[] blackLevels,
            int whiteLevel,
            float[] whiteBalanceGains,
            RawCalibrationProfile calibration,
            double iso,
            double exposureDuration,
            double aperture,
            boolean flagEnabled,
            int postRawBoost,
            double baselineExposure,
            int orientation,
            boolean mirrored
    ) throws IOException {
        // Width and height must be even and between 4 and 65535, so 2×2 Bayer tiles fit evenly.
        // For example, 4032×3024 passes and 4031 fails.
        if (width <= 3 || height <= 3 || width > 65535 || height > 65535
                || (width & 1) != 0 || (height & 1) != 0) {
            throw new IOException("Camera2 RAW dimensions must be positive even Bayer dimensions");
        }
        // A row must reach the last sample's start, (width − 1)·pixelStride, plus 2 bytes for that
        // 16-bit sample. For example, width 4032 with pixelStride 2 needs rowStride ≥ 8064.
        // Overflow throws ArithmeticException.
        if (pixelStride < 2 || rowStride < Math.addExact(Math.multiplyExact(width - 1, pixelStride), 2)) {
            throw new IOException("Camera2 RAW strides do not cover every 16-bit sample");
        }
        if (timestamp <= 0) {
            throw new IOException("Camera2 RAW timestamp is invalid");
        }
        // samples holds exactly one value per pixel, with no stride padding. If width×height
        // overflows, ArithmeticException is thrown.
        if (samples.length != Math.multiplyExact(width, height)) {
            throw new IOException("Camera2 RAW logical sample copy has the wrong size");
        }
        // All three rectangles must lie inside the frame, and both crops must also lie inside
        // sensorArea.
        sensorArea.checkWithin(width, height);
        postDistortionCrop.checkWithin(width, height);
        defaultCrop.checkWithin(width, height);
        if (!sensorArea.contains(postDistortionCrop)) {
            throw new IOException("Camera2 RAW post-distortion crop exceeds the pre-correction array");
        }
        if (!sensorArea.contains(defaultCrop)) {
            throw new IOException("Camera2 RAW DNG default crop exceeds the pre-correction array");
        }
        this.blackLevels = Diagnostics.copyFiniteFloats(blackLevels, "black-level pattern");
        if (whiteLevel <= 0) {
            throw new IOException("Camera2 RAW white level is invalid");
        }
        for (float black : this.blackLevels) {
            // Each black level must be in [0, whiteLevel), and the negated comparison also rejects
            // NaN.
            if (black < 0f || !(black < whiteLevel)) {
                throw new IOException("Camera2 RAW black level must be below white level");
            }
        }
        this.whiteBalanceGains = Diagnostics.copyFiniteFloats(
                whiteBalanceGains,
                "captured white-balance gains"
        );
        for (float gain : this.whiteBalanceGains) {
            // The negated test rejects zero, negative and NaN gains.
            if (!(gain > 0f)) {
                throw new IOException("Camera2 RAW WB gains must be positive");
            }
        }
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.timestamp = timestamp;
        // The array is kept as passed, and the digest below is computed from it, so the caller
        // must not change it afterwards.
        this.samples = samples;
        this.cfaPattern = cfaPattern;
        this.sensorArea = sensorArea;
        this.postDistortionCrop = postDistortionCrop;
        this.defaultCrop = defaultCrop;
        this.whiteLevel = whiteLevel;
        this.calibration = calibration;
        Diagnostics.requirePositive(iso, "Camera2 RAW ISO");
        this.iso = iso;
        Diagnostics.requirePositive(
                exposureDuration,
                "Camera2 RAW exposure duration"
        );
        this.exposureDuration = exposureDuration;
        Diagnostics.requirePositive(aperture, "Camera2 RAW aperture");
        this.aperture = aperture;
        this.flagEnabled = flagEnabled;
        // The boost is in ISO-style units, where 100 means no boost, so smaller values are
        // rejected.
        if (postRawBoost < 100) {
            throw new IOException("Camera2 RAW post-RAW sensitivity boost is invalid");
        }
        this.postRawBoost = postRawBoost;
        Diagnostics.requireFinite(
                baselineExposure,
                "Camera2 RAW initial baseline exposure"
        );
        this.baselineExposure = baselineExposure;
        if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
            throw new IOException("Camera2 RAW output orientation is not a normalized quarter turn");
        }
        this.orientation = orientation;
        this.mirrored = mirrored;

        // The estimator works in CIE 1960 UCS (u/v).
        double guess = 5000.0;
        double[] estimate = null;
        // Starting from 5000 K, each of up to 12 rounds does three things. It weights the two
        // calibration illuminants for the guessed temperature and blends the color and calibration
        // matrices. It inverts their product to map the camera neutral into XYZ. It then finds
        // that point's temperature, which becomes the next guess.
        for (int iteration = 0; iteration < 12; iteration++) {
            double weight = Diagnostics.illuminantWeight(calibration, guess);
            double[] color = Diagnostics.interpolateMatrix(
                    calibration.colorTransform1,
                    calibration.colorTransform2,
                    weight
            );
            double[] calibrationTransform = Diagnostics.interpolateMatrix(
                    calibration.calibrationTransform1,
                    calibration.calibrationTransform2,
                    weight
            );
            double[] forward = Diagnostics.multiplyMatrices(calibrationTransform, color);
            double[] xyzToCamera = Diagnostics.invert3x3(forward);
            double[] neutral = calibration.neutralColorPoint;
            double[] xyz = new double[]{
                    Diagnostics.dotRow(xyzToCamera, 0, neutral),
                    Diagnostics.dotRow(xyzToCamera, 1, neutral),
                    Diagnostics.dotRow(xyzToCamera, 2, neutral)
            };
            double sum = xyz[0] + xyz[1] + xyz[2];
            if (!Double.isFinite(sum) || sum <= 0d) {
                throw new IOException("Camera2 RAW neutral XYZ is invalid");
            }
            double x = xyz[0] / sum;
            double y = xyz[1] / sum;
            // xy becomes u = 2x/(6y − x + 1.5) and v = 3y over the same denominator. For example,
            // x 0.3127, y 0.329 gives u ≈ 0.198 and v ≈ 0.312.
            double denominator = 6d * y + (1.5d - x);
            if (!Double.isFinite(x) || !Double.isFinite(y) || denominator <= 0d) {
                throw new IOException("Camera2 RAW neutral chromaticity is invalid");
            }
            double u = x * 2d / denominator;
            double v = y * 3d / denominator;

            double previousDistance = 0d;
            double previousCos = 0d;
            double previousSin = 0d;
            int upper = -1;
            double distance = 0d;
            double cos = 0d;
            double sin = 0d;
            // Walks the table from row 1 and measures the signed distance of (u, v) from each
            // row's isotherm line, with row[1..2] as its point and row[3] as its slope. The first
            // row where the distance is ≤ 0, or else the last row, brackets the neutral together
            // with the row before it.
            for (int i = 1; i < Diagnostics.temperatureTable.length; i++) {
                double[] row = Diagnostics.temperatureTable[i];
                double norm = Math.sqrt(1d + row[3] * row[3]);
                cos = 1d / norm;
                sin = row[3] / norm;
                distance = -((u - row[1]) * sin) + ((v - row[2]) * cos);
                if (distance <= 0d || i == Diagnostics.temperatureTable.length - 1) {
                    upper = i;
                    break;
                }
                previousDistance = distance;
                previousCos = cos;
                previousSin = sin;
            }
            // upper stays −1 only when the table has fewer than two rows.
            if (upper < 0) {
                throw new IOException("Camera2 RAW neutral temperature is outside DNG bounds");
            }
            // alpha is the lower row's share, −d/(d_prev − d). For example, d_prev 0.01 and d
            // −0.03 give 0.75 toward the lower row. When row 1 already brackets, alpha is 0, and
            // the 1e-12 floor avoids dividing by zero.
            double alpha = upper == 1 ? 0d : Math.max(0d, -distance)
                    / Math.max(previousDistance + Math.max(0d, -distance), 1e-12d);
            double[] lower = Diagnostics.temperatureTable[upper - 1];
            double[] right = Diagnostics.temperatureTable[upper];
            double lowerReciprocal = alpha * lower[0]
                    + (1d - alpha) * right[0];
            if (!(lowerReciprocal > 0d)) {
                throw new IOException("Camera2 RAW neutral temperature is outside DNG bounds");
            }
            double neutralU = u - (alpha * lower[1] + (1d - alpha) * right[1]);
            double neutralV = v - (alpha * lower[2] + (1d - alpha) * right[2]);
            double ci = previousCos * alpha + cos * (1d - alpha);
            double si = previousSin * alpha + sin * (1d - alpha);
            double norm = Math.sqrt(si * si + ci * ci);
            // The blended row[0] is a reciprocal temperature, so 1,000,000 divided by it gives
            // kelvin, clamped to 1666–100000. For example, 200 gives 5000 K.
            double temperature = clamp(1_000_000d / lowerReciprocal, 1666d, 100_000d);
            // Tint projects the neutral's offset from the blended isotherm point onto the
            // normalized isotherm direction, scales it by −3000 and clamps it to ±150.
            double tint = clamp(
                    -3000d * (neutralV * (si / norm) + neutralU * (ci / norm)),
                    -150d,
                    150d
            );
            estimate = new double[]{temperature, tint};
            // The loop has converged when the new temperature is within 0.001 K of the guess.
            // After 12 rounds the last estimate is kept even if it has not converged.
            if (Math.abs(estimate[0] - guess) < 0.001d) {
                break;
            }
            guess = estimate[0];
        }
        if (estimate == null) {
            throw new IOException("Camera2 RAW neutral temperature could not be resolved");
        }
        this.neutralTemperature = estimate[0];
        this.neutralTint = estimate[1];

        final MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("SHA-256 is unavailable", ex);
        }
        // The digest covers a fixed label, the width and height, and every sample as two
        // little-endian bytes. These pass through an 8 KiB buffer that is flushed whenever it
        // fills and once more at the end.
        sha256.update("recipe132-camera2-raw-payload-v1\n".getBytes(StandardCharsets.UTF_8));
        Diagnostics.updateInt(sha256, this.width);
        Diagnostics.updateInt(sha256, this.height);
        byte[] bytes = new byte[8192];
        int offset = 0;
        for (short sample : this.samples) {
            bytes[offset++] = (byte) sample;
            bytes[offset++] = (byte) (sample >>> 8);
            if (offset == bytes.length) {
                sha256.update(bytes, 0, offset);
                offset = 0;
            }
        }
        if (offset > 0) {
            sha256.update(bytes, 0, offset);
        }
        this.digest = Diagnostics.hexEncode(sha256.digest());
        // The metadata hash covers a labeled, newline-separated text of every capture field plus
        // the white-balance estimate, with numbers rendered through the hex helpers. Any change in
        // field order or format changes the hash.
        this.metadata = Diagnostics.sha256Hex(
                "recipe132-camera2-raw-metadata-v5\n"
                        + width + "x" + height + "\n"
                        + rowStride + ":" + pixelStride + "\n"
                        + timestamp + "\n"
                        + cfaPattern.name() + "\n"
                        + sensorArea.toKey() + "\n"
                        + postDistortionCrop.toKey() + "\n"
                        + defaultCrop.toKey() + "\n"
                        + Diagnostics.floatsToHex(this.blackLevels) + "\n"
                        + whiteLevel + "\n"
                        + Diagnostics.floatsToHex(this.whiteBalanceGains) + "\n"
                        + calibration.fingerprint + "\n"
                        + Diagnostics.doubleToHex(this.iso) + ":"
                        + Diagnostics.doubleToHex(this.exposureDuration) + ":"
                        + Diagnostics.doubleToHex(this.aperture) + ":"
                        + (this.flagEnabled ? "1" : "0") + "\n"
                        + this.orientation + ":" + (this.mirrored ? "1" : "0") + "\n"
                        + this.postRawBoost + ":"
                        + Diagnostics.doubleToHex(this.baselineExposure) + "\n"
                        + Diagnostics.doubleToHex(this.neutralTemperature) + ":"
                        + Diagnostics.doubleToHex(this.neutralTint) + "\n"
        );
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public RawDecodeSettings toSummary() {
        // The summary carries the estimated white balance, the baseline exposure, the geometry,
        // the shared recipe fingerprint and the sample digest, but not the metadata hash.
        return new RawDecodeSettings(
                neutralTemperature,
                neutralTint,
                baselineExposure,
                width,
                height,
                orientation,
                mirrored,
                Diagnostics.recipeFingerprint,
                digest
        );
    }
}
