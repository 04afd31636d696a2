// Stand-in for the GPU shader renderer of a recipe plan (a renderer is not rebuilt): a typed
// Reference plan (recipe132) is rendered on the CPU, stage by stage, handing the LUT work on to the
// filter core; other plans are refused, so their photos take the FilterCore CPU path.
package app.camera;

import android.graphics.Bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.mm.camera.filtercore.MMFilterCore;

import app.input.CallbackDispatcher;
import app.recipe.FilmRecipe;

/**
 * Stand-in for the compiled GPU shader pipeline of a recipe plan (the offscreen GLES renderer is
 * not rebuilt). A typed Reference plan is drawn on the CPU: its profile's operation templates run
 * in order, each one that is not disabled: rawDevelop passes a raster input through (it has no
 * RAW negative), crop centre-crops to the camera's width/height ratio, and a colour-cube stage
 * (mainLUT) decodes its .cube and applies it through the filter core (MMFilterCore), blended by
 * the stage's intensity. A stage it cannot draw fails the render with an IOException naming it.
 * Creating a pipeline for any other plan (no typed catalogue, or accessory layers) fails with an
 * IOException, which GpuPhotoRenderer reports as "unsupported_recipe_or_node" at stage
 * pipeline_create, so those photos take the FilterCore CPU path.
 */
public final class GpuPipeline implements AutoCloseable {
    public final FilmRecipe plan;
    // 1 = AUTO, 2 = PBO (no CPU staging buffer), 3 = DIRECT, as in GpuPhotoRenderer.operationKey.
    public final int readbackMode;
    // Set once a draw has run through the pipeline; null until then.
    public Object metadata;

    private final String recipeId;
    private final CameraProfiles catalog;
    private final android.content.Context context;

    public GpuPipeline(FilmRecipe plan, boolean offscreen, int readbackMode) throws IOException {
        this.plan = plan;
        this.readbackMode = readbackMode;
        if (!(plan.typedCatalog instanceof CameraProfiles)
                || !(plan.textureSource instanceof CallbackDispatcher)
                || !((List<?>) plan.layers).isEmpty()) {
            throw new IOException("GPU recipe shader pipeline is unavailable in this build");
        }
        recipeId = (String) plan.camera;
        catalog = (CameraProfiles) plan.typedCatalog;
        context = ((RecipePreviewBuilder) ((CallbackDispatcher) plan.textureSource).target).context;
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
        try {
            I1.t_2 crop = activeTemplate("crop");
            return crop == null ? new int[]{width, height} : cropSize(crop, width, height);
        } catch (IOException error) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    public PipelineResult renderOutput(Bitmap input, ByteBuffer target, long seed, int border,
                                       int perforation, int background, boolean randomAngle,
                                       FilmFilterSettings lightLeak) throws IOException {
        long start = System.nanoTime();
        Bitmap image = input.copy(Bitmap.Config.ARGB_8888, true);
        I1.p_2 templates = catalog.getMetadataProfile(recipeId);
        for (int i = 0; i < templates.size(); i++) {
            I1.t_2 template = templates.get(i).getAsObject();
            String stage = ReferenceCatalog.optionalString(template, "stage");
            if ("disabled".equals(ReferenceCatalog.optionalString(template, "disposition"))) continue;
            if ("rawDevelop".equals(stage)) continue;
            Bitmap next;
            if ("crop".equals(stage)) {
                int[] size = cropSize(template, image.getWidth(), image.getHeight());
                next = Bitmap.createBitmap(image, (image.getWidth() - size[0]) / 2,
                        (image.getHeight() - size[1]) / 2, size[0], size[1]);
            } else if ("color_cube".equals(ReferenceCatalog.optionalString(template, "operationType"))) {
                next = applyCube(template, image);
            } else {
                image.recycle();
                throw new IOException("GPU stand-in cannot draw the " + stage + " stage of " + recipeId);
            }
            if (next != image) image.recycle();
            image = next;
        }
        metadata = recipeId;
        long nanos = System.nanoTime() - start;
        return new PipelineResult(image, 0L, 0L, 0L, nanos, 0L, 0L, 0L, 0L, "cpu-stand-in", null, null);
    }

    private I1.t_2 activeTemplate(String stage) throws IOException {
        I1.p_2 templates = catalog.getMetadataProfile(recipeId);
        for (int i = 0; i < templates.size(); i++) {
            I1.t_2 template = templates.get(i).getAsObject();
            if (stage.equals(ReferenceCatalog.optionalString(template, "stage"))
                    && !"disabled".equals(ReferenceCatalog.optionalString(template, "disposition"))) {
                return template;
            }
        }
        return null;
    }

    /** The centred crop of the camera's width/height ratio, turned with the image. */
    private static int[] cropSize(I1.t_2 template, int width, int height) throws IOException {
        Double ratio = ReferenceCatalog.optionalNumber(
                ReferenceCatalog.stageParameters(template, true), "cameraWHRatio");
        if (ratio == null || ratio <= 0.0) return new int[]{width, height};
        double aspect = width >= height ? ratio : 1.0 / ratio;
        int cropWidth = Math.min(width, (int) Math.round(height * aspect));
        int cropHeight = Math.min(height, (int) Math.round(width / aspect));
        return new int[]{Math.max(1, cropWidth), Math.max(1, cropHeight)};
    }

    /** Applies the stage's colour cube through the filter core, blended by its intensity. */
    private Bitmap applyCube(I1.t_2 template, Bitmap image) throws IOException {
        List<CandidateResource> resources = ReferenceCatalog.candidateResources(template);
        if (resources.isEmpty() || !"cube".equals(resources.get(0).format)) {
            throw new IOException("GPU stand-in has no cube for the "
                    + ReferenceCatalog.optionalString(template, "stage") + " stage of " + recipeId);
        }
        CandidateResource cube = resources.get(0);
        byte[] bytes = ProtectedResources.loadResource(33554432, context,
                "CCDCamera/Resources/" + cube.resourcePath);
        ByteBuffer source = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        source.put(bytes).position(0);
        MMFilterCore.Asset lut = MMFilterCore.decodeCube(source).asset(cube.logicalName);
        Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        byte[] json = "{\"operations\":[]}".getBytes(StandardCharsets.UTF_8);
        ByteBuffer recipe = ByteBuffer.allocateDirect(json.length).order(ByteOrder.nativeOrder());
        recipe.put(json).position(0);
        try (MMFilterCore.RecipeHandle handle = MMFilterCore.createRecipeJSON(recipe, cube.logicalName);
             MMFilterCore.RenderState state = new MMFilterCore.RenderState()) {
            int status = MMFilterCore.processRecipeBitmaps(handle, state, image, output,
                    Collections.singletonList(lut), new MMFilterCore.FrameContextV2());
            if (status != 0) {
                output.recycle();
                throw new IOException("FilterCore: " + MMFilterCore.statusMessage(status));
            }
        }
        Double intensity = ReferenceCatalog.optionalNumber(
                ReferenceCatalog.stageParameters(template, true), "intensity");
        float amount = intensity == null ? 1f : (float) Math.max(0.0, Math.min(1.0, intensity));
        if (amount < 1f) {
            int count = image.getWidth() * image.getHeight();
            int[] before = new int[count];
            int[] after = new int[count];
            image.getPixels(before, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            output.getPixels(after, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for (int i = 0; i < count; i++) {
                int mixed = 0xff000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int a = (before[i] >> shift) & 0xff;
                    int b = (after[i] >> shift) & 0xff;
                    mixed |= Math.round(a + (b - a) * amount) << shift;
                }
                after[i] = mixed;
            }
            output.setPixels(after, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        return output;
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
