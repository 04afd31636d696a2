/*
 * Runs one of four deferred actions picked by kind. Each kind reads the shared timestamp field in
 * its own way: a library version for the gallery, a frame time for the filtered recorder, a value
 * passed to a capture timeout, or a request id for the two-in-one studio. The target is cast to
 * the type its kind expects, so a mismatched pair throws ClassCastException.
 */
package app.camera;

import app.input.BitmapRecord;

import com.mm.camera.GalleryActivity;
import com.mm.camera.TwoInOneStudioActivity;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class DeferredTask2 implements Runnable {
    public final int kind;
    public final long timestamp;
    public final Object target;

    public DeferredTask2(Object target, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GalleryActivity gallery = (GalleryActivity) target;
                if (gallery.isFinishing() || gallery.isDestroyed()) {
                    return;
                }
                // Only a newer version triggers a refresh, so repeated or older notifications are
                // ignored.
                if (timestamp > gallery.lastLibraryVersion) {
                    gallery.lastLibraryVersion = timestamp;
                    gallery.needsRefresh = true;
                    gallery.scheduleRefresh();
                }
                return;
            case 1:
                TextureListener callback = (TextureListener) target;
                long videoTimeUs = timestamp;
                if (((CameraController) callback.controller).canRecord((FilteredRecorder) callback.recorder, null)) {
                    FilteredRecorder filtered = (FilteredRecorder) callback.recorder;
                    if (filtered.surfaceInput && filtered.recording && !filtered.stopping && !filtered.stopped.get()) {
                        synchronized (filtered) {
                            // Divides the timestamp by 1000 and keeps the stored value strictly
                            // increasing. With lastFramePts at 5000 and a timestamp of 4,000,000,
                            // the result is max(4000, 5001) = 5001. A negative result is clamped
                            // to 0 first.
                            long presentationUs = videoTimeUs / 1000L;
                            filtered.lastFramePts = Math.max(Math.max(0L, presentationUs), filtered.lastFramePts + 1L);
                            filtered.frameIndex++;
                        }
                        // A RecorderTask is queued only when this flag goes from false to true;
                        // while it stays true, further frames only advance the counters.
                        if (filtered.released.compareAndSet(false, true)) {
                            RecorderTask encode = new RecorderTask(filtered, 0);
                            Executor executor = filtered.executor;
                            try {
                                executor.execute(encode);
                            } catch (RejectedExecutionException e) {
                                // Clears the flag after a rejection so that a later frame can try
                                // to queue again.
                                filtered.released.set(false);
                            }
                        }
                    }
                }
                return;
            case 2:
                ((Depth16Capture) target).failCapture(
                        "d3d_camera2_capture_timed_out",
                        "JPEG/DEPTH16/CaptureResult did not pair within 5000ms",
                        timestamp);
                return;
            default:
                final long requestId = timestamp;
                TwoInOneStudioActivity stage = (TwoInOneStudioActivity) target;
                // Results carrying a superseded request id are dropped.
                if (!stage.isCurrentRequest(requestId)) {
                    return;
                }
                BitmapRecord state = stage.uiState;
                // Only a state-6 record is replaced, by a state-7 one that keeps mode and items
                // and has a null middle field. Other states pass through unchanged before the view
                // is refreshed.
                stage.uiState = state.state == 6
                        ? new BitmapRecord(
                        state.mode, 7, null, (List) state.items) : state;
                stage.pushStateToView();
        }
    }
}
