/*
 * Runs the two stages of a photo pipeline for MainActivity. Action 0 composes the secondary source
 * bytes with the captured bytes, then posts a new task with action 1 and the composed bytes to the
 * UI thread; if composition throws, it logs the error and posts MainActivityAction 3 instead. Any
 * non-zero action releases one pending count, makes the source's primary part the current request
 * and hands the bytes to processPhoto.
 */
package app.camera;

import android.util.Log;

import com.mm.camera.MainActivity;

public final class PhotoPipelineTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final PromptState source;
    public final byte[] sourceBytes;
    public final CaptureMetadata callback;
    public final long requestTime;

    public PhotoPipelineTask(MainActivity activity, PromptState source, byte[] sourceBytes, CaptureMetadata callback, long requestTime, int action) {
        this.action = action;
        this.activity = activity;
        this.source = source;
        this.sourceBytes = sourceBytes;
        this.callback = callback;
        this.requestTime = requestTime;
    }

    @Override
    public final void run() {
        switch (action) {
            default: {
                MainActivity mainActivity = activity;
                // The count drops before the finishing check, so it is released even when the
                // activity is closing, and it never goes below 0.
                mainActivity.pendingCount = Math.max(0, mainActivity.pendingCount - 1);
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                // Tracking requests get a fallback negative result, while all other requests get
                // an unapplied one.
                LocationRequest request = mainActivity.currentRequest = (LocationRequest) source.primary;
                mainActivity.awaitingCapture = true;
                NegativeResult negativeResult = request.tracking ? NegativeResult.fromFallback("composite_source_requires_raster_negative") : NegativeResult.unapplied();
                mainActivity.processPhoto(sourceBytes, callback, negativeResult, null, null, requestTime);
                return;
            }
            // Case 0 falls through to the composition code below.
            case 0:
        }
        // Composes the source in the background, then continues on the UI thread.
        MainActivity mainActivity = activity;
        try {
            byte[] composed = MainActivity.composeHalfSource((byte[]) source.secondary, sourceBytes);
            mainActivity.runOnUiThread(new PhotoPipelineTask(mainActivity, source, composed, callback, requestTime, 1));
        }
        catch (Exception exception) {
            Log.e("MMPhotoPipeline", "M Half source composition failed", exception);
            mainActivity.runOnUiThread(new MainActivityAction(mainActivity, 3));
        }
    }
}
