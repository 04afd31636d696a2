/*
 * Mutable count, index and mode sit beside fixed thresholds of 0.55 and 0.12 and a window of 3.
 */
package app.camera;

public final class FrameTuning {
    public int count;
    public int index;
    public int mode = 1;
    public final double lowThreshold = Math.max(0.0d, 0.55d);
    public final double highThreshold = Math.max(0.0d, 0.12d);
    public final int windowSize = Math.max(1, 3);
}
