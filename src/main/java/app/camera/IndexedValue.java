/*
 * Immutable pairing of an int index, the first constructor argument, with a double value.
 */
package app.camera;

public final class IndexedValue {
    public final double value;
    public final int index;

    public IndexedValue(int n, double value) {
        super();
        this.value = value;
        this.index = n;
    }
}
