package app.camera;

public final class TapGestureTracker {
    public boolean wasPressed;
    public boolean pending;
    public Long pressStartMs;
    public long lastTriggerMs;

    /** Returns true when the hint turns active after being absent or inactive for at least 150 ms, at most once per second. */
    public final boolean updateGesture(LevelIndicator hint, long nowMs) {
        // A missing hint re-arms the tracker, so the next active hint can fire at once, subject to
        // the one-second spacing.
        if (hint == null) {
            wasPressed = false;
            pending = true;
            pressStartMs = null;
            return false;
        }

        if (!hint.aligned) {
            if (pressStartMs == null) {
                pressStartMs = Long.valueOf(nowMs);
            }
            wasPressed = false;
            return false;
        }

        boolean wasDown = wasPressed;
        wasPressed = true;

        // Only an inactive spell of at least 150 ms re-arms a trigger. Shorter flickers are
        // ignored.
        if (pressStartMs != null && nowMs - pressStartMs.longValue() >= 150) {
            pending = true;
        }
        pressStartMs = null;

        // For example, after a trigger at 1000 ms, an activation at 1500 ms returns false because
        // 500 < 1000.
        if (wasDown || !pending || nowMs - lastTriggerMs < 1000) {
            return false;
        }

        pending = false;
        lastTriggerMs = nowMs;
        return true;
    }
}
