/*
 * Keeps three copies of one image in step: a Java pixel array, a native brush buffer and a preview
 * Bitmap, all filled from the same initial pixels by the constructor. applyStroke flattens a
 * stroke's points and lets native code paint into the pixel array. It then copies only the dirty
 * rectangle that the native code reports into the bitmap. close releases the native buffer and
 * recycles the bitmap, and its guards make repeated calls harmless.
 */
package com.mm.camera.editor;

import android.graphics.Bitmap;

import app.editor.BrushEffects;
import app.editor.BrushStroke;
import app.editor.ClampedPair;

final class ImageStudioBrushRasterBuffer implements AutoCloseable {
    static {
        // Runs once when the class initializes, so the library is linked before any of the native
        // methods below can be called.
        System.loadLibrary("mm_filter_core");
    }

    public final int width;
    /**
     * Row-major ARGB pixels with a stride of width, written in place by the native render call.
     */
    public final int[] pixels;
    // Render flags followed by the dirty rectangle: x, y, width, height.
    public final int[] renderOutput = new int[5];
    public final Bitmap previewBitmap;
    /**
     * Zero means there is no native buffer; close resets it to zero after destroying it.
     */
    public long nativeHandle;
    public int lastRenderFlags;

    public ImageStudioBrushRasterBuffer(
            int width, int height, int[] layoutPixels, int[] initialPixels) {
        this.width = width;
        // Cloned so that later writes by render never alter the caller's array.
        pixels = initialPixels.clone();
        nativeHandle = create(layoutPixels, initialPixels, width, height);
        if (nativeHandle == 0) throw new IllegalStateException("Unable to allocate brush preview buffers");
        // Destroying the handle before rethrowing keeps a failed bitmap allocation from leaking
        // the native buffer.
        try {
            previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (RuntimeException | OutOfMemoryError exception) {
            destroy(nativeHandle);
            nativeHandle = 0;
            throw exception;
        }
        previewBitmap.setPixels(initialPixels, 0, width, 0, 0, width, height);
    }

    public final void applyStroke(BrushStroke stroke) {
        // Points are interleaved as x then y, so three points fill six floats: x0, y0, x1, y1, x2,
        // y2.
        final float[] coordinates = new float[stroke.points.size() * 2];
        for (int index = 0; index < stroke.points.size(); index++) {
            coordinates[index * 2] = (float) ((ClampedPair) stroke.points.get(index)).offsetX;
            coordinates[(index * 2) + 1] = (float) ((ClampedPair) stroke.points.get(index)).offsetY;
        }
        // Only the mode "erase" selects erasing; any other mode, including null, gives false.
        final int status = render(
                nativeHandle,
                BrushEffects.indexOfEffect(stroke.effect),
                "erase".equals(stroke.mode),
                stroke.width,
                (int) stroke.color,
                (int) stroke.seed,
                coordinates,
                pixels,
                renderOutput);
        // A nonzero status throws before lastRenderFlags or the bitmap are touched, so both keep
        // their previous values.
        if (status != 0) throw new IllegalStateException("Unable to update brush preview: " + status);
        lastRenderFlags = renderOutput[0];
        final int dirtyWidth = renderOutput[3];
        final int dirtyHeight = renderOutput[4];
        // An empty dirty rectangle skips the bitmap copy entirely.
        if (dirtyWidth > 0 && dirtyHeight > 0) {
            final int dirtyX = renderOutput[1];
            final int dirtyY = renderOutput[2];
            // The offset points at the rectangle's top-left pixel, and the stride of width keeps
            // its rows aligned; for example, dirtyX 10, dirtyY 4 and width 100 give offset 410.
            previewBitmap.setPixels(
                    pixels,
                    (dirtyY * width) + dirtyX,
                    width,
                    dirtyX,
                    dirtyY,
                    dirtyWidth,
                    dirtyHeight);
        }
    }

    @Override
    public final void close() {
        if (nativeHandle != 0) {
            destroy(nativeHandle);
            nativeHandle = 0;
        }
        // The recycled check keeps a second close from recycling the bitmap twice.
        if (!previewBitmap.isRecycled()) previewBitmap.recycle();
    }

    private static native long create(
            int[] layoutPixels,
            int[] initialPixels,
            int width,
            int height);

    private static native int render(
            long handle,
            int effectIndex,
            boolean erase,
            double brushWidth,
            int seedX,
            int seedY,
            float[] coordinates,
            int[] workingPixels,
            int[] renderOutput);

    private static native void destroy(long handle);
}
