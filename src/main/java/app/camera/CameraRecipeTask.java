/*
 * Runs one GPU prewarm for a camera recipe and returns a status string. run() first checks the
 * options: RecipeDiffChecker.findFirstMismatch must return null, frameType must lie in 0..15 and
 * backgroundType in 0..2. Valid options go to a single static GpuPhotoRenderer, created lazily
 * from the application context. If creating it fails, GpuPhotoRenderer.released is set, and while
 * it stays set every run returns "egl_unavailable". Each early exit logs a "fallback" telemetry
 * record with its reason before returning that reason.
 */
package app.camera;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;

public final class CameraRecipeTask implements RecipeTask {
    public final String cameraId;
    public final FilmFilterSettings options;
    public final Context context;
    public final float zoomRatio;
    public final long deadlineNanos;

    public CameraRecipeTask(String cameraId, FilmFilterSettings options, Context context, float zoomRatio, long deadlineNanos) {
        this.cameraId = cameraId;
        this.options = options;
        this.context = context;
        this.zoomRatio = zoomRatio;
        this.deadlineNanos = deadlineNanos;
    }

    @Override // app.camera.RecipeTask
    public final String run() {
        Context context = this.context;
        // Taken before validation, so every telemetry record and the prewarm call measure from the
        // start of the task.
        long startNanos = SystemClock.elapsedRealtimeNanos();
        String cameraId = this.cameraId;
        FilmFilterSettings options = this.options;
        if (RecipeDiffChecker.findFirstMismatch(cameraId, options) == null
                && options.frameType >= 0 && options.frameType <= 15
                && options.backgroundType >= 0 && options.backgroundType <= 2) {
            if (GpuPhotoRenderer.released) {
                GpuPhotoRenderer.logTelemetry(cameraId, "fallback", "egl_unavailable", false, startNanos, 0L, 0L, 0L);
                return "egl_unavailable";
            }
            if (GpuPhotoRenderer.instance == null) {
                try {
                    GpuPhotoRenderer.instance = new GpuPhotoRenderer(context.getApplicationContext());
                } catch (IOException | RuntimeException | OutOfMemoryError th) {
                    GpuPhotoRenderer.released = true;
                    GpuPhotoRenderer.logTelemetry(cameraId, "fallback", "egl_unavailable", false, startNanos, 0L, 0L, 0L);
                    return "egl_unavailable";
                }
            }
            GpuPhotoRenderer renderer = GpuPhotoRenderer.instance;
            float zoomRatio = this.zoomRatio;
            long deadlineNanos = this.deadlineNanos;
            // Boolean options reach prewarm as 1 or 0; for example, borderEnabled true gives
            // border 1.
            int border = options.borderEnabled ? 1 : 0;
            int perforation = options.perforationEnabled ? 1 : 0;
            int backgroundType = options.backgroundType;
            return renderer.prewarm(cameraId, zoomRatio, deadlineNanos, border, perforation, backgroundType, options.frameType, options.randomAngleEnabled, options, true, startNanos);
        }
        GpuPhotoRenderer.logTelemetry(cameraId, "fallback", "unsupported_camera_recipe_options", false, startNanos, 0L, 0L, 0L);
        return "unsupported_camera_recipe_options";
    }
}
