/*
 * Builds the fixed navigation tables of the image studio once, at class load: one list of
 * categories for each of the two workspaces, and a map of quick actions keyed by name. Each quick
 * action is an EditorRoute naming a workspace, a primary panel, an optional secondary panel, an
 * initial state map, focused parameters and a nav height. Helper methods check identifiers, pairs
 * and duplicates as each route is built. After registration the initializer checks the route count
 * and validates every route against the category lists, so any bad entry fails class
 * initialization rather than surfacing at navigation time. The results are exposed only as
 * unmodifiable views.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import app.camera.ConstantLookups;

/**
 * Holds only static tables and helpers and is never instantiated.
 */
public abstract class RouteRegistry {
    /**
     * Categories of workspace 1, searched by isValidRoute for primary routes.
     */
    public static final List primaryCategories;
    /**
     * Categories of workspace 2; "adjust" appears here and in the primary list, and the route's
     * workspace decides which list matches.
     */
    public static final List secondaryCategories;
    /**
     * Quick action name to EditorRoute, kept in registration order.
     */
    public static final Map quickActions;

    static {
        // createCategory keeps the item list and the panel ids apart: "adjust" lists color
        // parameters as items but "parameters" as its panel. The sticker entry is built directly
        // because its two lists differ only in their first entry.
        primaryCategories = Collections.unmodifiableList(java.util.Arrays.asList(createCategory("geometry", java.util.Arrays.asList("geometryAspect", "geometryTransform", "geometryCorrection"), "geometryAspect", "geometryTransform", "geometryCorrection"), createCategory("oneKey", java.util.Arrays.asList("off", "natural", "cute", "goddess", "fair", "sweet", "texture", "hard", "maleNatural", "maleClean", "maleDefined", "maleOutdoor", "maleCamera"), "presets"), createCategory("skin", java.util.Arrays.asList("skin.whiten", "skin.newWhiten", "skin.ruddy", "skin.smooth", "skin.quality", "skin.sharpen", "skin.eyeBrighten", "skin.nasolabial", "skin.darkCircle", "skin.teeth", "skin.fleckFlaw"), "parameters"), createCategory("shape", java.util.Arrays.asList("shape.eyeStrength", "shape.smallHead", "shape.narrow", "shape.vFace", "shape.thinning", "shape.noseWing", "shape.smile", "shape.eyeHeight", "shape.eyeY", "shape.eyeSpace", "shape.canthus", "shape.eyeRotate", "shape.forehead", "shape.chin", "shape.noseSize", "shape.noseHeight", "shape.noseY", "shape.longNose", "shape.noseTip", "shape.noseBridge", "shape.browThickness", "shape.browLength", "shape.browLift", "shape.browDistance", "shape.browTilt", "shape.mouth", "shape.philtrum", "shape.lipFullness", "shape.mouthWidth"), "parameters"), createCategory("filter", java.util.Arrays.asList("origin", "chengshi", "chulian", "chuxin", "fennen", "hupo", "lengku", "meiwei", "naicha", "pailide", "qingxin", "rixi", "riza", "weimei"), "presets", "parameters"), createCategory("makeup", java.util.Arrays.asList("off", "natural", "rose", "coral", "berry", "nude", "peach", "plum", "mocha", "sunset", "coolSmoke", "classicRed", "champagne", "teaRose", "apricot", "wine", "cocoaGlow", "moonlight", "copper", "cherryGloss", "softTaupe", "fineAdjustments"), "presets", "fineAdjustments"), createCategory("skinTone", java.util.Arrays.asList("off", "natural", "fair", "pinkWhite", "ivory", "neutralBeige", "wheat", "honey", "olive", "bronze", "cocoa"), "presets", "parameters"), new ActionItems("sticker", java.util.Arrays.asList("off", "stickerPosition", "stickerLibrary"), java.util.Arrays.asList("stickerMaterial", "stickerPosition", "stickerLibrary")), createCategory("body", java.util.Arrays.asList("body.0", "body.1", "body.2", "body.3", "body.4", "body.5", "body.6", "body.7", "body.8", "body.9", "body.10", "body.11", "body.12", "body.13", "body.14", "body.15", "body.16", "body.17", "body.18", "body.19", "body.20"), "parameters"), createCategory("skinDetail", java.util.Arrays.asList("skinDetail.texture", "skinDetail.clarity", "skinDetail.highlight", "skinDetail.waterGlow", "skinDetail.matte"), "parameters"), createCategory("adjust", java.util.Arrays.asList("color.brightness", "color.contrast", "color.exposure", "color.highlights", "color.shadows", "color.saturation", "color.temperature", "color.hue"), "parameters"), createCategory("curves", java.util.Arrays.asList("curveChannels", "curveActions"), "curveChannels", "curveActions"), createCategory("hsl", java.util.Arrays.asList("hslChannels", "parameters"), "hslChannels", "parameters")));
        // Each simple category uses one list both as its items and as its panel ids.
        secondaryCategories = Collections.unmodifiableList(java.util.Arrays.asList(createSimpleCategory("layout", "layoutMode", "layoutTemplate", "layoutSpacing", "layoutLibrary"), createSimpleCategory("layers", "layerSelect", "layerArrange", "layerContent", "layerManage"), createSimpleCategory("cutout", "personCutout", "petProductCutout"), createSimpleCategory("mask", "maskEffect", "maskSelection", "maskBrush", "maskRegions"), createSimpleCategory("background", "transparentBackground", "backgroundColors", "backgroundParameters", "backgroundAssets"), createSimpleCategory("text", "textAdd", "textContent", "textFont", "textStyle"), createSimpleCategory("transform", "transformQuick", "transformCrop", "transformStyle"), createSimpleCategory("adjust", "adjustFilter", "adjustBasic"), createSimpleCategory("enhance", "enhanceEffects", "enhanceIntensity", "enhancePerspective"), createSimpleCategory("output", "outputPerspective", "outputSize", "outputFormat")));
        // LinkedHashMap keeps routes in the order registered below.
        final LinkedHashMap map = new LinkedHashMap();
        // The last argument is the nav height; an empty focus list means no parameter is
        // preselected.
        register(map, createPrimaryRoute("cropRotate", "geometry", "geometryAspect", buildInitialState("aspect", "original"), validateIdentifiers("route.focusedParameters", new String[0]), 64));
        register(map, createPrimaryRoute("photoColor", "adjust", "parameters", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"color.brightness"}), 104));
        register(map, createSecondaryRoute("textDesign", "text", "textContent", buildInitialState("selectedLayerKind", "text"), validateIdentifiers("route.focusedParameters", new String[0]), 60));
        register(map, createSecondaryRoute("stickersFrames", "text", "textAdd", buildInitialState("addKind", "sticker"), validateIdentifiers("route.focusedParameters", new String[0]), 60));
        register(map, createPrimaryRoute("oneKeyBeauty", "oneKey", "presets", buildInitialState("selectionKind", "portraitBeautyPreset"), validateIdentifiers("route.focusedParameters", new String[0]), 112));
        register(map, createPrimaryRoute("skinSmoothing", "skin", "parameters", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"skin.smooth"}), 104));
        register(map, createPrimaryRoute("faceReshape", "shape", "parameters", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"shape.thinning"}), 104));
        register(map, createPrimaryRoute("facialRefine", "shape", "parameters", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"shape.eyeStrength"}), 104));
        register(map, createPrimaryRoute("refinedMakeup", "makeup", "presets", buildInitialState("selectionKind", "portraitMakeupPreset"), validateIdentifiers("route.focusedParameters", new String[]{"makeup.intensity"}), 80));
        register(map, createPrimaryRoute("skinToneAdjustment", "skinTone", "presets", buildInitialState("selectionKind", "portraitSkinTonePreset"), validateIdentifiers("route.focusedParameters", new String[]{"skinTone.intensity"}), 80));
        register(map, createPrimaryRoute("bodyReshape", "body", "parameters", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"body.0"}), 104));
        register(map, createPrimaryRoute("skinDetail", "skinDetail", "parameters", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"skinDetail.texture"}), 104));
        register(map, createSecondaryRoute("smartGrid", "layout", "layoutTemplate", buildInitialState("mode", "smartGrid"), validateIdentifiers("route.focusedParameters", new String[]{"templateIdentifier"}), 76));
        register(map, createSecondaryRoute("freeformCollage", "layout", "layoutTemplate", buildInitialState("mode", "freeform"), validateIdentifiers("route.focusedParameters", new String[]{"templateIdentifier"}), 76));
        register(map, createSecondaryRoute("posterTemplates", "layout", "layoutTemplate", buildInitialState("mode", "poster"), validateIdentifiers("route.focusedParameters", new String[]{"templateIdentifier"}), 76));
        register(map, createSecondaryRoute("longStitch", "layout", "layoutSpacing", buildInitialState("mode", "longStitch"), validateIdentifiers("route.focusedParameters", new String[]{"outerMargin", "spacing", "showPageNumbers"}), 84));
        register(map, createSecondaryRoute("personCutout", "cutout", "personCutout", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[0]), 76));
        register(map, createSecondaryRoute("petProductCutout", "cutout", "petProductCutout", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[0]), 76));
        register(map, createSecondaryRoute("transparentBackground", "background", "transparentBackground", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[0]), 76));
        register(map, createSecondaryRoute("backgroundColor", "background", "backgroundColors", buildInitialState("backgroundKind", "solid"), validateIdentifiers("route.focusedParameters", new String[]{"primaryColor", "secondaryColor"}), 60));
        // State values are strings, so the blur radius is stored as "24" rather than a number.
        register(map, createSecondaryRoute("blurredBackground", "background", "backgroundParameters", buildInitialState("backgroundKind", "blurredPhoto", "blurRadius", "24"), validateIdentifiers("route.focusedParameters", new String[]{"brightness", "blurRadius"}), 84));
        register(map, createSecondaryRoute("objectRemoval", "mask", "maskBrush", buildInitialState("effect", "localInpaint", "shape", "brush"), validateIdentifiers("route.focusedParameters", new String[]{"lineWidth"}), 84));
        register(map, createSecondaryRoute("mosaicMask", "mask", "maskEffect", buildInitialState("effect", "mosaic"), validateIdentifiers("route.focusedParameters", new String[0]), 60));
        register(map, createSecondaryRoute("blurMask", "mask", "maskEffect", buildInitialState("effect", "blur"), validateIdentifiers("route.focusedParameters", new String[0]), 60));
        register(map, createSecondaryRoute("brushMask", "mask", "maskBrush", buildInitialState("effect", "mosaic", "shape", "brush"), validateIdentifiers("route.focusedParameters", new String[]{"lineWidth"}), 84));
        // Each of these enhance actions shares the enhanceIntensity panel with a 0.5 starting
        // intensity.
        register(map, simpleRoute("dehaze"));
        register(map, simpleRoute("lowLight"));
        register(map, simpleRoute("backlight"));
        register(map, simpleRoute("hdr"));
        register(map, createSecondaryRoute("perspective", "output", "outputPerspective", buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"horizontalCorrection"}), 128));
        register(map, simpleRoute("shadowCleanup"));
        // Resize and format conversion name no secondary panel and open a sheet. isValidRoute
        // accepts a null secondary for the "output" category only when opensSheet is true.
        register(map, new EditorRoute("resize", 2, "output", null, buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"output.dimensions"}), 0, true));
        register(map, new EditorRoute("formatConversion", 2, "output", null, buildInitialState(new String[0]), validateIdentifiers("route.focusedParameters", new String[]{"output.format"}), 0, true));
        // register throws on duplicates, so the map size equals the number of register calls;
        // adding or removing a route requires changing 33 here.
        if (map.size() != 33) {
            throw new AssertionError("Image Studio must expose 33 routes");
        }
        // A route whose primary or secondary panel is not in its workspace's category list aborts
        // class initialization here.
        final Iterator iterator = map.values().iterator();
        while (iterator.hasNext()) {
            final EditorRoute route = (EditorRoute) iterator.next();
            if (!isValidRoute(route)) {
                throw new AssertionError("Invalid editor navigation route: " + route.quickAction);
            }
        }
        // Callers get a read-only view; the backing map is not reachable from outside.
        quickActions = Collections.unmodifiableMap((Map<?, ?>)map);
    }

    /**
     * put returns the earlier value for the same key, so a non-null result means the name was
     * already registered.
     */
    public static void register(LinkedHashMap map, EditorRoute route) {
        String quickActionId = route.quickAction;
        if (map.put(quickActionId, route) != null) {
            throw new IllegalArgumentException("Duplicate quick action: " + quickActionId);
        }
    }

    /**
     * For "hdr" this yields workspace 2, enhance/enhanceIntensity, state {selection=hdr,
     * intensity=0.5}, focus [intensity] and nav height 84.
     */
    public static EditorRoute simpleRoute(String quickAction) {
        return createSecondaryRoute(quickAction, "enhance", "enhanceIntensity", buildInitialState("selection", quickAction, "intensity", "0.5"), validateIdentifiers("route.focusedParameters", new String[]{"intensity"}), 84);
    }

    /**
     * Primary routes are workspace 1 and never open a sheet.
     */
    public static EditorRoute createPrimaryRoute(String key, String primaryCategory, String secondaryCategory, LinkedHashMap linkedHashMap, List list, int navHeight) {
        return new EditorRoute(key, 1, primaryCategory, secondaryCategory, linkedHashMap, list, navHeight, false);
    }

    /**
     * Returns an unmodifiable list in input order. A null array gives an empty list, each entry
     * must pass requireIdentifier, and a repeat such as {"a","b","a"} throws on the third entry.
     */
    public static List validateIdentifiers(String location, String[] arr) {
        ArrayList localList = new ArrayList();
        LinkedHashSet localSet = new LinkedHashSet();
        if (arr != null) {
            for (String itemName : arr) {
                requireIdentifier(itemName, location);
                if (localSet.add(itemName)) {
                    localList.add(itemName);
                } else {
                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Duplicate identifier at ", location));
                }
            }
        }
        return Collections.unmodifiableList(localList);
    }

    /**
     * Finds the first category in the workspace's list whose identifier equals the route's primary
     * panel, and checks the secondary panel against that category's route panel ids. Workspace 0
     * throws rather than returning false. An unknown primary panel gives false.
     */
    public static boolean isValidRoute(EditorRoute route) {
        if (route == null) {
            return false;
        }
        if (route.workspace == 0) {
            throw new NullPointerException("workspace");
        }
        for (Object entry : (route.workspace == 1 ? primaryCategories : secondaryCategories)) {
            ActionItems item = (ActionItems) entry;
            if (item.identifier.equals(route.primary)) {
                // With no secondary panel, a route passes only if the category lists no secondary
                // items, or if it is the output category opening a sheet.
                if (route.secondary == null) {
                    return item.secondaryItems.isEmpty() || ("output".equals(route.primary) && route.opensSheet);
                }
                return item.routeSecondaryItems.contains(route.secondary);
            }
        }
        return false;
    }

    /**
     * The varargs become the route panel ids kept beside the item list.
     */
    public static ActionItems createCategory(String identifier, List items, String... secondaryIds) {
        return new ActionItems(identifier, items, java.util.Arrays.asList(secondaryIds));
    }

    public static ActionItems createSimpleCategory(String identifier, String... items) {
        List<String> list = java.util.Arrays.asList(items);
        return new ActionItems(identifier, list, list);
    }

    /**
     * Rejects null, blank, and leading or trailing whitespace; " a" fails while "a b" passes.
     */
    public static void requireIdentifier(String value, String location) {
        if (value == null) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Invalid identifier at ", location));
        }
        if ((value.trim().isEmpty()) || (!value.equals(value.trim()))) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Invalid identifier at ", location));
        }
    }

    /**
     * Reads arguments as key/value pairs: ("effect","mosaic","shape","brush") gives
     * {effect=mosaic, shape=brush}. No arguments give an empty map, and an odd count throws before
     * any pair is read.
     */
    public static LinkedHashMap buildInitialState(String... args) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Initial state must contain key/value pairs");
        }
        LinkedHashMap result = new LinkedHashMap();
        int i = 0;
        while (i < args.length) {
            String key = args[i];
            requireIdentifier(key, "route.initialState.key");
            String value = args[i + 1];
            requireIdentifier(value, "route.initialState.value");
            // A repeated key throws instead of letting the later value overwrite the earlier one.
            if (result.put(key, value) != null) {
                throw new IllegalArgumentException("Duplicate initial-state key: ".concat(key));
            }
            i += 2;
        }
        return result;
    }

    /**
     * Secondary routes are workspace 2 and never open a sheet.
     */
    public static EditorRoute createSecondaryRoute(String quickAction, String primaryPanel, String secondaryPanel, LinkedHashMap initialState, List focusedParams, int navHeight) {
        return new EditorRoute(quickAction, 2, primaryPanel, secondaryPanel, initialState, focusedParams, navHeight, false);
    }
}
