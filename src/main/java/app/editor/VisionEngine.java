package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.mm.camera.vision.MMNativePersonSegmentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.camera.ImageInput;
import app.portrait.PortraitAnalyzer;

/**
 * One handle on the mmvision models for a screen: person segmentation, and the dense portrait
 * analyzer that ModelLoader verifies and builds. Callers that share an engine across threads
 * synchronize on it; close releases both runtimes.
 */
public final class VisionEngine implements AutoCloseable {
    /** Segmentation works on a copy whose longer side is at most this many pixels. */
    public static final int SEGMENTATION_SIZE = 512;
    public static final String PERSON_MASK_ASSET =
            "MMVision/mediapipe-selfie-segmentation-general-mnn-3.6.1-android/selfie_segmentation.mnn";

    public final Context context;
    /** The caller's slot for this engine (0 for segmentation, 1 for face analysis). */
    public final int slot;
    public final ModelPackManifest gate;
    public final ModelLoader loader;
    /** The bitmap whose RGBA bytes are cached, so a repeated analysis skips the copy. */
    public Bitmap cachedBitmap;
    public byte[] cachedBytes;
    public MMNativePersonSegmentation segmentation;

    public VisionEngine(Context context, int slot) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.slot = slot;
        this.gate = ModelPackManifest.load(this.context);
        this.loader = new ModelLoader(this.context, gate);
    }

    public static boolean hasMemoryAtLeast(int megabytes, long totalBytes) {
        return totalBytes >= megabytes * 1024L * 1024L;
    }

    public void checkDeviceMemory() {
        loader.checkDeviceMemory();
    }

    public PortraitAnalyzer getDetector() {
        return loader.getDetector();
    }

    public void releaseDetector() {
        loader.release();
        cachedBitmap = null;
        cachedBytes = null;
    }

    /** Segments the person in source; the mask is at most SEGMENTATION_SIZE on its longer side. */
    public synchronized PersonMask segmentPerson(Bitmap source) {
        if (source == null || source.isRecycled()) throw new IllegalArgumentException("Segmentation source is unavailable");
        if (segmentation == null) {
            try {
                segmentation = new MMNativePersonSegmentation(modelFile().getAbsolutePath(), 1);
            } catch (IOException e) {
                throw new VisionException("VISION_ARTIFACT_UNAVAILABLE", "Person mask model is unavailable: " + e.getMessage());
            }
        }
        int width = source.getWidth();
        int height = source.getHeight();
        double scale = Math.min(1.0, (double) SEGMENTATION_SIZE / Math.max(width, height));
        int maskWidth = Math.max(1, (int) Math.round(width * scale));
        int maskHeight = Math.max(1, (int) Math.round(height * scale));
        Bitmap scaled = scale < 1.0 ? Bitmap.createScaledBitmap(source, maskWidth, maskHeight, true) : source;
        try {
            return new PersonMask(segmentation.segment(toRgbaBytes(scaled), maskWidth, maskHeight), maskWidth, maskHeight);
        } finally {
            if (scaled != source) scaled.recycle();
        }
    }

    /** The bitmap's ARGB_8888 pixels as RGBA bytes, the layout the native models read. */
    public static byte[] toRgbaBytes(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        return rgba;
    }

    /**
     * Five-point face detection on the whole picture. first is the analysis record that
     * ImageStudioWorkspace.fromAnalysis reads: the request, the picture, and per face a normalized
     * boundingBox, its confidence and the detector's five points as the landmarks rightEye,
     * leftEye, nose and outerLips (two corners), mapped "partial-five-point-only". second is the
     * raw detection rows (15 values per face) that the dense pass (DeliveryPublisher 8) reuses.
     */
    public synchronized Pair<I1.t_2, float[]> detectFaces5Point(Bitmap source, ImageInput input, String requestId, String createdAt) {
        if (source == null || source.isRecycled()) throw new IllegalArgumentException("Face detection source is unavailable");
        gate.requireAdmitted("faceDetection5Point");
        checkDeviceMemory();
        byte[] bytes;
        if (cachedBitmap != source || (bytes = cachedBytes) == null) {
            cachedBitmap = source;
            bytes = toRgbaBytes(source);
            cachedBytes = bytes;
        }
        float[] rows = getDetector().detectFaces(bytes, source.getWidth(), source.getHeight());
        I1.t_2 record = new I1.t_2();
        record.putString("requestId", requestId);
        record.putString("createdAt", createdAt);
        I1.t_2 image = new I1.t_2();
        image.putString("id", input.id);
        image.putString("digest", input.digest);
        image.putNumber("width", input.width);
        image.putNumber("height", input.height);
        record.putElement(image, "image");
        I1.p_2 faces = new I1.p_2();
        for (int offset = 0; offset + 15 <= rows.length; offset += 15) {
            I1.t_2 face = new I1.t_2();
            I1.t_2 box = new I1.t_2();
            box.putNumber("x", rows[offset]);
            box.putNumber("y", rows[offset + 1]);
            box.putNumber("width", rows[offset + 2]);
            box.putNumber("height", rows[offset + 3]);
            face.putElement(box, "boundingBox");
            face.putNumber("confidence", rows[offset + 14]);
            I1.p_2 landmarks = new I1.p_2();
            landmarks.add(landmark("rightEye", rows, offset + 4));
            landmarks.add(landmark("leftEye", rows, offset + 6));
            landmarks.add(landmark("nose", rows, offset + 8));
            landmarks.add(landmark("outerLips", rows, offset + 12, offset + 10));
            face.putElement(landmarks, "landmarks");
            faces.add(face);
        }
        record.putElement(faces, "faces");
        I1.t_2 mapping = new I1.t_2();
        mapping.putString("faceMappingCoverage", "partial-five-point-only");
        record.putElement(mapping, "compatibilityMapping");
        return new Pair<>(record, rows);
    }

    /** A landmark entry: its id and one point per offset (x at the offset, y after it). */
    private static I1.t_2 landmark(String id, float[] rows, int... offsets) {
        I1.t_2 entry = new I1.t_2();
        entry.putString("id", id);
        I1.p_2 points = new I1.p_2();
        for (int offset : offsets) {
            I1.t_2 point = new I1.t_2();
            point.putNumber("x", rows[offset]);
            point.putNumber("y", rows[offset + 1]);
            points.add(point);
        }
        entry.putElement(points, "points");
        return entry;
    }

    /** Copies the packaged segmentation model into the private code cache once. */
    public File modelFile() throws IOException {
        File dir = new File(context.getCodeCacheDir(), "mmvision-v1");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create the private model cache");
        File file = new File(dir, "selfie_segmentation.mnn");
        if (file.isFile() && file.length() > 0) return file;
        File staged = new File(dir, "selfie_segmentation.mnn.staging");
        try (InputStream in = context.getAssets().open(PERSON_MASK_ASSET);
             FileOutputStream out = new FileOutputStream(staged)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
        }
        if (!staged.renameTo(file)) throw new IOException("Cannot install the person mask model");
        return file;
    }

    @Override
    public synchronized void close() {
        if (segmentation != null) {
            segmentation.close();
            segmentation = null;
        }
        releaseDetector();
    }
}
