/*
 * Runs one of two actions for an ordered stills activity: mode 0 pushes the activity's state, and
 * any other mode drives a full export on its workflow exporter. The export starts with the
 * activity's c2StickerCount and speedJitter, reports progress, dispatches timeline_built for Slide
 * Story, then exports. Failures are reported by key, cancellations clean the staging store, and
 * finishExport runs only after a successful start.
 */
package app.camera;

import android.app.Activity;

import com.mm.camera.OrderedStillsWorkflowActivity;

import java.io.IOException;

public final class StillsWorkflowRunnable implements Runnable {
    public final int mode;
    public final OrderedStillsWorkflowActivity activity;

    public StillsWorkflowRunnable(OrderedStillsWorkflowActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.pushState();
                return;
            default:
                OrderedStillsExporter2 exporter = this.activity.workflow;
                int speed = this.activity.c2StickerCount;
                int jitter = this.activity.speedJitter;
                // Throws NullPointerException at once if the activity has no exporter, before any
                // export state changes.
                exporter.getClass();
                boolean success = false;
                try {
                    success = exporter.startExport(speed, jitter);
                    if (success) {
                        exporter.reportProgress(2131690450, 0.15d);
                        // Slide stories dispatch timeline_built first, and checkResult receives
                        // that result together with an error message before export runs.
                        if (exporter.storyType == StoryMode.SLIDE_P) {
                            I1.t_2 diag = new I1.t_2();
                            app.launch.LaunchRequest res = exporter.dispatchEvent(diag, "timeline_built");
                            OrderedStillsExporter2.checkResult(res, "Unable to enter Slide Story renderer");
                        }
                        exporter.export();
                    } else {
                        Activity host = exporter.activity;
                        if (host != null) {
                            // The page switch is posted to the UI thread. With no host activity,
                            // nothing is shown.
                            host.runOnUiThread(new SwitchActions.PageSwitchRunnable(host, 2131690434, 11));
                        }
                    }
                } catch (Exception ex) {
                    // The exception counts as a cancellation when the exporter flag is set or the
                    // exception is a CancelledException. A cancellation skips failure reporting,
                    // cleans staged files while ignoring IOException, and then notifies.
                    boolean wasCancelled = exporter.cancelled || (ex instanceof CancelledException);
                    if (!wasCancelled) {
                        String key = "timeline_or_encoder_failed";
                        // A CameraException supplies its own key, and any other exception maps to
                        // timeline_or_encoder_failed.
                        if (ex instanceof CameraException) key = ((CameraException) ex).key;
                        exporter.reportFailure(key);
                    } else {
                        try {
                            exporter.stagingStore.clean();
                        } catch (IOException ignored) {
                        }
                        exporter.notifyStateChanged();
                    }
                } finally {
                    // finishExport pairs with a true startExport, so it runs even when a later
                    // step throws, but never after a failed start.
                    if (success) {
                        exporter.finishExport();
                    }
                }
        }
    }
}
