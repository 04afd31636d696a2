package app.camera;

import android.app.Activity;
import android.app.AlertDialog;

import com.mm.camera.R;

/**
 * The guide shown before negative mode is first turned on for a camera (the toolbar's negative
 * button and the picker's negative switch). It explains negatives; its continue button hands on
 * to the caller's continuation, which turns the mode on when Pro is active and opens the Pro
 * screen otherwise. Cancel leaves everything as it was.
 */
public final class NegativeGuideDialog {
    public final Activity activity;
    public final CameraModel camera;
    public final boolean entitled;
    public final Runnable continuation;
    /** The dialog on screen once show() ran, for dismiss(). */
    public AlertDialog shown;

    public NegativeGuideDialog(Activity activity, CameraModel camera, boolean entitled, Runnable continuation) {
        this.activity = activity;
        this.camera = camera;
        this.entitled = entitled;
        this.continuation = continuation;
    }

    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String message = activity.getString(R.string.pro_benefits_2_description);
        if (!entitled) {
            message = message + "\n\n" + activity.getString(R.string.picker_pro_subtitle);
        }
        shown = new AlertDialog.Builder(activity)
                .setTitle(R.string.onboarding_negative_title)
                .setMessage(message)
                .setPositiveButton(R.string.feedback_continue, (dialog, which) -> continuation.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void dismiss() {
        if (shown != null) {
            shown.dismiss();
        }
    }
}
