/*
 * Runnable that writes a clamped progress and a status string into the activity and then calls
 * pushState.
 */
package app.camera;

import com.mm.camera.OrderedStillsWorkflowActivity;

/** Applies a clamped progress value and an optional status label to the activity. */
public final class OverlayUpdater implements Runnable {
    public final double opacity;
    public final int labelRes;
    public final OrderedStillsWorkflowActivity activity;

    public OverlayUpdater(OrderedStillsWorkflowActivity activity, double opacity, int labelRes) {
        this.activity = activity;
        this.opacity = opacity;
        this.labelRes = labelRes;
    }

    @Override public void run() {
        // Opacity 1.4 becomes progress 1.0 and -0.2 becomes 0.0; labelRes 0 yields an empty status
        // instead of a resource lookup.
        activity.progress = Math.max(0.0, Math.min(1.0, opacity));
        activity.statusText = labelRes == 0 ? "" : activity.getString(labelRes);
        activity.pushState();
    }
}
