/*
 * An immutable pair of a numeric value and the ExternalAction it came from.
 */
package app.camera;

public final class Measurement2 {
    public final double value;
    public final ExternalAction source;

    public Measurement2(double value, ExternalAction source) {
        this.source = source;
        this.value = value;
    }
}
