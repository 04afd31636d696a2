/*
 * Validated, immutable settings for a frozen shot.
 */
package app.camera;

public final class FrozenShotConfig {
    public final int shotType;
    public final double startValue;
    public final double endValue;
    public final boolean frozen;

    public FrozenShotConfig(int shotType, Double startValue, Double endValue, Boolean frozen) {
        // Boxed arguments allow null checks. shotType must be 1 or 2, both values finite, endValue
        // above zero (startValue may be zero or negative), and frozen non-null.
        if ((shotType != 1 && shotType != 2) || startValue == null || !Double.isFinite(startValue) || endValue == null || !Double.isFinite(endValue) || endValue <= 0.0d || frozen == null) {
            throw new IllegalArgumentException("G-HALF frozen shot runtime is incomplete");
        }
        this.shotType = shotType;
        this.startValue = startValue;
        this.endValue = endValue;
        this.frozen = frozen;
    }
}
