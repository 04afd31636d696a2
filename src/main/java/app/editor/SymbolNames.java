package app.editor;

/**
 * Symbol (icon) names for the photo editor's modules and sections, as ImageOps.drawSymbol draws
 * them. Ids without an entry of their own, such as beauty parameters, are drawn by their own id.
 */
public final class SymbolNames {
    private SymbolNames() {
    }

    public static String iconFor(String id) {
        if (id == null) return "slider.horizontal.3";
        switch (id) {
            case "geometry": return "crop.rotate";
            case "oneKey": return "wand.and.stars";
            case "skin": return "face.smiling";
            case "shape": return "face.dashed";
            case "filter": return "camera.filters";
            case "makeup": return "paintbrush.pointed";
            case "skinTone": return "drop.halffull";
            case "sticker": return "face.smiling.inverse";
            case "body": return "figure.stand";
            case "skinDetail": return "sparkles";
            case "adjust":
            case "parameters":
            case "fineAdjustments": return "slider.horizontal.3";
            case "curves":
            case "curveChannels": return "chart.xyaxis.line";
            case "curveActions": return "arrow.counterclockwise";
            case "hsl":
            case "hslChannels": return "paintpalette";
            case "presets": return "square.grid.2x2";
            case "geometryAspect": return "aspectratio";
            case "geometryTransform": return "rotate.right";
            case "geometryCorrection": return "move.3d";
            case "stickerMaterial": return "photo.stack";
            case "stickerLibrary": return "square.stack.3d.up";
            default: return id;
        }
    }
}
