/*
 * Runs a native face landmark model on 256×256 RGBA crops and turns its 1436 raw floats into a
 * FaceResult. Each instance owns one native handle from nativeCreate. analyze fetches raw output
 * through that handle and passes it to the static postprocess, which scores the face, maps its 478
 * points through the caller's mapper, and copies chosen points into a 76-point set, nine region
 * lists and a bounding box. The list form of analyze repeats this per crop, keeps faces that
 * passed, orders them largest first and merges them with combine. Instance methods share the
 * object lock, and after close a single-crop analyze throws.
 */
package com.mm.camera.vision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.portrait.FaceCrop;
import app.portrait.FaceResult;
import app.portrait.PortraitUtils;
import app.portrait.ValidationException;

public final class MMNativeFaceLandmarks implements AutoCloseable {
    public static final int INPUT_SIZE = 256;
    public static final int LANDMARK_COUNT = 478;
    public static final int VALUES_PER_LANDMARK = 3;
    /**
     * 478 points × 3 values, plus 2 trailing values, gives 1436. Index 1434 holds the face score
     * logit.
     */
    public static final int OUTPUT_VALUE_COUNT = LANDMARK_COUNT * VALUES_PER_LANDMARK + 2;
    public static final float DEFAULT_FACE_CONFIDENCE_THRESHOLD = 0.5f;
    /**
     * Indices into the 478 mapped points, copied in this order into the 76-entry landmark set of
     * each result.
     */
    private static final int[] DENSE_76 = {10, 338, 284, 389, 454, 361, 397, 379, 152, 176, 150, 172, 132, 234, 162, 54, 67, 263, 249, 390, 373, 374, 380, 381, 362, 384, 386, 388, 466, 33, 7, 163, 144, 145, 153, 154, 133, 157, 159, 161, 246, 276, 283, 282, 285, 300, 334, 296, 336, 46, 53, 52, 55, 70, 105, 66, 107, 168, 6, 197, 195, 5, 4, 1, 19, 2, 61, 146, 91, 84, 17, 314, 321, 375, 291, 13};
    /**
     * Nine lists of indices into the 478 mapped points. postprocess flattens them into
     * regionPoints, 154 points in all (36, 16, 16, 10, 10, 14, 10, 22 and 20), and some indices
     * appear in more than one list.
     */
    private static final int[][] REGION_INDICES = {{10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109}, {263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466}, {33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246}, {276, 283, 282, 295, 285, 300, 293, 334, 296, 336}, {46, 53, 52, 65, 55, 70, 63, 105, 66, 107}, {168, 6, 197, 195, 5, 4, 1, 19, 94, 2, 98, 97, 326, 327}, {168, 6, 197, 195, 5, 4, 1, 19, 94, 2}, {61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 308, 324, 318, 402, 317, 14, 87, 178, 88, 95, 78}, {78, 191, 80, 81, 82, 13, 312, 311, 310, 415, 308, 324, 318, 402, 317, 14, 87, 178, 88, 95}};
    /**
     * Shared by all instances of this class. It is set before the load attempt and cleared again
     * if loading fails.
     */
    private static final AtomicBoolean LIBRARY_LOADED = new AtomicBoolean(false);
    /**
     * Zero means not yet created or already closed. Each native call that takes the handle is
     * guarded by a zero check.
     */
    private long nativeHandle;

    /**
     * A zero handle from nativeCreate is treated as failure, so a constructed object holds a
     * nonzero handle until close.
     */
    public MMNativeFaceLandmarks(String modelPath, int numThreads) {
        if (!MMNativeVision.supportsCurrentAbi()) throw new UnsupportedOperationException("VISION_ABI_NOT_ADMITTED");
        ensureLibraryLoaded();
        nativeHandle = nativeCreate(modelPath, numThreads);
        if (nativeHandle == 0L) throw new IllegalStateException("FACE_LANDMARK_RUNTIME_CREATE_FAILED");
    }

