/*
 * Immutable pairing of HistogramMetrics with a string tag.
 */
package app.camera;

public final class TaggedPayload {
    public final HistogramMetrics payload;
    public final String tag;

    public TaggedPayload(HistogramMetrics metrics, String tag) {
        this.payload = metrics;
        this.tag = tag;
    }
}
