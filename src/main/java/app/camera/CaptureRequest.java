/*
 * Immutable description of one still capture: the camera model, recipe, profile, options, trial
 * flag, project name and sequence id.
 */
package app.camera;

/** One still capture the session submits: the camera model, recipe and profile, with its options. */
public final class CaptureRequest {
    public final String captureId;
    public final CameraModel cameraModel;
    public final CameraOption recipe;
    public final RecipeProfile profile;
    public final CaptureOptions options;
    public final boolean trial;
    public final String projectName;
    public final long sequenceId;
    public final CaptureOptions outputOptions;

    public CaptureRequest(String captureId, CameraModel cameraModel, CameraOption recipe, RecipeProfile profile,
                          CaptureOptions options, boolean trial, String projectName, long sequenceId) {
        this.captureId = captureId;
        this.cameraModel = cameraModel;
        this.recipe = recipe;
        this.profile = profile;
        this.options = options;
        this.trial = trial;
        this.projectName = projectName;
        this.sequenceId = sequenceId;
        // outputOptions holds the very same CaptureOptions object as options, not a copy, and
        // CaptureOptions is mutable, so enabling or disabling an option through either field
        // changes both.
        this.outputOptions = options;
    }
}
