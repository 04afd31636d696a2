package studio;

import app.editor.ImageOps;

/**
 * The design tool's checks that have no counterpart in ImageOps: output size fitting, which
 * privacy tools work on regions, and whether a background carries a texture.
 */
public final class DesignOperations {
    private DesignOperations() {
    }

    /**
     * Fits a size into 100..4800 px. With the ratio locked both sides scale together; a ratio whose
     * range is empty (for one, 100:1) gives null. Unlocked, each side is clamped on its own.
     */
    public static int[] fitSize(int width, int height, boolean lockRatio) {
        if (ImageOps.isValidSize(width, height)) return new int[] {width, height};
        if (width <= 0 || height <= 0) return null;
        if (!lockRatio) {
            return new int[] {Math.max(100, Math.min(4800, width)), Math.max(100, Math.min(4800, height))};
        }
        double ratio = (double) width / height;
        int[] widthBounds = ImageOps.sizeBounds(ratio, true, true);
        int[] heightBounds = ImageOps.sizeBounds(ratio, false, true);
        if (widthBounds == null || heightBounds == null) return null;
        double scale = Math.min(4800.0 / Math.max(width, height), 1.0);
        scale = Math.max(scale, 100.0 / Math.min(width, height));
        int fittedWidth = Math.max(widthBounds[0], Math.min(widthBounds[1], (int) Math.round(width * scale)));
        int fittedHeight = Math.max(heightBounds[0], Math.min(heightBounds[1], (int) Math.round(fittedWidth / ratio)));
        return ImageOps.isValidSize(fittedWidth, fittedHeight) ? new int[] {fittedWidth, fittedHeight} : null;
    }

    /** The privacy tools that edit masked regions (mosaic, blur, brush, object removal). */
    public static boolean isRegionTool(String secondary) {
        return app.editor.MaskTools.MASK_TYPES.contains(secondary);
    }

    /** A background has a texture when it names one (a JSON null or empty id is none). */
    public static boolean hasTexture(I1.t_2 background) {
        if (background == null || !background.members.containsKey("textureIdentifier")) return false;
        I1.q_2 texture = background.get("textureIdentifier");
        return !(texture instanceof I1.s_2) && !texture.asString().isEmpty();
    }
}
