/*
 * Seals a bitmap with a fingerprint record and its generation id so that later changes can be
 * detected. capture fingerprints the bitmap and refuses it if the size, the generation id or the
 * record's rotation state shifted while fingerprinting ran; it also stores timing and byte count
 * in RenderStats. validate must receive the same BitmapCropper that was used at capture. It throws
 * IOException without declaring it.
 */
package app.camera;

import app.input.BitmapRecord;

import android.graphics.Bitmap;

import java.io.IOException;

import imaging.CaptureResult2;
import keyexchange.RotationState;

public final class SealedBitmap {
    public final Bitmap bitmap;
    public final BitmapRecord record;
    public final int width;
    public final int height;
    public final int generationId;
    public final RenderStats stats;
    public final BitmapCropper source;

    public SealedBitmap(
            Bitmap bitmap,
            BitmapRecord record,
            int width,
            int height,
            int generationId,
            RenderStats stats,
            BitmapCropper source
    ) {
        this.bitmap = bitmap;
        this.record = record;
        this.width = width;
        this.height = height;
        this.generationId = generationId;
        this.stats = stats;
        this.source = source;
    }

    /**
     * IOExceptions pass through unchanged, while any RuntimeException from fingerprinting or the
     * size arithmetic is wrapped in an IOException.
     */
    public static SealedBitmap capture(Bitmap bitmap, BitmapCropper source) throws IOException {
        try {
            if (bitmap == null || source == null || source.isEmptyBitmap(bitmap)) {
                throw new IOException("Bitmap proof source is unavailable");
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            long started = System.nanoTime();
            CaptureResult2 identity = BitmapFingerprints.fingerprintBitmap(bitmap);
            BitmapRecord record = (BitmapRecord) identity.record;
            int generationId = identity.generationId;
            long elapsed = Math.max(0L, System.nanoTime() - started);
            // The checks are repeated after fingerprinting, since a changed generation id or size
            // means the pixels moved while the fingerprint was being taken.
            if (source.isEmptyBitmap(bitmap)
                    || generationId != bitmap.getGenerationId()
                    || width != bitmap.getWidth()
                    || height != bitmap.getHeight()
                    || record.width != width
                    || record.height != height) {
                throw new IOException("Bitmap changed while its pixel identity was captured");
            }
            RotationState rotation = (RotationState) record.origin;
            // The record's origin must be a RotationState with orientation 0 and nothing pending;
            // otherwise capture is refused with the same message.
            if (rotation == null
                    || rotation.orientation != 0
                    || rotation.pending) {
                throw new IOException("Bitmap changed while its pixel identity was captured");
            }
            // Bytes are counted at 4 per pixel, so 4000 by 3000 gives 48000000. multiplyExact
            // throws ArithmeticException on overflow, which the catch below turns into an
            // IOException.
            long pixelCount = Math.multiplyExact((long) width, (long) height);
            long byteCount = Math.multiplyExact(pixelCount, 4L);
            RenderStats stats = new RenderStats(width, height, elapsed, byteCount);
            return new SealedBitmap(bitmap, record, width, height, generationId, stats, source);
        } catch (IOException transport) {
            throw transport;
        } catch (RuntimeException encoder) {
            throw new IOException("Bitmap proof could not be captured", encoder);
        }
    }

    /**
     * The cropper is compared by reference, so only the exact instance passed to capture passes. A
     * null bitmap, an empty bitmap, a size change or a new generation id all fail.
     */
    public final void validate(BitmapCropper source) {
        try {
            if (source == null || source != this.source) {
                throw new IOException("Sealed Bitmap proof issuer is unavailable");
            }
            Bitmap current = this.bitmap;
            if (current == null || source.isEmptyBitmap(current)) {
                throw new IOException("Sealed Bitmap proof issuer is unavailable");
            }
            if (this.width != current.getWidth()
                    || this.height != current.getHeight()
                    || this.generationId != current.getGenerationId()) {
                throw new IOException("Sealed Bitmap changed after identity capture");
            }
        } catch (IOException transport) {
            throw sneakyThrow(transport);
        } catch (RuntimeException encoder) {
            throw sneakyThrow(new IOException("Sealed Bitmap could not be validated", encoder));
        }
    }

    // Rethrows a checked exception without declaring it on the caller.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
