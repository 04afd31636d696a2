/*
 * Runs a native pose landmark model on 256×256 RGBA crops and reduces its 196 raw floats to a
 * 14-keypoint skeleton with a bounding box. analyze fetches raw output through the instance's
 * native handle and passes it to the static postprocess. postprocess maps 39 points through the
 * caller's mapper, gives each a confidence, fills 14 keypoint slots by copying, averaging or
 * deriving a neck, then drops weak slots and builds bounds. The list form repeats this per crop,
 * keeps poses that pass, orders them largest first and concatenates them with combine. close
 * zeroes the handle, after which a single-crop analyze throws.
 */
package com.mm.camera.vision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.ConstantLookups;

import app.portrait.PortraitUtils;
import app.portrait.PoseCrop;
import app.portrait.PoseResult;
import app.portrait.ValidationException;

public final class MMNativePoseLandmarks implements AutoCloseable {
    public static final int INPUT_SIZE = 256;
    public static final int LANDMARK_COUNT = 39;
    public static final int VALUES_PER_LANDMARK = 5;
    /**
     * 39 points × 5 values, plus one trailing pose score, gives 196. The score sits at index 195.
     */
    public static final int OUTPUT_VALUE_COUNT = LANDMARK_COUNT * VALUES_PER_LANDMARK + 1;
    public static final float DEFAULT_POSE_CONFIDENCE_THRESHOLD = 0.5f;
    /**
     * Gives the source landmark for each keypoint slot. Slots 0 and 7 are null because postprocess
     * derives them, and its copy loops skip both.
     */
    private static final int[][] DIRECT_JOINTS = {null, {11}, {12}, {13}, {14}, {15}, {16}, null, {23}, {24}, {25}, {26}, {27}, {28}};
    /**
     * Indices into the 39 mapped landmarks, used for the derived neck and hip keypoints.
     */
    private static final int NOSE = 0,
        LEFT_SHOULDER = 11,
        RIGHT_SHOULDER = 12,
        LEFT_EAR = 7,
        RIGHT_EAR = 8,
        LEFT_MOUTH = 9,
        RIGHT_MOUTH = 10,
        LEFT_HIP = 23,
        RIGHT_HIP = 24;
    private static final AtomicBoolean LIBRARY_LOADED = new AtomicBoolean(false);
    private long nativeHandle;

    public MMNativePoseLandmarks(String modelPath, int numThreads) {
        if (!MMNativeVision.supportsCurrentAbi()) throw new UnsupportedOperationException("VISION_ABI_NOT_ADMITTED");
        ensureLibraryLoaded();
        nativeHandle = nativeCreate(modelPath, numThreads);
        if (nativeHandle == 0L) throw new IllegalStateException("POSE_LANDMARK_RUNTIME_CREATE_FAILED");
    }

    /**
     * Public and static, so raw output can be processed without a native runtime. Wrong length, a
     * null mapper, a threshold outside [0, 1] and any non-finite value are all rejected.
     */
    public static PoseResult postprocess(float[] output, ValidationException mapper, float threshold) {
        if (output == null || output.length != OUTPUT_VALUE_COUNT || mapper == null || !isUnit(threshold)) throw new IllegalArgumentException("POSE_LANDMARK_RAW_CONTRACT_INVALID");
        for (float value : output) if (!Float.isFinite(value)) throw new IllegalArgumentException("POSE_LANDMARK_RAW_NON_FINITE");
        // Unlike the per-point values, the pose score is clamped rather than passed through a
        // sigmoid.
        float score = clampUnit(output[OUTPUT_VALUE_COUNT - 1]);
        // Below the threshold the result has count 0 and empty arrays, which the list form leaves
        // out.
        if (score < threshold) return new PoseResult(new float[0], new float[0], 0);
        float[] landmarks = new float[LANDMARK_COUNT * 3];
        for (int index = 0; index < LANDMARK_COUNT; index++) {
            float[] point = mapper.mapPoint(output[index * VALUES_PER_LANDMARK] / INPUT_SIZE, output[index * VALUES_PER_LANDMARK + 1] / INPUT_SIZE);
            point[0] = Math.max(0f, Math.min(1f, point[0]));
            point[1] = Math.max(0f, Math.min(1f, point[1]));
            // A point's confidence is the smallest of the pose score and the sigmoids of its
            // values 3 and 4. For example, 0.9, 0.8 and 0.4 give 0.4. This is what the 0.15
            // cutoffs later test.
            float conditional = Math.min(score, Math.min(sigmoid(output[index * VALUES_PER_LANDMARK + 3]), sigmoid(output[index * VALUES_PER_LANDMARK + 4])));
            landmarks[index * 3] = point[0]; landmarks[index * 3 + 1] = point[1]; landmarks[index * 3 + 2] = conditional;
        }
        float[] keypoints = new float[14 * 3];
        // Slot order: 0 is the neck, 1–6 come from landmarks 11–16, 7 is the hip midpoint, and
        // 8–13 come from landmarks 23–28.
        copyDerivedNeck(landmarks, keypoints, 0);
        for (int ordered = 1; ordered <= 6; ordered++) copyJoint(landmarks, DIRECT_JOINTS[ordered][0], keypoints, ordered);
        // The hip midpoint is written even when one hip is weak. Its confidence is the smaller of
        // the two, so a weak hip pulls it under 0.15 and the loop below zeroes it.
        copyDerivedMidpoint(landmarks, LEFT_HIP, RIGHT_HIP, keypoints, 7);
        for (int ordered = 8; ordered < DIRECT_JOINTS.length; ordered++) copyJoint(landmarks, DIRECT_JOINTS[ordered][0], keypoints, ordered);
        int usable = 0;
        for (int index = 0; index < 14; index++) {
            // A weak keypoint is zeroed entirely, leaving its confidence exactly 0, which is how
            // boundsFor recognizes and skips it.
            if (keypoints[index * 3 + 2] < 0.15f) {
                keypoints[index * 3] = 0f; keypoints[index * 3 + 1] = 0f; keypoints[index * 3 + 2] = 0f;
            } else usable++;
        }
        // Fewer than 4 surviving keypoints counts as no pose.
        if (usable < 4) return new PoseResult(new float[0], new float[0], 0);
        float[] bounds = boundsFor(keypoints, score);
        PoseResult result = new PoseResult(bounds, keypoints, 1);
        PortraitUtils.validateBodyResult(bounds, keypoints, 1);
        return result;
    }

