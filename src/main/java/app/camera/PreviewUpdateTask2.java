/*
 * Runnable with two jobs picked by kind. Kind 1 publishes a finished preview bitmap and its
 * privacy mask into the host's displayed slot, and also into the pending slot when flag is set. It
 * recycles bitmaps it replaces and invalidates the editor view. The other kind installs a render
 * plan into a GPU preview renderer, resets its frame and recording state, and posts a lifecycle,
 * error-report or failure callback to the renderer's callback handler. When a recording transition
 * arrives and the fallback is not disabled, that second job installs only the passthrough plan.
 */
package app.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.editor.EditorActionHandler;
import app.editor.PreviewRenderer;
import app.editor.PrivacyMask;
import app.render.RenderPlan;

import java.io.IOException;

public final class PreviewUpdateTask2 implements Runnable {
    /**
     * Both constructors fix this: the PreviewRenderer constructor sets 1, and the
     * GpuPreviewRenderer constructor sets 0, which run() handles in default.
     */
    public final int kind;
    public final Object target;
    public final Object data;
    public final Object extra;
    public final boolean flag;
    public final long timestamp;
    @Override
    public void run() {
                switch (this.kind) {
                      case 1: {
                        PreviewRenderer renderer = (PreviewRenderer) this.target;
                                Bitmap preview = (Bitmap) this.data;
                                PrivacyMask mask = (PrivacyMask) this.extra;
                                boolean apply = this.flag;
                                long requestedAt = this.timestamp;
                                // The check is made under the renderer's lock. When the host has
                                // moved on to another task, or this one was cancelled, the preview
                                // is recycled instead of being shown.
                                synchronized (renderer) {
                                    if (renderer.host.currentTask != renderer
                                            || renderer.cancelled.get()) {
                                        preview.recycle();
                                        return;
                                    }
                                }
                                // The old displayed bitmap is freed only if it is not also the
                                // pending bitmap and is not already recycled, because the two
                                // slots can share one bitmap.
                                if (renderer.host.displayedBitmap != null
                                        && renderer.host
                                                .displayedBitmap
                                                != renderer.host
                                                        .pendingBitmap
                                        && !renderer.host
                                                .displayedBitmap
                                                .isRecycled()) {
                                    renderer.host.displayedBitmap.recycle();
                                }
                                renderer.host.displayedBitmap = preview;
                                renderer.host.displayedState = mask;
                                renderer.host.displayedKey = renderer.selectedId;
                                // With apply set, both slots hold the same preview object, which
                                // is why each recycle above checks identity against the other
                                // slot.
                                if (apply) {
                                    if (renderer.host.pendingBitmap != null
                                            && renderer.host.pendingBitmap != preview
                                            && !renderer.host.pendingBitmap.isRecycled()) {
                                        renderer.host.pendingBitmap.recycle();
                                    }
                                    renderer.host.pendingBitmap = preview;
                                    renderer.host.pendingState = mask;
                                    renderer.host.pendingKey = renderer.selectedId;
                                }
                                // lastUpdateTime never moves backwards: with 500 stored, a
                                // request at 300 leaves it at 500.
                                renderer.host.lastUpdateTime = Math.max(renderer.host.lastUpdateTime, requestedAt);
                                SystemClock.uptimeMillis();
                                ((EditorActionHandler) renderer.host.host.target).editor.postInvalidateOnAnimation();
                                break;
}
                          default: {
                        // The data and extra fields hold the plan and base settings, and flag
                        // holds the constructor's applyToPending value, read here as the recording
                        // transition.
                        GpuPreviewRenderer renderer = (GpuPreviewRenderer) this.target;
                        RenderPlan plan = (RenderPlan) this.data;
                        FilmFilterSettings baseSettings = (FilmFilterSettings) this.extra;
                        // A released renderer gets no changes and no callback.
                        if (renderer.released) return;
                        Handler main = renderer.callbackHandler; boolean recordingTransition = this.flag;
                        long generation = this.timestamp;
                        // On a recording transition, the counters are reset and only the
                        // passthrough plan is installed. A failed install is just logged, and
                        // error report 0 is posted either way.
                        if (recordingTransition && !renderer.fallbackDisabled) {
                            renderer.recordingActive = false;
                            renderer.lastTimestamp = -1L;
                            renderer.frameCount = 0;
                            renderer.skippedFrames = 0;
                            try {
                                renderer.makeCurrent();
                                renderer.replacePipeline(RenderPlan.passthrough(), null);
                            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                                Log.w("MMPreviewLifecycle", "Unable to preinstall the OpenGL ES 2 fallback recipe", error);
                            }
                            main.post(new ErrorReportRunnable(renderer, generation, 0));
                            return;
                        }
                        try {
                            // makeCurrent runs before replacePipeline here, as it does on the
                            // transition path.
                            renderer.makeCurrent();
                            renderer.replacePipeline(plan, baseSettings);
                            renderer.sessionId = plan.camera;
                            // Preview is marked paused only for plans whose camera id ends with
                            // ".double_exposure_preview".
                            renderer.paused = plan.camera.endsWith(".double_exposure_preview");
                            renderer.startTimestamp = 0L;
                            renderer.lastSampleTime = generation;
                            renderer.lastEncodeTime = -1L;
                            renderer.recordingActive = recordingTransition;
                            // lastTimestamp starts at the generation only while recording;
                            // otherwise it is -1.
                            renderer.lastTimestamp = recordingTransition ? generation : -1L;
                            renderer.frameCount = 0;
                            renderer.skippedFrames = 0;
                            main.post(new LifecycleTask(renderer, plan, generation, 1));
                            break;
                        } catch (IOException | RuntimeException | OutOfMemoryError error) {
                            // The passthrough recipe needs no separate fallback install.
                            boolean fallbackInstalled = "mm.preview.passthrough".equals(plan.camera);
                            // If the passthrough install also fails, its error is attached to the
                            // original one as suppressed.
                            if (!fallbackInstalled) {
                                try {
                                    renderer.replacePipeline(RenderPlan.passthrough(), null);
                                    fallbackInstalled = true;
                                } catch (IOException | RuntimeException | OutOfMemoryError fallbackError) {
                                    error.addSuppressed(fallbackError);
                                }
                            }
                            // This state is reset whether or not the fallback was installed.
                            renderer.recordingActive = false;
                            renderer.lastTimestamp = -1L;
                            renderer.sessionId = null;
                            renderer.lastSampleTime = -1L;
                            renderer.lastEncodeTime = -1L;
                            // Only a recording transition that ends with passthrough in place is
                            // reported as a warning with error report 1. Any other failure posts a
                            // task that carries the plan and the error.
                            if (recordingTransition && fallbackInstalled) {
                                Log.w("MMPreviewLifecycle", "Adaptive realtime recipe install failed; using passthrough", error);
                                main.post(new ErrorReportRunnable(renderer, generation, 1));
                            } else {
                                main.post(new androidx.emoji2.text.j_2(renderer, plan, error, 18));
                            }
                            break;
                        }
                        }
                      }
    }

    /**
     * The stored timestamp comes from the last argument, requestedAt2, and mask is stored in
     * extra.
     */
    public PreviewUpdateTask2(PreviewRenderer renderer, Bitmap preview, long requestedAt, PrivacyMask mask, boolean apply, long requestedAt2) {
        this.kind = 1;
        this.target = renderer;
        this.data = preview;
        this.extra = mask;
        this.flag = apply;
        this.timestamp = requestedAt2;
    }

    /**
     * applyToPending is stored as flag and is read in run() as the recording-transition switch.
     */
    public PreviewUpdateTask2(GpuPreviewRenderer renderer, boolean applyToPending, long requestedAt, RenderPlan plan, FilmFilterSettings baseSettings) {
        this.kind = 0;
        this.target = renderer;
        this.flag = applyToPending;
        this.timestamp = requestedAt;
        this.data = plan;
        this.extra = baseSettings;
    }
}
