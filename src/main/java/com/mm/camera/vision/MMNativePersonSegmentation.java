/*
 * Wraps a native person segmentation runtime that returns one byte per pixel for a frame, plus a
 * static cutout call that needs no instance. An instance owns one handle from nativeCreate,
 * segment uses it under the object lock, and close releases it, after which segment throws.
 */
package com.mm.camera.vision;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MMNativePersonSegmentation implements AutoCloseable {
    private static final AtomicBoolean LIBRARY_LOADED = new AtomicBoolean(false);
    private long nativeHandle;

    public MMNativePersonSegmentation(String modelPath, int numThreads) {
        if (!MMNativeVision.supportsCurrentAbi()) throw new UnsupportedOperationException("VISION_ABI_NOT_ADMITTED");
        ensureLibraryLoaded();
        nativeHandle = nativeCreate(modelPath, numThreads);
        if (nativeHandle == 0L) throw new IllegalStateException("PERSON_SEGMENTATION_RUNTIME_CREATE_FAILED");
    }

    public synchronized byte[] segment(byte[] rgba, int width, int height) {
        if (nativeHandle == 0L) throw new IllegalStateException("VISION_RUNTIME_CLOSED");
        byte[] mask = nativeSegment(nativeHandle, rgba, width, height);
        // The mask must hold exactly width × height bytes; for example, 640 × 480 needs 307200.
        // multiplyExact throws ArithmeticException instead of wrapping when the product overflows
        // int.
        if (mask == null || mask.length != Math.multiplyExact(width, height)) throw new IllegalStateException("PERSON_MASK_RESULT_CONTRACT_VIOLATION");
        return mask;
    }

    /**
     * Loads the library itself, because it can run before any instance exists. The result must be
     * exactly 200 × 128 × 4 = 102400 bytes, or the call throws.
     */
    public static byte[] localCutout(String bodyModelPath, float[] u8Points, boolean useBody) {
        ensureLibraryLoaded();
        byte[] cutout = nativeLocalCutout(bodyModelPath, u8Points, useBody);
        if (cutout == null || cutout.length != 200 * 128 * 4) { throw new IllegalStateException("CUTOUT_INFERENCE_FAILED"); }
        return cutout;
    }

    @Override
    public synchronized void close() {
        if (nativeHandle == 0L) return;
        nativeDestroy(nativeHandle);
        nativeHandle = 0L;
    }

    /**
     * Uses this class's own flag, separate from the other vision classes, so each class makes its
     * own load attempt.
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
    private static native byte[] nativeSegment(long handle, byte[] rgba, int width, int height);
    private static native void nativeDestroy(long handle);
    private static native byte[] nativeLocalCutout(String bodyModel, float[] u8, boolean hasBody);
}
