/*
 * Bundles the settings for one capture with a location fix that may still be pending, tagged by a
 * random requestId. The constructor wraps policy and clientInfo in new instances, builds a
 * FixHolder from the snapshot and tracker tag, and derives pipeline from the supplied filter
 * settings. awaitLocation blocks until the tracker's deadline for a pending fix and records a
 * reason on timeout, interruption or provider failure; getLocationPolicy and getProvider then read
 * whatever result the tracker holds.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationRequest {
    public final CameraModel options;
    public final CameraOption callbacks;
    public final OverlayState listener;
    public final String label;
    public final long timeoutMs;
    public final double minDistance;
    public final LibraryMigration policy;
    public final CameraAssistSettings clientInfo;
    public final int attempts;
    public final FixHolder locationTracker;
    public final boolean enabled;
    public final boolean verbose;
    public final boolean tracking;
    public final String sessionTag;
    public final WorkflowHolder callbackSink;
    public final FilmFilterSettings pipeline;
    public final boolean finished;
    public final boolean flagged;
    public final SettingsSnapshot storage;
    public final FocalMetadata scheduler;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * A new UUID string per request; PostCaptureTask passes it to the viewfinder together with the
     * preview bitmap.
     */
    public final String requestId = UUID.randomUUID().toString();

    public LocationRequest(CameraModel options, CameraOption callbacks, OverlayState listener, String label, long timeoutMs, double minDistance, LibraryMigration policy, CameraAssistSettings clientInfo, int attempts, LocationSnapshot snapshot, String trackerTag, boolean enabled, boolean verbose, boolean tracking, String sessionTag, WorkflowHolder callbackSink, FilmFilterSettings pipeline, boolean finished, boolean flagged, SettingsSnapshot storage, FocalMetadata scheduler) {
        this.options = options;
        this.callbacks = callbacks;
        this.listener = listener;
        this.label = label;
        this.timeoutMs = timeoutMs;
        this.minDistance = minDistance;
        this.policy = new LibraryMigration(policy);
        this.clientInfo = new CameraAssistSettings(clientInfo);
        this.attempts = attempts;
        this.locationTracker = new FixHolder(snapshot, trackerTag);
        this.enabled = enabled;
        this.verbose = verbose;
        this.tracking = tracking;
        this.sessionTag = sessionTag;
        this.callbackSink = callbackSink;
        // Reads this.policy, so it must stay after the policy assignment above; the watermark uses
        // the new instance, not the caller's, and withTimestamp receives minDistance.
        this.pipeline = pipeline.withWatermark(this.policy).withTimestamp(minDistance);
        this.finished = finished;
        this.flagged = flagged;
        this.storage = storage;
        this.scheduler = scheduler;
    }

    /**
     * Waits only when the tracker is marked fixed and its future is not yet done. The wait is the
     * tracker's deadline minus the current System.nanoTime, floored at zero, so a passed deadline
     * checks the future once without blocking; e.g. a deadline 500 ms ahead waits up to 500 ms and
     * then records location_timeout.
     */
    public void awaitLocation() {
        FixHolder holder = locationTracker;
        long waitNanos;
        // The check and the deadline read happen under the holder's lock, but the wait itself runs
        // after the lock is released so it is not held while blocking.
        synchronized (holder) {
            if (!holder.fixed || holder.future.isDone()) {
                return;
            } else {
                waitNanos = Math.max(0L, holder.timestamp - System.nanoTime());
            }
        }
        try {
            holder.future.get(waitNanos, TimeUnit.NANOSECONDS);
        } catch (TimeoutException err) {
            holder.updateResult(null, "location_timeout");
        } catch (InterruptedException err) {
            holder.updateResult(null, "location_cancelled");
            // Restores the interrupt flag consumed by get so callers can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException err) {
            holder.updateResult(null, "provider_error");
        }
    }

    /**
     * Reads the holder's current result without waiting; calling awaitLocation first gives a
     * pending fix its time.
     */
    public LocationSnapshot getLocationPolicy() {
        return locationTracker.result.product;
    }

    public String getProvider() {
        return locationTracker.result.label;
    }
}
