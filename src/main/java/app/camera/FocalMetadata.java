/*
 * Holds one validated snapshot of focal length, pixel pitch, minimum magnification and sample
 * count.
 */
package app.camera;

/** 焦点距離などの撮影メタデータのスナップショット。不正な値は生成時に例外になる。 */
public final class FocalMetadata {
    public final float focalLength;
    public final float pixelPitch;
    public final float minimumMagnification;
    public final int sampleCount;

    public FocalMetadata(float focalLength, float pixelPitch,
                  float minimumMagnification, int sampleCount) {
        // Rejects NaN or infinite floats, a non-positive focal length, pitch or sample count, and
        // a magnification below 1. A built instance therefore always meets these bounds, and a
        // magnification of exactly 1 is allowed.
        if (!Float.isFinite(focalLength)
            || focalLength <= 0.0f
            || sampleCount <= 0
            || !Float.isFinite(pixelPitch) || pixelPitch <= 0.0f
            || !Float.isFinite(minimumMagnification) || minimumMagnification < 1.0f) {
            throw new IllegalArgumentException("Invalid focal metadata snapshot");
        }
        this.focalLength = focalLength;
        this.sampleCount = sampleCount;
        this.pixelPitch = pixelPitch;
        this.minimumMagnification = minimumMagnification;
    }
}
