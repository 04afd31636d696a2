/*
 * Hosts the paywall screen: a black FrameLayout holds a ProSceneView and its close button, with
 * loading, error, success and legal overlays stacked above them and found again by tag. Purchases,
 * restores and pending orders go through BillingController, and their results come back to
 * handlePurchaseResult. That method writes the entitlement into SettingsStore, copies it into the
 * purchaseState shared with the view, and reports it to the caller through setResult. onPause sets
 * in-flight purchase and binding flags that onResume reads and clears before it resyncs and
 * resumes pending work. Every overlay or resume change calls updateViewState, which derives the
 * scene's lock and pause flags.
 */
package com.mm.camera;

import app.billing.CatalogResult;

import app.sheet.PageSwitchRunnable;

import imageStudioButton.EdgeToEdgeUtils;

import app.camera.core.WorkflowHolder;

import purchase.CaptureResult2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;

import app.camera.ProMessageView;
import app.camera.SettingsStore;
import app.camera.AnimationEndHandler;
import app.camera.CaptureButton;
import app.camera.ProLegalFooterView;
import app.camera.MultiModeView;
import app.camera.ProActivityCallback;
import app.camera.PurchaseRestoreCallback;
import app.camera.ProActivityTask;
import app.camera.ProSceneView;
import app.camera.ResultConsumer;
import app.camera.ViewRemovalListener;
import app.camera.EncoderConfig;
import app.camera.LegalSceneView;
import app.camera.PurchaseResult;
import app.camera.BillingPeriod;
import app.camera.CompositeTask;
import app.camera.LoadRequest;
import app.camera.ResultCallback3;
import app.camera.BillingController;
import app.camera.ActionRunnable;
import app.camera.PhotoPreviewRenderer;
import app.camera.LoadingDotsView;
import app.camera.UiHelpers;
import app.camera.BillingPrefs;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;
import app.camera.MediaPublisher;
import app.camera.ConfirmDialog;
import app.camera.MediaExporter;
import app.camera.CameraMediaUtils;

import app.activation.ActivationTask;
import app.activation.CrashDiagnostics;
import app.activation.Telemetry;

public final class ProActivity extends LocalizedActivity {
    /**
     * Shared by showLegalOverlay and dismissLegal, so the legal sheet slides in and out with the
     * same 350 ms curve.
     */
    public static final PathInterpolator OVERLAY_INTERPOLATOR = new PathInterpolator(0.32f, 0.72f, 0f, 1f);
    /**
     * Runs on the main looper; scheduleRefresh posts refreshTask here, and onPause and onDestroy
     * remove it so no queued refresh stays behind.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SettingsStore entitlementStore;
    public ProSceneView proView;
    public FrameLayout overlayContainer;
    public PhotoPreviewRenderer backgroundWorker;
    /**
     * Posted 30 seconds after scheduleRefresh while an order is still pending; there is only one
     * instance, so reposting replaces the earlier post.
     */
    public final ProActivityTask refreshTask = new ProActivityTask(this, 3);
    /**
     * The same object is passed to the ProSceneView constructor; phase 2 marks a purchase in
     * flight, which blocks finishWithResult.
     */
    public CaptureResult2 purchaseState;
    public ConfirmDialog dialog;

    /**
     * True only between onResume and onPause; processPendingPurchase, scheduleRefresh,
     * checkPendingSuccess and updateViewState all check it.
     */
    public boolean resumed;
    /**
     * Count of in-flight operations; while positive the paywall animations stay paused.
     */
    public int activeOperations;
    public BillingController billingClient;
    /**
     * Set by showSuccess and consumed by checkPendingSuccess once the success overlay is gone and
     * the activity is resumed.
     */
    public boolean successPending;
    /**
     * Plan of a newly granted purchase waiting for showSuccess; it is cleared only when
     * showSuccess gets past its expiry check.
     */
    public BillingPeriod pendingPlan;
    /**
     * Set by processPendingPurchase; while true, startPurchase and later processPendingPurchase
     * calls return at once.
     */
    public boolean refreshInProgress;
    /**
     * syncInProgress keeps syncEntitlements to one fetch at a time; syncPending records a forced
     * request that arrived during that fetch.
     */
    public boolean syncInProgress;
    public boolean syncPending;

