/*
 * Receives the payment result callback and routes it to the billing controller that started the
 * payment. onCreate registers an IWXAPI under the app id stored as pendingWechatAppId and lets it
 * dispatch the launching intent. It finishes when consent is missing, no id is stored or the
 * intent is not handled. onResp takes and clears the active auth listener and resets the
 * controller's purchase flags. It then cancels, starts polling or reports an error according to
 * the result code, and the activity finishes after every response.
 */
package com.mm.camera.wxapi;

import app.camera.state.CaptureProfile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.camera.BillingController;
import app.camera.BillingPrefs;
import app.camera.BillingProduct;
import app.camera.CameraMediaUtils;
import app.camera.LoadRequest;
import app.camera.PurchaseResult;
import app.camera.SchemeRouteConfig;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI wxApi;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Consent is checked before preferences are read, and without it the callback is dropped.
        if (!CameraMediaUtils.isConsentAccepted(this)) { finish(); return; }
        SharedPreferences prefs = getSharedPreferences("mm-domestic-billing-v1", 0);
        String appId = "";
        String stored = prefs.getString("pendingWechatAppId", "");
        if (stored != null) appId = stored.trim();
        if (appId.isEmpty()) { finish(); return; }
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
        Intent intent = getIntent();
        // An intent the API does not dispatch brings no response, so the activity closes.
        if (!wxApi.handleIntent(intent, this)) finish();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) finish();
    }

    @Override public final void onReq(BaseReq baseReq) { finish(); }

    @Override
    public final void onResp(BaseResp baseResp) {
        int code = baseResp.errCode;
        LoadRequest d;
        // The listener is taken and nulled under the BillingPrefs class lock, so only one response
        // is applied to it. Later responses find null and just finish.
        synchronized (BillingPrefs.class) { d = BillingPrefs.activeAuthListener; BillingPrefs.activeAuthListener = null; }
        if (d != null) {
            BillingController controller = d.source;
            CaptureProfile profile = d.options;
            BillingProduct product = d.cache;
            SchemeRouteConfig request = d.callback;
            boolean autoRefresh = d.autoRefresh;
            // Reset under the controller lock for every result code, before the outcome is
            // dispatched.
            synchronized (controller) {
                controller.statusPoller = null;
                controller.purchaseInProgress = false;
                controller.verifyInProgress = false;
            }
            BillingPrefs.clearPendingWechatAppId(controller.activity);
            // -2 drops the pending order and fails with purchase_cancelled. Any code other than -2
            // or 0 goes to handlePurchaseError with the saved profile, product and request.
            if (code == -2) {
                controller.clearPendingOrder();
                controller.failPurchase(new PurchaseResult("purchase_cancelled"));
            } else if (code == 0) {
                // A zero code is not treated as final. The pending order is verified by polling.
                controller.schedulePolling(controller.loadPendingOrder());
            } else {
                controller.handlePurchaseError(profile, product, request, autoRefresh,
                        new IllegalStateException("purchase_failed"));
            }
        }
        finish();
    }
}
