/*
 * Immutable outcome of an attempt to apply a negative. The constructor enforces that an applied
 * result is usable, holds a staged DNG and has no fallback reason, and that an unapplied result
 * never holds a DNG. The two factories build the unapplied and fallback forms.
 */
package app.camera;

import java.io.File;

public final class NegativeResult {
    public final boolean usable;
    public final boolean applied;
    public final String fallbackReason;
    public final File stagedDng;
    public final int rotation;
    public final int quality;
    public final long timestamp;

    public NegativeResult(boolean usable, boolean applied, String fallbackReason, File stagedDng,
            int rotation, int quality, long timestamp) {
        // For example, applied=true with a null DNG, or with any fallback reason, is rejected;
        // applied=false is accepted with or without a reason as long as no DNG is given.
        if (applied && (!usable || stagedDng == null || fallbackReason != null)) {
            throw new IllegalArgumentException("Applied negative requires a staged DNG");
        }
        if (!applied && stagedDng != null) {
            throw new IllegalArgumentException("Fallback negative cannot retain a staged DNG");
        }
        this.usable = usable;
        this.applied = applied;
        this.fallbackReason = fallbackReason;
        this.stagedDng = stagedDng;
        this.rotation = rotation;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    /**
     * Not usable and not applied, with no reason and zero rotation, quality and timestamp.
     */
    public static NegativeResult unapplied() {
        return new NegativeResult(false, false, null, null, 0, 0, 0L);
    }

    /**
     * A fallback counts as usable but not applied, and it must carry a non-empty reason.
     */
    public static NegativeResult fromFallback(String reason) {
        if (reason == null || reason.isEmpty()) {
            throw new IllegalArgumentException("Negative fallback reason is required");
        }
        return new NegativeResult(true, false, reason, null, 0, 0, 0L);
    }

    /**
     * The result of delete is ignored, and stagedDng stays set afterwards because it is final.
     */
    public void deleteStagedDng() {
        if (stagedDng != null && stagedDng.exists()) stagedDng.delete();
    }
}
