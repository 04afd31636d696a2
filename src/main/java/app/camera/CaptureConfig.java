package app.camera;

/**
 * What a video recording was started with, kept until the recorded file is published: the camera
 * model and recipe, the capture settings and location, front camera and mirroring, the output
 * crop, and the Camera2 metadata captured while recording. discarded is set when the user throws
 * the recording away.
 */
public final class CaptureConfig {
    public final String captureId;
    public final CameraModel camera;
    public final CameraOption recipe;
    public final String displayName;
    public final LibraryMigration settings;
    public final CameraAssistSettings effect;
    public final FilmFilterSettings recipeOptions;
    public final EffectSet overlay;
    public final LocationSnapshot locationSource;
    public final String locationStatus;
    public final boolean frontCamera;
    public final boolean mirrored;
    public final float cropFactor;
    public final Object requestedSettings;
    public volatile CaptureMetadata cameraMetadata;
    public volatile boolean discarded;

    public CaptureConfig(String captureId, CameraModel camera, CameraOption recipe, String displayName,
                         LibraryMigration settings, CameraAssistSettings effect, FilmFilterSettings recipeOptions,
                         EffectSet overlay, LocationSnapshot locationSource, String locationStatus,
                         boolean frontCamera, boolean mirrored, float cropFactor, Object requestedSettings) {
        this.captureId = captureId;
        this.camera = camera;
        this.recipe = recipe;
        this.displayName = displayName;
        this.settings = settings;
        this.effect = effect;
        this.recipeOptions = recipeOptions;
        this.overlay = overlay;
        this.locationSource = locationSource;
        this.locationStatus = locationStatus;
        this.frontCamera = frontCamera;
        this.mirrored = mirrored;
        this.cropFactor = cropFactor;
        this.requestedSettings = requestedSettings;
    }
}
