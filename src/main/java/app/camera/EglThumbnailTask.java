/*
 * Returns a label string by prewarming the single shared GPU photo renderer for one path and
 * scale. The renderer is created on first use. The fallback label "egl_unavailable" and its
 * telemetry are produced when the renderer can't be used.
 */
package app.camera;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;

public final class EglThumbnailTask implements LabelSource {
    public final String path;
    public final Context context;
    public final float scale;

    public EglThumbnailTask(float scale, Context context, String path) {
        this.path = path;
        this.context = context;
        this.scale = scale;
    }

    @Override
    public final String run() {
        String path = this.path;
        Context context = this.context;
        float scale = this.scale;
        long startedAt = SystemClock.elapsedRealtimeNanos();
        // Once released is set after a failed creation, every later task returns the fallback
        // without trying to create the renderer again.
        if (GpuPhotoRenderer.released) {
            GpuPhotoRenderer.logTelemetry(path, "fallback", "egl_unavailable", false, startedAt, 0L, 0L, 0L);
            return "egl_unavailable";
        }
        if (GpuPhotoRenderer.instance == null) {
            try {
                GpuPhotoRenderer.instance = new GpuPhotoRenderer(context.getApplicationContext());
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                GpuPhotoRenderer.released = true;
                GpuPhotoRenderer.logTelemetry(path, "fallback", "egl_unavailable", false, startedAt, 0L, 0L, 0L);
                return "egl_unavailable";
            }
        }
        GpuPhotoRenderer renderer = GpuPhotoRenderer.instance;
        // Prewarm runs under the renderer's monitor, so tasks sharing the one instance run one at
        // a time.
        synchronized (renderer) {
            return renderer.prewarm(path, scale, 0L, 0, 1, 0, -1, true, null, false, startedAt);
        }
    }
}
