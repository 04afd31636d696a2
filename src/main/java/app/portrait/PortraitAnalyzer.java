/*
 * Runs face and body analysis on RGBA pictures with three native models, each created on first
 * need from a ModelAssets model and the thread count, and released together by close. For faces,
 * detectFaces runs the detector, buildFaceResult turns its rows into 256x256 crops for the
 * landmark model, and analyzeFaces does both. For bodies, analyzePose turns a person mask into
 * square crops for the pose model. Every public instance method is synchronized, so one analyzer's
 * models serve one call at a time, and a call after close rebuilds the models it needs.
 */
package app.portrait;

import com.mm.camera.vision.MMNativeFaceLandmarks;
import com.mm.camera.vision.MMNativePoseLandmarks;
import com.mm.camera.vision.MMNativeVision;

import app.vision.ModelAssets;

import java.util.ArrayList;

public final class PortraitAnalyzer implements AutoCloseable {

    public final ModelAssets encodeThread;
    public final int threadCount;

    public MMNativeVision visionNative;
    public MMNativeFaceLandmarks faceLandmarks;
    public MMNativePoseLandmarks poseLandmarks;

    public PortraitAnalyzer(ModelAssets asset, int threadCount) {
        // Thread counts outside 1..8 are rejected before any model exists.
        if (threadCount < 1 || threadCount > 8) {
            throw new IllegalArgumentException("PORTRAIT_ANALYZER_CONFIGURATION_INVALID");
        }
        this.encodeThread = asset;
        this.threadCount = threadCount;
    }

    public static void checkRgbaInput(byte[] rgba, int width, int height) {
        // Each side must be 1..4096 and the array exactly width*height*4 bytes, e.g. 640x480 needs
        // 1,228,800; at 4096x4096 the product is 67,108,864, so the exact multiplication cannot
        // overflow here.
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096 || rgba == null) {
            throw new IllegalArgumentException("PORTRAIT_ANALYZER_SOURCE_INVALID");
        } else if (rgba.length != Math.multiplyExact(Math.multiplyExact(width, height), 4)) {
            throw new IllegalArgumentException("PORTRAIT_ANALYZER_SOURCE_INVALID");
        }
    }

    public final synchronized PoseResult analyzePose(
            byte[] rgba, int width, int height,
            byte[] person,
            int personWidth, int personHeight
    ) {
        checkRgbaInput(rgba, width, height);
        // The mask is personWidth x personHeight, one byte per pixel, and its squares are scaled
        // to the picture's size; no squares means an empty result and the pose model is never
        // loaded.
        ArrayList<ClickAdapter> findPersonSquares =
                PortraitUtils.findPersonSquares(person, personWidth, personHeight, width, height);
        if (findPersonSquares.isEmpty()) {
            return new PoseResult(new float[0], new float[0], 0);
        }
        if (poseLandmarks == null) {
            poseLandmarks = new MMNativePoseLandmarks(encodeThread.poseLandmarksModel, threadCount);
        }
        ArrayList<PoseCrop> crops = new ArrayList<>();
        // Each square becomes a 256x256 crop of the picture, and all crops go to the model in one
        // call.
        for (ClickAdapter candidate : findPersonSquares) {
            PoseCrop poseCrop = new PoseCrop(PortraitUtils.cropRgba256(rgba, width, height, candidate.region), candidate.region);
            crops.add(poseCrop);
        }
        return poseLandmarks.analyze(crops, 0.5f);
    }

    public final synchronized FaceResult analyzeFaces(byte[] rgba, int width, int height) {
        checkRgbaInput(rgba, width, height);
        // Same lazy creation as detectFaces, so whichever runs first loads the detector.
        if (visionNative == null) {
            visionNative = new MMNativeVision(encodeThread.faceDetectorModel, threadCount);
        }
        return buildFaceResult(
                rgba,
                width,
                height,
                visionNative.analyze(rgba, width, height, 0.80f, 0.30f, 64)
        );
    }

    /** The face detector's raw rows (15 values per face, normalized) for the whole picture. */
    public final synchronized float[] detectFaces(byte[] rgba, int width, int height) {
        checkRgbaInput(rgba, width, height);
        if (visionNative == null) {
            visionNative = new MMNativeVision(encodeThread.faceDetectorModel, threadCount);
        }
        return visionNative.analyze(rgba, width, height, 0.80f, 0.30f, 64);
    }

    @Override
    public final synchronized void close() {
        // Only models that were created are closed; nulling them afterwards makes a later call
        // build new ones instead of reusing closed ones.
        if (visionNative != null) {
            visionNative.close();
        }
        if (faceLandmarks != null) {
            faceLandmarks.close();
        }
        if (poseLandmarks != null) {
            poseLandmarks.close();
        }
        poseLandmarks = null;
        faceLandmarks = null;
        visionNative = null;
    }

    /**
     * faceDetections must be rows for this same picture, such as detectFaces returns;
     * parseFaceDetections checks and filters them, and when none survive an empty result comes
     * back without loading the landmark model.
     */
    public final synchronized FaceResult buildFaceResult(byte[] rgba, int width, int height, float[] faceDetections) {
        checkRgbaInput(rgba, width, height);
        ArrayList<ClickAdapter> parseFaceDetections =
                PortraitUtils.parseFaceDetections(faceDetections, width, height);
        if (parseFaceDetections.isEmpty()) {
            return new FaceResult(
                    0,
                    new float[0],
                    new float[0],
                    new int[0],
                    new float[0]
            );
        }
        if (faceLandmarks == null) {
            faceLandmarks = new MMNativeFaceLandmarks(encodeThread.faceLandmarksModel, threadCount);
        }
        ArrayList<FaceCrop> crops = new ArrayList<FaceCrop>();
        for (ClickAdapter candidate : parseFaceDetections) {
            FaceCrop faceCrop = new FaceCrop(PortraitUtils.cropRgba256(rgba, width, height, candidate.region), candidate.region);
            crops.add(faceCrop);
        }
        return faceLandmarks.analyze(crops, 0.50f);
    }
}
