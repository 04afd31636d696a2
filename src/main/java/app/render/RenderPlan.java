package app.render;

/**
 * The recipe the GPU preview renders with. camera names the plan (the preview recipe id, such as
 * "mm.preview.passthrough"); recipeId is the recipe a recording must match.
 */
public final class RenderPlan {
    public static final String PASSTHROUGH_ID = "mm.preview.passthrough";

    public final String camera;
    public final String recipeId;

    public RenderPlan(String camera, String recipeId) {
        this.camera = camera;
        this.recipeId = recipeId;
    }

    /** The plan that draws the camera frame unchanged. */
    public static RenderPlan passthrough() {
        return new RenderPlan(PASSTHROUGH_ID, null);
    }
}
