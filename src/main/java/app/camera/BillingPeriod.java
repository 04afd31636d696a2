package app.camera;

/**
 * Billing period of a subscription plan.
 */
public enum BillingPeriod {
    /**
     * Declaration order fixes each constant's ordinal().
     */
    MONTHLY,
    ANNUAL,
    LIFETIME
}