    /**
     * Uses two equal forms so Math.exp only gets a non-positive argument, avoiding overflow for
     * large logits of either sign.
     */
    private static float sigmoid(float value) {
        if (value >= 0f) {
            return (float) (1.0 / (Math.exp(-value) + 1.0));
        }
        double exponential = Math.exp(value);
        return (float) (exponential / (1.0 + exponential));
    }

    /**
     * Returns x, y and the smaller confidence, or null when either point is under 0.15, so
     * copyDerivedNeck can fall back to another pair.
     */
    private static float[] midpointIfUsable(float[] points, int first, int second) {
        if (!usable(points, first) || !usable(points, second)) return null;
        return new float[]{(points[first * 3] + points[second * 3]) * 0.5f,
            (points[first * 3 + 1] + points[second * 3 + 1]) * 0.5f,
            Math.min(points[first * 3 + 2], points[second * 3 + 2])};
    }

    private static void copyJoint(float[] points, int sourceIndex, float[] keypoints, int targetIndex) {
        System.arraycopy(points, sourceIndex * 3, keypoints, targetIndex * 3, 3);
    }

    /**
     * Averages without checking usability, unlike midpointIfUsable. The minimum confidence decides
     * later whether the slot survives.
     */
    private static void copyDerivedMidpoint(float[] points, int first, int second, float[] keypoints, int targetIndex) {
        keypoints[targetIndex * 3] = (points[first * 3] + points[second * 3]) * 0.5f;
        keypoints[targetIndex * 3 + 1] = (points[first * 3 + 1] + points[second * 3 + 1]) * 0.5f;
        keypoints[targetIndex * 3 + 2] = Math.min(points[first * 3 + 2], points[second * 3 + 2]);
    }

    // Neck is placed between the shoulder midpoint and the head reference (ears, mouth or nose)
    private static void copyDerivedNeck(float[] points, float[] keypoints, int targetIndex) {
        // The head reference falls back from the ear pair, to the mouth pair, to the nose alone.
        // Without usable shoulders or a head reference the neck is zeroed, so it counts as
        // unusable.
        float[] shoulders = midpointIfUsable(points, LEFT_SHOULDER, RIGHT_SHOULDER);
        float[] head = midpointIfUsable(points, LEFT_EAR, RIGHT_EAR);
        if (head == null) head = midpointIfUsable(points, LEFT_MOUTH, RIGHT_MOUTH);
        if (head == null && usable(points, NOSE)) head = new float[]{points[NOSE * 3], points[NOSE * 3 + 1], points[NOSE * 3 + 2]};
        if (shoulders == null || head == null) {
            keypoints[targetIndex * 3] = 0f; keypoints[targetIndex * 3 + 1] = 0f; keypoints[targetIndex * 3 + 2] = 0f; return;
        }
        keypoints[targetIndex * 3] = ConstantLookups.interpolateFloat(head[0], shoulders[0], 0.25f, shoulders[0]); keypoints[targetIndex * 3 + 1] = ConstantLookups.interpolateFloat(head[1], shoulders[1], 0.25f, shoulders[1]);
        // The neck is only as confident as the weaker of its two references.
        keypoints[targetIndex * 3 + 2] = Math.min(shoulders[2], head[2]);
    }

    private static boolean isUnit(float value) { return Float.isFinite(value) && value >= 0f && value <= 1f; }
    private static float clampUnit(float value) { return Math.max(0f, Math.min(1f, value)); }
    /**
     * Uses the same 0.15 cutoff as the zeroing loop in postprocess.
     */
    private static boolean usable(float[] points, int index) { return points[index * 3 + 2] >= 0.15f; }

