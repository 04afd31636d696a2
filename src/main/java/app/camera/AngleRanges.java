package app.camera;

/** Hysteresis state of the level detector: 0 none, 1 roll level, 2 flat (bubble). */
public final class AngleRanges {
    public int counter;
    /**
     * Tilt and roll limits in radians (library, for GravityListener): a state is entered within
     * enterThreshold and kept until exitThreshold is passed; within alignedThreshold the indicator
     * shows as aligned.
     */
    public final double enterThreshold = Math.toRadians(8.0);
    public final double exitThreshold = Math.toRadians(10.0);
    public final double alignedThreshold = Math.toRadians(1.0);
}
