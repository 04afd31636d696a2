/*
 * Starts GPU video recording on the renderer with a captured set of parameters and reports the
 * outcome through the renderer's callback handler. A released renderer, an already active
 * recording, a successful start and a failed start each post their own runnable. The caller learns
 * the result asynchronously on that handler.
 */
package app.camera;

import android.view.Surface;

import app.sheet.DispatchRunnable;
import app.render.RenderPlan;

import java.io.IOException;

public final class VideoRecordingStartTask implements Runnable {
    public final GpuPreviewRenderer renderer;
    public final TextureListener camera;
    public final Surface surface;
    public final int width, height, rotation, orientation, quality;
    public final boolean audioEnabled;
    public final long timestamp, duration;
    public final double scale;
    public final RenderPlan config;
    public final FilmFilterSettings listener;
    public final float ratio;
    public final boolean flag;

    public VideoRecordingStartTask(
            GpuPreviewRenderer renderer,
            TextureListener camera,
            Surface surface,
            int width,
            int height,
            int rotation,
            int orientation,
            int quality,
            boolean audioEnabled,
            long timestamp,
            double scale,
            long duration,
            RenderPlan config,
            FilmFilterSettings listener,
            float ratio,
            boolean flag) {
        this.renderer = renderer;
        this.camera = camera;
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.orientation = orientation;
        this.quality = quality;
        this.audioEnabled = audioEnabled;
        this.timestamp = timestamp;
        this.scale = scale;
        this.duration = duration;
        this.config = config;
        this.listener = listener;
        this.ratio = ratio;
        this.flag = flag;
    }

    @Override
    public final void run() {
        Surface surfaceArg = surface;
        int widthArg = width;
        int heightArg = height;
        int rotationArg = rotation;
        int orientationArg = orientation;
        int qualityArg = quality;
        boolean audioArg = audioEnabled;
        long timestampArg = timestamp;
        double scaleArg = scale;
        long durationArg = duration;
        RenderPlan renderPlan = config;
        FilmFilterSettings settings = listener;
        float ratioArg = ratio;
        boolean effectsArg = flag;
        TextureListener callback = camera;
        // A released renderer posts a DispatchRunnable of kind 23 and starts nothing.
        if (renderer.released) {
            renderer.callbackHandler.post(new DispatchRunnable(23, callback));
            return;
        }
        Throwable error;
        try {
            // An existing recording callback or recording texture counts as active, and the start
            // is refused with an IOException. This return skips releaseRecording, so the running
            // recording is left in place.
            if (renderer.recordingCallback != null || renderer.recordingTexture != null) {
                renderer.callbackHandler.post(new ActionRunnable(
                        11, callback, new IOException("GPU video recording is already active")));
                return;
            }
            renderer.startRecording(
                    surfaceArg,
                    widthArg,
                    heightArg,
                    rotationArg,
                    orientationArg,
                    qualityArg,
                    audioArg,
                    timestampArg,
                    scaleArg,
                    durationArg,
                    renderPlan,
                    settings,
                    ratioArg,
                    effectsArg,
                    callback);
            // Kind 10 reports success and carries both the renderer and the callback.
            renderer.callbackHandler.post(new ActionRunnable(10, renderer, callback));
            return;
        } catch (IOException | RuntimeException | OutOfMemoryError exception) {
            error = exception;
        }
        // Partial recording state is released before kind 11 carries the error to the callback.
        renderer.releaseRecording();
        renderer.callbackHandler.post(new ActionRunnable(11, callback, error));
    }
}
