package purchase;

import app.camera.BillingPeriod;

/**
 * The pro screen's purchase session: the chosen plan, its phase (1 idle, 2 payment in progress,
 * 4 plan choice pending), whether pro is unlocked as the entitlement store says, and the last
 * result message.
 */
public final class CaptureResult2 {
    public BillingPeriod plan;
    public int phase;
    public boolean unlocked;
    public String message;
    public boolean lastSucceeded;

    public final void applyEntitlement(boolean active) {
        unlocked = active;
    }

    public final boolean isUnlocked() {
        return unlocked;
    }

    /** A finished flow leaves the payment phase; the unlock itself comes from the store. */
    public final void setResult(String message, boolean success) {
        this.message = message;
        this.lastSucceeded = success;
        phase = 1;
    }
}
