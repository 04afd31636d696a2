// Stand-in for the GPU shader renderer of a recipe plan (a renderer is not rebuilt): building one fails, so
// photos take the FilterCore CPU path.
package app.camera;

import android.graphics.Bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import app.recipe.FilmRecipe;

/**
 * Stand-in for the compiled GPU shader pipeline of a recipe plan (the offscreen GLES renderer is
 * not rebuilt). Creating one fails with an IOException, which GpuPhotoRenderer reports as
 * "unsupported_recipe_or_node" at stage pipeline_create, so photos take the FilterCore CPU path.
 */
public final class GpuPipeline implements AutoCloseable {
    public final FilmRecipe plan;
    // 1 = AUTO, 2 = PBO (no CPU staging buffer), 3 = DIRECT, as in GpuPhotoRenderer.operationKey.
    public final int readbackMode;
    // Set once a draw has run through the pipeline; null until then.
    public Object metadata;

    public GpuPipeline(FilmRecipe plan, boolean offscreen, int readbackMode) throws IOException {
        this.plan = plan;
        this.readbackMode = readbackMode;
        throw new IOException("GPU recipe shader pipeline is unavailable in this build");
    }

    /** Short reason for a failure: the exception's class name and its message. */
    public static String errorMessage(Throwable error) {
        if (error == null) return "unknown";
        String message = error.getMessage();
        return message == null || message.isEmpty()
                ? error.getClass().getSimpleName()
                : error.getClass().getSimpleName() + ": " + message;
    }

    /** True for the frame and perforation textures of the KV88 family. */
    public static boolean isKv88Texture(GpuTexture texture) {
        return texture != null && texture.name != null
                && texture.name.toLowerCase(Locale.ROOT).contains("kv88");
    }

    public int computeIntermediateSize(boolean randomAngle, int width, int height, int border,
                                       int perforation) {
        return Math.max(width, height);
    }

    public int[] computeOutputGeometry(int width, int height, int border) {
        return new int[]{width, height};
    }

    public PipelineResult renderOutput(Bitmap input, ByteBuffer target, long seed, int border,
                                       int perforation, int background, boolean randomAngle,
                                       FilmFilterSettings lightLeak) throws IOException {
        throw new IOException("GPU recipe shader pipeline is unavailable in this build");
    }

    public PipelineResult renderWithExternalStage(Bitmap input, long seed, int border,
                                                  int perforation, int background,
                                                  boolean randomAngle, FilmFilterSettings lightLeak,
                                                  ReferenceCropSession externalStage)
            throws IOException {
        throw new IOException("GPU recipe shader pipeline is unavailable in this build");
    }

    @Override
    public void close() {
        metadata = null;
    }
}
