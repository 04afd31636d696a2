/*
 * Holds a fetched purchase catalog and looks up plans and payment routes by string key in its raw
 * maps, returning null when nothing matches.
 */
package app.camera;

import java.util.Locale;
import java.util.Map;

public final class PurchaseCatalog {
    public final Map plans;
    public final Map paymentMethods;
    public final boolean testMode;
    public final long timestamp;

    public PurchaseCatalog(boolean testMode, Map plans, Map paymentMethods, long timestamp) {
        this.testMode = testMode;
        this.plans = plans;
        this.paymentMethods = paymentMethods;
        this.timestamp = timestamp;
    }

    public final BillingProduct planFor(BillingPeriod period) {
        if (period == null) {
            return null;
        }
        String[] ids;
        // Candidate keys are tried in order and the first one present wins, so "monthly" beats
        // "pro_monthly"; any period other than MONTHLY or ANNUAL uses the lifetime keys.
        if (period == BillingPeriod.MONTHLY) {
            ids = new String[]{"monthly", "pro_monthly", "pro_30_days"};
        } else if (period == BillingPeriod.ANNUAL) {
            ids = new String[]{"annual", "pro_annual", "pro_365_days"};
        } else {
            ids = new String[]{"lifetime", "pro_lifetime"};
        }
        for (String id : ids) {
            BillingProduct product = (BillingProduct) plans.get(id);
            if (product != null) return product;
        }
        return null;
    }

    public final SchemeRouteConfig paymentMethodFor(PaymentChannel channel) {
        // WECHAT is the one channel whose key differs from its lowercased name; Locale.US keeps
        // the lowercasing independent of the device locale.
        return channel == PaymentChannel.WECHAT
                ? (SchemeRouteConfig) paymentMethods.get("wechat_pay")
                : channel == null
                ? null
                : (SchemeRouteConfig) paymentMethods.get(channel.name().toLowerCase(Locale.US));
    }
}
