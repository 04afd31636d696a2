/*
 * Holds a fixed start and end id and three mutable PromptState slots, left, middle and right,
 * which start as null.
 */
package app.camera;

public final class SpanRefs {
    public final long startId;
    public final long endId;
    public PromptState left;
    public PromptState middle;
    public PromptState right;

    public SpanRefs(long startId, long endId) {
        this.startId = startId;
        this.endId = endId;
    }
}
