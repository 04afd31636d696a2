/*
 * Handles the positive button of a purchase confirmation dialog in ProActivity by moving the
 * purchase state to phase 2, redrawing with a loading indicator, and asking billing to verify the
 * order.
 */
package app.camera;

import android.content.DialogInterface;
import android.view.animation.PathInterpolator;

import com.mm.camera.ProActivity;

import purchase.CaptureResult2;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final ProActivity activity;
    public final String message;
    public final CaptureResult2 state;

    public ConfirmClickListener(ProActivity activity, String message, CaptureResult2 state) {
        this.activity = activity;
        this.message = message;
        this.state = state;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PathInterpolator interpolator = ProActivity.OVERLAY_INTERPOLATOR;
        ProActivity activity = this.activity;
        activity.getClass();
        CaptureResult2 state = this.state;
        // Setting phase to 2 before rebuildContent lets the rebuilt view reflect the new phase.
        if (state.phase != 2) {
            state.phase = 2;
        }

        activity.proView.rebuildContent();
        activity.showLoading(true);
        BillingController billing = activity.billingClient;
        ActivityCallback callback = new ActivityCallback(activity, state, 1);
        // The order is verified only when billing accepts this callback; otherwise no verification
        // is started.
        if (billing.claimPurchaseCallback(callback)) {
            billing.verifyOrder(2, this.message);
        }
    }
}