    /**
     * Public and static, so raw model output can be turned into a result without a native runtime.
     * Values must all be finite, because a NaN would pass through the comparisons and the
     * Math.min/Math.max clamps below unchanged.
     */
    public static FaceResult postprocess(float[] output, ValidationException mapper, float threshold) {
        if (output == null || output.length != OUTPUT_VALUE_COUNT || mapper == null || !isUnit(threshold)) throw new IllegalArgumentException("FACE_LANDMARK_RAW_CONTRACT_INVALID");
        for (float value : output) if (!Float.isFinite(value)) throw new IllegalArgumentException("FACE_LANDMARK_RAW_NON_FINITE");
        // A logit of 0 gives 0.5, which passes the default threshold because only scores strictly
        // below the threshold are rejected.
        float score = sigmoid(output[LANDMARK_COUNT * VALUES_PER_LANDMARK]);
        // A rejected face yields count 0 with empty arrays, which the list form of analyze leaves
        // out.
        if (score < threshold) return new FaceResult(0, new float[0], new float[0], new int[0], new float[0]);
        // Mapped x/y pairs, two values per landmark
        float[] original = new float[LANDMARK_COUNT * 2];
        for (int index = 0; index < LANDMARK_COUNT; index++) {
            // Raw x and y are in crop pixels, and dividing by 256 makes them crop-relative before
            // mapping. For example, x = 128 becomes 0.5.
            float[] point = mapper.mapPoint(output[index * VALUES_PER_LANDMARK] / INPUT_SIZE, output[index * VALUES_PER_LANDMARK + 1] / INPUT_SIZE);
            // Clamping keeps every point in [0, 1], which matches the starting extremes used in
            // boundsFor.
            point[0] = Math.max(0f, Math.min(1f, point[0]));
            point[1] = Math.max(0f, Math.min(1f, point[1]));
            original[index * 2] = point[0];
            original[index * 2 + 1] = point[1];
        }
        float[] landmarks = new float[DENSE_76.length * VALUES_PER_LANDMARK];
        // Each of the 76 chosen points receives x, y and the face score as its third value.
        for (int index = 0; index < DENSE_76.length; index++) copyPoint(original, DENSE_76[index], score, landmarks, index);
        // Holds one start offset per region plus a final end entry, 10 values in all: 0, 36, 52,
        // 68, 78, 88, 102, 112, 134 and 154.
        int[] regionOffsets = new int[REGION_INDICES.length + 1];
        int sampleCount = 0;
        for (int[] indices : REGION_INDICES) sampleCount += indices.length;
        float[] regionPoints = new float[sampleCount * VALUES_PER_LANDMARK];
        int samples = 0;
        for (int index = 0; index < REGION_INDICES.length; index++) {
            regionOffsets[index] = samples;
            for (int landmark : REGION_INDICES[index]) copyPoint(original, landmark, score, regionPoints, samples++);
        }
        regionOffsets[REGION_INDICES.length] = samples;
        // The box spans all 478 mapped points, not only the 76 chosen ones.
        float[] bounds = boundsFor(original, score);
        FaceResult result = new FaceResult(1, bounds, landmarks, regionOffsets, regionPoints);
        PortraitUtils.validateFaceResult(1, bounds, landmarks, regionOffsets, regionPoints);
        return result;
    }

    /**
     * Uses two algebraically equal forms so that Math.exp only ever gets a non-positive argument,
     * keeping the intermediate value at most 1 for logits of large magnitude.
     */
    private static float sigmoid(float value) {
        if (value >= 0f) {
            return (float) (1.0 / (Math.exp(-value) + 1.0));
        }
        double exponential = Math.exp(value);
        return (float) (exponential / (1.0 + exponential));
    }

    private static boolean isUnit(float value) {
        return Float.isFinite(value) && value >= 0f && value <= 1f;
    }

    /**
     * Reads an x,y pair from the 2-stride source and writes an x, y, score triple into the
     * 3-stride target slot.
     */
    private static void copyPoint(float[] source, int sourceIndex, float score, float[] target, int targetIndex) {
        target[targetIndex * VALUES_PER_LANDMARK] = source[sourceIndex * 2];
        target[targetIndex * VALUES_PER_LANDMARK + 1] = source[sourceIndex * 2 + 1];
        target[targetIndex * VALUES_PER_LANDMARK + 2] = score;
    }

    /**
     * Returns x, y, width, height and score. Width and height get a small floor, so a single point
     * or a line still has nonzero size. If the floored box would run past 1, its origin is pulled
     * back: for example, all x at 1.0 gives x = 1 minus the floor.
     */
    private static float[] boundsFor(float[] landmarks, float score) {
        float minX = 1f, minY = 1f, maxX = 0f, maxY = 0f;
        for (int offset = 0; offset < landmarks.length; offset += 2) {
            minX = Math.min(minX, landmarks[offset]);
            minY = Math.min(minY, landmarks[offset + 1]);
            maxX = Math.max(maxX, landmarks[offset]);
            maxY = Math.max(maxY, landmarks[offset + 1]);
        }
        float width = Math.max(1.5258789e-05f, maxX - minX);
        float height = Math.max(1.5258789e-05f, maxY - minY);
        return new float[]{minX + width > 1f ? 1f - width : minX, minY + height > 1f ? 1f - height : minY, width, height, score};
    }

    /**
     * Despite its name, this returns the negated width × height. For example, 0.4 × 0.5 gives
     * -0.2, and analyze uses this value as its sort key.
     */
    public static double boundsArea(FaceResult face) {
        return negativeBoundsArea(face);
    }

    // Negated so that an ascending sort puts the largest face first
    private static double negativeBoundsArea(FaceResult face) {
        return -(double) face.bounds[2] * face.bounds[3];
    }

