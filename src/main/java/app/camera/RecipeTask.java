package app.camera;

/**
 * A GPU prewarm job that GpuPhotoRenderer runs while it holds the prewarm slot; it answers its
 * status word ("egl_unavailable", an outcome from GpuPhotoRenderer.prewarm, ...).
 */
public interface RecipeTask {
    String run();
}
