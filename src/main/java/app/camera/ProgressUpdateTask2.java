package app.camera;

import app.text.TextRef;

import com.mm.camera.MigrationActivity;

/**
 * Pushes one progress reading into the migration progress view; it does nothing if a newer run has
 * bumped attemptCounter.
 */
public final class ProgressUpdateTask2 implements Runnable {
    public final MigrationActivity activity;
    public final int sequence;
    public final long positionMs;
    public final long durationMs;

    public ProgressUpdateTask2(MigrationActivity activity, int sequence, long positionMs, long durationMs) {
        this.activity = activity;
        this.sequence = sequence;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        // Stale updates from an earlier run are ignored.
        if (sequence == activity.attemptCounter.get()) {
            MigrationScene view = activity.progressView;
            StorageInfo state = view.state;
            float fraction = 0.0f;
            if (durationMs > 0L) {
                // The ratio is clamped to 0..1, so 250 of 1000 gives 0.25 and 1500 of 1000 gives
                // 1.0. A zero or negative duration leaves 0.
                fraction = Math.max(0.0f, Math.min(1.0f, (float) ((double) positionMs / durationMs)));
            }
            state.ratio = fraction;
            // Negative position or duration values are shown as zero in the label.
            state.rangeEnd = new TextRef(2131690286, StorageInfo.formatBytes(Math.max(0L, positionMs)),
                    StorageInfo.formatBytes(Math.max(0L, durationMs)));
            view.invalidate();
        }
    }
}
