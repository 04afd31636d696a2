/*
 * Step that renders one photo through a shared GPU renderer after checking its inputs. run checks
 * that the session tag matches the reference-session and external-stage choice, then checks the
 * recipe, then makes sure the static GpuPhotoRenderer exists. Each failed check returns a
 * RenderOutcome failure with a reason key instead of throwing. The fields are set once and passed
 * on to renderPhoto.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.IOException;

public final class ShaderRenderJob implements Step {

  public final Bitmap bitmap;

  public final Context context;

  public final ReferenceCropSession bitmapSource;

  public final boolean useExternalStage;

  public final FilmFilterSettings recipe;

  public final float scale;

  public final long timestampNanos;

  public final String sessionTag;

  public final int width;

  public final int height;

  public final float intensity;

  public final boolean enabled;

  public ShaderRenderJob(
      String sessionTag,
      ReferenceCropSession bitmapSource,
      boolean useExternalStage,
      FilmFilterSettings recipe,
      Context context,
      Bitmap bitmap,
      float scale,
      long timestampNanos,
      int width,
      int height,
      float intensity,
      boolean enabled) {
    this.sessionTag = sessionTag;
    this.bitmapSource = bitmapSource;
    this.useExternalStage = useExternalStage;
    this.recipe = recipe;
    this.context = context;
    this.bitmap = bitmap;
    this.scale = scale;
    this.timestampNanos = timestampNanos;
    this.width = width;
    this.height = height;
    this.intensity = intensity;
    this.enabled = enabled;
  }

  @Override
  public final RenderOutcome run() {
    final Context context = this.context;
    // Taken before any check and handed to the renderer as the attempt time.
    long attemptedAtElapsedNanos = SystemClock.elapsedRealtimeNanos();
    final String sessionTag = this.sessionTag;
    ReferenceCropSession bitmapSource = this.bitmapSource;
    boolean useExternalStage = this.useExternalStage;
    boolean shouldValidateExternalSession = sessionTag.startsWith("mm_");
    // "mm_" sessions need a reference session or the external stage; others must use neither
    boolean externalSessionInvalid =
        shouldValidateExternalSession
            ? bitmapSource == null && !useExternalStage
            : (bitmapSource != null || useExternalStage);
    // Having both a reference session and the external stage is rejected for every tag, so an
    // "mm_" tag needs exactly one of them. Only an "mm_" tag without the external stage reports
    // "reference_external_stage_session_required". An "mm_" tag with both set, or any other tag
    // with either set, reports "reference_capture_input_contract_invalid".
    if (externalSessionInvalid || (bitmapSource != null && useExternalStage)) {
      SystemClock.elapsedRealtimeNanos();
      return RenderOutcome.failure(
          "shader_or_render_failure",
          "external_stage_session",
          shouldValidateExternalSession && !useExternalStage
              ? "reference_external_stage_session_required"
              : "reference_capture_input_contract_invalid",
          null);
    }
    final FilmFilterSettings recipe = this.recipe;
    // The recipe must pass RecipeDiffChecker for this tag, with frameType in 0–15 and
    // backgroundType in 0–2.
    if (RecipeDiffChecker.findFirstMismatch(sessionTag, recipe) != null
        || recipe.frameType < 0
        || recipe.frameType > 15
        || recipe.backgroundType < 0
        || recipe.backgroundType > 2) {
      SystemClock.elapsedRealtimeNanos();
      return RenderOutcome.failure("unsupported_camera_recipe_options", null, null, null);
    }
    final Bitmap bitmap = this.bitmap;
    float scale = this.scale;
    long timestampNanos = this.timestampNanos;
    final int width = this.width;
    final int height = this.height;
    final float intensity = this.intensity;
    final boolean enabled = this.enabled;
    // Once released is set, every later job fails at once with "egl_unavailable" and no new
    // renderer is tried.
    if (GpuPhotoRenderer.released) {
      SystemClock.elapsedRealtimeNanos();
      return RenderOutcome.failure("egl_unavailable", null, null, null);
    }
    if (GpuPhotoRenderer.instance == null) {
      try {
        // Created on first use from the application context; an IOException, RuntimeException or
        // OutOfMemoryError while creating it sets released.
        GpuPhotoRenderer.instance = new GpuPhotoRenderer(context.getApplicationContext());
      } catch (IOException | RuntimeException | OutOfMemoryError e) {
        GpuPhotoRenderer.released = true;
        SystemClock.elapsedRealtimeNanos();
        return RenderOutcome.failure("egl_unavailable", null, null, null);
      }
    }
    GpuPhotoRenderer renderer = GpuPhotoRenderer.instance;
    boolean includeBorder = recipe.borderEnabled;
    boolean includePerforation = recipe.perforationEnabled;
    int backgroundType = recipe.backgroundType;
    int frameType = recipe.frameType;
    boolean randomAngle = recipe.randomAngleEnabled;
    FilmFilterSettings frozenRecipe = recipe;
    ReferenceCropSession referenceSession = bitmapSource;
    boolean fullResolution = useExternalStage;
    // Border and perforation flags go in as 1 or 0, and the external stage flag is passed as the
    // full-resolution argument.
    return renderer.renderPhoto(
        bitmap,
        sessionTag,
        scale,
        timestampNanos,
        includeBorder ? 1 : 0,
        includePerforation ? 1 : 0,
        backgroundType,
        frameType,
        randomAngle,
        frozenRecipe,
        width,
        height,
        intensity,
        referenceSession,
        fullResolution,
        enabled,
        attemptedAtElapsedNanos);
  }
}
