/*
 * Adds up GPU photo timings (frame, upload, encode and readback durations, with frame and upload
 * counts) into running totals. Between beginOp and endOp, one TimingRecord is open and also
 * receives each value added, so the calls must come in the order beginOp, adds, endOp. endOp
 * stores the record as a StorageSnapshot in stages, and build closes any open record before
 * packing the totals and stages into a PlaybackPolicy.
 */
package app.camera;

import android.os.SystemClock;

import java.util.ArrayList;

public final class PhotoTiming {
    public final long budgetNanos;
    public final long limitNanos;
    public final int priority;
    public final ArrayList stages = new ArrayList<>();
    public final long thresholdNanos;
    public TimingRecord current;
    public long encodeNanos;
    public int frameCount;

    public long frameNanos;
    public long readbackNanos;
    public long uploadNanos;
    public int uploadCount;
    public long waitNanos;

    public PhotoTiming(int priority, long budgetNanos, long thresholdNanos, long limitNanos) {
        // Negative limits clamp to zero.
        this.budgetNanos = Math.max(0L, budgetNanos);
        this.thresholdNanos = Math.max(0L, thresholdNanos);
        this.priority = Math.max(0, priority);
        this.limitNanos = Math.max(0L, limitNanos);
    }

    public final void addFrame(long nanos) {
        // A negative duration clamps to 0, so totals never shrink, but the frame count still
        // rises; for example addFrame(-5) adds 0 ns and one frame.
        long value = Math.max(0L, nanos);
        this.frameNanos += value;
        this.frameCount++;
        TimingRecord scope = this.current;
        // Frame time and count also go into the open record's lastStampNanos and errors fields.
        if (scope != null) {
            scope.lastStampNanos += value;
            scope.errors++;
        }
    }

    public final void addUpload(long nanos) {
        long value = Math.max(0L, nanos);
        this.uploadNanos += value;
        this.uploadCount++;
        TimingRecord scope = this.current;
        if (scope != null) {
            scope.lastNanos += value;
            scope.count++;
        }
    }

    public final void addEncode(long nanos) {
        long value = Math.max(0L, nanos);
        this.encodeNanos += value;
        TimingRecord scope = this.current;
        if (scope != null) {
            scope.minNanos += value;
        }
    }

    public final void addReadback(long nanos) {
        long value = Math.max(0L, nanos);
        this.readbackNanos += value;
        TimingRecord scope = this.current;
        if (scope != null) {
            scope.maxNanos += value;
        }
    }

    public final void beginOp(int kind, String label) {
        // Operations can't nest; a second beginOp without endOp throws.
        if (this.current != null) {
            throw new IllegalStateException("GPU photo timing operation is already active");
        }
        this.current = new TimingRecord(kind, label);
    }

    public final void endOp() {
        TimingRecord scope = this.current;
        // Calling endOp with nothing open does nothing.
        if (scope == null) {
            return;
        }
        // current is cleared before the snapshot is made, so a new beginOp may follow at once.
        this.current = null;
        // The elapsed time is the current elapsedRealtimeNanos minus the record's startNanos.
        long elapsed = SystemClock.elapsedRealtimeNanos() - scope.startNanos;
        this.stages.add(new StorageSnapshot(scope.kind, scope.label, elapsed, scope.minNanos,
                scope.maxNanos, scope.sumNanos, scope.lastNanos, scope.count, scope.lastStampNanos,
                scope.errors));
    }

    public final PlaybackPolicy build() {
        // An open operation is closed first, so its stage is included in the result.
        if (this.current != null) {
            endOp();
        }
        return new PlaybackPolicy(0L, 0L, this.budgetNanos, this.thresholdNanos, this.priority,
                this.limitNanos, this.encodeNanos, this.readbackNanos, this.waitNanos, this.uploadNanos,
                this.uploadCount, this.frameNanos, this.frameCount, this.stages);
    }
}
