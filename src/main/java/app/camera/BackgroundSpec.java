package app.camera;

/**
 * An imported photo rendered with its frozen request (CameraPhotoUtils.renderImportedPhoto): the
 * JPEG bytes, the timestamp it was rendered with (Unix seconds) and the pipeline's report.
 */
public final class BackgroundSpec {
    public final byte[] jpegBytes;
    public final double renderTimestamp;
    public final RenderReport report;

    public BackgroundSpec(byte[] jpegBytes, double renderTimestamp, RenderReport report) {
        this.jpegBytes = jpegBytes;
        this.renderTimestamp = renderTimestamp;
        this.report = report;
    }
}
