/*
 * Copies four packaged vision models out of the app's assets into a private code-cache folder,
 * checks each against a fixed SHA-256 before use, and builds one PortraitAnalyzer from their paths
 * on the first getDetector call. copyModelFromAssets hashes while it copies, writes to a staging
 * file and renames it to a file named after the expected hash, so later calls reuse a file that
 * still verifies. release and close drop the analyzer, so the next getDetector verifies and builds
 * again. checkDeviceMemory is separate and is not called from here.
 */
package app.editor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import app.portrait.PortraitAnalyzer;
import app.vision.ModelAssets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verifies and serves the packaged dense-portrait model bundle.
 * Each model is copied into the private code cache and used only after its
 * SHA-256 matches the expected hash.
 */
public final class ModelLoader implements AutoCloseable {
    public final Context context;
    public final ModelPackManifest gate;

    public PortraitAnalyzer detector;
    public Bitmap bitmap;
    public byte[] bytes;

    public ModelLoader(Context context, ModelPackManifest gate) {
        if (context == null || gate == null) {
            throw new NullPointerException("context/gate");
        }
        // Keeps the application context so the loader holds no reference to a shorter-lived
        // context passed in; assets, the code cache and system services all come from it.
        this.context = context.getApplicationContext();
        this.gate = gate;
    }

    /** Returns the analyzer, verifying the private bundle on first use. */
    public PortraitAnalyzer getDetector() {
        // The first call does all four copy-and-hash passes; if any of them throws, detector stays
        // null and the next call starts over.
        if (detector == null) {
            try {
                ModelAssets assets = new ModelAssets(
                        copyModelFromAssets(
                                "MMVision/yunet-2023mar-mnn-3.6.1-android/face_detection_yunet_2023mar.mnn",
                                "ce8d4317ecfbea4ebd6a89b6b4b7cd1dc5df2f203bbe97920c5f62a668b2bdfb",
                                "yunet-").getAbsolutePath(),
                        copyModelFromAssets(
                                "MMVision/mediapipe-face-landmarks-v2-mnn-3.6.1-android/face_landmarks_detector.mnn",
                                "c010deae0944fc4636a2323c189c59632bb6cd42c25295547af802786cbbd3d6",
                                "face-landmark-").getAbsolutePath(),
                        copyModelFromAssets(
                                "MMVision/mediapipe-selfie-segmentation-general-mnn-3.6.1-android/selfie_segmentation.mnn",
                                "c105405877ae37501809f6ae095d8d637b5e5e9b68ea3979358a34e2a091a45e",
                                "person-mask-").getAbsolutePath(),
                        copyModelFromAssets(
                                "MMVision/mediapipe-pose-landmarks-lite-mnn-3.6.1-android/pose_landmarks_detector.mnn",
                                "4cd28b5bf8e2453e5003359b68525a881320cc51fb7b0bdddddc6d85b27d5606",
                                "pose-landmark-").getAbsolutePath());
                // One or two worker threads, depending on the available processors.
                detector = new PortraitAnalyzer(assets,
                        Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors())));
            } catch (IOException e) {
                // Every IOException, including a cache folder that cannot be made or an asset that
                // cannot be read, surfaces under this one hash-mismatch code.
                throw new VisionException("VISION_ARTIFACT_HASH_MISMATCH",
                        "Dense portrait model verification failed: " + e.getMessage());
            }
        }
        return detector;
    }

    public void release() {
        if (detector != null) {
            detector.close();
            // Nulling it lets a later getDetector build a fresh analyzer instead of returning a
            // closed one.
            detector = null;
        }
        bitmap = null;
        bytes = null;
    }

    @Override
    public void close() {
        release();
    }

    public void checkDeviceMemory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service counts as too little memory, so the check fails rather than passing
        // unmeasured.
        if (activityManager == null) {
            throw new VisionException("VISION_INSUFFICIENT_DEVICE_MEMORY", "Device memory capability could not be measured");
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // The check uses the device's total RAM, not its free RAM, against the 4096 MB stated in
        // the message.
        if (!VisionEngine.hasMemoryAtLeast(4096, memoryInfo.totalMem)) {
            throw new VisionException("VISION_INSUFFICIENT_DEVICE_MEMORY",
                    "Dense portrait editing requires at least 4096 MB device memory");
        }
    }

    public File copyModelFromAssets(String assetName, String expectedSha256, String prefix) throws IOException {
        File privateRuntimeDir = new File(context.getCodeCacheDir(), "mmvision-v1");
        if (!privateRuntimeDir.isDirectory() && !privateRuntimeDir.mkdirs() || !privateRuntimeDir.isDirectory()) {
            throw new IOException("Cannot create the private model cache");
        }
        // The file is named by its expected hash, so a new hash gives a new file; an existing one
        // is reused only after it is fully rehashed, so a damaged copy is rewritten.
        File cached = new File(privateRuntimeDir, expectedSha256.concat(".mnn"));
        if (cached.isFile() && expectedSha256.equals(sha256Of(cached))) {
            return cached;
        }

        // Staged in the same folder so the rename below moves the file within one directory rather
        // than copying it.
        File staged = File.createTempFile(prefix, ".staging", privateRuntimeDir);
        boolean adopted = false;
        try {
            try (InputStream in = context.getAssets().open(assetName);
                 FileOutputStream out = new FileOutputStream(staged)) {
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new AssertionError(e);
                }
                byte[] buffer = new byte[65536];
                // The loop ends only on -1; zero-length reads are skipped, and each chunk goes to
                // both the file and the digest, so no second read is needed.
                for (int n; (n = in.read(buffer)) >= 0;) {
                    if (n == 0) {
                        continue;
                    }
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                }
                out.flush();
                // Flushed and synced before the hash check and rename, so the adopted file's bytes
                // are on disk.
                out.getFD().sync();
                if (!expectedSha256.equals(toHex(digest.digest()))) {
                    throw new IOException("Packaged model SHA-256 mismatch");
                }
                // If the rename fails but a file with the right hash already sits at the target,
                // that file is accepted instead.
                if (!staged.renameTo(cached) && (!cached.isFile() || !expectedSha256.equals(sha256Of(cached)))) {
                    throw new IOException("Cannot atomically stage the verified model");
                }
                adopted = true;
            }
            return cached;
        } finally {
            // adopted is set only after a successful rename, so a mismatch or any exception
            // removes the staging file; if deletion fails it is left for removal at exit.
            if (!adopted && staged.isFile() && !staged.delete()) {
                staged.deleteOnExit();
            }
        }
    }

    public static String sha256Of(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new AssertionError(e);
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) >= 0;) {
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            }
        }
        return toHex(digest.digest());
    }

    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking gives 0..255, so a byte of -1 prints as ff; output is lowercase, so expected
            // hashes must be lowercase to pass the equals checks.
            out.append(String.format("%02x", value & 0xff));
        }
        return out.toString();
    }

}
