/*
 * Carries a checked RAW capture result: the constructor throws IOException before any field is set
 * if the bitmap is recycled, the id is empty or the digest is malformed.
 */
package app.camera;

import android.graphics.Bitmap;

import java.io.IOException;

public final class RawCaptureResult {
    public final Bitmap bitmap;
    public final String id;
    public final boolean wideGamut;
    public final long timestampNanos;
    public final long exposureTimeNanos;
    public final long frameNumber;
    public final long durationMillis;

    public RawCaptureResult(Bitmap bitmap, String id, boolean wideGamut, String digestHex, long timestampNanos, long exposureTimeNanos, long frameNumber, long durationMillis) throws IOException {
        // The digest must be exactly 64 lowercase hex characters, so uppercase letters or a
        // 63-character string fail. It is checked here but not stored.
        if (bitmap.isRecycled() || id.isEmpty() || digestHex == null || !digestHex.matches("[0-9a-f]{64}")) {
            throw new IOException("Camera2 RAW backend result is incomplete");
        }
        this.bitmap = bitmap;
        this.id = id;
        this.wideGamut = wideGamut;
        this.timestampNanos = timestampNanos;
        this.exposureTimeNanos = exposureTimeNanos;
        this.frameNumber = frameNumber;
        this.durationMillis = durationMillis;
    }
}
