/*
 * Static helpers for developing Camera2 RAW16 data into 8-bit ARGB: checking settings and
 * calibration input, 3x3 colour-matrix algebra, white-balance gains from a target temperature and
 * tint, reading sample planes, per-pixel demosaicing, row-parallel execution and sRGB encoding.
 * Class initialisation builds three pieces of shared read-only state: the recipe fingerprint, the
 * optional row executor and the table of sRGB code thresholds that encodeSrgb searches.
 * calibrationMatrix, wbGains and exposureMultiplier produce the matrix, gains and scale that
 * interpolatePixel applies to each site after sampleNormalized and averageNeighbors have read the
 * mosaic. Validation failures surface as IOException with a descriptive label.
 */
package q2;

import app.camera.CameraMediaUtils;
import app.camera.DaemonThreadFactory;
import app.camera.IoConsumer;
import app.camera.ProcessingMode;
import app.camera.RawCalibrationProfile;
import app.camera.RawImageData;
import app.camera.RawBitmapProvider;
import app.camera.RawRect;
import app.camera.StudioExportTask;
import app.camera.core.WorkflowHolder;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Diagnostics {
    /**
     * Lowercase SHA-256 hex of a fixed recipe text, computed once in the static initialiser, so it
     * changes only when that text changes.
     */
    public static final String recipeFingerprint;
    // Converts PCS XYZ into the linear output RGB space.
    public static final double[] xyzMatrix = {
            3.13385605, -1.61686649, -0.49061479,
            -0.97876825, 1.91614137, 0.03345407,
            0.07194529, -0.22899137, 1.40524268
    };
    // Isotemperature lines: mired, u, v, slope.
    public static final double[][] temperatureTable = {{0.0, 0.18006, 0.26352, -0.24341}, {10.0, 0.18066, 0.26589, -0.25479}, {20.0, 0.18133, 0.26846, -0.26876}, {30.0, 0.18208, 0.27119, -0.28539}, {40.0, 0.18293, 0.27407, -0.30470}, {50.0, 0.18388, 0.27709, -0.32675}, {60.0, 0.18494, 0.28021, -0.35156}, {70.0, 0.18611, 0.28342, -0.37915}, {80.0, 0.18740, 0.28668, -0.40955}, {90.0, 0.18880, 0.28997, -0.44278}, {100.0, 0.19032, 0.29326, -0.47888}, {125.0, 0.19462, 0.30141, -0.58204}, {150.0, 0.19962, 0.30921, -0.70471}, {175.0, 0.20525, 0.31647, -0.84901}, {200.0, 0.21142, 0.32312, -1.01820}, {225.0, 0.21807, 0.32909, -1.21680}, {250.0, 0.22511, 0.33439, -1.45120}, {275.0, 0.23247, 0.33904, -1.72980}, {300.0, 0.24010, 0.34308, -2.06370}, {325.0, 0.24792, 0.34655, -2.46810}, {350.0, 0.25591, 0.34951, -2.96410}, {375.0, 0.26400, 0.35200, -3.58140}, {400.0, 0.27218, 0.35407, -4.36330}, {425.0, 0.28039, 0.35577, -5.37620}, {450.0, 0.28863, 0.35714, -6.72620}, {475.0, 0.29685, 0.35823, -8.59550}, {500.0, 0.30505, 0.35907, -11.32400}, {525.0, 0.31320, 0.35968, -15.62800}, {550.0, 0.32129, 0.36011, -23.32500}, {575.0, 0.32931, 0.36038, -40.77000}, {600.0, 0.33724, 0.36051, -116.45000}
    };
    /**
     * Processors minus two, clamped to 1..6: eight processors give 6, four give 2, and two or
     * fewer give 1.
     */
    public static final int threadCount = Math.max(1, Math.min(6,
            Runtime.getRuntime().availableProcessors() - 2));
    public static final AtomicInteger activeTasks = new AtomicInteger();
    /**
     * Null when threadCount is 1, which makes processRows run every row on the calling thread.
     */
    public static final ThreadPoolExecutor rowExecutor;
    /**
     * Entry k holds the smallest linear value in [0, 1] that encodes to 8-bit code k+1; encodeSrgb
     * binary-searches it.
     */
    public static final double[] srgbLinearThresholds;
    /**
     * Offsets are {dx, dy} pairs used by averageNeighbors: the four edge neighbours, the four
     * corners, then the horizontal and vertical pairs.
     */
    public static final int[][] crossNeighbors = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    public static final int[][] diagonalNeighbors = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    public static final int[][] horizontalNeighbors = {{-1, 0}, {1, 0}};
    public static final int[][] verticalNeighbors = {{0, -1}, {0, 1}};

    static {
        // sha256Hex declares IOException, so the failure is wrapped in ExceptionInInitializerError
        // and class loading fails instead of leaving recipeFingerprint unset.
        String fingerprint;
        try {
            fingerprint = sha256Hex(
                    "recipe132-camera2-raw-defaults-v6\n" +
                    "baselineExposure=preserve-camera2-post-raw-sensitivity-boost\n" +
                    "boostAmount=apple-raw-tone-default-1\n" +
                    "boostShadowAmount=apple-raw-tone-default-0.8999999761581421\n" +
                    "contrastAmount=preserve-no-operator\n" +
                    "luminanceNoiseReductionAmount=preserve-no-operator\n" +
                    "lensCorrectionEnabled=preserve-no-operator\n" +
                    "decoderVersion=camera2-raw16-v6\n");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        recipeFingerprint = fingerprint;

        DaemonThreadFactory threadFactory = new DaemonThreadFactory();
        ThreadPoolExecutor executor;
        // With one worker a pool would add only queuing overhead, so rows run inline.
        if (threadCount == 1) {
            executor = null;
        } else {
            executor = new ThreadPoolExecutor(threadCount, threadCount, 15L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), threadFactory);
            // Core threads may also time out, so after 15 idle seconds the pool holds no threads
            // until more work is submitted.
            executor.allowCoreThreadTimeOut(true);
        }
        rowExecutor = executor;

        // Smallest linear value that encodes to each 8-bit sRGB code 1..255.
        double[] thresholds = new double[255];
        // The search runs over raw IEEE-754 bit patterns from 0 to the bits of 1.0; for
        // non-negative doubles, bit order matches numeric order, so bisecting the longs bisects
        // the values.
        long oneBits = Double.doubleToRawLongBits(1.0);
        for (int code = 1; code <= 255; code++) {
            long low = 0L;
            long high = oneBits;
            while (low < high) {
                // Midpoint computed as low + half the gap so the long sum cannot overflow.
                long middle = ((high - low) >>> 1) + low;
                double linear = Math.max(0.0, Math.min(1.0, Double.longBitsToDouble(middle)));
                // The piecewise sRGB transfer function (linear segment below 0.0031308, otherwise
                // a 1/2.4 power), scaled to 0..255 before rounding.
                double encoded = (linear <= 0.0031308
                        ? linear * 12.92
                        : Math.pow(linear, 0.4166666666666667) * 1.055 - 0.055) * 255.0;
                // A non-finite encoding counts as code 0 so the comparison below stays well
                // defined.
                int quantized = !Double.isFinite(encoded)
                        ? 0
                        : Math.max(0, Math.min(255, (int) Math.round(encoded)));
                // Keeps the invariant that every value at or above high encodes to at least code;
                // the loop ends on the smallest such bit pattern.
                if (quantized >= code) {
                    high = middle;
                } else {
                    low = middle + 1L;
                }
            }
            thresholds[code - 1] = Double.longBitsToDouble(low);
        }
        srgbLinearThresholds = thresholds;
    }

    // Inverts a row-major 3x3 matrix.
    public static double[] invert3x3(double[] matrix) throws IOException {
        // Elements are named by position rather than in array order: a5 is element 2 and a3 is
        // element 3, so each product below reads as a cofactor.
        double a1 = matrix[0];
        double a2 = matrix[1];
        double a3 = matrix[3];
        double a4 = matrix[4];
        double a5 = matrix[2];
        double a6 = matrix[5];
        double a7 = matrix[6];
        double a8 = matrix[7];
        double a9 = matrix[8];
        // Cofactor expansion along the first row; the result is rejected when non-finite or when
        // its magnitude is under 1e-12.
        double determinant = a1 * (a4 * a9 - a6 * a8)
                - a2 * (a3 * a9 - a6 * a7)
                + a5 * (a3 * a8 - a4 * a7);
        if (!Double.isFinite(determinant) || Math.abs(determinant) < 1.0e-12) {
            throw new IOException("Camera2 RAW color matrix is singular");
        }
        double scale = 1.0 / determinant;
        // The adjugate (transposed cofactors) times 1/det, returned row-major in a new array; the
        // input is left untouched.
        return new double[]{
                (a4 * a9 - a6 * a8) * scale, (a5 * a8 - a2 * a9) * scale, (a2 * a6 - a5 * a4) * scale,
                (a6 * a7 - a3 * a9) * scale, (a1 * a9 - a5 * a7) * scale, (a5 * a3 - a6 * a1) * scale,
                (a3 * a8 - a4 * a7) * scale, (a7 * a2 - a8 * a1) * scale, (a1 * a4 - a2 * a3) * scale,
        };
    }

    /**
     * A null matrix passes as null only when not required; when required, copyChecked rejects it
     * as the wrong length. Otherwise the caller gets a checked copy of 9 finite values whose
     * determinant is finite and at least 1e-12 in magnitude.
     */
    public static double[] validateMatrix(double[] matrix, String label, boolean required) throws IOException {
        if (matrix == null && !required) {
            return null;
        }
        double[] matrix1 = copyChecked(matrix, 9, label, false);
        double a1 = matrix1[0];
        double a2 = matrix1[1];
        double a3 = matrix1[3];
        double a4 = matrix1[4];
        double a5 = matrix1[2];
        double a6 = matrix1[5];
        double a7 = matrix1[6];
        double a8 = matrix1[7];
        double a9 = matrix1[8];
        double determinant1 = a1 * (a4 * a9 - a6 * a8)
                - a2 * (a3 * a9 - a6 * a7)
                + a5 * (a3 * a8 - a4 * a7);
        if (!Double.isFinite(determinant1) || Math.abs(determinant1) < 1.0e-12) {
            throw new IOException("Camera2 RAW " + label + " is singular");
        }
        return matrix1;
    }

    // Median of five values through a fixed compare-and-swap network.
    public static int median5(int v0, int v1, int v2, int v3, int v4) {
        // Compare-and-swap steps on plain ints, with no arrays and no allocation.
        int tmp;
        if (v0 > v1) {
            tmp = v0;
            v0 = v1;
            v1 = tmp;
        }
        if (v3 > v4) {
            tmp = v3;
            v3 = v4;
            v4 = tmp;
        }
        if (v0 > v2) {
            tmp = v0;
            v0 = v2;
            v2 = tmp;
        }
        if (v1 <= v2) {
            tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
        if (v0 > v3) {
            v3 = v0;
        }
        if (v1 > v3) {
            tmp = v1;
            v1 = v3;
            v3 = tmp;
        }
        if (v2 <= v4) {
            tmp = v2;
            v2 = v4;
            v4 = tmp;
        }
        if (v4 > v1) {
            v1 = v4;
        }
        if (v3 > v2) {
            v3 = v2;
        }
        if (v1 > v3) {
            return v3;
        }
        return v1;
    }

    // Blends two values with a weight in 1/32768 units; 32768 selects the second value.
    public static int blendFixed(int first, int second, int weight) {
        // Weighted sum in long arithmetic so the products cannot overflow int, then rounded
        // division by 32768; for example first 100, second 200, weight 16384 gives (1,638,400 +
        // 3,276,800) / 32768 = 150.
        return (int) roundedDivide((long) first * (32768 - weight) + (long) second * weight, 32768L);
    }

    /**
     * Row-major 3x3 product left × right; the result goes through validateMatrix, so a non-finite
     * or near-singular product throws IOException instead of being returned.
     */
    public static double[] multiplyMatrices(double[] left, double[] right) throws IOException {
        double[] result = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                double sum = 0.0;
                for (int k = 0; k < 3; k++) {
                    sum += left[row * 3 + k] * right[k * 3 + col];
                }
                result[row * 3 + col] = sum;
            }
        }
        return validateMatrix(result, "composed color matrix", true);
    }

    /**
     * Hashes the image digest and metadata, the settings fingerprint and the output size together,
     * so any change to one of them gives a different fingerprint; a non-positive size is rejected
     * first.
     */
    public static String renderFingerprint(RawImageData image, RawBitmapProvider settings,
                                           int width, int height) throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IOException("Reference Camera2 RAW operator fingerprint inputs are incomplete");
        }
        return sha256Hex("recipe132-camera2-raw-render-v6\n"
                + image.digest + "\n"
                + image.metadata + "\n"
                + settings.fingerprint + "\n"
                + width + "x" + height + "\n");
    }

    public static void processRows(int startInclusive, int endExclusive,
                                   IoConsumer body) throws IOException {
        // Checked before any work so an interrupted caller fails even when the range is empty.
        ensureNotCancelled();
        int rows = endExclusive - startInclusive;
        if (rows <= 0) {
            return;
        }
        ExecutorService executor = rowExecutor;
        // Ranges under 64 rows, or no executor, run inline with a cancellation check before each
        // row.
        if (executor == null || rows < 64) {
            for (int y = startInclusive; y < endExclusive; y++) {
                ensureNotCancelled();
                body.accept(y);
            }
            return;
        }

        Thread caller = Thread.currentThread();
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        // Up to four stripes per worker for load balancing. For example 100 rows with threadCount
        // 4 give 16 stripes of ceil(100/16) = 7 rows; stripe 14 covers rows 98..99, and stripe 15
        // would start at 105, so the loop stops after 15 tasks.
        int stripes = Math.min(rows, threadCount * 4);
        ArrayList<Future<?>> futures = new ArrayList<>(stripes);
        int rowsPerStripe = (rows + stripes - 1) / stripes;
        for (int stripe = 0; stripe < stripes; stripe++) {
            int stripeStart = startInclusive + stripe * rowsPerStripe;
            int stripeEnd = Math.min(endExclusive, stripeStart + rowsPerStripe);
            if (stripeStart >= stripeEnd) {
                break;
            }
            // Each task gets the shared cancellation flag, the caller thread and the shared
            // first-failure slot alongside its row range.
            futures.add(executor.submit(new StudioExportTask(
                    stripeStart, stripeEnd, cancelled, caller, body, firstFailure)));
        }

        boolean interrupted = false;
        for (Future<?> future : futures) {
            // Waits for every future, including after a failure, so no stripe is still writing
            // when this method returns or throws.
            for (;;) {
                try {
                    future.get();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    cancelled.set(true);
                } catch (ExecutionException e) {
                    // The worker's own exception is preferred over the ExecutionException wrapper,
                    // and only the first failure seen is kept.
                    Throwable failure = e.getCause() == null ? e : e.getCause();
                    while (!firstFailure.compareAndSet(null, failure) && firstFailure.get() == null) {
                    }
                    cancelled.set(true);
                    break;
                }
            }
        }
        if (interrupted) {
            // Restores the caller's interrupt status, which the InterruptedException cleared,
            // before reporting cancellation.
            caller.interrupt();
            throw new IOException("Reference Camera2 RAW development was cancelled");
        }
        Throwable failure = firstFailure.get();
        // Checked exceptions other than IOException, and any other Throwable, are wrapped;
        // IOException, RuntimeException and Error are rethrown as they are.
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure != null) {
            throw new IOException("Reference Camera2 RAW row processing failed", failure);
        }
    }

    /**
     * Maps a source pixel at (x, y) in a dngW × dngH image to its rotated position, then mirrors
     * horizontally. outputW must already be the rotated width (dngH for 90 and 270). For example
     * dngW 4, dngH 3, orientation 90, (0, 0) maps to (2, 0).
     */
    public static void writeOriented(int[] pixels, int outputW, int x, int y,
                                     int dngW, int dngH, int orientation, boolean mirrored,
                                     int value) {
        int outX;
        int outY;
        switch (orientation) {
            case 0:
                outX = x;
                outY = y;
                break;
            case 90:
                outX = dngH - 1 - y;
                outY = x;
                break;
            case 180:
                outX = dngW - 1 - x;
                outY = dngH - 1 - y;
                break;
            case 270:
                outX = y;
                outY = dngW - 1 - x;
                break;
            default:
                // Only the four right-angle orientations are accepted; any other value is a
                // programming error, not bad input.
                throw new AssertionError(orientation);
        }
        if (mirrored) {
            // Mirroring is applied after rotation and flips across the output width.
            outX = outputW - 1 - outX;
        }
        pixels[outY * outputW + outX] = value;
    }

    /**
     * Signed fixed point with 14 fractional bits: 0.5 becomes 8192 and 1.0 becomes 16384. Values
     * at or beyond the representable limits (-2 and 32767/16384) saturate, and non-finite input
     * gives 0.
     */
    public static short toFixed2_14(double value) {
        if (!Double.isFinite(value)) {
            return 0;
        }
        if (value <= -2.0) {
            return -32768;
        }
        if (value >= 1.99993896484375) {
            return 32767;
        }
        return (short) Math.round(value * 16384.0);
    }

    public static void requireState(WorkflowHolder value, ProcessingMode state,
                                    String label) throws IOException {
        // A missing holder and a holder in the wrong state are both rejected, and the message
        // names the state that was found.
        if (value == null || value.prefs != state) {
            throw new IOException("Reference Camera2 RAW cannot consume required setting "
                    + label + " in state " + (value == null ? "missing" : value.prefs));
        }
    }

    public static double requireNumber(WorkflowHolder value, String label) throws IOException {
        requireState(value, ProcessingMode.SET, label);
        // A numeric setting is stored in editor while context and key stay null; a non-Double
        // editor fails here with ClassCastException.
        Double number = (Double) value.editor;
        if (number == null || value.context != null || value.key != null) {
            throw new IOException("Reference Camera2 RAW " + label + " is not numeric");
        }
        requireFinite(number, "Reference Camera2 RAW " + label);
        return number;
    }

    /**
     * Blends the two calibration sets by illuminantWeight for the given temperature, then composes
     * the output-RGB matrix with forwardMatrix × inverse(calibrationTransform) into a
     * camera-to-linear-output-RGB matrix. Each product is re-validated, so a singular step throws
     * IOException.
     */
    public static double[] calibrationMatrix(RawCalibrationProfile calibration,
                                             double temperature) throws IOException {
        if (calibration == null) {
            throw new IOException("Camera2 RAW calibration is missing");
        }
        double weight = illuminantWeight(calibration, temperature);
        double[] forwardMatrix = interpolateMatrix(
                calibration.forwardMatrix1, calibration.forwardMatrix2, weight);
        double[] calibrationTransform = interpolateMatrix(
                calibration.calibrationTransform1, calibration.calibrationTransform2, weight);
        double[] cameraToPcs1950Inverse = invert3x3(calibrationTransform);
        double[] cameraToXyz = multiplyMatrices(forwardMatrix, cameraToPcs1950Inverse);
        return multiplyMatrices(Diagnostics.xyzMatrix, cameraToXyz);
    }

    public static double[] wbGains(RawImageData image, RawBitmapProvider settings) throws IOException {
        double neutralTemperature = settings.neutralTemperature;
        requireRange(neutralTemperature, 1666.0, 100000.0, "RAW neutral temperature");
        double neutralTint = settings.neutralTint;
        requireRange(neutralTint, -150.0, 150.0, "RAW neutral tint");
        // Works in mireds (1e6 / kelvin) because the isotemperature table is indexed by mired;
        // 5000 K gives 200.
        double targetMireds = 1_000_000.0 / neutralTemperature;
        double[] first = null;
        double[] second = null;
        // Finds the first pair whose upper mired bound exceeds the target, or stops on the last
        // pair. For 5000 K that is 200/225, which gives weightFirst 1.0; for 1666 K (about 600.24
        // mired) it is 575/600, where the negative weight is clamped to 0.
        for (int i = 0; i < Diagnostics.temperatureTable.length - 1; i++) {
            first = Diagnostics.temperatureTable[i];
            second = Diagnostics.temperatureTable[i + 1];
            if (targetMireds < second[0] || i == Diagnostics.temperatureTable.length - 2) {
                break;
            }
        }
        if (first == null || second == null || second[0] <= first[0]) {
            throw new IOException("Camera2 RAW target temperature is outside DNG bounds");
        }
        double weightFirst = Math.max(0.0, Math.min(
                1.0, (second[0] - targetMireds) / (second[0] - first[0])));
        double weightSecond = 1.0 - weightFirst;
        double u = first[1] * weightFirst + second[1] * weightSecond;
        double v = first[2] * weightFirst + second[2] * weightSecond;
        // Interpolates the unit direction (1, slope)/sqrt(slope² + 1) of the two isotemperature
        // lines; the tint shift moves along this direction.
        double uDelta = 1.0 / Math.sqrt(first[3] * first[3] + 1.0) * weightFirst
                + 1.0 / Math.sqrt(second[3] * second[3] + 1.0) * weightSecond;
        double vDelta = first[3] / Math.sqrt(first[3] * first[3] + 1.0) * weightFirst
                + second[3] / Math.sqrt(second[3] * second[3] + 1.0) * weightSecond;
        double deltaLength = Math.sqrt(uDelta * uDelta + vDelta * vDelta);
        // Tint is scaled by -1/3000, so tint +30 moves the point 0.01 against the line direction.
        double tintOffset = neutralTint / -3000.0;
        u += uDelta / deltaLength * tintOffset;
        v += vDelta / deltaLength * tintOffset;
        // The standard CIE 1960 uv to xy conversion: x = 1.5u / (u − 4v + 2) and y = v / (u − 4v +
        // 2), rejecting a vanishing denominator and any point outside the positive xy triangle.
        double denominator = u - 4.0 * v + 2.0;
        if (!Double.isFinite(denominator) || Math.abs(denominator) < 1.0e-12) {
            throw new IOException("Camera2 RAW target chromaticity is invalid");
        }
        double xChromaticity = 1.5 * u / denominator;
        double yChromaticity = v / denominator;
        if (!(xChromaticity > 0.0) || !(yChromaticity > 0.0) || xChromaticity + yChromaticity >= 1.0) {
            throw new IOException("Camera2 RAW target chromaticity is invalid");
        }
        double zChromaticity = 1.0 - xChromaticity - yChromaticity;
        // XYZ of the target white normalised to Y = 1.
        double[] targetXyz = {xChromaticity / yChromaticity, 1.0, zChromaticity / yChromaticity};
        RawCalibrationProfile calibration = image.calibration;
        double forwardRawWeight = illuminantWeight(calibration, neutralTemperature);
        double[] colorTransform = interpolateMatrix(
                calibration.colorTransform1, calibration.colorTransform2, forwardRawWeight);
        // Maps the target white into camera space through the blended calibration and colour
        // transforms; every component must be positive.
        double[] cameraToRawXyz = multiplyMatrices(
                interpolateMatrix(calibration.calibrationTransform1,
                        calibration.calibrationTransform2, forwardRawWeight),
                colorTransform);
        double[] inverseWeightXyz = {
                dotRow(cameraToRawXyz, 0, targetXyz),
                dotRow(cameraToRawXyz, 1, targetXyz),
                dotRow(cameraToRawXyz, 2, targetXyz),
        };
        if (!(inverseWeightXyz[0] > 0.0) || !(inverseWeightXyz[1] > 0.0)
                || !(inverseWeightXyz[2] > 0.0)) {
            throw new IOException("Camera2 RAW target camera neutral is invalid");
        }
        double[] inverseWeight = {
                inverseWeightXyz[0] / inverseWeightXyz[1],
                1.0,
                inverseWeightXyz[2] / inverseWeightXyz[1],
        };
        double[] gains = new double[4];
        // The two green gains (indices 1 and 2) both use the green neutral component, and each is
        // multiplied by the image's own per-channel gain. A floor of 1e-6 keeps the divisions
        // bounded.
        gains[0] = calibration.neutralColorPoint[0] / Math.max(inverseWeight[0], 1.0e-6)
                * image.whiteBalanceGains[0];
        gains[1] = calibration.neutralColorPoint[1] / Math.max(inverseWeight[1], 1.0e-6)
                * image.whiteBalanceGains[1];
        gains[2] = calibration.neutralColorPoint[1] / Math.max(inverseWeight[1], 1.0e-6)
                * image.whiteBalanceGains[2];
        gains[3] = calibration.neutralColorPoint[2] / Math.max(inverseWeight[2], 1.0e-6)
                * image.whiteBalanceGains[3];
        double minimumGain = Math.min(Math.min(gains[0], gains[1]), Math.min(gains[2], gains[3]));
        if (!Double.isFinite(minimumGain) || minimumGain <= 0.0) {
            throw new IOException("Reference Camera2 RAW resolved WB gains are invalid");
        }
        // Normalises so the smallest gain is exactly 1; a remaining ratio above 16 is rejected.
        for (int i = 0; i < gains.length; i++) {
            gains[i] /= minimumGain;
            if (!Double.isFinite(gains[i]) || gains[i] > 16.0) {
                throw new IOException("Reference Camera2 RAW resolved WB gain exceeds the supported range");
            }
        }
        return gains;
    }

    /**
     * Reads a half-resolution grid at output coordinates (x, y): even coordinates take one sample,
     * and odd ones average with the next sample, clamped at the last row or column. For example x
     * 3, y 4 averages the samples at (1, 2) and (2, 2). Samples are read as signed shorts.
     */
    public static int averageSample(short[] samples, int width, int height, int x, int y) {
        int inputX = Math.min(width - 1, x / 2);
        int inputY = Math.min(height - 1, y / 2);
        int nextX = Math.min(width - 1, inputX + (x & 1));
        int nextY = Math.min(height - 1, inputY + (y & 1));
        int row0 = inputY * width;
        short v0 = samples[row0 + inputX];
        if (inputX == nextX && inputY == nextY) {
            return v0;
        }
        if (inputY == nextY) {
            // Uses roundedDivide rather than integer division, so an average of 3 and 4 gives 4,
            // not 3.
            return (int) roundedDivide((long) v0 + samples[row0 + nextX], 2L);
        }
        if (inputX == nextX) {
            return (int) roundedDivide((long) v0 + samples[nextY * width + inputX], 2L);
        }
        long sum = (long) v0 + samples[row0 + nextX]
                + samples[nextY * width + inputX]
                + samples[nextY * width + nextX];
        return (int) roundedDivide(sum, 4L);
    }

    /**
     * Rounds size × scale and accepts only 1..65535, so a zero or negative scale, and any result
     * above the 16-bit limit, throws.
     */
    public static int scaleDimension(int size, double scale) throws IOException {
        long scaled = Math.round(size * scale);
        if (scaled <= 0L || scaled > 65535L) {
            throw new IOException("Reference Camera2 RAW scaled dimension is invalid");
        }
        return (int) scaled;
    }

    public static String sha256Hex(String text) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        // Text is hashed as UTF-8 and returned as 64 lowercase hex characters.
        return hexEncode(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static int[] resampleIndices(int outputSize, int sourceSize, int sourceOrigin) {
        int[] result = new int[outputSize];
        for (int i = 0; i < outputSize; i++) {
            // Maps the centre of each output cell to the nearest source index, clamps it to the
            // source and then offsets it. For example output 2 from source 4 gives points 0.5 and
            // 2.5, which round up to 1 and 3.
            double sourcePoint = (i + 0.5) * sourceSize / outputSize - 0.5;
            int sourceIndex = (int) Math.round(sourcePoint);
            result[i] = Math.max(0, Math.min(sourceSize - 1, sourceIndex)) + sourceOrigin;
        }
        return result;
    }

    /**
     * Cooperative cancellation: checks the interrupt flag without clearing it.
     */
    public static void ensureNotCancelled() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Reference Camera2 RAW development was cancelled");
        }
    }

    public static int packArgb(RawBitmapProvider settings, double red, double green,
                               double blue) throws IOException {
        // The boost curve is applied per channel in linear space before sRGB encoding; alpha is
        // fully opaque.
        red = CameraMediaUtils.applyBoostCurve(red, settings.boostAmount, settings.boostShadowAmount);
        green = CameraMediaUtils.applyBoostCurve(green, settings.boostAmount, settings.boostShadowAmount);
        blue = CameraMediaUtils.applyBoostCurve(blue, settings.boostAmount, settings.boostShadowAmount);
        return 0xff000000 | (encodeSrgb(red) << 16) | (encodeSrgb(green) << 8) | encodeSrgb(blue);
    }

    /**
     * Copies width × height 16-bit little-endian samples, offsets counted from the buffer's
     * current position, into a row-major array.
     */
    public static short[] readPlane(ByteBuffer source, int width, int height,
                                    int rowStride, int pixelStride) throws IOException {
        if (source == null || width <= 0 || height <= 0 || pixelStride < 2) {
            throw new IOException("Camera2 RAW plane layout is incomplete");
        }
        int requiredRowBytes;
        int sampleCount;
        int requiredPlaneBytes;
        try {
            // Byte span from the start of a row to the end of its last sample. The last row needs
            // only this much, so the plane may be shorter than height × rowStride; width 3, height
            // 2, pixelStride 2 and rowStride 8 require 8 + 6 = 14 bytes.
            int lastXOffset = Math.addExact(Math.multiplyExact(width - 1, pixelStride), 2);
            sampleCount = Math.multiplyExact(width, height);
            requiredPlaneBytes = Math.addExact(
                    Math.multiplyExact(height - 1, rowStride), lastXOffset);
            requiredRowBytes = lastXOffset;
        } catch (ArithmeticException e) {
            throw new IOException("Camera2 RAW plane layout overflows", e);
        }
        // A row stride shorter than one row's data, or a buffer shorter than the span, is rejected
        // before any read.
        if (rowStride < requiredRowBytes || source.remaining() < requiredPlaneBytes) {
            throw new IOException("Camera2 RAW plane buffer does not cover its declared strides");
        }
        // A duplicate with its own byte order, so the caller's buffer position and order are left
        // unchanged.
        ByteBuffer view = source.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int origin = view.position();
        short[] output = new short[sampleCount];
        // Tightly spaced even-stride rows can be bulk-copied as shorts, one row at a time.
        boolean packed = width > 0 && pixelStride == 2
                && (rowStride & 1) == 0 && rowStride >= width * 2L;
        if (packed) {
            ShortBuffer samples = view.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int sampleStride = rowStride / 2;
            for (int y = 0; y < height; y++) {
                ensureNotCancelled();
                ((Buffer) samples).position(y * sampleStride);
                samples.get(output, y * width, width);
            }
            return output;
        }
        for (int y = 0; y < height; y++) {
            ensureNotCancelled();
            int rowStart = origin + y * rowStride;
            for (int x = 0; x < width; x++) {
                // Absolute reads at origin + y·rowStride + x·pixelStride, one sample at a time,
                // for strided layouts.
                output[y * width + x] = view.getShort(rowStart + x * pixelStride);
            }
        }
        return output;
    }

    /**
     * Feeds the four bytes of value to the digest in little-endian order.
     */
    public static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) value);
        digest.update((byte) (value >>> 8));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 24));
    }

    public static double[] copyChecked(double[] values, int count, String label,
                                       boolean requirePositive) throws IOException {
        if (values == null || values.length != count) {
            throw new IOException("Camera2 RAW " + label + " has the wrong length");
        }
        // The clone means later changes to the caller's array cannot affect the validated values.
        double[] output = values.clone();
        for (double value : output) {
            requireFinite(value, "Camera2 RAW " + label);
            // The negated comparison also rejects NaN, although requireFinite has already caught
            // that.
            if (requirePositive && !(value > 0.0)) {
                throw new IOException("Camera2 RAW " + label + " must be positive");
            }
        }
        return output;
    }

    public static String floatsToHex(float[] values) {
        StringBuilder output = new StringBuilder();
        for (float value : values) {
            // Raw float bits in hex with no zero padding, each followed by a colon, so the text is
            // exact and stable for fingerprinting.
            output.append(Integer.toHexString(Float.floatToIntBits(value))).append(':');
        }
        return output.toString();
    }

    public static void requireZero(WorkflowHolder value, String label) throws IOException {
        double number = requireNumber(value, label);
        // Compares bit patterns, so -0.0 is rejected as non-zero along with every other value.
        if (Double.doubleToLongBits(number) != Double.doubleToLongBits(0.0)) {
            throw new IOException("Reference Camera2 RAW does not support non-zero " + label);
        }
    }

    public static double numberOrDefault(WorkflowHolder value, double defaultValue,
                                         String label) throws IOException {
        if (value == null) {
            throw new IOException("Reference Camera2 RAW " + label + " is missing");
        }
        // Only PRESERVE_DECODER_DEFAULT yields the default; every other state must be SET with a
        // finite numeric value.
        if (value.prefs == ProcessingMode.PRESERVE_DECODER_DEFAULT) {
            requireFinite(defaultValue, "Reference Camera2 RAW default " + label);
            return defaultValue;
        }
        return requireNumber(value, label);
    }

    public static void requireBoolean(WorkflowHolder value, boolean expected,
                                      String label) throws IOException {
        requireState(value, ProcessingMode.SET, label);
        // A boolean setting is stored in context while editor and key stay null, and its value
        // must equal expected.
        Boolean actual = (Boolean) value.context;
        if (actual == null || value.editor != null || value.key != null
                || actual != expected) {
            throw new IOException("Reference Camera2 RAW does not support " + label);
        }
    }

    public static float[] copyFiniteFloats(float[] values, String label) throws IOException {
        // Exactly four values are required; a null array fails on length with
        // NullPointerException.
        if (values.length != 4) {
            throw new IOException("Camera2 RAW " + label + " has the wrong length");
        }
        float[] output = values.clone();
        for (float value : output) {
            if (!Float.isFinite(value)) {
                throw new IOException("Camera2 RAW " + label + " is non-finite");
            }
        }
        return output;
    }

    public static void requirePositive(double value, String label) throws IOException {
        requireFinite(value, label);
        if (!(value > 0.0)) {
            throw new IOException(label + " must be positive");
        }
    }

    public static int toFixed15(double value) {
        // Maps [0, 1] to the 0..32768 weight range that blendFixed uses; 0.25 gives 8192, and
        // values outside the range are clamped.
        return Math.max(0, Math.min(32768, (int) Math.round(value * 32768.0)));
    }

    public static String doublesToHex(double[] values) {
        StringBuilder output = new StringBuilder();
        for (double value : values) {
            // Doubles are written as their bit patterns in hex for exact, stable fingerprint text.
            output.append(doubleToHex(value)).append(':');
        }
        return output.toString();
    }

    public static double averageNeighbors(RawImageData image, int x, int y, double[] wb,
                                          int colorIndex, int[][] offsets) {
        // Averages only offsets that fall inside the sensor area and carry the requested colour.
        // When none qualify, it falls back to the centre site's own normalised value.
        double sum = 0.0;
        int count = 0;
        for (int[] offset : offsets) {
            int sx = x + offset[0];
            int sy = y + offset[1];
            if (matchesCfaColor(image, sx, sy, colorIndex)) {
                sum += sampleNormalized(image, sx, sy, wb);
                count++;
            }
        }
        return count > 0 ? sum / count : sampleNormalized(image, x, y, wb);
    }

    public static String doubleToHex(double value) {
        return Long.toHexString(Double.doubleToLongBits(value));
    }

    public static void requireRange(double value, double min, double max,
                                    String label) throws IOException {
        requireFinite(value, label);
        if (value < min || value > max) {
            throw new IOException(label + " is outside the supported range");
        }
    }

    /**
     * Weight for calibration set 1, interpolated linearly in reciprocal temperature and clamped to
     * [0, 1]. For example illuminant temperatures 2850 K and 6500 K with a 5000 K target give
     * about 0.234. With no second illuminant set 1 is used alone, and an unknown code (NaN) or
     * equal temperatures throw.
     */
    public static double illuminantWeight(RawCalibrationProfile calibration,
                                          double temperature) throws IOException {
        requireFinite(temperature, "RAW neutral temperature");
        if (calibration.referenceIlluminant2 == null) {
            return 1.0;
        }
        double temperature1 = illuminantTemperature(calibration.referenceIlluminant1);
        double temperature2 = illuminantTemperature(calibration.referenceIlluminant2);
        if (!(temperature1 > 0.0) || !(temperature2 > 0.0) || temperature1 == temperature2) {
            throw new IOException("Camera2 RAW reference illuminants cannot be interpolated");
        }
        double targetReciprocal = 1.0 / temperature;
        double weight = (targetReciprocal - 1.0 / temperature2)
                / (1.0 / temperature1 - 1.0 / temperature2);
        return Math.max(0.0, Math.min(1.0, weight));
    }

    public static int extractByte(int packedArgb, int shift) {
        // Unsigned shift so the top byte is not sign-extended; shift 16 yields red in ARGB.
        return (packedArgb >>> shift) & 0x000000ff;
    }

    // CFA colours: 0 red, 1 green, 2 blue; gains are indexed R, G (even row), G (odd row), B.
    public static double sampleNormalized(RawImageData image, int x, int y, double[] wb) {
        // The 2×2 parity position (0: even row and even column, 1: even row and odd column, 2: odd
        // row and even column, 3: odd row and odd column) selects the black level.
        int channel = ((y & 1) << 1) | (x & 1);
        double blackLevel = image.blackLevels[channel];
        double whiteLevel = image.whiteLevel;
        // Masked to read the stored short as an unsigned 16-bit value.
        int value = image.samples[y * image.width + x] & 0xffff;
        // Scaled so black becomes 0 and white becomes 1; negative results are clipped to 0, but
        // values above white are not capped.
        double normalized = Math.max(0.0, (value - blackLevel) / (whiteLevel - blackLevel));
        int color = image.cfaPattern.colorAt(x, y);
        return normalized * wb[color == 0 ? 0
                : color == 2 ? 3 : ((y & 1) == 0 ? 1 : 2)];
    }

    public static void interpolatePixel(RawImageData image, int x, int y, double[] wb,
                                        double[] cameraToXyz, double exposure,
                                        double[] reusableInput, double[] reusableOutput) {
        // Missing colours come from same-colour neighbours: edge neighbours for green and diagonal
        // ones for the opposite chroma at red and blue sites. At green sites the side with a red
        // neighbour decides whether red is averaged horizontally or vertically, and blue takes the
        // other axis.
        int color = image.cfaPattern.colorAt(x, y);
        double red;
        double green;
        double blue;
        if (color == 0) {
            red = sampleNormalized(image, x, y, wb);
            green = averageNeighbors(image, x, y, wb, 1, crossNeighbors);
            blue = averageNeighbors(image, x, y, wb, 2, diagonalNeighbors);
        } else if (color == 2) {
            red = averageNeighbors(image, x, y, wb, 0, diagonalNeighbors);
            green = averageNeighbors(image, x, y, wb, 1, crossNeighbors);
            blue = sampleNormalized(image, x, y, wb);
        } else {
            green = sampleNormalized(image, x, y, wb);
            boolean horizontalReds = matchesCfaColor(image, x - 1, y, 0)
                    || matchesCfaColor(image, x + 1, y, 0);
            red = averageNeighbors(image, x, y, wb, 0,
                    horizontalReds ? horizontalNeighbors : verticalNeighbors);
            blue = averageNeighbors(image, x, y, wb, 2,
                    horizontalReds ? verticalNeighbors : horizontalNeighbors);
        }
        // Both arrays are overwritten on every call, so each concurrent caller needs its own pair.
        reusableInput[0] = red;
        reusableInput[1] = green;
        reusableInput[2] = blue;
        // The colour matrix is applied to white-balanced camera RGB, then the exposure multiplier
        // scales each output component.
        reusableOutput[0] = dotRow(cameraToXyz, 0, reusableInput) * exposure;
        reusableOutput[1] = dotRow(cameraToXyz, 1, reusableInput) * exposure;
        reusableOutput[2] = dotRow(cameraToXyz, 2, reusableInput) * exposure;
    }

    public static long roundedDivide(long numerator, long denominator) {
        if (denominator <= 0L) {
            throw new IllegalArgumentException("Invalid fixed-point divisor");
        }
        // Rounds half up toward positive infinity, since floorDiv floors: 3/2 gives 2 and -3/2
        // gives -1. A non-positive divisor is rejected.
        return Math.floorDiv(numerator + denominator / 2L, denominator);
    }

    public static RawRect adjustActiveArea(RawRect originalArea, int rawWidth,
                                           int rawHeight) throws IOException {
        if (rawWidth <= 0 || rawHeight <= 0) {
            throw new IOException("Camera2 RAW DNG active-area inputs are invalid");
        }
        // An area exactly as large as the raw frame is replaced by one anchored at (0, 0); any
        // other area must pass checkWithin and is returned as given.
        if (originalArea.right - originalArea.left == rawWidth
                && originalArea.bottom - originalArea.top == rawHeight) {
            return new RawRect(0, 0, rawWidth, rawHeight, 1);
        }
        originalArea.checkWithin(rawWidth, rawHeight);
        return originalArea;
    }

    public static RawRect makeDngCrop(RawRect activeArea) throws IOException {
        // Insets 8 pixels on each side, so each side must be at least 16; a 0..4032 by 0..3024
        // area becomes 8..4024 by 8..3016.
        if (activeArea.right - activeArea.left < 16 || activeArea.bottom - activeArea.top < 16) {
            throw new IOException("Camera2 RAW pre-correction active array is too small for DNG crop");
        }
        return new RawRect(activeArea.left + 8, activeArea.top + 8,
                activeArea.right - 8, activeArea.bottom - 8, 1);
    }

    /**
     * Dot product of one row of a row-major 3x3 matrix with a 3-vector.
     */
    public static double dotRow(double[] matrix, int row, double[] values) {
        int offset = row * 3;
        return matrix[offset] * values[0]
                + matrix[offset + 1] * values[1]
                + matrix[offset + 2] * values[2];
    }

    // Binary search over the precomputed thresholds for the 8-bit sRGB code.
    public static int encodeSrgb(double linear) {
        // NaN and non-positive values map to 0, and values of 1 or more map to 255, so the search
        // only sees values strictly between them.
        if (Double.isNaN(linear) || linear <= 0.0) {
            return 0;
        }
        if (linear >= 1.0) {
            return 255;
        }
        int low = 0;
        int high = srgbLinearThresholds.length;
        // Counts the thresholds at or below linear, and that count is the code; a value exactly
        // equal to entry k-1 encodes to k.
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (linear >= srgbLinearThresholds[middle]) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    public static double exposureMultiplier(RawBitmapProvider settings) throws IOException {
        // Stops are summed and converted to a linear factor; the factor must be positive and
        // finite and no more than 2^20 (20 stops).
        double multiplier = Math.pow(2.0, settings.baselineExposure + settings.exposure);
        if (!Double.isFinite(multiplier) || multiplier <= 0.0 || multiplier > 1_048_576.0) {
            throw new IOException("Reference Camera2 RAW exposure multiplier is unsupported");
        }
        return multiplier;
    }

    public static void requireFinite(double value, String label) throws IOException {
        if (!Double.isFinite(value)) {
            throw new IOException(label + " is non-finite");
        }
    }

    public static boolean matchesCfaColor(RawImageData image, int x, int y, int color) {
        // Sites outside the sensor area never match, so neighbour averaging at the edges uses only
        // in-bounds samples.
        if (x < image.sensorArea.left || x >= image.sensorArea.right
                || y < image.sensorArea.top || y >= image.sensorArea.bottom) {
            return false;
        }
        return image.cfaPattern.colorAt(x, y) == color;
    }

    public static String hexEncode(byte[] data) {
        StringBuilder output = new StringBuilder(data.length * 2);
        for (byte value : data) {
            // Two lowercase hex digits per byte; the mask keeps negative bytes from
            // sign-extending.
            output.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return output.toString();
    }

    // Maps a calibration illuminant code to its colour temperature in kelvin.
    public static double illuminantTemperature(int illuminant) {
        switch (illuminant) {
            case 1:
            case 4:
            case 9:
                return 5500.0;
            case 2:
                return 4000.0;
            case 3:
                return 2850.0;
            case 10:
                return 6500.0;
            case 11:
                return 7500.0;
            case 12:
                return 6400.0;
            case 13:
                return 5000.0;
            case 14:
                return 4150.0;
            case 15:
                return 3450.0;
            case 17:
                return 2856.0;
            case 18:
                return 4874.0;
            case 19:
                return 6774.0;
            case 20:
                return 5503.0;
            case 21:
                return 6504.0;
            case 22:
                return 7504.0;
            case 23:
                return 5003.0;
            case 24:
                return 3200.0;
            default:
                // Codes without a listed temperature yield NaN, which illuminantWeight rejects.
                return Double.NaN;
        }
    }

    public static double[] interpolateMatrix(double[] first, double[] second,
                                             double weightFirst) throws IOException {
        if (first == null) {
            throw new IOException("Camera2 RAW primary calibration matrix is missing");
        }
        if (second == null) {
            // Without a second matrix the first is returned as a plain copy, without the length or
            // singularity check applied to blended results.
            return first.clone();
        }
        requireFinite(weightFirst, "RAW calibration interpolation weight");
        double[] result = new double[9];
        for (int i = 0; i < result.length; i++) {
            // weightFirst is the share of the first matrix, so 1.0 returns the first matrix's
            // values and 0.0 the second's.
            result[i] = second[i] * (1.0 - weightFirst) + first[i] * weightFirst;
        }
        return validateMatrix(result, "interpolated calibration matrix", true);
    }
}
