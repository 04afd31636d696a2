package app.camera;

/**
 * The display zoom a capture was framed with (CameraPhotoUtils.computeDisplayZoom): the zoom the
 * user asked for, the camera's own zoom, the crop of the output that makes up the difference,
 * the zoom that is applied in the end, and why the request could not be met (null if it was).
 */
public final class SettingsSnapshot {
    public final float requestedZoomFactor;
    public final float cameraZoomFactor;
    public final float outputCropFactor;
    public final float appliedZoomFactor;
    public final String fallbackReason;

    public SettingsSnapshot(float requestedZoomFactor, float cameraZoomFactor, float outputCropFactor,
                            float appliedZoomFactor, String fallbackReason) {
        this.requestedZoomFactor = requestedZoomFactor;
        this.cameraZoomFactor = cameraZoomFactor;
        this.outputCropFactor = outputCropFactor;
        this.appliedZoomFactor = appliedZoomFactor;
        this.fallbackReason = fallbackReason;
    }
}
