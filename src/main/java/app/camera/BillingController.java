/*
 * Runs the domestic purchase and restore flows for a ProActivity. A purchase claims the one
 * callback slot it shares with restore, then resumes polling for an order saved in
 * SharedPreferences or hands order creation to the identity executor. createOrder posts the order
 * and saves it, and dispatchPaymentAction launches it as an SDK payment, a browser URL or a scheme
 * URL. Callbacks, order ids and binding-poll flags are guarded by this object's monitor.
 * requestSequence rises on each new poll, each failure and on close, so isCurrentRequest can
 * reject stale work; close() shuts down both executors.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mm.camera.ProActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.activation.ActivationTask;
import app.activation.CrashDiagnostics;
import app.activation.Telemetry;
import app.activation.UserActivationTask;
import app.camera.async.TaskRunnable;
import app.camera.state.CaptureProfile;
import app.camera.task.CameraTask;
import Messages.ShapeFactory;
import app.camera.core.WorkflowHolder;

public final class BillingController implements AutoCloseable {
    /**
     * schedulePolling schedules one task per entry in a single loop, so the five attempts run
     * about 0, 2, 5, 10 and 20 seconds after that call; the delays do not add up.
     */
    public static final long[] RETRY_DELAYS_MS = {0L, 2_000L, 5_000L, 10_000L, 20_000L};

    public final ProActivity activity;
    public final SharedPreferences prefs;
    public final Telemetry identity;
    /**
     * A single thread, so polling, verification and order tasks run one at a time in due-time
     * order. close() shuts it down.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Two threads; dispatchPaymentAction submits the signed-order payment task for non-WeChat SDK
     * launches here.
     */
    public final ExecutorService workerPool = Executors.newFixedThreadPool(2);
    public final BillingMode billingMode = BillingMode.DEFAULT;
    public final PurchaseVerifier bindingPoller;
    /**
     * The binding poll listener currently registered. cancelBindingPoll, failWithReason and close
     * each unregister it through BillingPrefs and null it.
     */
    public PurchaseVerifier bindingPoller2;
    /**
     * At most one of this field and pendingRestoreCallback is set at a time, because both claim
     * methods require both to be null.
     */
    public ResultListener pendingPurchaseCallback;
    public ResultCallback2 pendingRestoreCallback;
    /**
     * isCurrentRequest compares a task's captured number against this one. Any bump makes every
     * earlier number stale.
     */
    public int requestSequence;
    /**
     * The order currently being polled. A repeat schedulePolling for the same id returns without
     * scheduling more tasks.
     */
    public String pendingOrderId;
    public boolean purchaseInProgress;
    public boolean verifyInProgress;
    public LoadRequest statusPoller;
    /**
     * Volatile because checkWechatBinding writes it on a background thread and other threads may
     * read it without the lock.
     */
    public volatile JSONObject lastResponse;
    public String activeOrderId;
    /**
     * The poll counter and the three fields after it describe one binding poll. cancelBindingPoll,
     * failWithReason and close reset them together.
     */
    public int pollCount;
    public String pendingAttemptId;
    public String pendingChannelId;
    public boolean bindingPolling;
    public boolean bindingAwaitingConfirm;
    /**
     * Written under the lock in close(). failPurchase, deliverResult and isActive read it without
     * the lock.
     */
    public boolean closed;

    public BillingController(ProActivity activity) {
        this.activity = activity;
        this.bindingPoller = new PurchaseVerifier(this);
        final Context applicationContext = activity.getApplicationContext();
        // Uses the application context when there is one and falls back to the activity itself
        // when getApplicationContext returns null.
        Context context = applicationContext != null ? applicationContext : activity;
        this.prefs = context.getSharedPreferences("mm-domestic-billing-v1", Context.MODE_PRIVATE);
        this.identity = Telemetry.getInstance(context);
    }

    /**
     * The order of checks matters. Claiming the slot comes first, so a closed or busy controller
     * rejects the callback before anything else runs. Every later failure goes through
     * failPurchase, which frees the slot again. A saved pending order resumes polling and ignores
     * the plan and channel passed in. Only WECHAT and ALIPAY reach order creation.
     */
    public final void startPurchase(BillingPeriod plan, PaymentChannel channel, final PurchaseRestoreCallback callback) {
        if (!this.claimPurchaseCallback(callback)) {
            return;
        } else if (!CameraMediaUtils.isConsentAccepted(this.activity)) {
            this.failPurchase(new PurchaseResult("privacy_consent_required"));
        } else {
            WorkflowHolder pendingOrder = this.loadPendingOrder();
            if (pendingOrder != null) {
                this.schedulePolling(pendingOrder);
            } else if (channel != PaymentChannel.WECHAT && channel != PaymentChannel.ALIPAY) {
                this.failPurchase(new PurchaseResult("billing_method_unavailable"));
            } else {
                androidx.emoji2.text.j_2 purchaseTask = new androidx.emoji2.text.j_2(this, plan, channel, 7);
                ConsumerDispatch failureTask = new ConsumerDispatch(0, this);
                CompositeTask task = new CompositeTask(this, failureTask, purchaseTask, 2);
                Telemetry identity = this.identity;
                ActivationTask activationTask = new ActivationTask(identity, task, 2);
                // The work runs on the identity's executor, not on the caller's thread.
                identity.executor.execute(activationTask);
            }
        }
    }

    /**
     * Runs on the identity executor once the install is activated: fetches the commerce catalog,
     * creates the order for the plan on the channel's order endpoint, stores it as the pending
     * order and launches its payment. Every failure ends the purchase through failPurchase.
     */
    public final void createOrder(BillingPeriod plan, PaymentChannel channel) {
        // toBillingErrorCode maps every exception. An
        // IllegalStateException("billing_invalid_response") from requireString keeps its code,
        // while an IOException with any other message becomes billing_network_error.
        try {
            PurchaseCatalog catalog = SampleDiskCache.INSTANCE.fetchConfig(this.activity, this.identity.getInstallIdOrNull());
            BillingProduct product = catalog.planFor(plan);
            SchemeRouteConfig route = catalog.paymentMethodFor(channel);
            // If the catalog has no product for the plan or no route for the channel, the purchase
            // fails before any order request is sent.
            if (!catalog.testMode || product == null || route == null) {
                this.failPurchase(new PurchaseResult("billing_method_unavailable"));
                return;
            }
            JSONObject body = this.buildClientInfo();
            body.put("plan_code", product.planCode);
            body.put("product_id", product.productId);
            body.put("payment_channel", route.scheme);
            body.put("payment_mode", route.fallback);
            // Each attempt sends a fresh random request tag.
            JSONObject response = CameraMediaUtils.postBillingRequest(this.activity, route.path, body,
                    "domestic-order-" + UUID.randomUUID());
            CaptureProfile profile = CaptureProfile.parsePaymentResponse(null, route.fallback, response);
            // Checked after the network call, because the activity may have finished or consent
            // may have been withdrawn while waiting. In that case the order is never saved.
            if (!this.isActive()) {
                this.failPurchase(new PurchaseResult("billing_activity_closed"));
                return;
            }
            // The order is saved before launch, so a later startPurchase finds it through
            // loadPendingOrder and polls it. The product id is the value stored under the plan
            // key.
            this.savePendingOrder(profile, product.productId, route.scheme);
            // The last argument is true only when the route has a fallback for this launch type.
            // handlePurchaseError relies on it.
            this.dispatchPaymentAction(profile, product, route, route.resolveRoute((String) profile.tertiaryValue) != null);
        } catch (Exception error) {
            this.failPurchase(new PurchaseResult(toBillingErrorCode(error)));
        }
    }

    /**
     * Runs on the identity executor once the install is activated: asks the billing server for a
     * WeChat authorization challenge (its id, state, app id and scope) and starts the WeChat
     * authorization on the UI thread (ActionTask kind 1). mode 1 reports to the restore callback,
     * any other mode to the purchase callback.
     */
    public final void startWechatAuthorization(int mode) {
        try {
            JSONObject data = unwrapData(CameraMediaUtils.requestJson(this.activity,
                    buildApiUrl("/api/v1/client/wechat-binding/challenge"), this.buildClientInfo(),
                    "wechat-binding-challenge-" + UUID.randomUUID()));
            String challengeId = requireString(data, "challenge_id", "challengeId");
            String state = requireString(data, "state");
            String appId = requireString(data, "app_id", "appid", "appId");
            // The second argument is the fallback, so a missing or blank scope becomes
            // snsapi_userinfo.
            String scope = optFirstString(data, "snsapi_userinfo", "scope");
            this.activity.runOnUiThread(new ActionTask(this, mode, appId, state, challengeId, scope, 1));
        } catch (Exception error) {
            this.failWithReason(mode, toBillingErrorCode(error));
        }
    }

    /**
     * Order id, plan and channel must all be non-blank, and a blank stored value counts as absent.
     * The attempt id is optional and may be null in the result.
     */
    public final WorkflowHolder loadPendingOrder() {
        final SharedPreferences prefs = this.prefs;
        String orderId = trimToNull(prefs.getString("pendingOrderV2", null));
        String plan = trimToNull(prefs.getString("pendingPlanV2", null));
        String channel = trimToNull(prefs.getString("pendingChannelV2", null));
        return orderId != null && plan != null && channel != null
                ? new WorkflowHolder(orderId, plan, channel,
                trimToNull(prefs.getString("pendingAttemptV2", null)))
                : null;
    }

    /**
     * commit() writes synchronously, so the order is on disk before payment starts. A null attempt
     * id removes any attempt id left by an earlier order.
     */
    public final void savePendingOrder(CaptureProfile profile, String plan, String channel) {
        final SharedPreferences.Editor editor = this.prefs.edit()
                .putString("pendingOrderV2", (String) profile.primaryValue)
                .putString("pendingPlanV2", plan)
                .putString("pendingChannelV2", channel);
        String attemptId = (String) profile.secondaryValue;
        if (attemptId == null) {
            editor.remove("pendingAttemptV2");
        } else {
            editor.putString("pendingAttemptV2", attemptId);
        }
        editor.commit();
    }

    /**
     * Also drops the WeChat-specific order keys and the stored WeChat app id, so no pending state
     * survives.
     */
    public final void clearPendingOrder() {
        this.prefs.edit()
                .remove("pendingOrderV2")
                .remove("pendingPlanV2")
                .remove("pendingChannelV2")
                .remove("pendingAttemptV2")
                .remove("pendingWechatOrder")
                .remove("pendingWechatPlan")
                .commit();
        BillingPrefs.clearPendingWechatAppId(this.activity);
    }

    /**
     * A blank code or missing consent fails at once with billing_invalid_response. Otherwise
     * verification runs on the scheduler thread.
     */
    public final void verifyOrder(int mode, final String code) {
        if (CameraMediaUtils.isConsentAccepted(this.activity) && trimToNull(code) != null) {
            TaskRunnable task = new TaskRunnable(this, code, mode, 5);
            this.scheduler.execute(task);
        } else {
            this.failWithReason(mode, "billing_invalid_response");
        }
    }

    /**
     * Only BillingServerException is reported. The key joins the HTTP code and the server detail,
     * so code 502 with detail billing_server_error gives
     * android_commerce_verify_http_502_billing_server_error.
     */
    public final void reportVerifyError(final Exception error) {
        if (error instanceof BillingServerException) {
            final int code = ((BillingServerException) error).code;
            final String detail = ((BillingServerException) error).detail;
            final String key = "android_commerce_verify_http_" + code + "_" + detail;
            final IllegalStateException failure = new IllegalStateException("Payment verification HTTP " + code);
            CrashDiagnostics.reportError(this.activity, key, "commerce", "verify_payment", failure, null, null, null);
        }
    }

    /**
     * A confirmation_required status needs a token under one of four keys. Mode 2 reports it
     * through the purchase callback and every other mode through the restore callback. A bound
     * status, or "bound": true, continues to handleBindingResponse; anything else fails with
     * wechat_authorization_failed.
     */
    public final void handleRestoreResponse(final int mode, final JSONObject response) {
        JSONObject data = unwrapData(response);
        String status = trimToNull(data.optString("status", null));
        boolean confirmationRequired = "confirmation_required".equals(status);
        boolean bound = "bound".equals(status);
        String token;
        if (confirmationRequired) {
            token = optFirstString(data, null, "confirmation_token", "restore_token", "confirmationToken", "restoreToken");
            if (token == null) {
                this.failWithReason(mode, "billing_invalid_response");
                return;
            }
            if (mode == 2) {
                this.failPurchase(new PurchaseResult(false, "restore_confirmation_required", null, token));
            } else {
                this.deliverRestoreResult(new EncoderConfig(3, "restore_confirmation_required", token));
            }
        } else if (bound || data.optBoolean("bound", false)) {
            this.handleBindingResponse(mode, data);
        } else {
            this.failWithReason(mode, "wechat_authorization_failed");
        }
    }

    public final boolean hasPendingOrder() {
        return this.loadPendingOrder() != null;
    }

    /**
     * Continues with a bound response; when consent is given and a uid is known,
     * the identity is activated for that uid first.
     */
    public final void handleBindingResponse(int mode, final JSONObject response) {
        final Telemetry identity = this.identity;
        // The identity's current user id is the fallback, so a response without a uid still
        // proceeds when a user id is already known.
        final String uid = optFirstString(response, identity.getUserId(), "uid");
        if (uid == null) {
            this.failWithReason(mode, "billing_invalid_response");
        } else {
            TaskRunnable completeTask = new TaskRunnable(this, mode, response, 6);
            String userId = Telemetry.nonBlankOrNull(uid);
            if (CameraMediaUtils.isConsentAccepted(identity.context) && userId != null) {
                UserActivationTask activationTask = new UserActivationTask(identity, userId, completeTask, 0);
                identity.executor.execute(activationTask);
            } else {
                // Without consent the completion runs at once on the current thread instead of
                // waiting for user activation.
                completeTask.run();
            }
        }
    }

    public final void startRestoreFlow(final ResultCallback2 callback) {
        // Without consent the callback gets a result on the UI thread and no work is queued.
        if (!CameraMediaUtils.isConsentAccepted(this.activity)) {
            this.deliverResult(callback, new EncoderConfig(3, "privacy_consent_required", null));
        } else {
            CameraTask restoreTask = new CameraTask(29, this, callback);
            MessageConsumer failureTask = new MessageConsumer(this, callback);
            CompositeTask task = new CompositeTask(this, failureTask, restoreTask, 2);
            Telemetry identity = this.identity;
            ActivationTask activationTask = new ActivationTask(identity, task, 2);
            identity.executor.execute(activationTask);
        }
    }

    /**
     * The lock makes the closed check, the duplicate-order check and the sequence bump one atomic
     * step. Each task carries the sequence it was created under. For example, the first poll
     * captures 1; a failPurchase raises the value to 2, so isCurrentRequest(1) then returns false
     * for all five tasks.
     */
    public final void schedulePolling(final WorkflowHolder pendingOrder) {
        if (pendingOrder == null) {
            this.failPurchase(new PurchaseResult("billing_invalid_response"));
        } else {
            int sequence;
            synchronized (this) {
                if (!this.closed && this.pendingPurchaseCallback != null) {
                    if (((String) pendingOrder.key).equals(this.pendingOrderId)) {
                        return;
                    }
                    sequence = ++this.requestSequence;
                    this.pendingOrderId = (String) pendingOrder.key;
                } else {
                    return;
                }
            }
            for (int i = 0; i < RETRY_DELAYS_MS.length; i++) {
                this.scheduler.schedule(new DispatchTask(this, pendingOrder, sequence, i, 0),
                        RETRY_DELAYS_MS[i],
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Cancels only when a poll is running and its confirm phase matches the argument, so a caller
     * in the wrong phase leaves the poll alone. Returns the poll count from before the reset, or 0
     * when nothing was cancelled.
     */
    public final synchronized int cancelBindingPoll(boolean awaitingConfirm) {
        if (!this.closed && this.bindingPolling) {
            PurchaseVerifier poller = this.bindingPoller2;
            if (poller != null && this.bindingAwaitingConfirm == awaitingConfirm) {
                int count = this.pollCount;
                BillingPrefs.clearBillingListener(poller);
                this.bindingPoller2 = null;
                this.pollCount = 0;
                this.pendingAttemptId = null;
                this.pendingChannelId = null;
                this.bindingPolling = false;
                this.bindingAwaitingConfirm = false;
                return count;
            }
        }
        return 0;
    }

    /**
     * The launch type chosen by the server picks the path. Signed-order SDK payments go to
     * workerPool, while WeChat SDK, browser and scheme launches go to the UI thread. Each invalid
     * payload goes to handlePurchaseError so a fallback route can still be tried. An unknown
     * launch type fails outright and skips the fallback.
     */
    public final void dispatchPaymentAction(final CaptureProfile profile, final BillingProduct product, final SchemeRouteConfig route, final boolean fallbackEnabled) {
        String launchType = (String) profile.tertiaryValue;
        if ("app_sdk".equals(launchType)) {
            if (!"wechat_pay".equals(route.scheme)) {
                String[] keys = {"order_string", "orderString", "signed_order", "signedOrder"};
                String orderString = optFirstString((JSONObject) profile.quaternaryValue, null, keys);
                if (orderString == null) {
                    this.handlePurchaseError(profile, product, route, fallbackEnabled, new IllegalStateException("billing_invalid_response"));
                    return;
                }
                final String primary = (String) profile.primaryValue;
                final String finalOrderString = orderString;
                // The order is marked active before the worker is submitted, so any reader holding
                // the lock already sees the purchase in progress.
                synchronized (this) {
                    this.activeOrderId = primary;
                    this.purchaseInProgress = true;
                    this.verifyInProgress = false;
                }
                androidx.emoji2.text.j_2 payTask = new androidx.emoji2.text.j_2(this, profile, finalOrderString, 8);
                this.workerPool.execute(payTask);
                return;
            }
            JSONObject payload = (JSONObject) profile.quaternaryValue;
            PayReq req;
            try {
                req = new PayReq();
                // The route's app id is the default, but a payload app id that differs from
                // route.host is rejected below. package defaults to "Sign=WXPay" when absent.
                req.appId = optFirstString(payload, route.host, "appid", "app_id", "appId");
                // requireString throws billing_invalid_response when a field is missing or blank,
                // so the catch below handles a missing field.
                req.partnerId = requireString(payload, "partnerid", "partner_id", "partnerId");
                req.prepayId = requireString(payload, "prepayid", "prepay_id", "prepayId");
                req.packageValue = optFirstString(
                        payload, "Sign=WXPay", "package", "package_value", "packageValue");
                req.nonceStr = requireString(payload, "noncestr", "nonce_str", "nonceStr");
                req.timeStamp = requireString(payload, "timestamp", "timeStamp");
                req.sign = requireString(payload, "sign");
                if (!route.host.equals(req.appId)) {
                    throw new IllegalStateException("billing_invalid_response");
                }
            } catch (Exception error) {
                this.handlePurchaseError(profile, product, route, fallbackEnabled, error);
                return;
            }

            DeferredTask deferred = new DeferredTask(this, route, profile, product, fallbackEnabled, req);
            this.activity.runOnUiThread(deferred);
            return;
        } else if ("h5_browser".equals(launchType)) {
            String tokenBytes = (String) profile.tokenBytes;
            boolean valid = false;
            try {
                URI uri = new URI(tokenBytes);
                // Only an https URL with a host passes. Any user@ part or #fragment rejects it,
                // and a malformed URI ends up rejected through the catch.
                if ("https".equals(uri.getScheme()) && trimToNull(uri.getHost()) != null && uri.getUserInfo() == null
                        && uri.getFragment() == null) {
                    valid = true;
                }
            } catch (Exception error) {
                // fall through
            }
            if (valid) {
                DeferredTask deferred = new DeferredTask(this, tokenBytes, profile, product, route, fallbackEnabled);
                this.activity.runOnUiThread(deferred);
                return;
            }
            this.handlePurchaseError(profile, product, route, fallbackEnabled, new IllegalStateException("billing_invalid_response"));
            return;
        } else if ("h5_scheme".equals(launchType)) {
            String tokenBytes = (String) profile.tokenBytes;
            boolean valid = false;
            if ("wechat_pay".equals(route.scheme)) {
                try {
                    URI uri = new URI(tokenBytes);
                    if ("weixin".equals(uri.getScheme()) && "wap".equals(uri.getHost())
                            && "/pay".equals(uri.getPath())
                            && uri.getPort() == -1 && uri.getUserInfo() == null
                            && uri.getFragment() == null) {
                        valid = true;
                    }
                } catch (Exception error) {
                    // fall through
                }
            }
            if (valid) {
                DeferredTask deferred = new DeferredTask(this, tokenBytes, profile, product, route, fallbackEnabled);
                this.activity.runOnUiThread(deferred);
                return;
            }
            this.handlePurchaseError(profile, product, route, fallbackEnabled, new IllegalStateException("billing_invalid_response"));
            return;
        } else {
            this.failPurchase(new PurchaseResult("billing_invalid_response"));
        }
    }

    /**
     * With no fallback allowed, or none for this launch type, the purchase fails with a code from
     * toPurchaseErrorCode. Otherwise the resolved route and the original error are handed to the
     * scheduler.
     */
    public final void handlePurchaseError(CaptureProfile profile, BillingProduct product, SchemeRouteConfig route, boolean supported, Exception error) {
        if (!supported) {
            this.failPurchase(new PurchaseResult(toPurchaseErrorCode(error)));
        } else {
            String resolved = route.resolveRoute((String) profile.tertiaryValue);
            if (resolved == null) {
                this.failPurchase(new PurchaseResult(toPurchaseErrorCode(error)));
            } else {
                DeferredUiTask deferredUi = new DeferredUiTask(
                        this, resolved, route, profile, product, error, 0);
                this.scheduler.execute(deferredUi);
            }
        }
    }

    /**
     * The callback is taken and cleared under the lock and notified outside it, on the UI thread.
     * The sequence bump stales every scheduled poll. A second call finds no callback and only
     * bumps the sequence again.
     */
    public final void failPurchase(final PurchaseResult result) {
        ResultListener callback;
        synchronized (this) {
            callback = this.pendingPurchaseCallback;
            this.pendingPurchaseCallback = null;
            this.pendingOrderId = null;
            this.activeOrderId = null;
            this.purchaseInProgress = false;
            this.verifyInProgress = false;
            ++this.requestSequence;
        }

        if (callback != null && !this.closed) {
            androidx.emoji2.text.j_2 notifyTask = new androidx.emoji2.text.j_2(this, callback, result, 10);
            this.activity.runOnUiThread(notifyTask);
        }
    }

    /**
     * Take-and-clear, so each claimed restore callback is answered at most once.
     */
    public final void deliverRestoreResult(EncoderConfig result) {
        ResultCallback2 callback;
        synchronized (this) {
            callback = this.pendingRestoreCallback;
            this.pendingRestoreCallback = null;
        }

        if (callback != null) {
            this.deliverResult(callback, result);
        }
    }

    /**
     * Tears down binding-poll state and the pending WeChat authorization before reporting. Mode 1
     * reports to the restore callback and every other mode to the purchase callback.
     */
    public final void failWithReason(int mode, String reason) {
        synchronized (this) {
            if (this.bindingPoller2 != null) {
                BillingPrefs.clearBillingListener(this.bindingPoller2);
            }
            this.bindingPoller2 = null;
            this.pollCount = 0;
            this.pendingAttemptId = null;
            this.pendingChannelId = null;
            this.bindingPolling = false;
            this.bindingAwaitingConfirm = false;
        }

        BillingPrefs.clearPendingWechatAuth(this.activity);
        if (mode == 1) {
            this.deliverRestoreResult(new EncoderConfig(3, reason, null));
        } else {
            this.failPurchase(new PurchaseResult(reason));
        }
    }

    /**
     * It shares the lock with close(), which sets closed and shuts the scheduler down in one step,
     * so this never submits to a scheduler that is already shut down.
     */
    public final synchronized void queueOrderTask(CaptureProfile profile, String plan, String channel) {
        if (!this.closed) {
            this.scheduler.execute(new OrderTask(this, profile, plan, channel, 7));
        }
    }

    @Override
    public final synchronized void close() {
        this.closed = true;
        this.pendingPurchaseCallback = null;
        this.pendingRestoreCallback = null;
        ++this.requestSequence;
        if (this.statusPoller != null) {
            BillingPrefs.clearAuthListener(this.statusPoller);
        }

        if (this.bindingPoller2 != null) {
            BillingPrefs.clearBillingListener(this.bindingPoller2);
        }

        this.statusPoller = null;
        this.bindingPoller2 = null;
        this.purchaseInProgress = false;
        this.verifyInProgress = false;
        this.bindingPolling = false;
        this.bindingAwaitingConfirm = false;
        this.activeOrderId = null;
        this.scheduler.shutdownNow();
        this.workerPool.shutdownNow();
    }

    /**
     * Purchase and restore share one slot. A rejected callback gets a BillingStatusTask on the UI
     * thread: kind 0 when closed, kind 1 when busy.
     */
    public final synchronized boolean claimPurchaseCallback(ResultListener callback) {
        if (this.closed) {
            BillingStatusTask statusTask = new BillingStatusTask(callback, 0);
            this.activity.runOnUiThread(statusTask);
            return false;
        } else if (this.pendingPurchaseCallback == null && this.pendingRestoreCallback == null) {
            this.pendingPurchaseCallback = callback;
            return true;
        } else {
            BillingStatusTask statusTask = new BillingStatusTask(callback, 1);
            this.activity.runOnUiThread(statusTask);
            return false;
        }
    }

    /**
     * Mirrors claimPurchaseCallback, but answers a busy controller with a billing_busy result.
     */
    public final synchronized boolean claimRestoreCallback(ResultCallback2 callback) {
        if (this.closed) {
            this.deliverResult(callback, new EncoderConfig(3, "billing_activity_closed", null));
            return false;
        } else if (this.pendingPurchaseCallback == null && this.pendingRestoreCallback == null) {
            this.pendingRestoreCallback = callback;
            return true;
        } else {
            this.deliverResult(callback, new EncoderConfig(3, "billing_busy", null));
            return false;
        }
    }

    /**
     * Does nothing for a null callback or once closed; otherwise the result is posted to the UI
     * thread.
     */
    public final void deliverResult(ResultCallback2 callback, EncoderConfig result) {
        if (callback != null && !this.closed) {
            androidx.emoji2.text.j_2 notifyTask = new androidx.emoji2.text.j_2(this, callback, result, 9);
            this.activity.runOnUiThread(notifyTask);
        }
    }

    public final boolean isActive() {
        Activity activity = this.activity;
        return CameraMediaUtils.isConsentAccepted(activity)
                && !this.closed
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * True only for the newest sequence while a purchase callback is still waiting and the
     * controller is open.
     */
    public final boolean isCurrentRequest(int sequence) {
        synchronized (this) {
            return !this.closed
                    && this.pendingPurchaseCallback != null
                    && sequence == this.requestSequence;
        }
    }

    public final JSONObject buildClientInfo() throws JSONException {
        String installId = this.identity.getInstallIdOrNull();
        String userId = this.identity.getUserId();
        // The IllegalStateException message is one of the codes toBillingErrorCode passes through
        // unchanged.
        if (trimToNull(installId) == null || trimToNull(userId) == null) {
            throw new IllegalStateException("billing_identity_not_initialized");
        }
        JSONObject json = new JSONObject();
        json.put("schema_version", 2);
        json.put("platform", "android");
        json.put("app_id", this.activity.getPackageName());
        json.put("app_version", "1.5.2");
        json.put("install_id", installId);
        json.put("uid", userId);
        json.put("distribution", "domestic");
        Context context = this.activity;
        json.put("channel", CameraPhotoUtils.detectInstallerVendor(context));
        return json;
    }

    /**
     * Sends the install id, uid and app id as URL-encoded query parameters, with 15-second
     * timeouts. The install token header is added only with consent. A non-2xx reply throws
     * BillingServerException with the server's error code, and an empty body throws
     * billing_invalid_response.
     */
    public final boolean checkWechatBinding() throws IOException, JSONException {
        final Context context = this.activity;
        JSONObject clientInfo = this.buildClientInfo();
        final String baseUrl = buildApiUrl("/api/v1/client/wechat-binding");
        String url = baseUrl + "?install_id=" + URLEncoder.encode(clientInfo.getString("install_id"), StandardCharsets.UTF_8.name())
                + "&uid=" + URLEncoder.encode(clientInfo.getString("uid"), StandardCharsets.UTF_8.name())
                + "&app_id=" + URLEncoder.encode(clientInfo.getString("app_id"), StandardCharsets.UTF_8.name());
        if (!CameraMediaUtils.isHttpsUrl(url)) {
            throw new IOException("billing_not_configured");
        }
        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
        JSONObject response;
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-MM-Distribution", "domestic");
            Telemetry telemetry = Telemetry.getInstance(context);
            String installToken = CameraMediaUtils.isConsentAccepted(telemetry.context) ? telemetry.getInstallToken() : null;
            if (installToken != null) {
                connection.setRequestProperty("X-MM-Install-Token", installToken);
            }

            int responseCode = connection.getResponseCode();
            // A non-2xx reply is read from the error stream, so the server's error body is still
            // available for parseErrorCode.
            String body = CameraMediaUtils.readStreamText(responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            if (responseCode < 200 || responseCode >= 300) {
                throw new BillingServerException(responseCode, CameraMediaUtils.parseErrorCode(body));
            }
            if (body.trim().isEmpty()) {
                throw new IOException("billing_invalid_response");
            }
            response = new JSONObject(body);
        } finally {
            connection.disconnect();
        }

        JSONObject root = unwrapData(response);
        this.lastResponse = root;
        JSONObject deviceAccess = root.optJSONObject("device_access");
        // && binds tighter than ||, so an absent device_access counts as active. When present, it
        // needs both active true and status active. For example,
        // {"bound":true,"device_access":{"active":true,"status":"ACTIVE"}} returns true, because
        // the status check ignores case.
        boolean deviceActive = deviceAccess == null || deviceAccess.optBoolean("active", false)
                && "active".equalsIgnoreCase(deviceAccess.optString("status", ""));
        boolean bound = root.optBoolean("bound", false) || "bound".equalsIgnoreCase(root.optString("status"));
        JSONObject binding = root.optJSONObject("binding");
        boolean bindingActive = binding != null && (binding.optBoolean("bound", false) || "bound".equalsIgnoreCase(binding.optString("status")));
        return deviceActive && (bound || bindingActive);
    }

    /**
     * The base must be https with a host and no user info or fragment. Only paths under
     * /api/v1/client/ are joined to it; anything else throws billing_not_configured.
     */
    public static String buildApiUrl(String path) {
        String baseUrl = trimToNull("https://billing.example");
        boolean valid;
        if (baseUrl != null) {
            valid = true;
            try {
                URI uri = new URI(baseUrl);
                if (!"https".equals(uri.getScheme())
                        || trimToNull(uri.getHost()) == null
                        || uri.getUserInfo() != null
                        || uri.getFragment() != null) {
                    valid = false;
                }
            } catch (Exception error) {
                valid = false;
            }
        } else {
            valid = false;
        }

        if (valid) {
            // strip trailing slashes
            for (; baseUrl.endsWith("/"); baseUrl = ShapeFactory.trimEnd(1, 0, baseUrl)) {
            }

            if (path.startsWith("/api/v1/client/")) {
                return baseUrl + path;
            }
        }

        throw new IllegalStateException("billing_not_configured");
    }

    public static String buildAttemptsUrl(String baseUrl, String orderId) {
        String trimmedId = trimToNull(orderId);
        boolean valid;
        // The order id must be 1 to 128 letters, digits, underscores or hyphens, and the base must
        // pass isHttpsUrl.
        if (trimmedId != null && trimmedId.length() <= 128 && trimmedId.matches("[A-Za-z0-9_-]+")
                && CameraMediaUtils.isHttpsUrl(baseUrl)) {
            valid = true;
        } else {
            valid = false;
        }

        if (!valid) {
            throw new IllegalStateException("billing_invalid_response");
        } else {
            // A slash is added only when the base lacks one, so base .../orders and id abc give
            // .../orders/abc/attempts.
            return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + orderId + "/attempts";
        }
    }

    public static String requireString(JSONObject object, String... keys) {
        String value = optFirstString(object, null, keys);
        if (value == null) {
            throw new IllegalStateException("billing_invalid_response");
        } else {
            return value;
        }
    }

    /**
     * Keys are tried in order, and the first value that is non-blank after trimming wins. A null
     * object, or no match, returns the fallback.
     */
    public static String optFirstString(JSONObject object, String fallback, String... keys) {
        if (object != null) {
            for (String key : keys) {
                String value = trimToNull(object.optString(key, null));
                if (value != null) {
                    return value;
                }
            }
        }

        return fallback;
    }

    /**
     * Unwraps only when "data" holds an object. Otherwise the object itself is returned.
     */
    public static JSONObject unwrapData(JSONObject object) {
        JSONObject data = object.optJSONObject("data");
        return data != null ? data : object;
    }

    /**
     * Searches depth-first: direct plan keys, then the nested entitlement, data and purchase
     * objects, then each element of entitlements. The first match wins, and a null object returns
     * null.
     */
    public static BillingPeriod findPlan(JSONObject object) {
        if (object == null) {
            return null;
        } else {
            String[] planKeys = new String[]{"plan", "plan_code", "planCode", "product_id", "productId"};

            for (String key : planKeys) {
                BillingPeriod plan = parsePlanCode(object.optString(key, null));
                if (plan != null) {
                    return plan;
                }
            }

            String[] nestedKeys = new String[]{"entitlement", "data", "purchase"};

            for (String key : nestedKeys) {
                BillingPeriod plan = findPlan(object.optJSONObject(key));
                if (plan != null) {
                    return plan;
                }
            }

            JSONArray entitlements = object.optJSONArray("entitlements");
            if (entitlements != null) {
                for (int index = 0; index < entitlements.length(); index++) {
                    BillingPeriod plan = findPlan(entitlements.optJSONObject(index));
                    if (plan != null) {
                        return plan;
                    }
                }
            }

            return null;
        }
    }

    public static BillingPeriod parsePlanCode(String code) {
        if (code == null) {
            return null;
        } else {
            // The order of tests decides overlaps. lifetime_365 gives LIFETIME, annual_30off gives
            // ANNUAL because annual is tested before 30, and pro_30d gives MONTHLY.
            code = code.trim().toLowerCase(Locale.US);
            if (code.contains("lifetime")) {
                return BillingPeriod.LIFETIME;
            } else if (!code.contains("annual") && !code.contains("365")) {
                return !code.contains("monthly") && !code.contains("30") ? null : BillingPeriod.MONTHLY;
            } else {
                return BillingPeriod.ANNUAL;
            }
        }
    }

    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        } else {
            value = value.trim();
            return value.isEmpty() ? null : value;
        }
    }

    public static String toBillingErrorCode(Exception error) {
        String message = error.getMessage();
        // A null message matches none of these and becomes billing_network_error.
        if ("billing_not_configured".equals(message)
                || "billing_server_error".equals(message)
                || "billing_invalid_response".equals(message)
                || "billing_identity_not_initialized".equals(message)) {
            return message;
        }
        return "billing_network_error";
    }

    public static String toPurchaseErrorCode(Exception error) {
        String message = error.getMessage();
        if (message == null) {
            message = "purchase_failed";
        } else if (!"wechat_not_installed".equals(message) && !"billing_invalid_response".equals(message) && !"billing_network_error".equals(message)) {
            message = "purchase_failed";
        }

        return message;
    }

}
