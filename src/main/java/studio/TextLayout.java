package studio;

import app.device.IdentifierHelper;
import app.editor.DesignLayers;
import app.editor.ImageStudioProject;
import app.editor.Layer;

/** Finds and sizes the main text layer of a text design. */
public final class TextLayout {
    private TextLayout() {}

    /**
     * The text layer with selectedId, else the one with fallbackId, else the lowest text layer in
     * drawing order; null when the design has no text.
     */
    public static Layer primaryText(DesignLayers layers, String selectedId, String fallbackId) {
        for (String id : new String[] {selectedId, fallbackId}) {
            Layer layer = id == null ? null : layers.findLayer(id);
            if (layer != null && "text".equals(layer.kind)) return layer;
        }
        for (Layer layer : layers.allLayers()) {
            if ("text".equals(layer.kind)) return layer;
        }
        return null;
    }

    /**
     * The text layer with its frame sized to its measured text on the project's canvas, at most
     * maxWidth (a fraction of the canvas width; null for no limit). The position is kept.
     */
    public static Layer fit(ImageStudioProject project, Layer text, Double maxWidth, IdentifierHelper measurer) {
        I1.t_2 canvas = project.document.root.s("recipe").s("canvas");
        double canvasWidth = canvas.q("pixelWidth").d();
        double canvasHeight = canvas.q("pixelHeight").d();
        double width = Math.max(1e-06, IdentifierHelper.measureTextWidth(text, canvasWidth, canvasHeight) / canvasWidth);
        if (maxWidth != null) width = Math.min(width, maxWidth);
        double height = Math.max(1e-06,
                IdentifierHelper.measureTextHeight(text, width * canvasWidth, canvasWidth, canvasHeight) / canvasHeight);
        return text.withBounds(text.x, text.y, width, height);
    }
}
