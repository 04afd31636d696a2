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
import app.camera.PurchaseDispatch;
import app.camera.PurchaseResult;

/**
 * Receives the WeChat Pay result and resolves the purchase that was dispatched for it.
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI wxApi;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!CameraMediaUtils.isConsentAccepted(this)) { finish(); return; }
        SharedPreferences prefs = getSharedPreferences("mm-domestic-billing-v1", 0);
        String appId = "";
        // The pay flow stores its app id under its own key, separate from the auth flow's.
        String stored = prefs.getString("pendingWechatAppId", "");
        if (stored != null) appId = stored.trim();
        if (appId.isEmpty()) { finish(); return; }
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        wxApi.registerApp(appId);
        Intent intent = getIntent();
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
        PurchaseDispatch d;
        // Take-and-clear: a second or unsolicited response finds null and only closes the
        // activity.
        synchronized (BillingPrefs.class) { d = BillingPrefs.activePurchase; BillingPrefs.activePurchase = null; }
        if (d != null) {
            BillingController controller = d.controller;
            CaptureProfile profile = d.profile;
            BillingProduct product = d.product;
            LoadRequest request = d.request;
            boolean autoRefresh = d.autoRefresh;
            // Pay session flags are cleared under the controller's lock before any outcome is
            // delivered.
            synchronized (controller) {
                controller.paySession = null;
                controller.payInFlight = false;
                controller.payLaunched = false;
            }
            BillingPrefs.clearPendingWechatPay(controller.context);
            // -2 is user cancel. The purchase is reset and a cancelled result is delivered.
            if (code == -2) {
                controller.resetPurchase();
                controller.deliverResult(new PurchaseResult("purchase_cancelled"));
            } else if (code == 0) {
                // A zero code is not treated as final. It goes through verifyPurchase.
                controller.verifyPurchase(controller.currentPurchase());
            } else {
                // Every other code is handled as a failure with the dispatched profile, product
                // and request.
                controller.handlePurchaseFailure(profile, product, request, autoRefresh,
                        new IllegalStateException("purchase_failed"));
            }
        }
        // Always finishes, even when no purchase was pending.
        finish();
    }
}
