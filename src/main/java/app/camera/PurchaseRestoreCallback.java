/*
 * Handles the outcome of a purchase or restore for ProActivity, and does nothing once the activity
 * is finishing or destroyed. Otherwise it clears loading and refreshes the pro view. A restore
 * with a non-blank pending token then asks the user to confirm that order and stops. All other
 * results are applied: success grants the entitlement, a restore that found no purchase records it
 * as not entitled, and the status is reported. These paths then show any error text and schedule a
 * refresh.
 */
package app.camera;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.mm.camera.ProActivity;

import purchase.CaptureResult2;
import dialogs.DialogBuilder;

public final class PurchaseRestoreCallback implements ResultListener {
    public final ProActivity activity;
    public final boolean fromSettings;
    public final boolean isRestore;
    public final CaptureResult2 session;

    public PurchaseRestoreCallback(CaptureResult2 session, ProActivity activity, boolean isRestore, boolean fromSettings) {
        this.activity = activity;
        this.isRestore = isRestore;
        this.session = session;
        this.fromSettings = fromSettings;
    }

    @Override
    public final void onResult(PurchaseResult result) {
        ProActivity activity = this.activity;
        boolean isRestore = this.isRestore;
        CaptureResult2 session = this.session;
        boolean fromSettings = this.fromSettings;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.showLoading(false);
        ProSceneView proSceneView = activity.proView;
        // Set again on every result, so the refresh-payment option follows the billing client's
        // pending order state.
        proSceneView.showRefreshPayment = activity.billingClient.hasPendingOrder();
        proSceneView.rebuildContent();
        if (isRestore) {
            String token = (String) result.pendingToken;
            // A null, empty or whitespace-only token falls through to the normal result handling
            // below.
            if (token != null && !token.trim().isEmpty()) {
                session.getClass();
                session.phase = 1;
                activity.proView.rebuildContent();
                String token2 = (String) result.pendingToken;
                Dialog dialog = DialogBuilder.newBuilder(activity).setTitle(2131690660).setMessage(2131690659).setPositiveButton(2131690658, new ConfirmClickListener(activity, token2, session)).setNegativeButton(android.R.string.cancel, null).create();
                // The dialog is counted in activeOperations before it shows, and updateViewState
                // applies the new count. The dismiss listener tagged 5 is attached before show().
                activity.activeOperations++;
                activity.updateViewState();
                dialog.setOnDismissListener(new DismissClearListener(activity, dialog, 5));
                dialog.show();
                return;
            }
        }
        // The message is derived from the status even on success and stored on the session with
        // the success flag. It is shown at the end only if it is non-blank.
        String message = activity.errorMessage((String) result.status);
        session.setResult(message, result.success);
        if (result.success) {
            BillingPeriod billingPeriod = (BillingPeriod) result.plan;
            // For a purchase, a result without a plan falls back to the plan chosen in the
            // session; a restore keeps null.
            if (billingPeriod == null && !isRestore) {
                billingPeriod = (BillingPeriod) session.plan;
            }
            activity.grantEntitlement(result, billingPeriod);
            // The success screen appears only for a purchase that newly granted access, never for
            // a restore.
            if (!isRestore && result.newlyGranted) {
                activity.pendingPlan = billingPeriod;
                activity.showSuccess();
            }
            activity.syncEntitlements(true);
            activity.setEntitlementResult(true);
            // Only a new grant from the purchase flow outside settings resets the post-purchase
            // tracking. It stores the current time and sets savedPhotosSinceNewProPurchase to 0,
            // under PromptState.LOCK.
            if (!isRestore && !fromSettings && result.newlyGranted) {
                PromptState promptState = new PromptState(activity);
                synchronized (PromptState.LOCK) {
                    ((SharedPreferences) promptState.secondary).edit().putLong("newProPurchaseAt", System.currentTimeMillis()).putInt("savedPhotosSinceNewProPurchase", 0).apply();
                }
            }
        } else if (isRestore && "no_purchase_found".equals((String) result.status)) {
            SettingsStore settingsStore = activity.entitlementStore;
            settingsStore.getClass();
            // Writes a non-entitled record with the current time. The session and the result then
            // follow what the store now reports.
            settingsStore.saveEntitlement(false, 2, System.currentTimeMillis(), null, null, null, null);
            session.applyEntitlement(activity.entitlementStore.isEntitlementActive());
            activity.setEntitlementResult(session.isUnlocked());
        }
        activity.proView.rebuildContent();
        // The status is reported for every outcome that reaches here, tagged restore or purchase.
        activity.reportError((String) result.status, isRestore ? "restore" : "purchase");
        if (message != null && !message.trim().isEmpty()) {
            activity.showError(message);
        }
        activity.scheduleRefresh();
    }
}
