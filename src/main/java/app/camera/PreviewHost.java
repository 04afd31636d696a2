package app.camera;

/**
 * What the GPU preview renderer reports to: session is the camera controller that owns the
 * preview. Failures go to the controller; the recipe last shown is remembered.
 */
public class PreviewHost {
    public final Object session;
    public volatile String shownRecipe;
    public volatile long shownGeneration = -1L;

    public PreviewHost(Object session) {
        this.session = session;
    }

    /** The preview drew its first frame with recipe under generation. */
    public void notifyRecipe(long generation, String recipe) {
        shownGeneration = generation;
        shownRecipe = recipe;
    }

    public void onFailure(long token, String reason) {
        ((CameraController) session).onFailure(token, reason, null);
    }

    public void onError(String message, Throwable error) {
        ((CameraController) session).handleError(message, error);
    }
}
