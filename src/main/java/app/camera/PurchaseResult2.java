package app.camera;

/**
 * What the billing server said about one order (PurchaseVerifier): granted when it is paid and pro
 * is unlocked, rejected when it failed or was refunded, completed when polling can stop, and the
 * plan, expiry, product id and store of the entitlement.
 */
public final class PurchaseResult2 {
    public final boolean granted;
    public final boolean rejected;
    public final BillingPeriod period;
    public final Long expiresAt;
    public final String productId;
    public final String store;
    public final boolean completed;

    public PurchaseResult2(boolean granted, boolean rejected, BillingPeriod period, Long expiresAt,
            String productId, String store, boolean completed) {
        this.granted = granted;
        this.rejected = rejected;
        this.period = period;
        this.expiresAt = expiresAt;
        this.productId = productId;
        this.store = store;
        this.completed = completed;
    }
}
