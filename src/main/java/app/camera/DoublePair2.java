/*
 * Immutable pair of two doubles, fixed in the constructor.
 */
package app.camera;

public final class DoublePair2 {
    public final double first;
    public final double second;

    public DoublePair2(double first, double second) {
        this.first = first;
        this.second = second;
    }
}
