/*
 * Groups a base PromptState with three overlays, each wrapped in a new PipelineStats, and a start
 * and end offset.
 */
package app.camera;

public final class FilterLayerSet {

    public final PromptState base;
    public final PipelineStats layerA;
    public final PipelineStats layerB;
    public final PipelineStats layerC;
    public final long startOffset;
    public final long endOffset;

    public FilterLayerSet(PromptState base, OverlayItem overlayA, OverlayItem overlayB, OverlayItem overlayC, long startOffset, long endOffset) {
        this.base = base;
        this.layerA = new PipelineStats(overlayA);
        this.layerB = new PipelineStats(overlayB);
        this.layerC = new PipelineStats(overlayC);
        // Negative offsets are clamped to zero, so -40 is stored as 0.
        this.startOffset = Math.max(0L, startOffset);
        this.endOffset = Math.max(0L, endOffset);
    }
}
