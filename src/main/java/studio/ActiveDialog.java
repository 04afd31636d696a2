package studio;

import android.graphics.Bitmap;

import app.editor.TextStylePanel;

/**
 * A colour-sampler session started from the text style panel: the canvas snapshot the eyedropper
 * samples, and the text layer and style key the sampled colour goes to.
 */
public final class ActiveDialog {
    public final TextStylePanel panel;
    public final String key;
    public final String layerId;
    /** Whether the style sheet was at full height when sampling began, so it returns that way. */
    public final boolean fullHeight;
    public Bitmap snapshot;

    public ActiveDialog(TextStylePanel panel, String key, String layerId, boolean fullHeight, Bitmap snapshot) {
        this.panel = panel;
        this.key = key;
        this.layerId = layerId;
        this.fullHeight = fullHeight;
        this.snapshot = snapshot;
    }
}
