package app.camera;

/** Which capture mode the screen tracks for telemetry and restore (1 photo, 2 video). */
public final class ModeTracker {
    public int mode;

    public ModeTracker(int mode) {
        this.mode = mode;
    }
}
