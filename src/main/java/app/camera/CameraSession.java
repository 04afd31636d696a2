package app.camera;

/**
 * A small holder the camera screen keeps per session: a value (a preference reader, a cancel
 * flag, the activity), the time it was set and the zoom parameters it applies to.
 */
public final class CameraSession {
    public Object value;
    public long timestamp;
    public Object zoomParams;

    public CameraSession() {
    }

    public CameraSession(Object value) {
        this.value = value;
        this.timestamp = System.currentTimeMillis();
    }
}
