package app.camera;

/**
 * The review prompt's stored counters and times, as PromptState.loadState reads them from the
 * "mm-review-prompt-state-v1" preferences. Times are epoch milliseconds, 0 when never set.
 */
public final class ReviewPromptSnapshot {
    public long firstSeenAt;
    public int activeDayCount;
    public int validSavedPhotoCount;
    public int freeCameraSavedPhotoCount;
    public long newProPurchaseAt;
    public int savedPhotosSinceNewProPurchase;
    public long positiveLibraryActionAt;
    public long lastAutomaticRequestAt;
    public String lastAutomaticRequestVersion;
    public int automaticRequestCount;
    public long lastManualRequestAt;
    public boolean automaticPromptsDisabled;
}
