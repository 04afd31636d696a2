/*
 * Verifies a purchase with the billing backend and turns the response into a PurchaseResult2.
 * verifyPurchase looks up the payment method and plan in the fetched catalog and posts the order
 * with an idempotency key. It then reads the payment status, pro entitlement, expiry, product id
 * and store from the response. As a ResultCallback2 it also passes restore results on to the
 * BillingController.
 */
package app.camera;

import app.camera.core.WorkflowHolder;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseVerifier implements ResultCallback2 {
    public final BillingController billing;

    public PurchaseVerifier(BillingController billing) {
        this.billing = billing;
    }

    public PurchaseResult2 verifyPurchase(WorkflowHolder purchase) throws IOException, JSONException {
        // A missing install id, or later a missing payment method or plan, throws
        // IllegalStateException with billing_not_configured before the verification request is
        // posted.
        String appId = this.billing.identity.getInstallIdOrNull();
        if (appId == null) {
            throw new IllegalStateException("billing_not_configured");
        }
        PurchaseCatalog planCoded = SampleDiskCache.INSTANCE.fetchConfig(this.billing.activity, appId);
        String productId = (String)purchase.editor;
        SchemeRouteConfig paymentMethod = (SchemeRouteConfig)planCoded.paymentMethods.get(productId);
        String planCode = (String)purchase.prefs;
        // Plan codes are lower-cased with Locale.US, so the lookup does not depend on the device
        // locale. If that lookup misses, the code is parsed into a period and the plan for that
        // period is used.
        String cacheKey = planCode.toLowerCase(Locale.US);
        BillingProduct plan = (BillingProduct)planCoded.plans.get(cacheKey);
        if (plan == null) {
            BillingPeriod parsedPeriod = BillingController.parsePlanCode(planCode);
            if (parsedPeriod == null) {
                plan = null;
            } else {
                plan = planCoded.planFor(parsedPeriod);
            }
        }
        if (paymentMethod == null || plan == null) {
            throw new IllegalStateException("billing_not_configured");
        }
        JSONObject clientInfo = this.billing.buildClientInfo();
        String orderId = (String)purchase.key;
        clientInfo.put("order_id", orderId);
        String attemptId = (String)purchase.context;
        if (attemptId != null) {
            clientInfo.put("attempt_id", attemptId);
        }
        // The key has the form domestic-verify-scheme-order-attempt, with legacy in place of a
        // missing attempt id. For example, scheme x and order 42 with no attempt give
        // domestic-verify-x-42-legacy.
        StringBuilder idempotencyKeyBuilder = new StringBuilder("domestic-verify-");
        idempotencyKeyBuilder.append(paymentMethod.scheme).append("-").append(orderId).append("-");
        idempotencyKeyBuilder.append(attemptId == null ? "legacy" : attemptId);
        JSONObject response = CameraMediaUtils.postBillingRequest(this.billing.activity, paymentMethod.query, clientInfo, idempotencyKeyBuilder.toString());
        JSONObject data = BillingController.unwrapData(response);
        String status = BillingController.trimToNull(data.optString("status", null));
        JSONObject data2 = BillingController.unwrapData(response);
        String status2 = BillingController.trimToNull(data2.optString("status", null));
        // Paid first requires status paid and verified true in the unwrapped data.
        boolean paid = "paid".equals(status2) && data2.optBoolean("verified", false);
        if (paid) {
            // A verified payment only counts once the pro entitlement is unlocked.
            boolean unlocked = false;
            // unlocked is read first from the top level, then from the unwrapped data, and is
            // otherwise inferred from an active entitlement named pro, compared without regard to
            // case.
            if (response.has("unlocked")) {
                unlocked = response.optBoolean("unlocked", false);
            } else {
                JSONObject flat = BillingController.unwrapData(response);
                if (flat.has("unlocked")) {
                    unlocked = flat.optBoolean("unlocked", false);
                } else {
                    JSONArray entitlements = flat.optJSONArray("entitlements");
                    if (entitlements != null) {
                        for (int i = 0; i < entitlements.length(); ++i) {
                            JSONObject item = entitlements.optJSONObject(i);
                            if (item == null || !item.optBoolean("active", false) || !"pro".equalsIgnoreCase(item.optString("entitlement"))) continue;
                            unlocked = true;
                            break;
                        }
                    }
                }
            }
            paid = unlocked;
        }
        boolean retryable = false;
        // Only failed and refunded count as terminal failures; any other status is neither
        // terminal nor, by itself, paid.
        boolean terminalVerificationFailure = "failed".equals(status) || "refunded".equals(status);
        // The billing period comes from the response if present, else from the plan code, else
        // from the plan's product id.
        BillingPeriod period = BillingController.findPlan(response);
        String planProductId = plan.productId;
        if (period == null) {
            period = BillingController.parsePlanCode(plan.planCode);
        }
        if (period == null) {
            period = BillingController.parsePlanCode(planProductId);
        }
        // Entitlement fields are read from the first active pro entitlement when there is one,
        // otherwise from the unwrapped data object itself.
        JSONObject proEntitlement = BillingController.unwrapData(response);
        JSONArray entitlements = proEntitlement.optJSONArray("entitlements");
        if (entitlements != null) {
            for (int i = 0; i < entitlements.length(); ++i) {
                JSONObject entitlement = entitlements.optJSONObject(i);
                if (entitlement == null || !entitlement.optBoolean("active", false) || !"pro".equalsIgnoreCase(entitlement.optString("entitlement"))) continue;
                proEntitlement = entitlement;
                break;
            }
        }
        Long expiryMillis = null;
        // The first field that is present, non-null and positive wins, and its value is passed on
        // unconverted, whichever field supplied it.
        for (String field : new String[]{"expires_at", "expiresAt", "expires_at_seconds"}) {
            if (!proEntitlement.has(field) || proEntitlement.isNull(field)) continue;
            long value = proEntitlement.optLong(field, 0L);
            if (value <= 0L) continue;
            expiryMillis = value;
            break;
        }
        // The plan's product id and the payment method's scheme are passed as the defaults for
        // these lookups.
        String resolvedProductId = BillingController.optFirstString(proEntitlement, planProductId, "product_id", "productId", "plan_code", "planCode");
        String contract = BillingController.optFirstString(proEntitlement, paymentMethod.scheme, "store", "provider", "payment_channel");
        // retryable is set when the status is terminal, or when the data shows paid and verified;
        // the unlock check does not affect it.
        if (terminalVerificationFailure || "paid".equals(status) && data.optBoolean("verified", false)) {
            retryable = true;
        }
        return new PurchaseResult2(paid, terminalVerificationFailure, period, expiryMillis, resolvedProductId, contract, retryable);
    }

    @Override
    public void onResult(EncoderConfig result) {
        // Restore results go straight to the billing controller.
        this.billing.deliverRestoreResult(result);
    }
}
