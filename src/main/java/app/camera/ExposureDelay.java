/*
 * Holds fixed delay settings for an exposure, turning a negative delay into zero and recording
 * whether any delay applies.
 */
package app.camera;

public final class ExposureDelay {
    public final boolean silent;
    public final boolean repeat;
    public final long delayMillis;
    public final boolean hasDelay;

    public ExposureDelay(boolean silent, boolean repeat, long millis) {
        this.silent = silent;
        this.repeat = repeat;
        // A negative input such as -500 becomes 0, which makes hasDelay false.
        this.delayMillis = Math.max(0L, millis);
        this.hasDelay = delayMillis > 0L;
    }
}