    @Override public final void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; it enables the test override below and is passed to
        // ProSceneView.
        boolean isDebuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Set before super.onCreate so the window shows black before the content view is attached.
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        super.onCreate(savedInstanceState);
        // Edge-to-edge setup runs only on API 34+; finish() applies its own transition only below
        // 34.
        if (Build.VERSION.SDK_INT >= 34) {
            EdgeToEdgeUtils.enableEdgeToEdge(this);
            EdgeToEdgeUtils.applyInsets(this);
        }
        // purchaseState starts on LIFETIME in phase 1, then takes whatever entitlement the store
        // reports as active.
        purchaseState = new CaptureResult2();
        purchaseState.plan = BillingPeriod.LIFETIME;
        purchaseState.phase = 1;
        entitlementStore = new SettingsStore((Context) this);
        billingClient = new BillingController(this);
        backgroundWorker = new PhotoPreviewRenderer(this);
        purchaseState.applyEntitlement(entitlementStore.isEntitlementActive());
        boolean isDev = isDebuggable;
        // Debuggable builds may force the entitlement state through an intent extra.
        if (isDev && getIntent().hasExtra("com.mm.camera.extra.TEST_PRO_ENTITLEMENT")) {
            // The override clears "debugUnlocked"; when true, it stores the current
            // purchaseState.plan name under "plan", and when false it writes nothing more. The
            // store is then re-read.
            boolean unlocked = getIntent().getBooleanExtra("com.mm.camera.extra.TEST_PRO_ENTITLEMENT", false);
            BillingPeriod testPlan = unlocked ? (BillingPeriod) purchaseState.plan : null;
            SharedPreferences.Editor editor = entitlementStore.prefs.edit();
            editor.remove("debugUnlocked");
            if (unlocked && testPlan != null) {
                editor.putString("plan", testPlan.name());
            }
            editor.apply();
            purchaseState.applyEntitlement(entitlementStore.isEntitlementActive());
        }
        // Presets the result so that finishing by any path, such as a plain back press, reports
        // the current unlock state.
        setEntitlementResult(purchaseState.isUnlocked());
        // Built only after purchaseState is final, because the view keeps that object.
        proView = new ProSceneView(purchaseState, this, isDev, getIntent().getBooleanExtra("com.mm.camera.extra.ONBOARDING_PRO", false));
        // Must follow proView's construction, because refreshEntitlementState returns early while
        // proView is null.
        refreshEntitlementState();
        proView.applyOffers(new CatalogResult((EnumMap) null, (EnumSet) null, 1));
        proView.pendingState = new MediaExporter((Object) this);
        overlayContainer = new FrameLayout(this);
        overlayContainer.setBackgroundColor(Color.BLACK);
        overlayContainer.addView(proView, new FrameLayout.LayoutParams(-1, -1));
        // The 44dp close button is pinned top-start and added after proView, so it draws above the
        // scene.
        final FrameLayout.LayoutParams closeLp =
                new FrameLayout.LayoutParams(
                        UiHelpers.dpToPx(this, 44.0f),
                        UiHelpers.dpToPx(this, 44.0f),
                        Gravity.START | Gravity.TOP);
        overlayContainer.addView(proView.closeButton, closeLp);
        final ProActivityCallback closeInsets = new ProActivityCallback(this, 4);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), closeInsets, true);
        setContentView(overlayContainer);
        // Whether billing holds a pending order; onResume and handlePurchaseResult recompute this
        // before each rebuild.
        proView.showRefreshPayment = billingClient.hasPendingOrder();
        proView.rebuildContent();
        proView.setWechatBindingState(2);
        billingClient.startRestoreFlow(new ProActivityCallback(this, 5));
        final ProActivityCallback pricingCallback = new ProActivityCallback(this, 6);
        // Submitting to a shut-down ExecutorService throws RejectedExecutionException, so the
        // pricing job is queued only while the executor is running.
        if (!backgroundWorker.executor.isShutdown()) {
            ((ExecutorService) backgroundWorker.executor).execute(
                    new ActionRunnable(0, backgroundWorker, pricingCallback));
        }
        // A non-forced sync; if one is already running, this call is dropped.
        syncEntitlements(false);
    }

    @Override public final void onResume() {
        super.onResume();
        // Set before updateViewState so the scene animations can unpause.
        resumed = true;
        updateViewState();
        if (billingClient != null) {
            LoadRequest pendingCbToClear = null;
            boolean handledLeavingBehind;
            WorkflowHolder order = null;

            // onPause writes these flags under the same monitor; checking and clearing them
            // together keeps one resume from handling the same purchase twice.
            synchronized (billingClient) {
                // This matches a purchase that was in progress when the activity paused (onPause
                // set verifyInProgress) and that still has a waiting callback. The flags are
                // cleared and the statusPoller is detached inside the lock.
                if (billingClient.purchaseInProgress && billingClient.verifyInProgress && billingClient.pendingPurchaseCallback != null) {
                    billingClient.purchaseInProgress = false;
                    billingClient.verifyInProgress = false;
                    handledLeavingBehind = true;
                    order = billingClient.loadPendingOrder();
                    pendingCbToClear = billingClient.statusPoller;
                    billingClient.statusPoller = null;
                } else {
                    handledLeavingBehind = false;
                }
            }
            // The listener cleanup runs after the monitor is released.
            if (pendingCbToClear != null) {
                BillingPrefs.clearAuthListener(pendingCbToClear);
                BillingPrefs.clearPendingWechatAppId(billingClient.activity);
            }
            if (handledLeavingBehind) {
                // With no stored order, the purchase fails as billing_invalid_response; otherwise
                // polling resumes on that order.
                if (order == null) {
                    billingClient.failPurchase(new PurchaseResult("billing_invalid_response"));
                } else {
                    billingClient.schedulePolling(order);
                }
            }
            // A nonzero code ends the binding as purchase_cancelled, which errorMessage maps to
            // null and reportError skips.
            int code = billingClient.cancelBindingPoll(true);
            if (code != 0) {
                BillingPrefs.clearPendingWechatAuth(billingClient.activity);
                billingClient.failWithReason(code, "purchase_cancelled");
            }
        }
        if (proView != null && billingClient != null) {
            proView.showRefreshPayment = billingClient.hasPendingOrder();
            proView.rebuildContent();
        }
        // Order matters: sync first, then resume any pending order (this needs resumed to be
        // true), then run the deferred success step.
        syncEntitlements(false);
        processPendingPurchase();
        checkPendingSuccess();
    }

    @Override public final void onPause() {
        // Cleared before updateViewState so the scene pauses while it is in the background.
        resumed = false;
        handler.removeCallbacks(refreshTask);
        updateViewState();
        if (billingClient != null) {
            // Leaves markers for onResume: verifyInProgress is set only when a purchase is
            // running, and bindingAwaitingConfirm only while binding polling is active.
            synchronized (billingClient) {
                if (billingClient.purchaseInProgress) {
                    billingClient.verifyInProgress = true;
                }
                if (billingClient.bindingPolling) {
                    billingClient.bindingAwaitingConfirm = true;
                }
            }
        }
        super.onPause();
    }

    @Override public final void onDestroy() {
        // Drops any queued refresh before the billing client it uses is closed.
        handler.removeCallbacks(refreshTask);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (backgroundWorker != null) {
            backgroundWorker.close();
        }
        if (billingClient != null) {
            billingClient.close();
        }
        super.onDestroy();
    }

    @Override public final void finish() {
        super.finish();
        // Below API 34, two fixed animation resources replace the default exit transition.
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(2130772012,
                    2130772018);
        }
    }

    @Override public final void onBackPressed() {
        // Each press closes one overlay, checked in the order error, success, legal. The loading
        // overlay is not checked, so a press with only loading shown falls through.
        if (overlayContainer != null) {
            if (overlayContainer.findViewWithTag("pro.error") != null) {
                dismissError();
                return;
            }
            if (overlayContainer.findViewWithTag("pro.success") != null) {
                dismissSuccess();
                return;
            }
            if (overlayContainer.findViewWithTag("pro.legal") != null) {
                dismissLegal();
                return;
            }
        }
        // In the onboarding flow, back goes through finishWithResult so the ONBOARDING_FINISHED
        // extra is set.
        if (getIntent().getBooleanExtra("com.mm.camera.extra.ONBOARDING_PRO", false)) {
            finishWithResult();
            return;
        }
        super.onBackPressed();
    }

    public final void finishWithResult() {
        // The activity will not close while a purchase is in flight (phase 2).
        if (purchaseState.phase == 2) {
            return;
        }
        if (getIntent().getBooleanExtra("com.mm.camera.extra.ONBOARDING_PRO", false)) {
            // Onboarding always returns RESULT_OK; whether Pro is unlocked travels only in the
            // extra.
            setResult(Activity.RESULT_OK,
                    new Intent()
                            .putExtra("com.mm.camera.extra.PRO_ENTITLEMENT_UNLOCKED", purchaseState.isUnlocked())
                            .putExtra("com.mm.camera.extra.ONBOARDING_FINISHED", true));
        } else {
            setEntitlementResult(purchaseState.isUnlocked());
        }
        finish();
    }

    public final void setEntitlementResult(boolean unlocked) {
        // For example, unlocked false gives RESULT_CANCELED with PRO_ENTITLEMENT_UNLOCKED=false.
        setResult(unlocked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra("com.mm.camera.extra.PRO_ENTITLEMENT_UNLOCKED", unlocked));
    }

    public final String errorMessage(String code) {
        // A null message lets handlePurchaseResult skip the error overlay for cancellations.
        if (code == null || "purchase_cancelled".equals(code)) {
            return null;
        }
        if ("offline_billing_unavailable".equals(code) || "billing_not_configured".equals(code)) {
            return getString(2131690613);
        }
        if ("no_purchase_found".equals(code)) {
            return getString(2131690637);
        }
        if ("wechat_not_installed".equals(code)) {
            return getString(2131690677);
        }
        if ("billing_identity_not_initialized".equals(code)) {
            return getString(2131690630);
        }
        if ("wechat_authorization_failed".equals(code)
                || "wechat_binding_required".equals(code)
                || "privacy_consent_required".equals(code)) {
            // For these three codes errorMessageResId reaches its final return, so all of them get
            // the same resource.
            int res = errorMessageResId(code);
            return res != 0 ? getString(res) : null;
        }
        if ("purchase_pending".equals(code)) {
            return getString(2131690653);
        }
        if ("billing_product_unavailable".equals(code)) {
            return getString(2131690614);
        }
        if ("billing_network_error".equals(code)) {
            return getString(2131690612);
        }
        if ("billing_verification_failed".equals(code) || "billing_invalid_response".equals(code)) {
            return getString(2131690615);
        }
        // The explicit list and the fallthrough return the same string, so any unknown code also
        // gets this generic message.
        if ("billing_server_error".equals(code)
                || "billing_service_unavailable".equals(code)
                || "billing_method_unavailable".equals(code)
                || "billing_activity_closed".equals(code)
                || "billing_busy".equals(code)
                || "purchase_failed".equals(code)) {
            return getString(2131690652);
        }
        return getString(2131690652);
    }

    public static int errorMessageResId(final String code) {
        // Returns 0 only for null or cancellation; errorMessage treats 0 as no message.
        if (code == null || "purchase_cancelled".equals(code)) {
            return 0;
        }
        if ("billing_identity_not_initialized".equals(code)) {
            return 2131690630;
        }
        if ("billing_network_error".equals(code)) {
            return 2131690674;
        }
        if ("wechat_not_installed".equals(code)) {
            return 2131690677;
        }
        return 2131690669;
    }

    public final void startBinding() {
        // The loading overlay is shown before the callback is claimed; a false return from
        // claimRestoreCallback ends the method with nothing more run.
        proView.setWechatBindingState(2);
        showLoading(true);
        if (!billingClient.claimRestoreCallback(new ProActivityCallback(this, 0))) {
            return;
        }
        if (!CameraMediaUtils.isConsentAccepted(billingClient.activity)) {
            // Without privacy consent, the result is delivered at once with
            // privacy_consent_required and no task is queued.
            billingClient.deliverRestoreResult(new EncoderConfig(3, "privacy_consent_required", null));
            return;
        }
        // The binding chain is built with mode 1 here and mode 2 in the restore path of
        // startPurchase, then run on the identity executor inside an ActivationTask.
        PageSwitchRunnable bindTask =
                new PageSwitchRunnable(
                        billingClient, 1, 3);
        ResultConsumer bindConsumer = new ResultConsumer(billingClient, 1, 1);
        CompositeTask bindChain =
                new CompositeTask(billingClient, bindConsumer, bindTask, 2);
        ActivationTask identityTask =
                new ActivationTask(billingClient.identity, bindChain, 2);
        billingClient.identity
                .executor
                .execute(identityTask);
    }

    public final void startPurchase(final boolean restore, final CaptureResult2 state) {
        if (refreshInProgress) {
            return;
        }
        // Captured before the phase changes and passed to the callback, so it can compare the
        // unlock state before and after the purchase.
        final boolean wasUnlocked = state.isUnlocked();
        // Phase 2 blocks finishWithResult and pauses the scene animations until the state changes
        // again.
        if (state.phase != 2) {
            state.phase = 2;
        }
        proView.rebuildContent();
        showLoading(true);
        final PurchaseRestoreCallback cb = new PurchaseRestoreCallback(state, this, restore, wasUnlocked);
        try {
            if (!restore) {
                // A new purchase uses the plan stored in state and the payment method chosen in
                // proView.
                billingClient.startPurchase((BillingPeriod) state.plan, proView.paymentMethod, cb);
            } else if (billingClient.claimPurchaseCallback(cb)) {
                if (!CameraMediaUtils.isConsentAccepted(billingClient.activity)) {
                    billingClient.failPurchase(
                            new PurchaseResult(
                                    "privacy_consent_required"));
                } else {
                    PageSwitchRunnable bindTask =
                            new PageSwitchRunnable(
                                    billingClient, 2, 3);
                    ResultConsumer swBind = new ResultConsumer(billingClient, 2, 1);
                    CompositeTask intentChain =
                            new CompositeTask(billingClient, swBind, bindTask, 2);
                    ActivationTask identityTask =
                            new ActivationTask(billingClient.identity, intentChain, 2);
                    billingClient.identity
                            .executor
                            .execute(identityTask);
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException thrown while starting is passed to the same callback as a
            // purchase_failed result.
            cb.onResult(new PurchaseResult("purchase_failed"));
        }
    }

    public final void processPendingPurchase() {
        // Runs only while resumed, alive, and not already refreshing.
        if (!resumed || isFinishing() || isDestroyed() || proView == null
                || refreshInProgress) {
            return;
        }
        boolean hasActiveCb;
        // Reads both callback slots under the billing monitor; an active purchase or restore
        // callback means another flow owns the result.
        synchronized (billingClient) {
            hasActiveCb =
                    billingClient.pendingPurchaseCallback != null
                            || billingClient.pendingRestoreCallback != null;
        }
        if (hasActiveCb || !billingClient.hasPendingOrder()) {
            return;
        }
        // The busy state is set before the claim, so the view rebuilds as busy even if the claim
        // fails.
        refreshInProgress = true;
        proView.busy = true;
        proView.rebuildContent();
        if (!billingClient.claimPurchaseCallback(new ProActivityCallback(this, 7))) {
            return;
        }
        // A missing order is reported as no_purchase_found, which has its own message and is not
        // sent to reportError.
        WorkflowHolder pending = billingClient.loadPendingOrder();
        if (pending == null) {
            billingClient.failPurchase(new PurchaseResult("no_purchase_found"));
        } else {
            billingClient.schedulePolling(pending);
        }
    }

    public final void scheduleRefresh() {
        // Always cancels first, so repeated calls leave at most one refresh queued, and only while
        // resumed with a pending order.
        handler.removeCallbacks(refreshTask);
        if (resumed && billingClient != null && billingClient.hasPendingOrder()) {
            handler.postDelayed(refreshTask, 30000L);
        }
    }

    public final void reportError(String code, String action) {
        // Expected outcomes (cancelled, pending, app not installed, nothing to restore) are not
        // reported. For example, billing_network_error is reported as
        // android_commerce_billing_network_error.
        if (code != null && !code.trim().isEmpty() && !"purchase_cancelled".equals(code)
                && !"purchase_pending".equals(code) && !"wechat_not_installed".equals(code)
                && !"no_purchase_found".equals(code)) {
            CrashDiagnostics.reportError(this, "android_commerce_".concat(code), "commerce", action,
                    new IllegalStateException(code), null, null, null);
        }
    }

    public final void handlePurchaseResult(PurchaseResult result, boolean isRestore, final CaptureResult2 op) {
        // Results arriving after the activity has started finishing are dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showLoading(false);
        proView.showRefreshPayment = billingClient.hasPendingOrder();
        proView.rebuildContent();
        final String code = (String) result.status;
        final String msg = errorMessage(code);
        final boolean activated = result.success;
        // The operation state gets both the message and the success flag before any entitlement
        // change.
        op.setResult(msg, activated);
        if (activated) {
            // The plan comes from the result. A purchase without one falls back to op.plan, while
            // a restore passes null on to grantEntitlement.
            BillingPeriod grantPeriod = (BillingPeriod) result.plan;
            if (grantPeriod == null && !isRestore) {
                grantPeriod = (BillingPeriod) op.plan;
            }
            grantEntitlement(result, grantPeriod);
            // The success overlay is queued only for new purchases the server reports as newly
            // granted, not for restores.
            if (!isRestore && result.newlyGranted) {
                pendingPlan = grantPeriod;
                showSuccess();
            }
            // A forced sync; if a sync is already running, syncPending is set instead.
            syncEntitlements(true);
            setEntitlementResult(true);
        } else if (isRestore && "no_purchase_found".equals(code)) {
            entitlementStore.saveEntitlement(false, 2, System.currentTimeMillis(), null, null, null, null);
            op.applyEntitlement(entitlementStore.isEntitlementActive());
            setEntitlementResult(op.isUnlocked());
        }
        proView.rebuildContent();
        // Tags the diagnostic with the flow, confirm_restore or refresh_payment.
        reportError(code, isRestore ? "confirm_restore" : "refresh_payment");
        if (msg != null && !msg.trim().isEmpty()) {
            showError(msg);
        }
        // Keeps the 30-second refresh scheduled while an order is still pending.
        scheduleRefresh();
    }

    public final void grantEntitlement(final PurchaseResult resp, final BillingPeriod localPlan) {
        final BillingPeriod serverPlan = (BillingPeriod) resp.plan;
        final Long expiresAt = (Long) resp.expiresAt;
        // A server grant is used only when it carries plan, order id and product id, and is either
        // LIFETIME or has a positive expiry. For example, ANNUAL with expiresAt 0 or null
        // falls back to the local record below.
        final boolean validServerGrant = resp.success
                && serverPlan != null
                && (String) resp.orderId != null
                && (String) resp.productId != null
                && (serverPlan == BillingPeriod.LIFETIME
                || (expiresAt != null && expiresAt > 0));
        if (validServerGrant) {
            // Stores the server grant with its expiry, order id and product id, stamped with the
            // current time.
            entitlementStore
                    .checkEntitlement(
                            true,
                            expiresAt,
                            (String) resp.orderId,
                            (String) resp.productId,
                            System.currentTimeMillis());
        } else {
            // The fallback record derives the product id from localPlan. For example, ANNUAL gives
            // "com.mm.camera.pro.annual"; a null plan gives a null product id.
            entitlementStore
                    .saveEntitlement(
                            true,
                            1,
                            System.currentTimeMillis(),
                            null,
                            localPlan,
                            localPlan == BillingPeriod.MONTHLY
                                    ? "com.mm.camera.pro.monthly"
                                    : localPlan == BillingPeriod.ANNUAL
                                    ? "com.mm.camera.pro.annual"
                                    : localPlan == BillingPeriod.LIFETIME
                                    ? "com.mm.camera.pro.lifetime"
                                    : null,
                            "domestic");
        }
        // Recomputes unlock from the store and pushes plan and expiry to the view.
        purchaseState.applyEntitlement(entitlementStore.isEntitlementActive());
        refreshEntitlementState();
    }

    public final void refreshEntitlementState() {
        if (proView == null) {
            return;
        }
        final BillingPeriod storedPlan = entitlementStore.loadPlan();
        // A stored expiry of 0 or less becomes null. For example, 0 gives null and 1700000000000
        // is passed on unchanged.
        final long exp = entitlementStore.prefs.getLong("entitlementExpiresAt", 0L);
        final Long expMillis = exp > 0 ? Long.valueOf(exp) : null;
        entitlementStore.prefs.getString("entitlementProductId", null);
        entitlementStore.prefs.getString("entitlementStore", null);
        // The view gets the stored plan and expiry, then rebuilds.
        proView.currentPlan = storedPlan;
        proView.expirySeconds = expMillis;
        proView.rebuildContent();
    }

    public final void syncEntitlements(final boolean forceRefresh) {
        if (entitlementStore == null || purchaseState == null) {
            return;
        }
        // During a running sync, a non-forced call is dropped and a forced call is recorded in
        // syncPending.
        if (syncInProgress) {
            if (forceRefresh) {
                syncPending = true;
            }
            return;
        }
        syncInProgress = true;
        final long nowMillis = System.currentTimeMillis();
        // The start time is passed into the ResultCallback3 that receives the install-referrer
        // result.
        Telemetry
                .getInstance(this)
                .fetchInstallReferrer(new ResultCallback3(this, nowMillis, 2));
    }

    public final void showSuccess() {
        // Needs a plan left by handlePurchaseResult and a built view.
        if (pendingPlan == null || proView == null) {
            return;
        }
        final long expMillis = entitlementStore.prefs.getLong("entitlementExpiresAt", 0L);
        final Long expValue = expMillis > 0 ? Long.valueOf(expMillis) : null;
        // A non-lifetime plan waits for a positive stored expiry and keeps pendingPlan, so a later
        // call can try again. For example, ANNUAL with expiry 0 returns here.
        if (pendingPlan != BillingPeriod.LIFETIME
                && (expValue == null || expValue <= 0)) {
            return;
        }
        // From here the success step is armed, and checkPendingSuccess will run once the overlay
        // closes.
        pendingPlan = null;
        successPending = true;
        // Uses the stored plan when one is known, otherwise the session plan.
        final BillingPeriod p =
                proView.currentPlan != null ? proView.currentPlan : (BillingPeriod) proView.session.plan;
        final String message = getString(2131690654, proView.planTitle(p), proView.describeCurrentPlan());
        if (overlayContainer == null) {
            return;
        }
        // Any older success overlay is replaced, so only one is shown.
        final View existing = overlayContainer.findViewWithTag("pro.success");
        if (existing != null) {
            overlayContainer.removeView(existing);
        }
        final ProActivityTask dismissAction =
                new ProActivityTask(this, 2);
        final ProMessageView messageView = new ProMessageView(this, message, dismissAction, (byte) 0);
        overlayContainer.addView(messageView, new FrameLayout.LayoutParams(-1, -1));
        // Fades in over 180 ms from fully transparent.
        messageView.setAlpha(0f);
        messageView.animate().alpha(1f).setDuration(180).start();
        updateViewState();
    }

    public final void checkPendingSuccess() {
        if (!successPending || !resumed || isFinishing() || isDestroyed()) {
            return;
        }
        // Waits until the success overlay has been dismissed; the flag stays set until then.
        if (overlayContainer.findViewWithTag("pro.success") != null) {
            return;
        }
        // The flag is consumed once; the restore flow starts only if the state is still unlocked.
        successPending = false;
        if (!purchaseState.isUnlocked()) {
            return;
        }
        billingClient.startRestoreFlow(new ProActivityCallback(this, 3));
    }

    public final void dismissSuccess() {
        final ProActivityTask after =
                new ProActivityTask(this, 4);
        if (overlayContainer == null) {
            return;
        }
        final View overlay = overlayContainer.findViewWithTag("pro.success");
        // Acts only on an overlay that is a direct child of the container.
        if (overlay == null || overlay.getParent() != overlayContainer) {
            return;
        }
        // The overlay stops taking clicks while it fades out.
        overlay.setClickable(false);
        // With animations off, the overlay is removed and the follow-up task runs at once;
        // otherwise AnimationEndHandler gets both after the 160 ms fade.
        if (!CameraMediaUtils.areAnimationsEnabled()) {
            overlayContainer.removeView(overlay);
            updateViewState();
            after.run();
            return;
        }
        // Cancels any running fade-in before starting the fade-out.
        overlay.animate().cancel();
        overlay.animate().alpha(0f).setDuration(160).setListener(new AnimationEndHandler(this, overlay,
                after, 3)).start();
    }

    public final void dismissError() {
        if (overlayContainer == null) {
            return;
        }
        final View overlay = overlayContainer.findViewWithTag("pro.error");
        if (overlay == null || overlay.getParent() != overlayContainer) {
            return;
        }
        overlay.setClickable(false);
        // Same pattern as dismissSuccess, without a follow-up task; ViewRemovalListener handles
        // removal after the fade.
        if (!CameraMediaUtils.areAnimationsEnabled()) {
            overlayContainer.removeView(overlay);
            updateViewState();
            return;
        }
        overlay.animate().cancel();
        overlay.animate().alpha(0f).setDuration(160).setListener(new ViewRemovalListener(this, overlay, 1)).start();
    }

    public final void showError(String message) {
        if (overlayContainer == null) {
            return;
        }
        View existing = overlayContainer.findViewWithTag("pro.error");
        // Replacing the old view keeps at most one error overlay in the container.
        if (existing != null) {
            overlayContainer.removeView(existing);
        }
        final View overlay =
                new ProMessageView(this, message, new ProActivityTask(this, 0));
        overlayContainer.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(180).start();
        updateViewState();
    }

    public final void showLoading(boolean show) {
        if (overlayContainer == null) {
            return;
        }
        View existing = overlayContainer.findViewWithTag("pro.loading");
        // Hiding always refreshes the view state, even when no loading overlay exists.
        if (!show) {
            if (existing != null) {
                overlayContainer.removeView(existing);
            }
            updateViewState();
            return;
        }
        // Showing is idempotent: an existing loading overlay is kept as it is.
        if (existing != null) {
            return;
        }
        View overlay = new MultiModeView(this);
        overlayContainer.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(120).start();
        updateViewState();
    }

    public static void showLegalOverlay(final ProActivity activity, final String url, final int titleResId,
            final int contentResId) {
        // The in-app sheet is a fallback used only when openUrlInBrowser returns false.
        if (MediaPublisher.openUrlInBrowser(titleResId, activity, url)) {
            return;
        }
        // Only one legal sheet is shown at a time.
        if (activity.overlayContainer == null || activity.overlayContainer.findViewWithTag("pro.legal") != null) {
            return;
        }
        final ProActivityTask close =
                new ProActivityTask(activity, 1);
        final CaptureButton host = new CaptureButton(activity);
        host.setTag("pro.legal");
        host.setBackgroundColor(Color.BLACK);
        final ProLegalFooterView footer = new ProLegalFooterView(activity, titleResId, close);
        // The 56dp footer height is reused as the scroll view's top margin, so content starts
        // below the footer. For example, density 2.75 gives 154 px.
        final int footerHeight = Math.round(activity.getResources().getDisplayMetrics().density * 56);
        host.addView(footer, new FrameLayout.LayoutParams(-1, footerHeight));
        final ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(
                new LegalSceneView(activity, contentResId), new FrameLayout.LayoutParams(-1, -2));
        final FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(-1, -1);
        scrollLp.topMargin = Math.round(56 * activity.getResources().getDisplayMetrics().density);
        host.addView(scroll, scrollLp);
        activity.overlayContainer.addView(host, new FrameLayout.LayoutParams(-1, -1));
        activity.updateViewState();
        // Starts one container height below the screen, at least 1 px so it is still off-screen
        // before layout, then slides up to 0.
        host.setTranslationY(Math.max(1,
                activity.overlayContainer.getHeight()));
        // With animations off, the sheet snaps into place.
        if (!CameraMediaUtils.areAnimationsEnabled()) {
            host.setTranslationY(0f);
            return;
        }
        host.animate()
                .translationY(0f)
                .setDuration(350)
                .setInterpolator(OVERLAY_INTERPOLATOR)
                .start();
    }

    public final void dismissLegal() {
        if (overlayContainer == null) {
            return;
        }
        final View overlay = overlayContainer.findViewWithTag("pro.legal");
        if (overlay == null || overlay.getParent() != overlayContainer) {
            return;
        }
        overlay.setClickable(false);
        if (!CameraMediaUtils.areAnimationsEnabled()) {
            overlayContainer.removeView(overlay);
            updateViewState();
            return;
        }
        overlay.animate().cancel();
        // Slides back down the same distance and duration; ViewRemovalListener removes it at the
        // end.
        overlay.animate()
                .translationY(Math.max(1, overlayContainer.getHeight()))
                .setDuration(350)
                .setInterpolator(OVERLAY_INTERPOLATOR)
                .setListener(new ViewRemovalListener(this, overlay, 0))
                .start();
    }

    public final void updateViewState() {
        if (proView == null) {
            return;
        }
        // Any of the four overlay tags counts as covering the scene.
        final boolean hasOverlay =
                overlayContainer != null && (overlayContainer.findViewWithTag("pro.legal") != null
                        || overlayContainer.findViewWithTag("pro.error") != null
                        || overlayContainer.findViewWithTag("pro.success") != null
                        || overlayContainer.findViewWithTag("pro.loading") != null);
        // The hero is locked while backgrounded, during counted operations, or under an overlay.
        proView.heroLocked =
                !resumed || activeOperations > 0 || hasOverlay;
        // Animations also pause while a purchase is in flight (phase 2), which does not lock the
        // hero.
        boolean paused = !resumed || activeOperations > 0 || proView.session.phase == 2 || hasOverlay;
        proView.animator.setPaused(paused);
        LoadingDotsView spinner = proView.cameraWall;
        // The cameraWall dots stop and start together with the scene animator.
        spinner.stopped = paused;
        spinner.updateAnimation();
    }
}
