package app.camera;

/**
 * Process-wide state of the pro-benefits prompt: launch count, whether a photo was ever taken,
 * when it was last shown, and whether the user interacted this session.
 */
public final class ProBenefitsState {
    // The prompt waits for this many launches and this long since it was last shown.
    public static final int MIN_LAUNCHES = 3;
    public static final long MIN_INTERVAL_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public boolean initialized;
    public int launchCount;
    public boolean hasPhotoExperience;
    public long lastShownAt;
    public boolean interacted;

    /** True once, after a photo was taken, enough launches passed and the interval elapsed. */
    public synchronized boolean shouldShow(long now) {
        return initialized && hasPhotoExperience && launchCount >= MIN_LAUNCHES && interacted
                && now - lastShownAt >= MIN_INTERVAL_MILLIS;
    }
}
