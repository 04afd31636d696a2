package app.camera;

/**
 * A capture request as the screen tracks it after the shutter: camera, recipe and settings, the
 * location fix when one was taken, and whether it is a live photo or silent.
 */
public final class CaptureRequest2 {
    public final String requestId;
    public final CameraModel camera;
    public final CameraOption recipe;
    public final CaptureOptions settings;
    public final boolean isLivePhoto;
    public final boolean silent;
    public boolean flagged;
    public volatile LocationSnapshot locationFix;

    public CaptureRequest2(String requestId, CameraModel camera, CameraOption recipe, CaptureOptions settings, boolean isLivePhoto, boolean silent) {
        this.requestId = requestId;
        this.camera = camera;
        this.recipe = recipe;
        this.settings = settings;
        this.isLivePhoto = isLivePhoto;
        this.silent = silent;
    }

    public LocationSnapshot location() {
        return locationFix;
    }
}
