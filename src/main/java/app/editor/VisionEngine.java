package app.editor;

import android.content.Context;
import android.graphics.Bitmap;

import com.mm.camera.vision.MMNativePersonSegmentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
            int[] pixels = new int[maskWidth * maskHeight];
            scaled.getPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
            byte[] rgba = new byte[pixels.length * 4];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                rgba[i * 4] = (byte) (p >> 16);
                rgba[i * 4 + 1] = (byte) (p >> 8);
                rgba[i * 4 + 2] = (byte) p;
                rgba[i * 4 + 3] = (byte) (p >>> 24);
            }
            return new PersonMask(segmentation.segment(rgba, maskWidth, maskHeight), maskWidth, maskHeight);
        } finally {
            if (scaled != source) scaled.recycle();
        }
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
