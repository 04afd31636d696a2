/*
 * Maps editor tool and section keys to icon symbol names through a static lookup. Known keys get
 * fixed names, with several aliases sharing one icon. Keys in the parameter namespaces fall back
 * to the generic slider icon.
 */
package app.editor;

import android.view.ViewGroup;

public abstract class ToolIcons extends ViewGroup {
    public static String iconFor(String key) {
        // A null key gets the same slider icon as adjust and parameters.
        if (key == null) return "slider.horizontal.3";
        switch (key) {
            case "makeup":
                return "paintbrush.pointed";
            case "skinTone":
                return "circle.hexagongrid.fill";
            case "skin":
                return "face.smiling";
            case "skinDetail":
                return "sparkles";
            case "body":
                return "figure.stand";
            case "shape":
                return "face.dashed";
            case "hsl":
                return "eyedropper.halffull";
            case "adjust":
            case "parameters":
                return "slider.horizontal.3";
            case "filter":
                return "camera.filters";
            case "presets":
                return "square.grid.2x2";
            case "curves":
                return "chart.xyaxis.line";
            case "crop":
            case "geometryAspect":
                return "aspectratio";
            case "geometry":
                return "crop.rotate";
            // Aliases share icons: straighten and geometryCorrection both give dial.medium.
            case "straighten":
            case "geometryCorrection":
                return "dial.medium";
            case "rotate":
            case "geometryTransform":
                return "rotate.right";
            case "rotateCounterclockwise":
                return "rotate.left";
            case "geometryReset":
                return "arrow.counterclockwise";
            case "flipHorizontal":
                return "arrow.left.and.right";
            case "flipVertical":
                return "arrow.up.arrow.down";
            case "zoom":
                return "arrow.up.left.and.arrow.down.right";
            case "sticker":
                return "face.smiling.inverse";
            case "stickerPosition":
                return "move.3d";
            case "stickerMaterial":
                return "photo.badge.plus";
            case "oneKey":
                return "wand.and.stars";
            case "curveActions":
                return "arrow.triangle.2.circlepath";
            case "hslChannels":
                return "eyedropper";
            case "curveChannels":
                return "circle.grid.2x2";
            default:
                // Any key starting with one of these seven prefixes gets the slider icon. A bare
                // section name such as skin matched its own case above instead.
                if (key.startsWith("color.") || key.startsWith("skin.") || key.startsWith("shape.") || key.startsWith("makeup.") || key.startsWith("skinTone.") || key.startsWith("body.") || key.startsWith("skinDetail.")) {
                    return "slider.horizontal.3";
                }
                // Unknown keys are returned unchanged, so an icon name passed in comes straight
                // back.
                return key;
        }
    }

    /**
     * Passes a null Context to ViewGroup. iconFor is static and needs no instance.
     */
    protected ToolIcons() {
        super(null);
    }
}
