package app.migration;

/**
 * One crop stage of a render: the statistics of its input and output images and the time the
 * crop transform took.
 */
public final class CropTiming {
    public final Object input;
    public final long elapsedNanos;
    public final Object output;

    public CropTiming(Object input, long elapsedNanos, Object output) {
        this.input = input;
        this.elapsedNanos = elapsedNanos;
        this.output = output;
    }
}
