package app.camera;

/**
 * The outcome of a purchase, restore or binding flow handed to the pro screen. status is the
 * error or state code (null on a plain success); newlyGranted marks a purchase that has just
 * unlocked pro; pendingToken carries a restore confirmation token.
 */
public final class PurchaseResult {
    public final boolean success;
    public final String status;
    public final boolean newlyGranted;
    public final BillingPeriod plan;
    public final String pendingToken;
    public final Long expiresAt;
    public final String orderId;
    public final String productId;

    public PurchaseResult(String status) {
        this(false, status, false, null, null, null, null, null);
    }

    public PurchaseResult(boolean success, String status, BillingPeriod plan, String pendingToken) {
        this(success, status, false, plan, pendingToken, null, null, null);
    }

    public PurchaseResult(boolean success, String status, boolean newlyGranted, BillingPeriod plan,
            String pendingToken, Long expiresAt, String orderId, String productId) {
        this.success = success;
        this.status = status;
        this.newlyGranted = newlyGranted;
        this.plan = plan;
        this.pendingToken = pendingToken;
        this.expiresAt = expiresAt;
        this.orderId = orderId;
        this.productId = productId;
    }
}
