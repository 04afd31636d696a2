/*
 * Defines the Image Studio menu tree and translates between three vocabularies: panel keys,
 * sub-panel option keys and feature names. parentPanel maps a feature to its panel, toOptionKey
 * maps it to the sub-panel that should open, and resolveFeature goes the other way, picking a
 * feature for a panel and sub-panel choice. hasSubPanel and defaultSubPanel read the static menus,
 * and every name test is an exact, case-sensitive match through containsAny.
 */
package app.editor;

import com.mm.camera.R;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Image Studio panel menus and the mapping between features, panels and sub-panels. */
public abstract class PanelCatalog {

    /** Immutable top-level panel options. */
    public static final List topPanels = unmodifiableListOf(
            new MenuOption("layout", R.string.panel_layout, "rectangle.3.group"),
            new MenuOption("cutout", R.string.panel_cutout, "person.crop.rectangle"),
            new MenuOption("mask", R.string.panel_mask, "eye.slash"),
            new MenuOption("background", R.string.panel_background, "paintpalette"),
            new MenuOption("text", R.string.panel_text, "textformat"),
            new MenuOption("stickers", R.string.panel_stickers, "face.smiling"),
            new MenuOption("adjust", R.string.panel_adjust, "slider.horizontal.3"),
            new MenuOption("enhance", R.string.panel_enhance, "wand.and.stars"),
            new MenuOption("output", R.string.panel_output, "square.and.arrow.up")
    );

    /** Immutable child menus keyed by parent panel. */
    public static final Map subPanels = sub();

    /**
     * Insertion order is kept, so a panel's options come back in the order listed. A "transform"
     * menu is defined here although topPanels has no transform entry; parentPanel and toOptionKey
     * still reach it through cropRotate.
     */
    private static Map sub() {
        Map m = new LinkedHashMap();
        m.put("layout", unmodifiableListOf(
                new MenuOption("layoutTemplate", R.string.sub_layout_template, "square.grid.2x2"),
                new MenuOption("layoutSpacing", R.string.sub_layout_spacing, "arrow.left.and.right"),
                new MenuOption("layoutLibrary", R.string.sub_layout_library, "square.grid.3x3")
        ));
        m.put("mask", unmodifiableListOf(
                new MenuOption("objectRemoval", R.string.sub_mask_object, "eraser.line.dashed"),
                new MenuOption("mosaicMask", R.string.sub_mask_mosaic, "square.grid.3x3.fill"),
                new MenuOption("blurMask", R.string.sub_mask_blur, "drop.halffull"),
                new MenuOption("brushMask", R.string.sub_mask_brush, "paintbrush")
        ));
        m.put("cutout", unmodifiableListOf(
                new MenuOption("personCutout", R.string.sub_cutout_person, "person.crop.rectangle"),
                new MenuOption("petProductCutout", R.string.sub_cutout_subject, "person.crop.rectangle")
        ));
        m.put("background", unmodifiableListOf(
                new MenuOption("transparentBackground", R.string.transparent_background, "square.dashed"),
                new MenuOption("backgroundColor", R.string.panel_background, "paintpalette"),
                new MenuOption("backgroundGradient", R.string.panel_background, "paintpalette"),
                new MenuOption("backgroundTexture", R.string.panel_background, "square.grid.3x3.fill"),
                new MenuOption("blurredBackground", R.string.sub_bg_blur, "drop"),
                new MenuOption("backgroundUpload", R.string.upload_photo, "photo.badge.plus")
        ));
        m.put("text", unmodifiableListOf(
                new MenuOption("textContent", R.string.filter_text, "text.cursor"),
                new MenuOption("textFont", R.string.sub_text_font, "textformat"),
                new MenuOption("textStyle", R.string.sub_text_style, "character")
        ));
        m.put("stickers", unmodifiableListOf(
                new MenuOption("textStickers", R.string.panel_stickers, "heart.fill")
        ));
        m.put("transform", unmodifiableListOf(
                new MenuOption("transformQuick", R.string.sub_transform_quick, "rotate.right"),
                new MenuOption("transformCrop", R.string.sub_transform_crop, "crop"),
                new MenuOption("transformStyle", R.string.sub_text_style, "square.on.square")
        ));
        m.put("adjust", unmodifiableListOf(
                new MenuOption("adjustFilter", R.string.sub_adjust_filter, "camera.filters"),
                new MenuOption("adjustBasic", R.string.sub_adjust_basic, "slider.horizontal.3")
        ));
        m.put("enhance", unmodifiableListOf(
                new MenuOption("enhanceEffects", R.string.sub_enhance_effects, "wand.and.stars"),
                new MenuOption("enhanceIntensity", R.string.sub_enhance_intensity, "dial.medium"),
                new MenuOption("enhancePerspective", R.string.sub_enhance_perspective, "viewfinder.rectangular")
        ));
        m.put("output", unmodifiableListOf(
                new MenuOption("outputPerspective", R.string.sub_output_perspective, "viewfinder.rectangular"),
                new MenuOption("outputSize", R.string.sub_output_size, "arrow.up.left.and.arrow.down.right"),
                new MenuOption("outputFormat", R.string.sub_output_format, "square.and.arrow.up")
        ));
        // The map and each inner list are read-only, so neither the map nor a child menu can
        // change after class initialization.
        return Collections.unmodifiableMap(m);
    }

