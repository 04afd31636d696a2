package app.camera;

/** A G-HALF dual-shot collage request: camera, recipe, border and export choices. */
public final class DualShotRequest {
    public final String cameraModelId;
    public final String recipeId;
    public final String border;
    public final DualShotExportOptions exportOptions;

    public DualShotRequest(String cameraModelId, String recipeId, String border, DualShotExportOptions exportOptions) {
        this.cameraModelId = cameraModelId;
        this.recipeId = recipeId;
        this.border = border;
        this.exportOptions = exportOptions;
    }
}
