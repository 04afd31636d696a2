/*
 * Applies asynchronous results to a ProActivity's subscription screen: purchase refresh outcomes,
 * loaded offers, inset changes and WeChat binding replies. In the EncoderConfig onResult, the kind
 * field picks the branch; kinds 0 to 2 report with the tags "bind_wechat", "unbind_wechat" and
 * "confirm_bind_wechat". Kind 3 updates the binding state only when unlocked, and other kinds only
 * store the state. Every handler except onBoundsChanged returns early once the activity is
 * finishing or destroyed. Each dialog opened here raises activeOperations before showing and gets
 * a kind 5 DismissClearListener.
 */
package app.camera;

import com.mm.camera.R;
import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mm.camera.ProActivity;

public final class ProActivityCallback
        implements ResultCallback2, BoundsListener, ResultListener, CompletionCallback {
    public final int kind;
    public final ProActivity activity;

    public ProActivityCallback(ProActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Clears the refresh and busy flags and rebuilds the view, then shows the refresh-payment
     * entry while billingClient reports a pending order. On success it grants the plan, cast to
     * BillingPeriod, records the result and syncs entitlements.
     */
    @Override
    public void onResult(PurchaseResult purchaseResult) {
        ProActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.refreshInProgress = false;
        ProSceneView view = activity.proView;
        view.busy = false;
        view.rebuildContent();
        // The content is rebuilt a second time so that the showRefreshPayment value set here is
        // shown.
        ProSceneView refreshedView = activity.proView;
        refreshedView.showRefreshPayment = activity.billingClient.hasPendingOrder();
        refreshedView.rebuildContent();
        if (purchaseResult.success) {
            activity.grantEntitlement(purchaseResult, (BillingPeriod) purchaseResult.plan);
            activity.setEntitlementResult(true);
            activity.syncEntitlements(true);
        }
        // A refresh is scheduled after failures as well as successes.
        activity.scheduleRefresh();
    }

    /** Kind 6: the commerce offers loaded for the plan screen. */
    @Override
    public void onComplete(Object catalog) {
        ProActivity activity = this.activity;
        // Unlike the purchase handler, this also skips when proView is null.
        if (activity.isFinishing() || activity.isDestroyed() || activity.proView == null) {
            return;
        }
        activity.proView.applyOffers((app.billing.CatalogResult) catalog);
    }

    /**
     * The four values are left, top, right and bottom insets, in the order View.setPadding takes
     * them, and they are added to fixed dp spacing around the screen.
     */
    @Override
    public void onBoundsChanged(int i, int i2, int i3, int i4) {
        ProActivity activity = this.activity;
        ProSceneView view = activity.proView;
        View imageView = view.heroFrame;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // The hero height is dp(180) plus the top inset; the logo container takes the left, top
        // and right insets as padding, with no bottom padding.
        params.height = view.dp(180.0F) + i2;
        imageView.setLayoutParams(params);
        view.logoContainer.setPadding(i, i2, i3, 0);
        // The plan and action containers keep 24 dp on each side beyond the horizontal insets;
        // only the action container takes the bottom inset, plus 12 dp.
        view.planContainer.setPadding(view.dp(24.0F) + i, 0, view.dp(24.0F) + i3, 0);
        view.actionContainer.setPadding(view.dp(24.0F)
                + i, view.dp(12.0F), view.dp(24.0F) + i3, view.dp(12.0F) + i4);
        View button = activity.proView.closeButton;
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) button.getLayoutParams();
        // The close button's margins are 16 dp on the sides and 8 dp on top, each added to the
        // matching inset and converted with UiHelpers.dpToPx.
        params2.leftMargin = UiHelpers.dpToPx(activity, 16.0F) + i;
        params2.rightMargin = UiHelpers.dpToPx(activity, 16.0F) + i3;
        params2.topMargin = UiHelpers.dpToPx(activity, 8.0F) + i2;
        activity.proView.closeButton.setLayoutParams(params2);
    }

    /**
     * The reply arrives in EncoderConfig fields: bitrate is used as the WeChat binding state,
     * label as the error code, and, for kind 0 only, a non-blank mimeType.
     */
    @Override
    public void onResult(EncoderConfig encoderConfig) {
        String message;
        ProActivity activity = this.activity;
        switch (kind) {
            case 0:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.showLoading(false);
                String pro = encoderConfig.mimeType;
                // With a non-blank mimeType, the state is forced to 3 and a bind-required dialog
                // is shown whose positive action receives that string; the error path is skipped.
                if (pro != null && !pro.trim().isEmpty()) {
                    activity.proView.setWechatBindingState(3);
                    Dialog dialog = dialogs.DialogBuilder.newBuilder(activity)
                            .setTitle(R.string.pro_wechat_bind_required)
                            .setMessage(R.string.pro_wechat_bind_required_message)
                            .setPositiveButton(R.string.pro_wechat_bind_required_action,
                                    new ActionClickListener2(activity, pro, 0))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    // The operation count is raised and the view state refreshed before the dialog
                    // shows.
                    activity.activeOperations++;
                    activity.updateViewState();
                    dialog.setOnDismissListener(
                            new DismissClearListener(activity, dialog, 5));
                    dialog.show();
                    return;
                }
                activity.proView.setWechatBindingState(encoderConfig.bitrate);
                String code = encoderConfig.label;
                int errorResource = ProActivity.errorMessageResId(code);
                // A zero resource id leaves the message null, so only reportError runs and nothing
                // is shown.
                message = errorResource != 0 ? activity.getString(errorResource) : null;
                activity.reportError(code, "bind_wechat");
                if (message == null || message.trim().isEmpty()) {
                    return;
                }
                activity.showError(message);
                return;
            case 1:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.showLoading(false);
                activity.proView.setWechatBindingState(encoderConfig.bitrate);
                String code2 = encoderConfig.label;
                activity.reportError(code2, "unbind_wechat");
                int errorResource2 = ProActivity.errorMessageResId(code2);
                // Kind 1 swaps the publisher-guard rejection message for the unbind-specific one
                // before the lookup.
                if (errorResource2 == R.string.pro_error_wechat_publisher_guard_rejected) {
                    errorResource2 = R.string.pro_error_wechat_unbind_guard_rejected;
                }
                message = errorResource2 != 0 ? activity.getString(errorResource2) : null;
                if (message == null || message.trim().isEmpty()) {
                    return;
                }
                activity.showError(message);
                return;
            case 2:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.showLoading(false);
                activity.proView.setWechatBindingState(encoderConfig.bitrate);
                String code3 = encoderConfig.label;
                int errorResource3 = ProActivity.errorMessageResId(code3);
                message = errorResource3 != 0 ? activity.getString(errorResource3) : null;
                activity.reportError(code3, "confirm_bind_wechat");
                if (message == null || message.trim().isEmpty()) {
                    return;
                }
                activity.showError(message);
                return;
            case 3:
                // Kind 3 does nothing unless purchaseState is unlocked, and unlike kinds 0 to 2 it
                // does not hide the loading indicator.
                if (activity.isFinishing() || activity.isDestroyed() || !activity.purchaseState.isUnlocked()) {
                    return;
                }
                int state = encoderConfig.bitrate;
                activity.proView.setWechatBindingState(state);
                if (state == 3) {
                    // While the activity is not resumed, successPending is set instead of showing
                    // the privacy dialog.
                    if (!activity.resumed) {
                        activity.successPending = true;
                        return;
                    }
                    Dialog dialog2 = dialogs.DialogBuilder.newBuilder(activity)
                            .setTitle(R.string.pro_privacy_required_title)
                            .setMessage(R.string.pro_privacy_required_message)
                            .setPositiveButton(R.string.pro_privacy_required_action, new ProClickListener(activity, 0))
                            .setNegativeButton(R.string.common_cancel, null)
                            .create();
                    activity.activeOperations++;
                    activity.updateViewState();
                    dialog2.setOnDismissListener(
                            new DismissClearListener(activity, dialog2, 5));
                    dialog2.show();
                    return;
                }
                return;
            // The default kind only stores the binding state, and it alone tolerates a null
            // proView.
            default:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ProSceneView view = activity.proView;
                if (view != null) {
                    view.setWechatBindingState(encoderConfig.bitrate);
                    return;
                }
                return;
        }
    }
}
