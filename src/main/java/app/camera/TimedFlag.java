package app.camera;

public final class TimedFlag {
    public final long timeMillis;
    public final boolean enabled;

    public TimedFlag(boolean z, long j) {
        this.timeMillis = j;
        this.enabled = z;
    }
}