    /**
     * Concatenates the per-face arrays in list order: 5 bounds values and 228 landmark values per
     * face, then all region points back to back. An empty list gives count 0 and empty arrays.
     */
    private static FaceResult combine(List<FaceResult> faces) {
        int count = faces.size();
        float[] bounds = new float[count * 5], landmarks = new float[count * DENSE_76.length * VALUES_PER_LANDMARK];
        int samples = 0;
        for (FaceResult face : faces) samples += face.regionPoints.length / VALUES_PER_LANDMARK;
        float[] points = new float[samples * VALUES_PER_LANDMARK];
        int[] offsets = new int[count * 10];
        int cursor = 0;
        for (int index = 0; index < count; index++) {
            FaceResult face = faces.get(index);
            System.arraycopy(face.bounds, 0, bounds, index * 5, 5);
            System.arraycopy(face.landmarks, 0, landmarks, index * DENSE_76.length * VALUES_PER_LANDMARK, DENSE_76.length * VALUES_PER_LANDMARK);
            // Each face's 10 offsets, including its end entry, are shifted by the number of points
            // already copied. A second face after one of 154 points therefore starts at 154.
            for (int region = 0; region <= 9; region++) offsets[index * 10 + region] = face.regionOffsets[region] + cursor;
            System.arraycopy(face.regionPoints, 0, points, cursor * VALUES_PER_LANDMARK, face.regionPoints.length);
            cursor += face.regionPoints.length / VALUES_PER_LANDMARK;
        }
        FaceResult result = new FaceResult(count, bounds, landmarks, offsets, points);
        PortraitUtils.validateFaceResult(count, bounds, landmarks, offsets, points);
        return result;
    }

    public synchronized FaceResult analyze(byte[] rgba, ValidationException mapper) {
        return analyze(rgba, mapper, DEFAULT_FACE_CONFIDENCE_THRESHOLD);
    }

    @Override
    public synchronized void close() {
        if (nativeHandle == 0L) return;
        nativeDestroy(nativeHandle);
        nativeHandle = 0L;
    }

    /**
     * The handle is checked before the input, so a closed instance reports VISION_RUNTIME_CLOSED.
     * The crop must be exactly 256 × 256 × 4 = 262144 bytes. Native output of the wrong length is
     * reported here as a state error, before postprocess could report it as an argument error.
     */
    public synchronized FaceResult analyze(byte[] rgba, ValidationException mapper, float threshold) {
        if (nativeHandle == 0L) throw new IllegalStateException("VISION_RUNTIME_CLOSED");
        if (rgba == null || rgba.length != INPUT_SIZE * INPUT_SIZE * 4) throw new IllegalArgumentException("Face landmark crop must be 256x256 RGBA");
        if (mapper == null || !isUnit(threshold)) throw new IllegalArgumentException("FACE_LANDMARK_ANALYSIS_ARGUMENT_INVALID");
        float[] output = nativeAnalyze(nativeHandle, rgba);
        if (output == null || output.length != OUTPUT_VALUE_COUNT) throw new IllegalStateException("FACE_LANDMARK_RESULT_CONTRACT_VIOLATION");
        return postprocess(output, mapper, threshold);
    }

    /**
     * Accepts at most 64 crops. A null crop throws even after earlier crops were analyzed, so
     * their results are lost. Faces below the threshold are left out, so the merged count can be
     * smaller than the crop count, and the nested analyze calls re-enter this object's lock.
     */
    public synchronized FaceResult analyze(List<FaceCrop> crops, float threshold) {
        if (crops == null || crops.size() > 64) throw new IllegalArgumentException("FACE_LANDMARK_CROP_COUNT_INVALID");
        List<FaceResult> faces = new ArrayList<>();
        for (FaceCrop crop : crops) {
            if (crop == null) throw new IllegalArgumentException("FACE_LANDMARK_CROP_INVALID");
            FaceResult result = analyze(crop.rgba, crop.region, threshold);
            if (result.count == 1) faces.add(result);
        }
        // Sorting ascending on the negated area puts the largest face first. Because List.sort is
        // stable, equal areas keep crop order.
        faces.sort(Comparator.comparingDouble(MMNativeFaceLandmarks::boundsArea));
        return combine(faces);
    }

    /**
     * The static lock and compare-and-set let only one thread attempt the load. Resetting the flag
     * on failure lets a later constructor retry instead of calling natives that were never loaded.
     */
    private static synchronized void ensureLibraryLoaded() {
        if (LIBRARY_LOADED.compareAndSet(false, true)) try {
            System.loadLibrary("mmvision");
        } catch (RuntimeException | Error error) {
            LIBRARY_LOADED.set(false);
            throw error;
        }
    }

    private static native long nativeCreate(String modelPath, int numThreads);
    private static native float[] nativeAnalyze(long handle, byte[] rgba);
    private static native void nativeDestroy(long handle);
}