    public static boolean hasSubPanel(String panel, String subPanel) {
        // A null sub-panel is never valid. The two layout checks accept keys that are not in the
        // layout menu, so collageBackgroundColor, collageBackgroundImage, longVertical and
        // longHorizontal all count as layout sub-panels.
        if (subPanel == null) return false;
        if ("layout".equals(panel) && containsAny(subPanel,
                "collageBackgroundColor", "collageBackgroundImage")) return true;
        if ("layout".equals(panel) && containsAny(subPanel, "longVertical", "longHorizontal")) return true;
        // Otherwise the key must appear in the panel's own menu; an unknown or null panel finds no
        // list, scans nothing and answers false. For example, ("layout", "layoutLibrary") is true
        // and ("mask", "layoutLibrary") is false.
        List options = (List) subPanels.get(panel);
        if (options == null) options = Collections.emptyList();
        for (Iterator i = options.iterator(); i.hasNext(); ) {
            if (subPanel.equals(((MenuOption) i.next()).key)) return true;
        }
        return false;
    }

    public static String normalizeLayoutKey(String subPanel) {
        // Both long-stitch directions share the spacing sub-panel; any other key, null included,
        // comes back unchanged.
        return containsAny(subPanel, "longVertical", "longHorizontal") ? "layoutSpacing" : subPanel;
    }

    /** First child option of the panel, or null when the panel has none. */
    public static String defaultSubPanel(String panel) {
        List options = (List) subPanels.get(panel);
        // A missing panel is treated like an empty menu, so the answer is null rather than an
        // exception; for "cutout" it is "personCutout".
        if (options == null) options = Collections.emptyList();
        return options.isEmpty() ? null : ((MenuOption) options.get(0)).key;
    }

    public static boolean isLayoutTemplate(String subPanel) {
        // Only the four template feature names match, exactly; an option key such as
        // "layoutTemplate" does not.
        return containsAny(subPanel, "smartGrid", "freeformCollage",
                "posterTemplates", "longStitch");
    }

    public static String toOptionKey(String feature) {
        // Checks run in order and the first hit wins; a name MaskTools reports as known is
        // returned as is, ahead of every later mapping. Several results, such as backgroundColors,
        // maskEffect and longVertical, are not option keys in subPanels; resolveFeature and
        // hasSubPanel recognize them by name.
        if ("backgroundType".equals(feature)) return "transparentBackground";
        if (MaskTools.isKnownType(feature)) return feature;
        if ("resize".equals(feature)) return "outputSize";
        if ("formatConversion".equals(feature)) return "outputFormat";
        if ("textDesign".equals(feature)) return "textContent";
        if ("stickersFrames".equals(feature)) return "textStickers";
        if (containsAny(feature, "smartGrid", "freeformCollage", "posterTemplates")) {
            return "layoutTemplate";
        }
        if ("longStitch".equals(feature)) return "longVertical";
        if ("backgroundColor".equals(feature)) return "backgroundColors";
        if ("blurredBackground".equals(feature)) return "backgroundParameters";
        if (containsAny(feature, "objectRemoval", "brushMask")) return "maskBrush";
        if (containsAny(feature, "mosaicMask", "blurMask")) return "maskEffect";
        if (containsAny(feature, "dehaze", "lowLight", "backlight", "hdr",
                "shadowCleanup")) return "enhanceIntensity";
        if ("perspective".equals(feature)) return "outputPerspective";
        if ("cropRotate".equals(feature)) return "transformQuick";
        if (containsAny(feature, "photoColor", "oneKeyBeauty", "skinSmoothing",
                "faceReshape", "facialRefine", "refinedMakeup", "skinToneAdjustment",
                "bodyReshape", "skinDetail")) return "adjustBasic";
        // Any other feature opens the first option of its panel: "personCutout" goes to panel
        // "cutout" and comes back as "personCutout", while an unlisted name falls to "adjust" and
        // gives "adjustFilter".
        return defaultSubPanel(parentPanel(feature));
    }

