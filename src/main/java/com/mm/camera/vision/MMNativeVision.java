/*
 * Wraps a native vision runtime behind one handle. The constructor requires arm64-v8a among the
 * device ABIs, loads the mmvision library and creates a native instance, and later calls pass that
 * handle back. analyze and close both synchronize on the instance, so an analysis never overlaps
 * destruction, and after close analyze throws. Results come back as a flat float array with
 * VALUES_PER_FACE floats per face.
 */
package com.mm.camera.vision;

import android.os.Build;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** JNI adapter for the native vision runtime. */
public final class MMNativeVision implements AutoCloseable {
    /**
     * A 45-float result describes three faces, and an empty array means none.
     */
    public static final int VALUES_PER_FACE = 15;
    /**
     * Reset when loading fails, so a later call can try again.
     */
    private static final AtomicBoolean LIBRARY_LOADED = new AtomicBoolean(false);

    /**
     * Zero once close has run, and analyze then refuses to reach native code.
     */
    private long nativeHandle;

    public MMNativeVision(String modelPath, int threadCount) {
        if (!supportsCurrentAbi()) throw new UnsupportedOperationException("VISION_ABI_NOT_ADMITTED");
        ensureLibraryLoaded();
        nativeHandle = nativeCreate(modelPath, threadCount);
        if (nativeHandle == 0L) throw new IllegalStateException("VISION_RUNTIME_CREATE_FAILED");
    }

    private static synchronized void ensureLibraryLoaded() {
        if (LIBRARY_LOADED.compareAndSet(false, true)) {
            try {
                System.loadLibrary("mmvision");
            } catch (RuntimeException | Error failure) {
                LIBRARY_LOADED.set(false);
                throw failure;
            }
        }
    }

    public static String runtimeVersion() {
        if (!supportsCurrentAbi()) return "unavailable-unsupported-abi";
        ensureLibraryLoaded();
        return nativeRuntimeVersion();
    }

    public static boolean supportsAbis(String[] supportedAbis) {
        // A null array counts as unsupported, and the exact string arm64-v8a may appear anywhere
        // in the list.
        return supportedAbis != null && Arrays.asList(supportedAbis).contains("arm64-v8a");
    }

    public static boolean supportsCurrentAbi() {
        return supportsAbis(Build.SUPPORTED_ABIS);
    }

    public synchronized float[] analyze(byte[] nv21, int width, int height,
            float outputWidth, float outputHeight, int rotationDegrees) {
        if (nativeHandle == 0L) throw new IllegalStateException("VISION_RUNTIME_CLOSED");
        float[] values = nativeAnalyze(nativeHandle, nv21, width, height,
                outputWidth, outputHeight, rotationDegrees);
        // For example, 30 values pass as two faces, while 31 values or a null result throw.
        if (values == null || values.length % VALUES_PER_FACE != 0) {
            throw new IllegalStateException("VISION_RESULT_CONTRACT_VIOLATION");
        }
        return values;
    }

    @Override
    public synchronized void close() {
        // Repeated close calls return here, so the native instance is destroyed only once.
        if (nativeHandle == 0L) return;
        nativeDestroy(nativeHandle);
        nativeHandle = 0L;
    }

    private static native long nativeCreate(String modelPath, int threadCount);
    private static native float[] nativeAnalyze(long nativeHandle, byte[] nv21, int width, int height,
            float outputWidth, float outputHeight, int rotationDegrees);
    private static native String nativeRuntimeVersion();
    private static native void nativeDestroy(long nativeHandle);
}
