package com.mm.camera;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.activation.Telemetry;
import app.camera.BillingController;
import app.camera.BillingPeriod;
import app.camera.ProMessageView;
import app.camera.SampleDiskCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14 purchase: the plan screen shows the plans of the commerce catalogue; choosing one creates an
 * order on the billing stand-in and starts its payment through the served WeChat SDK, which this
 * phone (no WeChat app) refuses, so the code falls back to the order's payment page in the browser;
 * back in the app the order is verified, stays unpaid, and the purchase ends with the code's own
 * message; the app is not Pro. Through the served Alipay SDK the order ends unpaid with the code's
 * message for a failed purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class ProPurchaseTest {
    @Before
    public void freshProcess() {
        Telemetry.instance = null;
        SampleDiskCache.INSTANCE.state = null;
    }

    /** The plan screen, from the start after consent, once the billing stand-in's plans are shown. */
    static ProActivity openPlans() throws Exception {
        StandIns.start();
        Activity main = StandIns.startConsented();
        // The camera screen's Pro entry starts the plan screen with this intent.
        ProActivity pro = (ProActivity) StartScreen.launch(ProActivity.class, new Intent(main, ProActivity.class));
        StandIns.await(() -> StartScreen.find(pro.proView, "pro.plan.annual").isEnabled()
                && StartScreen.find(pro.proView, "pro.plan.monthly").isEnabled(), 20000);
        return pro;
    }

    @Test
    public void choosingAPlanCreatesAnOrderThatEndsUnpaidWithTheCodesMessage() throws Exception {
        ProActivity pro = openPlans();
        View root = pro.getWindow().getDecorView();
        assertTrue(((TextView) StartScreen.find(root, "pro.plan.monthly")).getText().toString().startsWith("Pro monthly\n¥12"));
        String annual = ((TextView) StartScreen.find(root, "pro.plan.annual")).getText().toString();
        assertTrue(annual.contains("¥68") && annual.endsWith(pro.getString(R.string.pro_cost_year_basis)));
        assertTrue(((TextView) StartScreen.find(root, "pro.plan.lifetime")).getText().toString().contains("¥128"));

        StartScreen.tap(pro, "pro.plan.annual");
        StartScreen.tap(pro, "pro.payment.wechat");
        StartScreen.tap(pro, "pro.purchaseConsent");
        assertEquals(BillingPeriod.ANNUAL, pro.purchaseState.plan);
        StartScreen.tap(pro, "pro.continue");
        StandIns.await(() -> shadowOf(pro).peekNextStartedActivity() != null, 20000);
        String orderId = pro.billingClient.loadPendingOrder().key.toString();
        Intent browser = shadowOf(pro).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://billing.example/pay/" + orderId, browser.getDataString());

        // The user leaves for the browser's payment page and comes back.
        assertEquals(pro, StartScreen.follow(pro));
        StandIns.await(() -> pro.overlayContainer.findViewWithTag("pro.error") != null, 40000);
        ProMessageView error = (ProMessageView) pro.overlayContainer.findViewWithTag("pro.error");
        assertEquals(pro.getString(R.string.pro_purchase_pending), error.message);
        assertFalse(pro.purchaseState.isUnlocked());
        assertFalse(pro.entitlementStore.isEntitlementActive());
        String requests = String.join("\n", StandIns.received());
        assertTrue(requests.contains("\"uri\":\"/api/v1/client/payments/wechat/orders\""));
        assertTrue(requests.contains("\"uri\":\"/api/v1/client/payments/wechat/orders/" + orderId + "/attempts\""));
        assertTrue(requests.contains("\"uri\":\"/api/v1/client/payments/wechat/verify\""));
    }

    @Test
    public void alipayEndsUnpaidWithTheCodesMessage() throws Exception {
        ProActivity pro = openPlans();
        StartScreen.tap(pro, "pro.plan.monthly");
        StartScreen.tap(pro, "pro.payment.alipay");
        StartScreen.tap(pro, "pro.purchaseConsent");
        StartScreen.tap(pro, "pro.continue");
        // The served Alipay SDK, on a phone without the Alipay app, answers unpaid.
        StandIns.await(() -> pro.overlayContainer.findViewWithTag("pro.error") != null, 20000);
        ProMessageView error = (ProMessageView) pro.overlayContainer.findViewWithTag("pro.error");
        assertEquals(pro.getString(R.string.pro_error_purchase_failed), error.message);
        assertFalse(pro.purchaseState.isUnlocked());
        assertTrue(String.join("\n", StandIns.received()).contains("\"uri\":\"/api/v1/client/payments/alipay/orders\""));
    }

    @Test
    public void billingCodesAndPlanCodes() {
        // Only the four known codes pass through; anything else is a network error.
        assertEquals("billing_identity_not_initialized",
                BillingController.toBillingErrorCode(new IllegalStateException("billing_identity_not_initialized")));
        assertEquals("billing_network_error", BillingController.toBillingErrorCode(new java.io.IOException("timeout")));
        assertEquals("billing_network_error", BillingController.toBillingErrorCode(new RuntimeException()));
        // A cancelled purchase shows no message; the identity code has its own.
        assertEquals(0, ProActivity.errorMessageResId("purchase_cancelled"));
        assertEquals(R.string.pro_error_identity, ProActivity.errorMessageResId("billing_identity_not_initialized"));
        // Plan codes match by substring, lifetime first, then annual/365, then monthly/30.
        assertEquals(BillingPeriod.LIFETIME, BillingController.parsePlanCode("pro_lifetime_365"));
        assertEquals(BillingPeriod.ANNUAL, BillingController.parsePlanCode("annual_30"));
        assertEquals(BillingPeriod.MONTHLY, BillingController.parsePlanCode("Plan_30d"));
        assertNull(BillingController.parsePlanCode("weekly"));
    }
}
