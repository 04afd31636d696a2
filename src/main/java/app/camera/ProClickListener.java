/*
 * Dialog button handler for ProActivity. Mode 0 starts a purchase with the activity's current
 * purchaseState, and any other mode starts a restore. A restore marks the binding state, shows
 * loading and registers a ProActivityCallback with the billing controller. Only when
 * claimRestoreCallback returns true does it go on, either queueing activation work or reporting an
 * invalid response and restarting the restore flow.
 */
package app.camera;

import android.content.DialogInterface;
import android.view.animation.PathInterpolator;

import com.mm.camera.ProActivity;

import org.json.JSONObject;

import app.activation.ActivationTask;
import app.activation.Telemetry;
import app.camera.task.CameraTask;
import app.input.ActionRouter;

public final class ProClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ProActivity activity;

    public ProClickListener(ProActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                PathInterpolator interpolator = ProActivity.OVERLAY_INTERPOLATOR;
                activity.startPurchase(true, activity.purchaseState);
                return;
            default:
                activity.proView.setWechatBindingState(2);
                activity.showLoading(true);
                BillingController billing = activity.billingClient;
                if (billing.claimRestoreCallback(new ProActivityCallback(activity, 1))) {
                        JSONObject identity = billing.lastResponse;
                        // The stored response needs a positive binding_id and version. optLong and
                        // optInt read missing fields as 0, so a response without them takes the
                        // invalid branch.
                        if (identity != null && identity.optLong("binding_id") > 0
                                && identity.optInt("version") > 0) {
                            // CameraTask kind 28 is paired with a reporter in a CompositeTask,
                            // which an ActivationTask wraps. The whole chain runs on the telemetry
                            // executor, not on the click thread.
                            CameraTask activationTask = new CameraTask(28, billing, identity);
                            ConsumerDispatch reporter = new ConsumerDispatch(1, billing);
                            CompositeTask restoreWork = new CompositeTask(billing, reporter, activationTask, 2);
                            Telemetry telemetry = billing.identity;
                            ActivationTask task = new ActivationTask(telemetry, restoreWork, 2);
                            telemetry.executor.execute(task);
                        } else {
                            billing.deliverRestoreResult(new EncoderConfig(4,
                                    "billing_invalid_response", null));
                            billing.startRestoreFlow(new ActionRouter(9));
                        }
                }
        }
    }
}