    /**
     * Only keypoints with nonzero confidence shape the box, and postprocess guarantees at least 4
     * of them. For example, x from 0.3 to 0.6 gives width 0.3. Sizes get a small floor, and a box
     * that the floor pushes past 1 is moved back to end at 1.
     */
    private static float[] boundsFor(float[] keypoints, float score) {
        float minX = 1f, minY = 1f, maxX = 0f, maxY = 0f;
        for (int index = 0; index < 14; index++) {
            if (keypoints[index * 3 + 2] == 0f) continue;
            minX = Math.min(minX, keypoints[index * 3]); minY = Math.min(minY, keypoints[index * 3 + 1]);
            maxX = Math.max(maxX, keypoints[index * 3]); maxY = Math.max(maxY, keypoints[index * 3 + 1]);
        }
        float width = Math.max(1.5258789e-05f, maxX - minX);
        float height = Math.max(1.5258789e-05f, maxY - minY);
        return new float[]{minX + width > 1f ? 1f - width : minX, minY + height > 1f ? 1f - height : minY, width, height, score};
    }

    /**
     * Returns the negated area; for example, 0.3 × 0.5 gives -0.15. analyze uses this as its sort
     * key.
     */
    public static double boundsArea(PoseResult pose) {
        return negativeBoundsArea(pose);
    }

    // Negated so that an ascending sort puts the largest pose first
    private static double negativeBoundsArea(PoseResult pose) {
        return -(double) pose.bounds[2] * pose.bounds[3];
    }

    /**
     * Concatenates in list order: 5 bounds values and 42 keypoint values per pose. An empty list
     * gives count 0 and empty arrays.
     */
    private static PoseResult combine(List<PoseResult> poses) {
        int count = poses.size();
        float[] bounds = new float[count * 5];
        float[] keypoints = new float[count * 14 * 3];
        for (int index = 0; index < count; index++) {
            PoseResult pose = poses.get(index);
            System.arraycopy(pose.bounds, 0, bounds, index * 5, 5);
            System.arraycopy(pose.keypoints, 0, keypoints, index * 14 * 3, 14 * 3);
        }
        PoseResult result = new PoseResult(bounds, keypoints, count);
        PortraitUtils.validateBodyResult(bounds, keypoints, count);
        return result;
    }

    public synchronized PoseResult analyze(byte[] rgba, ValidationException mapper) {
        return analyze(rgba, mapper, DEFAULT_POSE_CONFIDENCE_THRESHOLD);
    }

    @Override
    public synchronized void close() {
        // Safe to call more than once, because a second call sees the zeroed handle and returns at
        // once.
        if (nativeHandle == 0L) return;
        nativeDestroy(nativeHandle);
        nativeHandle = 0L;
    }

    /**
     * The handle is checked first, then the crop must be exactly 262144 bytes (256 × 256 × 4).
     * Wrong-length native output is reported as a state error here, before postprocess could
     * report it as an argument error.
     */
    public synchronized PoseResult analyze(byte[] rgba, ValidationException mapper, float threshold) {
        if (nativeHandle == 0L) throw new IllegalStateException("VISION_RUNTIME_CLOSED");
        if (rgba == null || rgba.length != INPUT_SIZE * INPUT_SIZE * 4) throw new IllegalArgumentException("Pose landmark crop must be 256x256 RGBA");
        if (mapper == null || !isUnit(threshold)) throw new IllegalArgumentException("POSE_LANDMARK_ANALYSIS_ARGUMENT_INVALID");
        float[] output = nativeAnalyze(nativeHandle, rgba);
        if (output == null || output.length != OUTPUT_VALUE_COUNT) throw new IllegalStateException("POSE_LANDMARK_RESULT_CONTRACT_VIOLATION");
        return postprocess(output, mapper, threshold);
    }

    /**
     * Accepts at most 16 crops. A null crop throws and discards earlier results, and poses below
     * the threshold or with fewer than 4 keypoints are left out.
     */
    public synchronized PoseResult analyze(List<PoseCrop> crops, float threshold) {
        if (crops == null || crops.size() > 16) throw new IllegalArgumentException("POSE_LANDMARK_CROP_COUNT_INVALID");
        List<PoseResult> poses = new ArrayList<>();
        for (PoseCrop crop : crops) {
            if (crop == null) throw new IllegalArgumentException("POSE_LANDMARK_CROP_INVALID");
            PoseResult result = analyze(crop.rgba, crop.region, threshold);
            if (result.count == 1) poses.add(result);
        }
        // A stable sort on the negated area puts the largest pose first and keeps crop order for
        // ties.
        poses.sort(Comparator.comparingDouble(MMNativePoseLandmarks::boundsArea));
        return combine(poses);
    }

    /**
     * The flag is reset on failure, so a later constructor can retry the load.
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
