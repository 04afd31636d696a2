/*
 * Holds a boolean flag together with a long time value; both fields are final and set by the
 * constructor.
 */
package app.camera;

public final class TimedFlag {
    public final long timeMillis;
    public final boolean enabled;

    public TimedFlag(boolean enabled, long timeMillis) {
        this.timeMillis = timeMillis;
        this.enabled = enabled;
    }
}
