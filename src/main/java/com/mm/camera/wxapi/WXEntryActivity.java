/*
 * Receives the authorization callback and hands its result to the billing request that started it.
 * onCreate reads the app id stored as pendingWechatAuthAppId, registers an IWXAPI with it and lets
 * it dispatch the launching intent, and onNewIntent does the same for later intents. The activity
 * finishes whenever an intent is not handled. onResp takes the active billing listener, checks
 * that the returned state matches the stored one, resets the controller's pending binding fields,
 * and then either fails the request or queues a StudioTask with the authorization code.
 */
package com.mm.camera.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.camera.BillingController;
import app.camera.BillingPrefs;
import app.camera.CameraMediaUtils;
import app.camera.PurchaseVerifier;
import app.camera.StudioTask;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Stays null when onCreate finishes early, and onNewIntent then finishes at once.
     */
    public IWXAPI wxApi;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without accepted consent no preferences are read and the callback is dropped.
        if (!CameraMediaUtils.isConsentAccepted(this)) { finish(); return; }
        String appId = "";
        if (CameraMediaUtils.isConsentAccepted(this)) {
            String stored = getSharedPreferences("mm-domestic-billing-v1", 0).getString("pendingWechatAuthAppId", "");
            if (stored != null) appId = stored.trim();
        }
        if (appId.isEmpty()) { finish(); return; }
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
        Intent intent = getIntent();
        if (wxApi == null || !wxApi.handleIntent(intent, this)) finish();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (wxApi == null || !wxApi.handleIntent(intent, this)) finish();
    }

    /**
     * Incoming requests are not handled, and the activity just closes.
     */
    @Override public final void onReq(BaseReq baseReq) { finish(); }

    @Override
    public final void onResp(BaseResp baseResp) {
        // Other response types are ignored, but the activity finishes in every case.
        if (baseResp instanceof SendAuth.Resp) onAuthResp((SendAuth.Resp) baseResp);
        finish();
    }

    private void onAuthResp(SendAuth.Resp response) {
        PurchaseVerifier listener; String expected;
        // The listener is taken and nulled under the BillingPrefs class lock, so of two callbacks
        // using this lock only one gets it.
        synchronized (BillingPrefs.class) { listener = BillingPrefs.activeBillingListener; BillingPrefs.activeBillingListener = null; }
        expected = getSharedPreferences("mm-domestic-billing-v1", 0).getString("pendingWechatAuthState", null);
        // Clear the pending auth session once the callback has been consumed.
        BillingPrefs.clearPendingWechatAuth(this);
        // This return happens after the listener has been taken and clearPendingWechatAuth has
        // run.
        if (listener == null || response == null) return;
        String expectedState = BillingPrefs.trimToNull(expected);
        String actualState = BillingPrefs.trimToNull(response.state);
        Charset charset = StandardCharsets.UTF_8;
        // Constant-time comparison of the stored and returned auth state.
        boolean stateMatched = expectedState != null && actualState != null
                && MessageDigest.isEqual(expectedState.getBytes(charset), actualState.getBytes(charset));
        // A state mismatch is forced to -4, which is neither the cancel code -2 nor success 0, so
        // it ends in wechat_authorization_failed below.
        int errorCode = stateMatched ? response.errCode : -4;
        String code = stateMatched && response.code != null ? response.code.trim() : null;
        // A code that is blank after trimming counts as absent, so a success result with an empty
        // code also fails.
        if (code != null && code.isEmpty()) code = null;
        BillingController controller = listener.billing;
        int requestId; String productId; String payload;
        // The pending fields are read and reset in one block under the controller lock. pollCount
        // serves as the request id, and all fields are cleared afterwards.
        synchronized (controller) {
            requestId = controller.pollCount;
            productId = controller.pendingAttemptId;
            payload = controller.pendingChannelId;
            controller.bindingPoller2 = null;
            controller.pollCount = 0;
            controller.pendingAttemptId = null;
            controller.pendingChannelId = null;
            controller.bindingPolling = false;
            controller.bindingAwaitingConfirm = false;
        }
        // A pollCount of zero is taken as no pending request, so nothing is reported.
        if (requestId == 0) return;
        // -2 reports purchase_cancelled. 0 with a non-blank code runs a StudioTask on the worker
        // pool. Every other case, including a state mismatch, reports wechat_authorization_failed.
        if (errorCode == -2) {
            controller.failWithReason(requestId, "purchase_cancelled");
        } else if (errorCode == 0 && BillingController.trimToNull(code) != null) {
            controller.workerPool.execute(new StudioTask(controller, productId, payload, code, requestId));
        } else {
            controller.failWithReason(requestId, "wechat_authorization_failed");
        }
    }
}
