package app.editor;

/**
 * Keeps the caller's array without copying it, so later writes to it show here.
 */
public final class SampleData {
    public final float[] values;
    public final double start;
    public final double end;

    public SampleData(float[] values, double start, double end) {
        this.values = values;
        this.start = start;
        this.end = end;
    }
}
