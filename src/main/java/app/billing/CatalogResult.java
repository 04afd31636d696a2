package app.billing;

import java.util.EnumMap;
import java.util.EnumSet;

import app.camera.BillingPeriod;
import app.camera.PaymentChannel;
import app.camera.PriceFormatter;

/**
 * The offers the pro screen shows: a price per plan and the payment channels that can be used.
 * state 1 is the empty set shown while loading, 2 a loaded catalog, 3 a catalog that offers
 * nothing (billing unavailable).
 */
public final class CatalogResult {
    public final EnumMap<BillingPeriod, PriceFormatter> plans;
    public final EnumSet<PaymentChannel> providers;
    public final int state;

    public CatalogResult(EnumMap<BillingPeriod, PriceFormatter> plans, EnumSet<PaymentChannel> providers, int state) {
        this.plans = plans == null ? new EnumMap<>(BillingPeriod.class) : plans;
        this.providers = providers == null ? EnumSet.noneOf(PaymentChannel.class) : providers;
        this.state = state;
    }

    public final boolean supportsPayment(PaymentChannel channel) {
        return channel != null && providers.contains(channel);
    }

    /** Trimmed text, or null when blank. */
    public static String normalize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
