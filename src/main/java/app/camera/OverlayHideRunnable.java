/*
 * Applies one progress update to the workflow activity's public fields, then asks the activity to
 * push its state. Nothing happens once the activity is finishing or destroyed.
 */
package app.camera;

import com.mm.camera.OrderedStillsWorkflowActivity;

/** Posts an ordered-stills progress step: the fraction and, unless 0, the step's label. */
public final class OverlayHideRunnable implements Runnable {
    public final OrderedStillsWorkflowActivity activity;
    public final double fraction;
    public final int labelRef;

    public OverlayHideRunnable(OrderedStillsWorkflowActivity activity, double fraction, int labelRef) {
        this.activity = activity;
        this.fraction = fraction;
        this.labelRef = labelRef;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        activity.progress = Math.max(0.0, Math.min(1.0, fraction));
        // With labelRef 0 the previous status text is kept.
        if (labelRef != 0) activity.statusText = activity.getString(labelRef);
        activity.pushState();
    }
}