    public static String parentPanel(String feature) {
        // Every name not matched below, null included, falls into "adjust"; only "cropRotate"
        // gives "transform", so this method never returns null.
        if ("textDesign".equals(feature)) return "text";
        if ("stickersFrames".equals(feature)) return "stickers";
        if (containsAny(feature, "smartGrid", "freeformCollage", "posterTemplates", "longStitch")) return "layout";
        if (containsAny(feature, "personCutout", "petProductCutout")) return "cutout";
        if ("transparentBackground".equals(feature)) return "background";
        if (containsAny(feature, "backgroundColor", "backgroundGradient",
                "backgroundTexture", "blurredBackground")) return "background";
        if (containsAny(feature, "objectRemoval", "mosaicMask", "blurMask",
                "brushMask")) return "mask";
        if (containsAny(feature, "dehaze", "lowLight", "backlight", "hdr",
                "shadowCleanup")) return "enhance";
        if (containsAny(feature, "perspective", "resize", "formatConversion")) return "output";
        return "cropRotate".equals(feature) ? "transform" : "adjust";
    }

    public static String resolveFeature(String panel, String subPanel, String previousFeature) {
        // The panel must be one of the keys handled below, or the final line throws; a null panel
        // is rejected here instead.
        if (panel == null) throw new IllegalArgumentException("panel");
        // A sub-panel that MaskTools knows is checked first, so it overrides both the previous
        // feature and every panel default.
        if (MaskTools.isKnownType(subPanel)) return MaskTools.normalizeBackgroundType(subPanel);
        // Keeps the previous feature whenever it belongs to this panel, whatever the subPanel. For
        // example, ("output", "outputFormat", "resize") returns "resize". A null previous feature
        // belongs to no panel, although parentPanel maps it to "adjust".
        if (previousFeature != null && panel.equals(parentPanel(previousFeature))) return previousFeature;
        // From here each panel gets a default feature, with the sub-panel choosing between
        // alternatives; for example, ("layout", "layoutSpacing", null) gives "longStitch" and any
        // other layout sub-panel gives "smartGrid".
        if ("layout".equals(panel)) {
            return "layoutSpacing".equals(subPanel) ? "longStitch" : "smartGrid";
        }
        // The "layers" panel has no menu in subPanels but still resolves, to "textDesign".
        if ("layers".equals(panel)) return "textDesign";
        if ("cutout".equals(panel)) return "personCutout";
        if ("stickers".equals(panel)) return "stickersFrames";
        if ("mask".equals(panel)) {
            return "maskEffect".equals(subPanel) ? "mosaicMask" : "brushMask";
        }
        if ("background".equals(panel)) {
            // The cutout sub-panel yields a feature whose parentPanel is "cutout", so a later call
            // for the background panel will not keep it as the previous feature.
            if ("backgroundCutout".equals(subPanel)) return "personCutout";
            // Only "backgroundParameters" selects the blurred background; "backgroundColors" and
            // any other sub-panel give "backgroundColor".
            return "backgroundColors".equals(subPanel) ? "backgroundColor"
                    : "backgroundParameters".equals(subPanel) ? "blurredBackground"
                    : "backgroundColor";
        }
        if ("text".equals(panel)) {
            return "textStickers".equals(subPanel) ? "stickersFrames" : "textDesign";
        }
        if ("transform".equals(panel)) return "cropRotate";
        if ("adjust".equals(panel)) return "photoColor";
        if ("enhance".equals(panel)) return "dehaze";
        if ("output".equals(panel)) {
            // Unlike the other output sub-panels, "outputSize" has no test of its own: it and any
            // unknown output sub-panel give "resize".
            return "outputPerspective".equals(subPanel) ? "perspective"
                    : "outputFormat".equals(subPanel) ? "formatConversion" : "resize";
        }
        throw new IllegalArgumentException("Unknown Image Studio panel: " + panel);
    }

    public static List unmodifiableListOf(MenuOption... options) {
        // Arrays.asList only forbids resizing; the unmodifiable wrapper also blocks set, so
        // callers cannot change the list. The list stays backed by the varargs array.
        return Collections.unmodifiableList(Arrays.asList(options));
    }

    public static boolean containsAny(String value, String... options) {
        if (value != null) {
            // Matching is exact and case-sensitive; a null value matches nothing, but every option
            // must be non-null because equals is called on it.
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(value)) return true;
            }
        }
        return false;
    }
}
