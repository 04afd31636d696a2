/*
 * Builds, once during class initialization, a read-only registry of compact editor panels keyed by
 * identifier, each holding an ordered array of CompactParameter controls. The static block walks
 * MaskTools.MASK_TYPES and MaskTools.BACKGROUND_TYPES to create per-type panels, then adds a fixed
 * list of layout, layer, mask, background, text, transform, adjust, enhance and output panels, all
 * through addCompactPanel, which rejects a repeated identifier. The factory methods each fix a
 * control's type code and zero the numeric fields they do not use, while asAdvanced re-creates a
 * control with its flag set to 1. Callers read the result through panels or getCompactPanel.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.camera.ConstantLookups;

public abstract class PanelDefinitions {
    /**
     * Iteration follows insertion order: mask-type panels, then background-type panels, then the
     * fixed panels in the order they are added below.
     */
    public static final Map panels;

    static {
        LinkedHashMap map = new LinkedHashMap<>();
        // Mask types for which BrushEffects.isMaskKey is true get a single notice panel; every
        // other mask type gets the privacy-mask control list built in the else branch.
        for (String str2 : (List<String>) MaskTools.MASK_TYPES) {
            if (BrushEffects.isMaskKey(str2)) {
                addCompactPanel(map, new CompactPanel(str2, 108, new CompactParameter[]{noticeControl("ui.brush.v2", null)}));
            } else {
                // Worked example: objectRemoval gets shape, layer selection, region actions, line
                // width and stroke actions (5 controls, no mosaic scale); blurMask gets those plus
                // mosaic scale (6); any other type gets 5, with mosaic scale but no shape choice.
                List arrayList = new ArrayList();
                if ("objectRemoval".equals(str2) || "blurMask".equals(str2)) {
                    arrayList.add(choiceControl("privacyMask.shape", null, "rectangle", "brush"));
                }
                arrayList.add(selectionControl("workspace.selectedLayerID", null));
                arrayList.add(actionControl("privacyMask.regionActions", null, "addRegion", "deleteRegion"));
                // Slider arguments are minimum, maximum and starting value, so line width runs
                // from 0.01 to 0.2 and starts at 0.055; the trailing string
                // privacyMask.shape=brush is stored in the parameter's label field.
                arrayList.add(asAdvanced(sliderControl("privacyMask.lineWidth", 0.01d, 0.2d, 0.055d, "privacyMask.shape=brush")));
                if (!"objectRemoval".equals(str2)) {
                    arrayList.add(asAdvanced(sliderControl("privacyMask.mosaicScale", 0.005d, 0.25d, 0.025d, null)));
                }
                arrayList.add(asAdvanced(actionControl("privacyMask.strokeActions", "privacyMask.shape=brush", "undoStroke", "clearStrokes")));
                // Passing a zero-length array lets toArray allocate a correctly sized
                // CompactParameter array in list order.
                addCompactPanel(map, new CompactPanel(str2, 128, (CompactParameter[]) arrayList.toArray(new CompactParameter[0])));
            }
        }
        // Background types are matched by exact string; any type not named in these branches falls
        // to the last one and gets apply and restoreOriginal actions.
        for (String str3 : (List<String>) MaskTools.BACKGROUND_TYPES) {
            if ("backgroundColor".equals(str3)) {
                addCompactPanel(map, new CompactPanel(str3, 56, new CompactParameter[]{colorControl("collage.backgroundColor", null)}));
            } else if ("backgroundTexture".equals(str3)) {
                // "off" followed by every available texture
                List options = new ArrayList();
                options.add("off");
                options.addAll(CollageBackground.TEXTURE_IDS);
                // This list is built from TEXTURE_IDS, while the similar collageBackgroundImage
                // panel takes its options from getBackgroundOptions().
                CompactParameter[] compactParameterArr = new CompactParameter[]{actionControl("collage.backgroundImage", null, (String[]) options.toArray(new String[0])), sliderControl("collage.textureOpacity", 0.0d, 1.0d, 1.0d, null), colorControl("collage.textureColor", null), actionControl("collage.textureAuto", null, "auto")};
                addCompactPanel(map, new CompactPanel(str3, 124, compactParameterArr));
            } else if ("backgroundGradient".equals(str3)) {
                addCompactPanel(map, new CompactPanel(str3, 56, new CompactParameter[]{actionControl("background.gradientColors", null, "primary", "secondary"), sliderControl("background.gradientAngleDegrees", 0.0d, 360.0d, 90.0d, null)}));
            } else if ("blurredBackground".equals(str3)) {
                addCompactPanel(map, new CompactPanel(str3, 56, new CompactParameter[]{sliderControl("background.blurRadius", 0.0d, 80.0d, 24.0d, null), actionControl("background.actions", null, "restoreOriginal")}));
            } else if ("personCutout".equals(str3) || "petProductCutout".equals(str3)) {
                addCompactPanel(map, new CompactPanel(str3, 56, new CompactParameter[]{noticeControl("ui.cutoutEditor.open", null)}));
            } else if ("transparentBackground".equals(str3)) {
                addCompactPanel(map, new CompactPanel(str3, 0, new CompactParameter[]{noticeControl("ui.background.transparent", null)}));
            } else {
                addCompactPanel(map, new CompactPanel(str3, 60, new CompactParameter[]{actionControl("background.actions", null, "apply", "restoreOriginal")}));
            }
        }
        // These fixed panels use literal identifiers, so none may equal an entry of MASK_TYPES or
        // BACKGROUND_TYPES, or addCompactPanel throws and class initialization fails.
        addCompactPanel(map, new CompactPanel("layoutMode", 60, new CompactParameter[]{choiceControl("layout.mode", null, "smartGrid", "freeform", "poster", "longStitch")}));
        addCompactPanel(map, new CompactPanel("layoutTemplate", 76, new CompactParameter[]{selectionControl("layout.templateIdentifier", null)}));
        // Parameter identifiers may repeat across panels, as collage.backgroundColor does with the
        // backgroundColor background type above; only panel identifiers have to be unique.
        addCompactPanel(map, new CompactPanel("collageBackgroundColor", 60, new CompactParameter[]{colorControl("collage.backgroundColor", null)}));
        // getBackgroundOptions is called once, while the class initializes, and its array becomes
        // the action's option list.
        addCompactPanel(map, new CompactPanel("collageBackgroundImage", 124, new CompactParameter[]{actionControl("collage.backgroundImage", null, CollageBackground.getBackgroundOptions()), sliderControl("collage.textureOpacity", 0.0d, 1.0d, 1.0d, null), colorControl("collage.textureColor", null), actionControl("collage.textureAuto", null, "auto")}));
        addCompactPanel(map, new CompactPanel("layoutSpacing", 84, new CompactParameter[]{sliderControl("layout.outerMargin", 0.0d, 0.16d, 0.025d, null), sliderControl("layout.spacing", 0.0d, 0.09d, 0.012d, null), toggleControl("layout.showsPageNumbers", "layout.mode=longStitch")}));
        addCompactPanel(map, new CompactPanel("layoutLibrary", 56, new CompactParameter[]{noticeControl("ui.layoutLibrary.open", null)}));
        addCompactPanel(map, new CompactPanel("layerSelect", 76, new CompactParameter[]{selectionControl("workspace.selectedLayerID", null)}));
        addCompactPanel(map, new CompactPanel("layerArrange", 60, new CompactParameter[]{actionControl("layer.arrange", null, "duplicate", "swap", "moveTop", "moveBottom", "toggleLock", "delete")}));
        addCompactPanel(map, new CompactPanel("layerContent", 60, new CompactParameter[]{actionControl("layer.content", null, "addPhotos", "replaceSelected", "toggleCutout", "contentFill", "contentFit")}));
        addCompactPanel(map, new CompactPanel("layerManage", 56, new CompactParameter[]{noticeControl("ui.layerManage.open", null)}));
        addCompactPanel(map, new CompactPanel("maskEffect", 60, new CompactParameter[]{choiceControl("privacyMask.effect", null, "mosaic", "blur", "localInpaint")}));
        addCompactPanel(map, new CompactPanel("maskSelection", 60, new CompactParameter[]{choiceControl("privacyMask.shape", null, "rectangle", "brush")}));
        // The three controls carry the complementary strings privacyMask.shape=brush and
        // privacyMask.shape!=brush in their label fields.
        addCompactPanel(map, new CompactPanel("maskBrush", 84, new CompactParameter[]{sliderControl("privacyMask.lineWidth", 0.01d, 0.2d, 0.055d, "privacyMask.shape=brush"), actionControl("privacyMask.strokeActions", "privacyMask.shape=brush", "undoStroke", "clearStrokes"), noticeControl("ui.maskBrush.empty", "privacyMask.shape!=brush")}));
        addCompactPanel(map, new CompactPanel("maskRegions", 60, new CompactParameter[]{actionControl("privacyMask.regionActions", null, "addRegion", "undoStroke", "deleteRegion")}));
        addCompactPanel(map, new CompactPanel("backgroundColors", 60, new CompactParameter[]{colorControl("background.primaryColor", null), colorControl("background.secondaryColor", null)}));
        addCompactPanel(map, new CompactPanel("backgroundParameters", 84, new CompactParameter[]{sliderControl("background.brightness", -1.0d, 1.0d, 0.0d, null), sliderControl("background.blurRadius", 0.0d, 80.0d, 24.0d, "background.kind=blurredPhoto"), sliderControl("background.gradientAngleDegrees", 0.0d, 360.0d, 90.0d, "background.kind=gradient")}));
        addCompactPanel(map, new CompactPanel("backgroundCutout", 0, new CompactParameter[]{actionControl("layer.content", null, "toggleCutout")}));
        addCompactPanel(map, new CompactPanel("backgroundAssets", 56, new CompactParameter[]{noticeControl("ui.backgroundAssets.open", null)}));
        addCompactPanel(map, new CompactPanel("textAdd", 60, new CompactParameter[]{actionControl("text.add", null, "addText", "addSticker", "addShape", "applyFrame")}));
        // No factory exists for type code 7, so this control is built directly with the same
        // zeroed numeric fields, flag 0 and an empty options array.
        addCompactPanel(map, new CompactPanel("textContent", 56, new CompactParameter[]{new CompactParameter("textStyle.text", 7, 0.0d, 0.0d, 0.0d, "layer.textContentControl=text", 0, new String[0]), selectionControl("layer.contentIdentifier", "layer.textContentControl=graphic"), noticeControl("ui.textContent.empty", "layer.textContentControl=empty")}));
        addCompactPanel(map, new CompactPanel("textFont", 56, new CompactParameter[]{selectionControl("textStyle.fontName", "layer.textFontControl=text"), selectionControl("image.frameIdentifier", "layer.textFontControl=photo"), noticeControl("ui.textFont.empty", "layer.textFontControl=empty")}));
        // Only the stroke and shadow toggles are wrapped in asAdvanced; the other four controls
        // keep flag 0.
        addCompactPanel(map, new CompactPanel("textStyle", 0, new CompactParameter[]{choiceControl("textStyle.alignment", "layer.textStyleControl=text", "left", "center", "right"), colorControl("textStyle.color", "layer.textStyleControl=text"), asAdvanced(toggleControl("textStyle.strokeEnabled", "layer.textStyleControl=text")), asAdvanced(toggleControl("textStyle.shadowEnabled", "layer.textStyleControl=text")), colorControl("graphic.color", "layer.textStyleControl=graphic"), noticeControl("ui.textStyle.empty", "layer.textStyleControl=empty")}));
        addCompactPanel(map, new CompactPanel("textStickers", 56, new CompactParameter[]{noticeControl("ui.textStickers.open", null)}));
        addCompactPanel(map, new CompactPanel("textAssets", 56, new CompactParameter[]{noticeControl("ui.textAssets.open", null)}));
        addCompactPanel(map, new CompactPanel("transformQuick", 60, new CompactParameter[]{actionControl("layer.transformQuick", null, "rotate90", "flipHorizontal", "flipVertical", "alignHorizontal", "alignVertical", "reset")}));
        addCompactPanel(map, new CompactPanel("transformCrop", 84, new CompactParameter[]{sliderControl("layer.cropFocalPoint.x", 0.0d, 1.0d, 0.5d, "layer.cropControl=photoFill"), sliderControl("layer.cropFocalPoint.y", 0.0d, 1.0d, 0.5d, "layer.cropControl=photoFill"), noticeControl("ui.transformCrop.empty", "layer.cropControl=empty")}));
        addCompactPanel(map, new CompactPanel("transformStyle", 84, new CompactParameter[]{sliderControl("layer.rotationDegrees", -180.0d, 180.0d, 0.0d, null), sliderControl("layer.cornerRadius", 0.0d, 0.5d, 0.0d, null)}));
        addCompactPanel(map, new CompactPanel("adjustFilter", 88, new CompactParameter[]{choiceControl("adjust.scope", null, "global", "selectedLayer"), selectionControl("adjust.filterIdentifier", null), asAdvanced(sliderControl("adjust.filterIntensity", 0.0d, 1.0d, 0.65d, "adjust.filterIdentifier!=origin"))}));
        // Four choice names are each paired with one advanced slider whose string names that
        // choice; for example color.temperature ranges from 0 to 10000 and starts at 5000.
        addCompactPanel(map, new CompactPanel("adjustBasic", 104, new CompactParameter[]{choiceControl("adjust.activeParameter", null, "brightness", "contrast", "saturation", "temperature"), asAdvanced(sliderControl("color.brightness", -1.0d, 1.0d, 0.0d, "adjust.activeParameter=brightness")), asAdvanced(sliderControl("color.contrast", 0.0d, 4.0d, 1.0d, "adjust.activeParameter=contrast")), asAdvanced(sliderControl("color.saturation", 0.0d, 2.0d, 1.0d, "adjust.activeParameter=saturation")), asAdvanced(sliderControl("color.temperature", 0.0d, 10000.0d, 5000.0d, "adjust.activeParameter=temperature"))}));
        addCompactPanel(map, new CompactPanel("enhanceEffects", 76, new CompactParameter[]{selectionControl("enhancements.enabledKinds", null)}));
        addCompactPanel(map, new CompactPanel("enhanceIntensity", 84, new CompactParameter[]{sliderControl("enhancements.active.intensity", 0.0d, 1.0d, 0.5d, "enhancements.activeState=enabled"), noticeControl("ui.enhanceIntensity.empty", "enhancements.activeState=empty")}));
        addCompactPanel(map, new CompactPanel("enhancePerspective", 60, new CompactParameter[]{choiceControl("perspective.manual", "perspective.activeState=enabled", "automatic", "manual"), actionControl("perspective.actions", "perspective.manual=manual", "resetCorners"), noticeControl("ui.enhancePerspective.empty", "perspective.activeState=empty")}));
        // Each output panel gets one notice whose identifier is built from the panel name, so
        // outputSize yields ui.outputSize.open; outputPerspective alone gets 104 instead of 56.
        for (String str22 : new String[]{"outputPerspective", "outputSize", "outputFormat"}) {
            addCompactPanel(map, new CompactPanel(str22, "outputPerspective".equals(str22) ? 104 : 56, new CompactParameter[]{noticeControl("ui." + str22 + ".open", null)}));
        }
        // The builder map is local and never escapes, so wrapping it leaves the set of entries
        // fixed after initialization.
        panels = Collections.unmodifiableMap(map);
    }

    /**
     * Action control: type code 5, zeroed minimum, maximum and value, flag 0, and the varargs as
     * option names.
     */
    public static CompactParameter actionControl(String str, String str2, String... strArr) {
        return new CompactParameter(str, 5, 0.0d, 0.0d, 0.0d, str2, 0, strArr);
    }

    /**
     * put returns the previous mapping, so a non-null result means the identifier was already
     * registered; thrown inside the static initializer, the exception surfaces as
     * ExceptionInInitializerError.
     */
    public static void addCompactPanel(LinkedHashMap linkedHashMap, CompactPanel compactPanel) {
        String identifier = compactPanel.identifier;
        if (linkedHashMap.put(identifier, compactPanel) != null) {
            throw new IllegalArgumentException("Duplicate compact panel " + identifier);
        }
    }

    /**
     * Choice control: type code 1 with the given option names.
     */
    public static CompactParameter choiceControl(String str, String str2, String... strArr) {
        return new CompactParameter(str, 1, 0.0d, 0.0d, 0.0d, str2, 0, strArr);
    }

    /**
     * Selection control: type code 2 with no options.
     */
    public static CompactParameter selectionControl(String str, String str2) {
        return new CompactParameter(str, 2, 0.0d, 0.0d, 0.0d, str2, 0, new String[0]);
    }

    /**
     * Color control: type code 6 with no options.
     */
    public static CompactParameter colorControl(String str, String str2) {
        return new CompactParameter(str, 6, 0.0d, 0.0d, 0.0d, str2, 0, new String[0]);
    }

    /**
     * Notice control: type code 8 with no options.
     */
    public static CompactParameter noticeControl(String str, String str2) {
        return new CompactParameter(str, 8, 0.0d, 0.0d, 0.0d, str2, 0, new String[0]);
    }

    // Copies the parameter with the advanced flag set.
    public static CompactParameter asAdvanced(CompactParameter compactParameter) {
        // Every other field passes through unchanged; options is turned back into a String array
        // because the constructor takes an array.
        String[] options = (String[]) compactParameter.options.toArray(new String[0]);
        return new CompactParameter(compactParameter.identifier, compactParameter.type, compactParameter.minimum, compactParameter.maximum, compactParameter.value, compactParameter.label, 1, options);
    }

    public static CompactPanel getCompactPanel(String str) {
        // A null identifier returns null without a lookup, and an unknown identifier also yields
        // null.
        return str == null ? null : (CompactPanel) panels.get(str);
    }

    /**
     * Type code 3; this is the only factory that sets minimum, maximum and starting value.
     */
    public static CompactParameter sliderControl(String str, double d, double d2, double d3, String str2) {
        return new CompactParameter(str, 3, d, d2, d3, str2, 0, new String[0]);
    }

    /**
     * Toggle control: type code 4 with no options.
     */
    public static CompactParameter toggleControl(String str, String str2) {
        return new CompactParameter(str, 4, 0.0d, 0.0d, 0.0d, str2, 0, new String[0]);
    }
}
