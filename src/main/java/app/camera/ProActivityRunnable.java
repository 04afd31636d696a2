/*
 * Runs one subscription-screen action for a ProSceneView, chosen by mode, and reaches the
 * ProActivity through owner.pendingState.host. The actions are finishing the screen (modes 0 and
 * 3), the main purchase button (1), a purchase with true (2), the refund and privacy overlay (4),
 * and re-reading the entitlement after removing "debugUnlocked" (5). The rest are a privacy notice
 * (6), WeChat unbind or purchase (7), and restoring a pending order (any other mode). Only modes 0
 * and 3 check pendingState for null. The default branch sets purchaseState.phase to 2 while a
 * restore runs, and mode 1 reads that value to ignore taps.
 */
package app.camera;

import com.mm.camera.R;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.mm.camera.ProActivity;

public final class ProActivityRunnable implements Runnable {
    public final int mode;
    public final ProSceneView owner;

    public ProActivityRunnable(ProSceneView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MediaExporter state = owner.pendingState;
                if (state != null) {
                    ProActivity activity = (ProActivity) state.host;
                    activity.finishWithResult();
                }
                return;
            }
            case 1: {
                // During onboarding, once the session is unlocked, the button finishes the screen
                // instead of buying.
                if (owner.onboarding && owner.session.isUnlocked()) {
                    MediaExporter state = owner.pendingState;
                    ((ProActivity) state.host).finishWithResult();
                    return;
                }
                ProActivity activity = (ProActivity) owner.pendingState.host;
                // Phase 2 is the value the restore branch sets, so a tap while a restore is
                // running is ignored.
                if (activity.purchaseState.phase == 2) {
                    return;
                }
                // Nothing happens while activity.dialog is showing, and the confirm dialog created
                // below is stored there, so repeated taps cannot stack prompts.
                if (activity.dialog == null || !activity.dialog.isShowing()) {
                    ProSceneView view = activity.proView;
                    // With consent checked, the purchase starts at once; otherwise a ConfirmDialog
                    // built around the current plan and payment method asks first.
                    if (view.consentChecked) {
                        if (activity.purchaseState.phase == 2) {
                            return;
                        }
                        activity.startPurchase(false, activity.purchaseState);
                    } else {
                        BillingPeriod plans = (BillingPeriod) activity.purchaseState.plan;
                        PaymentChannel method = view.paymentMethod;
                        androidx.emoji2.text.j_2 confirmAction =
                                new androidx.emoji2.text.j_2(activity, plans, method, 26);
                        ConfirmDialog prompt = new ConfirmDialog(activity, confirmAction);
                        activity.dialog = prompt;
                        activity.activeOperations++;
                        activity.updateViewState();
                        ((Dialog) prompt).setOnDismissListener(
                                new DismissClearListener(activity, prompt, 5));
                        ((Dialog) prompt).show();
                    }
                }
                return;
            }
            case 2: {
                ProActivity activity = (ProActivity) owner.pendingState.host;
                // Mode 2 and mode 7 without an unbind call startPurchase with true, and mode 1
                // calls it with false.
                activity.startPurchase(true, activity.purchaseState);
                return;
            }
            case 3: {
                MediaExporter state = owner.pendingState;
                if (state != null) {
                    ProActivity activity = (ProActivity) state.host;
                    activity.finishWithResult();
                }
                return;
            }
            case 4: {
                ProActivity activity = (ProActivity) owner.pendingState.host;
                // The privacy URL is passed through requireHttpsUrl before the overlay is shown
                // with the refund policy title and hint.
                ProActivity.showLegalOverlay(activity,
                        ColorTools.requireHttpsUrl(activity.getString(R.string.pro_url_privacy)),
                        R.string.settings_subscription_refund_policy,
                        R.string.pro_refund_privacy_hint);
                return;
            }
            case 5: {
                ProActivity activity = (ProActivity) owner.pendingState.host;
                // When the session is already unlocked, the plan is null and the stored "plan"
                // entry is left as is; otherwise the current plan's name is written.
                BillingPeriod plan = owner.session.isUnlocked()
                        ? null : (BillingPeriod) activity.purchaseState.plan;
                SettingsStore store = activity.entitlementStore;
                SharedPreferences.Editor editor = store.prefs.edit();
                editor.remove("debugUnlocked");
                if (plan != null) {
                    editor.putString("plan", plan.name());
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, and the entitlement is then read back from the store and applied.
                editor.apply();
                activity.purchaseState.applyEntitlement(store.isEntitlementActive());
                activity.setEntitlementResult(activity.purchaseState.isUnlocked());
                activity.proView.rebuildContent();
                return;
            }
            case 6: {
                MediaExporter state = owner.pendingState;
                ProActivity activity = (ProActivity) state.host;
                // Mode 6 shows an information-only privacy notice with just an OK button.
                Dialog dialog = dialogs.DialogBuilder.newBuilder(activity)
                        .setTitle(R.string.pro_privacy_required_title)
                        .setMessage(R.string.pro_privacy_required_message)
                        .setPositiveButton(R.string.common_ok, null)
                        .create();
                activity.activeOperations++;
                activity.updateViewState();
                dialog.setOnDismissListener(
                        new DismissClearListener(activity, dialog, 5));
                dialog.show();
                return;
            }
            case 7: {
                ProActivity activity = (ProActivity) owner.pendingState.host;
                // With wechatBindingState 4, an unbind confirmation is shown whose action is
                // ProClickListener kind 1; any other state starts a purchase.
                if (activity.proView.wechatBindingState == 4) {
                    ProClickListener listener = new ProClickListener(activity, 1);
                    Dialog dialog = dialogs.DialogBuilder.newBuilder(activity)
                            .setTitle(R.string.pro_wechat_unbind)
                            .setMessage(R.string.pro_wechat_unbind_confirm)
                            .setPositiveButton(R.string.pro_wechat_unbind, listener)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    activity.activeOperations++;
                    activity.updateViewState();
                    dialog.setOnDismissListener(new DismissClearListener(activity, dialog, 5));
                    dialog.show();
                    return;
                }
                activity.startPurchase(true, activity.purchaseState);
                return;
            }
            default: {
                ProActivity activity = (ProActivity) owner.pendingState.host;
                purchase.CaptureResult2 result = activity.purchaseState;
                // The restore is skipped while a refresh is in progress, or while the billing
                // client holds a purchase or restore callback, read under the client's lock.
                if (activity.refreshInProgress) {
                    return;
                }
                BillingController client = activity.billingClient;
                boolean pendingWork;
                synchronized (client) {
                    pendingWork = client.pendingPurchaseCallback != null || client.pendingRestoreCallback != null;
                }
                if (pendingWork) {
                    return;
                }
                // Phase 2 is set before the rebuild and the loading indicator, so the screen shows
                // the busy state.
                if (result.phase != 2) {
                    result.phase = 2;
                }
                activity.proView.rebuildContent();
                activity.showLoading(true);
                BillingController billing = activity.billingClient;
                // The pending order lookup runs only when the ActivityCallback has been claimed as
                // the purchase callback.
                if (!billing.claimPurchaseCallback(new ActivityCallback(activity, result, 0))) {
                    return;
                }
                app.camera.core.WorkflowHolder pendingOrder = billing.loadPendingOrder();
                if (pendingOrder == null) {
                    // With no stored pending order, the purchase fails with "no_purchase_found";
                    // otherwise polling starts for that order.
                    billing.failPurchase(new PurchaseResult("no_purchase_found"));
                    return;
                }
                billing.schedulePolling(pendingOrder);
            }
        }
    }
}
