/*
 * Holds the inputs for rendering one photo. When run, it either gets the renderer's RenderOutcome
 * or an egl_unavailable failure. If creating the renderer throws, the released flag is set. From
 * then on every run fails fast and creation is not retried.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Renders one photo through the shared GpuPhotoRenderer, which is created on first use.
 */
public final class ImageProcessTask implements Step {

    public final Context context;
    public final Bitmap bitmap;
    public final String filterName;
    public final float intensity;
    public final long startTimeNanos;
    public final int width;

    public final int height;
    public final int cropX;
    public final int cropY;
    public final float rotation;

    public ImageProcessTask(Context context, Bitmap bitmap, String filterName,
                            float intensity, long startTimeNanos, int width, int height,
                            int cropX, int cropY, float rotation) {
        this.context = context;
        this.bitmap = bitmap;
        this.filterName = filterName;
        this.intensity = intensity;
        this.startTimeNanos = startTimeNanos;
        this.width = width;
        this.height = height;
        this.cropX = cropX;
        this.cropY = cropY;
        this.rotation = rotation;
    }

    @Override
    public final RenderOutcome run() {
        Context context = this.context;
        // Taken before any renderer creation, so the value passed last to renderPhoto is from
        // before renderer setup.
        long startNanos = SystemClock.elapsedRealtimeNanos();
        if (GpuPhotoRenderer.released) {
            SystemClock.elapsedRealtimeNanos();
        } else {
            if (GpuPhotoRenderer.instance == null) {
                try {
                    GpuPhotoRenderer.instance = new GpuPhotoRenderer(context.getApplicationContext());
                } catch (IOException | RuntimeException | OutOfMemoryError error) {
                    GpuPhotoRenderer.released = true;
                    SystemClock.elapsedRealtimeNanos();
                    return RenderOutcome.failure("egl_unavailable", null, null, null);
                }
            }

            GpuPhotoRenderer renderEngine = GpuPhotoRenderer.instance;
            String filterName = this.filterName;
            float rotation = this.rotation;
            // Besides the stored fields, renderPhoto gets the constant arguments shown here, with
            // no filter settings.
            return renderEngine.renderPhoto(
                    this.bitmap, filterName, this.intensity, this.startTimeNanos, this.width,
                    1, this.height, -1, true, (FilmFilterSettings) null,
                    this.cropX, this.cropY, rotation, null, false, false, startNanos);
        }
        return RenderOutcome.failure("egl_unavailable", null, null, null);
    }
}
