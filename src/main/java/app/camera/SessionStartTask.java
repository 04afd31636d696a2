/*
 * Sends one camera_session_start telemetry event whose start time is both its property and its
 * timestamp, as a one-element batch. The kind field is stored but run does not read it.
 */
package app.camera;

import app.activation.Telemetry;
import app.activation.TrackedEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Kind 0 reports the start of a camera session to telemetry. */
public final class SessionStartTask implements Runnable {
    public final CameraBaseActivity activity;
    public final long startedAt;
    public final int kind;

    public SessionStartTask(CameraBaseActivity activity, long startedAt, int kind) {
        this.activity = activity;
        this.startedAt = startedAt;
        this.kind = kind;
    }

    @Override
    public void run() {
        // LinkedHashMap keeps properties in insertion order.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("started_at", startedAt);
        try {
            // A RuntimeException from the telemetry client is dropped, so it does not reach the
            // thread running this task.
            Telemetry.getInstance(activity).trackBatch(Collections.singletonList(new TrackedEvent("camera_session_start", properties, null, startedAt)));
        } catch (RuntimeException ignored) {
        }
    }
}
