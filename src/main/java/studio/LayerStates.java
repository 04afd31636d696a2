package studio;

import app.camera.state.LayerStateBundle;
import app.editor.ImageStudioProject;
import app.editor.Layer;

/**
 * Reads the per-layer style values of a design document's selected layer for the compact panels:
 * the text stroke and shadow of a text layer and the colour of a sticker or shape.
 */
public final class LayerStates {
    private LayerStates() {}

    /** An unknown or null layer id gives an empty bundle. */
    public static LayerStateBundle stateFor(String document, String layerId) {
        LayerStateBundle bundle = new LayerStateBundle(document, layerId);
        Layer layer = layerId == null ? null
                : ImageStudioProject.openRecipeProject(document).readLayerState().findLayer(layerId);
        if (layer == null) {
            return bundle;
        }
        bundle.strings.put("layer.kind", layer.kind);
        if ("text".equals(layer.kind)) {
            // A stroke or shadow is on when the layer has a colour for it.
            bundle.toggles.put("textStyle.strokeEnabled", layer.strokeColor != null && layer.strokeWidth > 0);
            bundle.values.put("textStyle.strokeWidth", layer.strokeWidth);
            bundle.colors.put("textStyle.strokeColor", layer.strokeColor == null ? 0xFF000000 : layer.strokeColor);
            bundle.toggles.put("textStyle.shadowEnabled", layer.shadowColor != null);
            bundle.values.put("textStyle.shadowRadius", layer.textShadowRadius);
            bundle.colors.put("textStyle.shadowColor", layer.shadowColor == null ? 0x80000000 : layer.shadowColor);
            bundle.values.put("textStyle.lineSpacing", layer.lineSpacing);
            bundle.strings.put("textStyle.alignment", layer.alignment);
        } else if ("sticker".equals(layer.kind) || "shape".equals(layer.kind)) {
            bundle.colors.put("graphic.color", layer.color);
        }
        return bundle;
    }
}
