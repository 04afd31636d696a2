package app.camera;

/**
 * The name under which many screens call the static media helpers of ColorTools (live photo
 * pairs, publishing to MediaStore, index clamping, ...). It adds nothing: each
 * MediaPublisher.x(...) is ColorTools.x(...).
 */
public abstract class MediaPublisher extends ColorTools {
    private MediaPublisher() {
    }

    /**
     * The settings root's Pro summary (camera3): the plan's name while the entitlement is active,
     * else "disabled". store is where it was bought; the label does not depend on it.
     */
    public static int entitlementLabel(boolean active, BillingPeriod plan, String store) {
        if (!active) {
            return com.mm.camera.R.string.settings_disabled;
        }
        return plan == BillingPeriod.LIFETIME ? com.mm.camera.R.string.pro_plan_lifetime
                : plan == BillingPeriod.ANNUAL ? com.mm.camera.R.string.pro_plan_year : com.mm.camera.R.string.pro_plan_month;
    }
}
