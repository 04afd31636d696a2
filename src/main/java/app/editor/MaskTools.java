/*
 * String helpers that map between mask and background type names, brush effects and shapes.
 * maskTypeOf reads a PrivacyMask back to a mask type, and configFor builds a default PrivacyMask
 * for a mask type. resolveType picks the sub-type a section opens with, based on the requested and
 * saved values.
 */
package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class MaskTools {
    public static final List MASK_TYPES = Collections.unmodifiableList(Arrays.asList("objectRemoval", "mosaicMask", "blurMask", "brushMask"));
    public static final List BACKGROUND_TYPES = Collections.unmodifiableList(Arrays.asList("personCutout", "petProductCutout", "transparentBackground", "backgroundColor", "backgroundGradient", "backgroundTexture", "blurredBackground"));

    public static String maskTypeOf(PrivacyMask mask) {
        // The tool of the first redo stroke takes priority over the mask's own effect and shape.
        if (!mask.redoStack.isEmpty()) return ((BrushStroke) mask.redoStack.get(0)).tool;
        String effect = mask.effect;
        if ("localInpaint".equals(effect)) return "objectRemoval";
        if ("blur".equals(effect)) return "blurMask";
        // Any effect other than localInpaint or blur counts as mosaic-style, split only by whether
        // the shape is brush.
        return "brush".equals(mask.shape) ? "brushMask" : "mosaicMask";
    }

    public static PrivacyMask configFor(String panel) {
        // Roughly the inverse of maskTypeOf. objectRemoval gives localInpaint with a brush,
        // blurMask gives blur with a rectangle, and brushMask gives mosaic with a brush. Any other
        // name gives mosaic with a rectangle.
        String brush = "objectRemoval".equals(panel) ? "localInpaint" : "blurMask".equals(panel) ? "blur" : "mosaic";
        String shape = "objectRemoval".equals(panel) || "brushMask".equals(panel) ? "brush" : "rectangle";
        return new PrivacyMask(brush, shape, 0.32d, 0.38d, 0.36d, 0.16d, 0d, 1d, 0.025d, 0.055d, Collections.emptyList());
    }

    public static boolean isKnownType(String type) {
        return MASK_TYPES.contains(type) || BACKGROUND_TYPES.contains(type);
    }

    public static String resolveType(String section, String requested, String saved) {
        // Transparent background is checked first. It wins for an explicit request, or for a saved
        // transparent type when nothing was requested.
        if ("backgroundType".equals(requested) || "transparentBackground".equals(requested) || ("transparentBackground".equals(saved) && requested == null)) {
            return "transparentBackground";
        }
        if ("cutout".equals(section)) {
            return Arrays.asList("personCutout", "petProductCutout").contains(requested) ? requested : "personCutout";
        }
        if (requested == null) return PanelCatalog.defaultSubPanel(section);
        if (isKnownType(requested)) return requested;
        if ("mask".equals(section)) {
            if (MASK_TYPES.contains(saved)) return saved;
            return "maskBrush".equals(requested) ? "brushMask" : "mosaicMask";
        }
        if (!"background".equals(section)) return requested;
        if ("backgroundColors".equals(requested) || "backgroundAssets".equals(requested)) {
            return "backgroundColor";
        }
        if ("backgroundParameters".equals(requested)) return "blurredBackground";
        if ("backgroundCutout".equals(requested)) return "personCutout";
        if (BACKGROUND_TYPES.contains(saved)) return saved;
        return "transparentBackground";
    }

    public static String normalizeBackgroundType(String target) {
        if ("backgroundType".equals(target)) return "transparentBackground";
        if ("backgroundGradient".equals(target) || "backgroundTexture".equals(target)) return "backgroundColor";
        return target;
    }
}
