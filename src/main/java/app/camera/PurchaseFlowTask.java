/*
 * Handles a failed purchase for a BillingController in two steps chosen by kind. Kind 0 posts a
 * copy of itself with kind 1 to the activity's UI thread. Kind 1 runs the failure handling there,
 * at most once per purchase attempt, because it clears the shared flags before acting.
 */
package app.camera;

import app.camera.state.CaptureProfile;

public final class PurchaseFlowTask implements Runnable {
    public final int kind;
    public final BillingController owner;
    public final CaptureProfile product;
    public final BillingProduct callback;
    public final SchemeRouteConfig options;
    public final boolean allowRetry;

    public PurchaseFlowTask(BillingController controller, CaptureProfile product, BillingProduct callback, SchemeRouteConfig options, boolean allowRetry, int kind) {
        this.kind = kind;
        this.owner = controller;
        this.product = product;
        this.callback = callback;
        this.options = options;
        this.allowRetry = allowRetry;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Re-post the failure handling onto the UI thread
                PurchaseFlowTask task = new PurchaseFlowTask(owner, product, callback, options, allowRetry, 1);
                owner.activity.runOnUiThread(task);
                break;
            }
            default: {
                LoadRequest dialog;
                // Under the owner's lock, returns unless the controller is open, a purchase is in
                // progress with a status poller, no verification is running and the activity has
                // window focus. Otherwise it takes the poller and clears the flags, so a second
                // task finds nothing to claim.
                synchronized (owner) {
                    if (owner.closed || !owner.purchaseInProgress || owner.verifyInProgress
                            || owner.statusPoller == null || !owner.activity.hasWindowFocus()) {
                        return;
                    }
                    dialog = owner.statusPoller;
                    owner.statusPoller = null;
                    owner.purchaseInProgress = false;
                    owner.verifyInProgress = false;
                }
                // Cleanup and handlePurchaseError run after the lock is released, using the poller
                // taken above.
                BillingPrefs.clearAuthListener(dialog);
                BillingPrefs.clearPendingWechatAppId(owner.activity);
                owner.handlePurchaseError(product, callback, options, allowRetry,
                        new IllegalStateException("purchase_failed"));
                break;
            }
        }
    }
}
