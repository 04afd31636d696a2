/*
 * Immutable pair of a generation number and the enhancement chain to render for it.
 */
package app.editor;

/** A queued enhancement render request. */
public final class EnhanceRequest {
    public final int generation;
    public final EnhancementChain source;

    public EnhanceRequest(final int generation, final EnhancementChain source) {
        this.generation = generation;
        this.source = source;
    }
}
