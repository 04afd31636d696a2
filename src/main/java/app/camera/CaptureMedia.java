/*
 * Holds the size, duration, strings and metadata of one finished capture in final public fields,
 * and rejects impossible values in the constructor, so any instance has passed those checks.
 */
package app.camera;

import app.camera.state.CaptureProfile;

public final class CaptureMedia {
    public final String path;
    public final String name;
    public final String mimeType;
    public final int width;
    public final int height;
    public final double durationSeconds;
    public final boolean flag;
    public final String location;
    public final I1.t_2 metadata;

    public CaptureMedia(
            int w,
            int h,
            double duration,
            String path,
            boolean flash,
            String outputPath,
            String metadataJson,
            String cipherId,
            I1.t_2 artifact) {
        // Width and height must be positive and the duration finite and non-negative, so NaN and
        // infinity fail. Both path and the string stored as name must be non-blank by
        // CaptureProfile.isBlank; the other strings are stored unchecked.
        if (w <= 0
                || h <= 0
                || !Double.isFinite(duration)
                || duration < 0.0
                || CaptureProfile.isBlank(path)
                || CaptureProfile.isBlank(outputPath)) {
            throw new IllegalArgumentException("Invalid final capture media");
        }
        this.width = w;
        this.height = h;
        this.durationSeconds = duration;
        this.path = path;
        this.flag = flash;
        this.name = outputPath;
        this.mimeType = metadataJson;
        this.location = cipherId;
        // A null artifact fails with NullPointerException; the field keeps the object returned by
        // copy(), not the argument.
        this.metadata = artifact.copy();
    }
}
