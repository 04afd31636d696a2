// Stand-in for the GPU shader renderer of a recipe plan (a renderer is not rebuilt): a typed
// Reference plan (recipe132) is rendered on the CPU, its lens-accessory layers first, then stage by
// stage, handing the LUT work on to the filter core, and a double-exposure plan over the passthrough
// blends the first exposure it carries into the image; other plans are refused, so their photos take
// the FilterCore CPU path.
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
 * The plan's lens-accessory layers (the accessory recipe's operations, which run before the camera
 * recipe) are drawn first: a blend_asset layer lays its texture over the whole image, source-over
 * or screen, at its opacity, and a lut layer applies its 8x8-tile colour table at its strength.
 * The date print (the timestamp style of the FilmFilterSettings it is handed) is not drawn.
 * A double-exposure plan (FilmRecipe.withDoubleExposure over the passthrough, which the camera
 * screen makes for a double exposure's pair) has no stages: its blend_asset layer lays the texture
 * the plan carries (the first exposure's pixels) over the image (the second) in its blend mode,
 * screen (3), overlay (6) or lighten (7), and its paste, a lut layer given no table, leaves the
 * image as it is.
 * Creating a pipeline for any other plan (no typed catalogue, or layers other than accessory ones)
 * fails with an IOException, which GpuPhotoRenderer reports as "unsupported_recipe_or_node" at stage
 * pipeline_create, so those photos take the FilterCore CPU path.
 */
public final class GpuPipeline implements AutoCloseable {
    public final FilmRecipe plan;
    // 1 = AUTO, 2 = PBO (no CPU staging buffer), 3 = DIRECT, as in GpuPhotoRenderer.operationKey.
    public final int readbackMode;
    // Set once a draw has run through the pipeline; null until then.
    public Object metadata;
    // The settings of the last draw (their timestampStyle names the date print it leaves out).
    public FilmFilterSettings drawnSettings;

    private final String recipeId;
    private final CameraProfiles catalog;
    private final android.content.Context context;

    /** The name FilmRecipe.withDoubleExposure gives the passthrough plan. */
    private static final String DOUBLE_EXPOSURE = "mm.preview.passthrough.double_exposure_preview";

    public GpuPipeline(FilmRecipe plan, boolean offscreen, int readbackMode) throws IOException {
        this.plan = plan;
        this.readbackMode = readbackMode;
        recipeId = (String) plan.camera;
        if (plan.typedCatalog == null && DOUBLE_EXPOSURE.equals(recipeId)) {
            catalog = null;
            context = null;
            return;
        }
        if (!(plan.typedCatalog instanceof CameraProfiles)
                || !(plan.textureSource instanceof CallbackDispatcher)
                || !accessoryLayersOnly((List<?>) plan.layers)) {
            throw new IOException("GPU recipe shader pipeline is unavailable in this build");
        }
        catalog = (CameraProfiles) plan.typedCatalog;
        context = ((RecipePreviewBuilder) ((CallbackDispatcher) plan.textureSource).target).context;
    }

    /** True when every layer is a lens accessory's blend_asset or lut operation. */
    private static boolean accessoryLayersOnly(List<?> layers) {
        for (Object layer : layers) {
            ItemOwner item = (ItemOwner) layer;
            if (!item.runtimeInjected || item.stage != EffectType.BLEND_ASSET && item.stage != EffectType.LUT) {
                return false;
            }
        }
        return true;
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
        drawnSettings = lightLeak;
        Bitmap image = input.copy(Bitmap.Config.ARGB_8888, true);
        for (Object layer : (List<?>) plan.layers) {
            Bitmap next = drawAccessoryLayer((ItemOwner) layer, image);
            if (next != image) image.recycle();
            image = next;
        }
        I1.p_2 templates = catalog == null ? new I1.p_2() : catalog.getMetadataProfile(recipeId);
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

    /**
     * Draws one accessory layer: its colour table (the plan's 8x8-tile atlas, 64 levels a channel)
     * applied at the layer's strength, or its texture (loaded as the plan's asset opener loads it)
     * laid over the whole image.
     */
    private Bitmap drawAccessoryLayer(ItemOwner layer, Bitmap image) throws IOException {
        GpuTexture planned = (GpuTexture) ((List<?>) plan.textures).get(layer.textureIndex);
        if (planned == null) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        if (layer.stage == EffectType.LUT) {
            float strength = layer.floatParams.length == 0 ? 1f : layer.floatParams[0];
            int cell = planned.width / 8;
            for (int i = 0; i < pixels.length; i++) {
                int r = ((pixels[i] >> 16) & 0xff) * (cell - 1) / 255;
                int g = ((pixels[i] >> 8) & 0xff) * (cell - 1) / 255;
                int b = (pixels[i] & 0xff) * (cell - 1) / 255;
                int at = (((b / 8) * cell + g) * planned.width + (b % 8) * cell + r) * 4;
                int mixed = 0xff000000;
                for (int channel = 0; channel < 3; channel++) {
                    int shift = 16 - 8 * channel;
                    int under = (pixels[i] >> shift) & 0xff;
                    int over = planned.pixels.get(at + channel) & 0xff;
                    mixed |= Math.round(under + (over - under) * strength) << shift;
                }
                pixels[i] = mixed;
            }
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            output.setPixels(pixels, 0, width, 0, 0, width, height);
            return output;
        }
        // The texture's RGBA pixels: those the plan carries (a double exposure's first exposure),
        // else the asset loaded as the plan's asset opener loads it.
        ByteBuffer texels;
        int textureWidth;
        int textureHeight;
        int rowBytes;
        if (planned.pixels != null) {
            texels = planned.pixels;
            textureWidth = planned.width;
            textureHeight = planned.height;
            rowBytes = planned.width * 4;
        } else {
            AssetOpener opener = (AssetOpener) plan.accessory;
            MMFilterCore.Image texture = opener.loader.loadAsset(planned.name, opener.manifest).image;
            if (texture == null || texture.pixelFormat != MMFilterCore.PIXEL_FORMAT_RGBA8888) {
                throw new IOException("GPU stand-in cannot draw the accessory layer " + planned.name + " of " + recipeId);
            }
            texels = texture.pixels;
            textureWidth = texture.width;
            textureHeight = texture.height;
            rowBytes = texture.rowBytes;
        }
        if (layer.blendMode != 2 && layer.blendMode != 3 && layer.blendMode != 6 && layer.blendMode != 7) {
            throw new IOException("GPU stand-in cannot draw blend " + layer.blendMode + " of the layer " + planned.name + " of " + recipeId);
        }
        for (int y = 0; y < height; y++) {
            int row = (int) ((long) y * textureHeight / height) * rowBytes;
            for (int x = 0; x < width; x++) {
                int at = row + (int) ((long) x * textureWidth / width) * 4;
                float alpha = (texels.get(at + 3) & 0xff) / 255f;
                int mixed = 0xff000000;
                for (int channel = 0; channel < 3; channel++) {
                    int shift = 16 - 8 * channel;
                    float under = ((pixels[y * width + x] >> shift) & 0xff) / 255f;
                    // Texture colours are premultiplied by their alpha.
                    float over = (texels.get(at + channel) & 0xff) / 255f;
                    float blended = layer.blendMode == 3
                            ? under + over - under * over
                            : layer.blendMode == 7
                            ? Math.max(under, over)
                            : layer.blendMode == 6
                            ? (under < 0.5f ? 2f * under * over : 1f - 2f * (1f - under) * (1f - over))
                            : over + under * (1f - alpha);
                    float out = under + (blended - under) * layer.opacity;
                    mixed |= Math.round(Math.max(0f, Math.min(1f, out)) * 255f) << shift;
                }
                pixels[y * width + x] = mixed;
            }
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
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
