/*
 * Loads, checks, edits and saves a studio project held as a parsed JSON tree. fromJson parses the
 * text, runs validateBasePhotoRecipes, then validateProject, then a reader-version check, and only
 * then wraps the tree. toJson runs the same validations on the live tree before serialising it.
 * The instance methods change that single root tree in place. Recipe edits pass through
 * applyRecipe, and undo history is a recipes array plus a cursor under "history". Adding a source
 * asset rebuilds the batch export list, and the static sets filled at class load are the
 * allow-lists that the validators check kinds, tools and quick actions against.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import json.JsonObjects;

/**
 * Validated authoritative model for a multi-resource image-studio project.
 */
public final class StudioProject {
    /**
     * The whole project tree. Every instance method reads and writes through it, so edits happen
     * in place and the full project is checked again only when toJson runs.
     */
    public final I1.t_2 root;
    /**
     * Holds the starting recipe of the undo history and is set once in the constructor. undo falls
     * back to it when the cursor moves to -1, and no other method here reassigns it.
     */
    public I1.t_2 currentRecipe;

    /**
     * Tool names that validateProject accepts for launchRoute.targetTool; it is filled in the
     * static block.
     */
    public static final HashSet supportedTools;

    /**
     * Names that validateProject accepts for the optional launchRoute.quickAction.
     */
    public static final HashSet quickActions;

    /**
     * Layer kind values that validateRecipe accepts; any other kind fails with "unsupported
     * layer".
     */
    public static final HashSet layerKinds;

    /**
     * Enhancement kind values that validateRecipe accepts; any other kind fails with "unknown
     * enhancement".
     */
    public static final HashSet enhancementKinds;

    /**
     * Expects a tree that already has history and recipe entries, which fromJson guarantees by
     * validating before it calls this constructor.
     */
    public StudioProject(I1.t_2 project) {
        root = project;
        I1.t_2 history = project.s("history");
        // initialRecipe is optional. A project saved without one uses its live recipe as the undo
        // baseline.
        I1.t_2 initial = JsonHelper.optionalObject(history, "initialRecipe", "studio.history");
        I1.t_2 recipe = initial == null ? project.s("recipe") : initial;
        currentRecipe = recipe.a();
        // Storing the baseline under history.initialRecipe means the next toJson writes it out,
        // and validateProject then checks it like any history recipe.
        if (initial == null) {
            history.l(currentRecipe.a(), "initialRecipe");
        }
    }

    /**
     * Adds to output every asset id that a recipe refers to: each layer's assetID and
     * cutoutMaskAssetID, plus the background assetID. Missing optional ids are skipped. Because
     * output is a set, an id used by several layers appears once. Nothing here checks that the ids
     * exist among sourceAssets.
     */
    public static void collectAssetIds(I1.t_2 value, HashSet output) {
        {
            I1.p_2 layers = value.r("layers");
            ArrayList elements = layers.a;
            int index = 0;
            int size = elements.size();
            while (index < size) {
                Object element = elements.get(index);
                ++index;
                // Each layers element is treated as an object without a type check, so this
                // expects a recipe that validateRecipe has already accepted.
                I1.t_2 layer = ((I1.q_2) element).h();
                String asset = JsonHelper.optionalString(layer, "assetID", "studio.layer");
                if (asset != null) output.add(asset);
                String mask = JsonHelper.optionalString(layer, "cutoutMaskAssetID", "studio.layer");
                if (mask != null) output.add(mask);
            }
        }
        String background = JsonHelper.optionalString(value.s("background"), "assetID", "studio.background");
        if (background != null) output.add(background);
    }

    /**
     * Walks the value recursively and returns true as soon as one of three patterns turns up. The
     * first is an object with privacyMaskEffect and a frame whose width or height is under 0.04.
     * The second is a non-empty privacyMaskOperations list, and the third is a numeric
     * privacyMaskLineWidth outside 0.005 to 0.25. fromJson and toJson use the answer to decide on
     * reader version 2.
     */
    public static boolean hasPrivacyMask(I1.q_2 value) {
        // A null value, or one of type I1.s_2, adds nothing to the search.
        if (value == null || value instanceof I1.s_2) return false;
        if (value instanceof I1.t_2) {
            I1.t_2 object = value.h();
            if (object.a.containsKey("privacyMaskEffect") && object.a.containsKey("frame")) {
                I1.q_2 frame = object.q("frame");
                if (frame instanceof I1.t_2) {
                    I1.t_2 maskFrame = object.s("frame");
                    // Example: a frame of width 0.03 and height 0.5 gives true because 0.03 <
                    // 0.04. Width 0.04 with height 0.04 does not, because both comparisons are
                    // strict.
                    if (maskFrame.a.containsKey("width") && maskFrame.a.containsKey("height") && (maskFrame.q("width").d() < 0.04 || maskFrame.q("height").d() < 0.04)) return true;
                }
            }
        }
        // In the I1.p_2 case, each element of the list reached through g().a is searched in order,
        // and the search stops at the first true.
        if (value instanceof I1.p_2) {
            {
                ArrayList elements = value.g().a;
                int index = 0;
                int size = elements.size();
                while (index < size) {
                    Object element = elements.get(index);
                    ++index;
                    I1.q_2 child = (I1.q_2) element;
                    if (hasPrivacyMask(child)) return true;
                }
            }
        } else if (value instanceof I1.t_2) {
            // Every entry of the object is visited. The two key checks run before the recursion,
            // so a matching key returns without descending into its value.
            for (Object item : value.h().a.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                Object key = entry.getKey();
                if ("privacyMaskOperations".equals(key)) {
                    I1.q_2 operations = (I1.q_2) entry.getValue();
                    // An empty privacyMaskOperations list does not count; at least one element is
                    // needed.
                    if ((operations instanceof I1.p_2) && ((I1.q_2) entry.getValue()).g().a.size() > 0) return true;
                }
                if ("privacyMaskLineWidth".equals(key)) {
                    I1.q_2 lineWidth = (I1.q_2) entry.getValue();
                    if (lineWidth instanceof I1.v_2) {
                        double width = ((I1.q_2) entry.getValue()).d();
                        // Example: 0.004 and 0.3 both return true, while 0.005, 0.1 and 0.25 fall
                        // inside the accepted band and the walk goes on.
                        if (width < 0.005 || width > 0.25) return true;
                    }
                }
                // The recursion covers every entry value, including frame and the keys checked
                // above, so a match nested at any depth is found.
                I1.q_2 child = (I1.q_2) entry.getValue();
                if (hasPrivacyMask(child)) return true;
            }
        }
        return false;
    }

    /**
     * Runs validateBasePhotoRecipe over the live recipe, every history recipe and the optional
     * initialRecipe. Errors carry paths such as studio.history.recipes[2]. fromJson and toJson
     * call it before validateProject.
     */
    public static void validateBasePhotoRecipes(I1.t_2 project) {
        I1.t_2 recipe = JsonHelper.requireObject(project, "recipe", "studio");
        validateBasePhotoRecipe(recipe, "studio.recipe");
        I1.t_2 history = JsonHelper.requireObject(project, "history", "studio");
        I1.p_2 recipes = JsonHelper.requireArray(history, "recipes", "studio.history");
        for (int index = 0; index < recipes.a.size(); ++index) {
            I1.q_2 entry = recipes.p(index);
            // A non-object history entry fails with a type error that names its index before any
            // nested check runs.
            if (!(entry instanceof I1.t_2)) throw JsonHelper.typeError("studio.history.recipes[" + index + "]", "object");
            I1.q_2 entry2 = recipes.p(index);
            validateBasePhotoRecipe(entry2.h(), "studio.history.recipes[" + index + "]");
        }
        I1.t_2 initial = JsonHelper.optionalObject(history, "initialRecipe", "studio.history");
        if (initial != null) validateBasePhotoRecipe(initial, "studio.history.initialRecipe");
    }

    /**
     * Only recipes that carry a basePhotoRecipe are touched. That nested object goes to
     * EditProject.upgradeRecipe with its own path and the flag false.
     */
    public static void validateBasePhotoRecipe(I1.t_2 recipe, String path) {
        I1.t_2 base = JsonHelper.optionalObject(recipe, "basePhotoRecipe", path);
        if (base != null) EditProject.upgradeRecipe(base, path + ".basePhotoRecipe", false);
    }

    /**
     * The order matters. The base-photo pass runs first, then full project validation, and the
     * version gate last, so a malformed project reports its schema error rather than the version
     * error. The constructor runs at the very end and may add history.initialRecipe.
     */
    public static StudioProject fromJson(String json) {
        I1.t_2 project = JsonHelper.parseObject(json, "studio").a();
        validateBasePhotoRecipes(project);
        validateProject(project);
        // Example: if hasPrivacyMask finds a line width of 0.3 and minimumReaderVersion is 1,
        // loading fails; with 2 it passes. minimumReaderVersion is read only when the first test
        // is true.
        if (hasPrivacyMask(project) && project.q("minimumReaderVersion").f() < 2) throw new IllegalArgumentException("Brush strokes require reader version 2");
        return new StudioProject(project);
    }

    /**
     * Each of red, green, blue and alpha must be present, numeric and within 0 to 1. The first
     * failing channel stops the check, with a path such as background.primaryColor.alpha.
     */
    public static void validateColor(I1.t_2 value, String path) {
        for (String channel : Arrays.asList(new String[]{"red", "green", "blue", "alpha"})) {
            double number = JsonHelper.requireNumber(value, channel, path);
            JsonHelper.requireRange(number, 0.0, 1.0, DrawableFactory.ShapeFactory.join(path, ".", channel));
        }
    }

    /**
     * Size is bounded to 1e-6 through 8 canvas units. The origin may go negative only by the
     * amount the frame is wider or taller than 1. Example: width 1.5 lets x range from -0.5 to 1,
     * while width 0.4 gives min(0, 0.6) = 0, so x must lie between 0 and 1.
     */
    public static void validateFrame(I1.t_2 frame, String path) {
        double width = JsonHelper.requireNumber(frame, "width", path);
        JsonHelper.requireRange(width, 1.0E-6, 8.0, DrawableFactory.ShapeFactory.child(path, ".width"));
        double height = JsonHelper.requireNumber(frame, "height", path);
        JsonHelper.requireRange(height, 1.0E-6, 8.0, DrawableFactory.ShapeFactory.child(path, ".height"));
        double number = JsonHelper.requireNumber(frame, "x", path);
        // Width is read first because the lower bound for x depends on it; height and y follow the
        // same rule.
        JsonHelper.requireRange(number, Math.min(0.0, 1.0 - width), 1.0, DrawableFactory.ShapeFactory.child(path, ".x"));
        double number2 = JsonHelper.requireNumber(frame, "y", path);
        JsonHelper.requireRange(number2, Math.min(0.0, 1.0 - height), 1.0, DrawableFactory.ShapeFactory.child(path, ".y"));
    }

    /**
     * Requires every element to be an object that passes JsonHelper.requirePoint, and reports the
     * first bad index as path[i]. An empty list passes, and no count limit applies here; callers
     * add their own caps.
     */
    public static void validatePathPoints(I1.p_2 points, String path) {
        {
            int index = 0;
            int length = points.a.size();
            while (index < length) {
                int i = index;
                index = i + 1;
                {
                    I1.q_2 item = points.p(i);
                    if (!(item instanceof I1.t_2)) throw JsonHelper.typeError(path + "[" + i + "]", "point");
                    I1.q_2 item2 = points.p(i);
                    JsonHelper.requirePoint(item2.h(), path + "[" + i + "]");
                }
            }
        }
    }

    /**
     * Checks one recipe from top to bottom: versions, canvas, background, optional layout, layers,
     * enhancements, global filter intensity and output. It throws at the first problem, so later
     * sections go unchecked once an earlier one fails. validateProject runs it on the live recipe,
     * each history recipe and initialRecipe, and applyRecipe runs it on a candidate.
     */
    public static void validateRecipe(I1.t_2 recipe, String path) {
        // schemaVersion must be at least 1, while pipelineVersion may be at most 1, so a recipe
        // with pipelineVersion 2 is rejected.
        JsonHelper.requireMinimum(JsonHelper.requireInt(recipe, "schemaVersion", path), 1, path + ".schemaVersion");
        JsonHelper.requireAtMost(JsonHelper.requireInt(recipe, "pipelineVersion", path), 1, path + ".pipelineVersion");
        I1.t_2 basePhotoRecipe = JsonHelper.optionalObject(recipe, "basePhotoRecipe", path);
        // The nested photo recipe is handed to EditProject.validateRecipe under the path suffix
        // .basePhotoRecipe.
        if (basePhotoRecipe != null) EditProject.validateRecipe(basePhotoRecipe, path + ".basePhotoRecipe");
        I1.t_2 canvas = JsonHelper.requireObject(recipe, "canvas", path);
        String canvasPath = DrawableFactory.ShapeFactory.child(path, ".canvas");
        String preset = JsonHelper.requireString(canvas, "preset", canvasPath);
        JsonHelper.requireOneOf(preset, DrawableFactory.ShapeFactory.child(canvasPath, ".preset"), "original", "square", "fourFive", "threeFour", "twoThree", "nineSixteen", "sixteenNine", "a4", "wallpaper", "custom");
        int pixelWidth = JsonHelper.requireInt(canvas, "pixelWidth", canvasPath);
        // Canvas pixel width and height must each lie between 64 and 16384.
        JsonHelper.requireIntRange(pixelWidth, 64, 16384, canvasPath + ".pixelWidth");
        int pixelHeight = JsonHelper.requireInt(canvas, "pixelHeight", canvasPath);
        JsonHelper.requireIntRange(pixelHeight, 64, 16384, canvasPath + ".pixelHeight");
        I1.t_2 background = JsonHelper.requireObject(recipe, "background", path);
        String backgroundPath = DrawableFactory.ShapeFactory.child(path, ".background");
        // When compositionVersion is present and is not the I1.s_2 value, the version must be at
        // least 1 and kind is limited to transparent, solid, gradient or photo. The broader kind
        // check below still runs, so texture and blurredPhoto pass only when there is no
        // compositionVersion.
        if (background.a.containsKey("compositionVersion")) {
            I1.q_2 compositionVersion = background.q("compositionVersion");
            if (!(compositionVersion instanceof I1.s_2)) {
                int compositionVersion2 = JsonHelper.requireInt(background, "compositionVersion", backgroundPath);
                JsonHelper.requireMinimum(compositionVersion2, 1, backgroundPath + ".compositionVersion");
                String compositionKind = JsonHelper.requireString(background, "kind", backgroundPath);
                JsonHelper.requireOneOf(compositionKind, DrawableFactory.ShapeFactory.child(backgroundPath, ".kind"), "transparent", "solid", "gradient", "photo");
            }
        }
        // textureOpacity may be absent or the I1.s_2 value; otherwise it must be a number from 0
        // to 1.
        if (background.a.containsKey("textureOpacity")) {
            I1.q_2 textureOpacity = background.q("textureOpacity");
            if (!(textureOpacity instanceof I1.s_2)) {
                double textureOpacity2 = JsonHelper.requireNumber(background, "textureOpacity", backgroundPath);
                JsonHelper.requireRange(textureOpacity2, 0.0, 1.0, DrawableFactory.ShapeFactory.child(backgroundPath, ".textureOpacity"));
            }
        }
        String kind = JsonHelper.requireString(background, "kind", backgroundPath);
        JsonHelper.requireOneOf(kind, DrawableFactory.ShapeFactory.child(backgroundPath, ".kind"), "transparent", "solid", "gradient", "texture", "photo", "blurredPhoto");
        // Both background colours are required whatever the background kind is, and each goes
        // through validateColor.
        I1.t_2 strokePrimary = JsonHelper.requireObject(background, "primaryColor", backgroundPath);
        validateColor(strokePrimary, backgroundPath + ".primaryColor");
        I1.t_2 strokeSecondary = JsonHelper.requireObject(background, "secondaryColor", backgroundPath);
        validateColor(strokeSecondary, backgroundPath + ".secondaryColor");
        double gradientAngleDegrees = JsonHelper.requireNumber(background, "gradientAngleDegrees", backgroundPath);
        JsonHelper.requireRange(gradientAngleDegrees, -360.0, 360.0, DrawableFactory.ShapeFactory.child(backgroundPath, ".gradientAngleDegrees"));
        double number = JsonHelper.requireNumber(background, "blurRadius", backgroundPath);
        JsonHelper.requireRange(number, 0.0, 100.0, DrawableFactory.ShapeFactory.child(backgroundPath, ".blurRadius"));
        double brightness = JsonHelper.requireNumber(background, "brightness", backgroundPath);
        JsonHelper.requireRange(brightness, -1.0, 1.0, DrawableFactory.ShapeFactory.child(backgroundPath, ".brightness"));
        // The layout is optional at this level; validateProject adds the rule that template
        // composition needs one.
        I1.t_2 layout = JsonHelper.optionalObject(recipe, "layout", path);
        if (layout != null) {
            String layoutPath = DrawableFactory.ShapeFactory.child(path, ".layout");
            String id = JsonHelper.requireString(layout, "id", layoutPath);
            // requireIdentifier receives 512 as its first argument here, as it does for layer,
            // enhancement, project, launch route and asset ids.
            JsonHelper.requireIdentifier(512, id, layoutPath + ".id");
            int schemaVersion = JsonHelper.requireInt(layout, "schemaVersion", layoutPath);
            JsonHelper.requireMinimum(schemaVersion, 1, layoutPath + ".schemaVersion");
            String templateIdentifier = JsonHelper.requireString(layout, "templateIdentifier", layoutPath);
            String mode = JsonHelper.requireString(layout, "mode", layoutPath);
            JsonHelper.requireOneOf(mode, DrawableFactory.ShapeFactory.child(layoutPath, ".mode"), "smartGrid", "freeform", "poster", "longStitch");
            I1.p_2 slots = JsonHelper.requireArray(layout, "slots", layoutPath);
            // At most 30 slots are allowed. Each slot must be an object with an id that is unique
            // within the layout.
            JsonHelper.requireMaxCount(slots, 30, layoutPath + ".slots");
            HashSet seenSlots = new HashSet();
            int index = 0;
            int size = slots.a.size();
            while (index < size) {
                int i = index;
                index = i + 1;
                {
                    I1.q_2 item = slots.p(i);
                    if (!(item instanceof I1.t_2)) throw JsonHelper.typeError(layoutPath + ".slots[" + i + "]", "object");
                    I1.q_2 item2 = slots.p(i);
                    I1.t_2 slot = item2.h();
                    String slotPath = layoutPath + ".slots[" + i + "]";
                    String slotId = JsonHelper.requireString(slot, "id", slotPath);
                    // Duplicates are found in array order, so the error comes on the second
                    // occurrence. It is raised after that slot's id is read but before its other
                    // fields are checked.
                    if (!seenSlots.add(slotId)) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(layoutPath, ".slots"), "duplicate slot id");
                    // Freeform and poster slots may extend past the canvas; grid slots must stay inside it.
                    String slotMode = JsonHelper.requireString(layout, "mode", layoutPath);
                    // Slots in any other mode go through JsonHelper.requireFrame. Freeform and
                    // poster slots use validateFrame above, whose x and y bounds widen for
                    // oversized frames.
                    if (!"freeform".equals(slotMode) && !"poster".equals(slotMode)) {
                        I1.t_2 frame = JsonHelper.requireObject(slot, "frame", slotPath);
                        JsonHelper.requireFrame(frame, slotPath + ".frame");
                    } else {
                        I1.t_2 frame = JsonHelper.requireObject(slot, "frame", slotPath);
                        validateFrame(frame, slotPath + ".frame");
                    }
                    // pathPoints is required on every slot, even one with a rectangle mask, but it
                    // may be an empty array.
                    I1.p_2 pathPoints = JsonHelper.requireArray(slot, "pathPoints", slotPath);
                    validatePathPoints(pathPoints, slotPath + ".pathPoints");
                    String maskShape = JsonHelper.requireString(slot, "maskShape", slotPath);
                    JsonHelper.requireOneOf(maskShape, DrawableFactory.ShapeFactory.child(slotPath, ".maskShape"), "rectangle", "roundedRectangle", "circle", "polygon", "irregular");
                    double cornerRadius = JsonHelper.requireNumber(slot, "cornerRadius", slotPath);
                    // cornerRadius is limited to 0 through 0.5 here, and layers use the same
                    // limit.
                    JsonHelper.requireRange(cornerRadius, 0.0, 0.5, DrawableFactory.ShapeFactory.child(slotPath, ".cornerRadius"));
                    int zIndex = JsonHelper.requireInt(slot, "zIndex", slotPath);
                    I1.t_2 focalPoint = JsonHelper.requireObject(slot, "focalPoint", slotPath);
                    JsonHelper.requirePoint(focalPoint, slotPath + ".focalPoint");
                    boolean userAdjusted = JsonHelper.requireBoolean(slot, "userAdjusted", slotPath);
                }
            }
            double outerMargin = JsonHelper.requireNumber(layout, "outerMargin", layoutPath);
            // Outer margin is limited to 0 through 0.2 and spacing to 0 through 0.12.
            JsonHelper.requireRange(outerMargin, 0.0, 0.2, DrawableFactory.ShapeFactory.child(layoutPath, ".outerMargin"));
            double spacing = JsonHelper.requireNumber(layout, "spacing", layoutPath);
            JsonHelper.requireRange(spacing, 0.0, 0.12, DrawableFactory.ShapeFactory.child(layoutPath, ".spacing"));
        }
        // layers is required and holds at most 100 entries. Each id must be an identifier and
        // unique across the recipe.
        I1.p_2 layers = JsonHelper.requireArray(recipe, "layers", path);
        JsonHelper.requireMaxCount(layers, 100, path + ".layers");
        HashSet seenLayerIds = new HashSet();
        {
            int index = 0;
            int length = layers.a.size();
            while (index < length) {
                int i = index;
                index = i + 1;
                {
                    I1.q_2 item = layers.p(i);
                    if (!(item instanceof I1.t_2)) throw JsonHelper.typeError(path + ".layers[" + i + "]", "object");
                    I1.q_2 item2 = layers.p(i);
                    I1.t_2 layer = item2.h();
                    String layerPath = path + ".layers[" + i + "]";
                    String layerId = JsonHelper.requireString(layer, "id", layerPath);
                    JsonHelper.requireIdentifier(512, layerId, layerPath + ".id");
                    String layerKind = JsonHelper.requireString(layer, "kind", layerPath);
                    if (!layerKinds.contains(layerKind)) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(layerPath, ".kind"), "unsupported layer");
                    I1.t_2 frame = JsonHelper.requireObject(layer, "frame", layerPath);
                    // Text, sticker and shape layers, and privacy masks with effect blur and shape
                    // rectangle, get the loosest frame rule. Their size may reach 1024, and their
                    // origin may sit a full width or height past the left or top edge. Image
                    // layers use validateFrame. Every other kind, including cutout and the
                    // remaining privacy masks, uses JsonHelper.requireFrame.
                    if ("text".equals(layerKind) || "sticker".equals(layerKind) || "shape".equals(layerKind) || ("privacyMask".equals(layerKind) && "blur".equals(JsonHelper.optionalString(layer, "privacyMaskEffect", layerPath)) && "rectangle".equals(JsonHelper.optionalString(layer, "privacyMaskShape", layerPath)))) {
                        double width = JsonHelper.requireNumber(frame, "width", layerPath + ".frame");
                        JsonHelper.requireRange(width, 1.0E-6, 1024.0, DrawableFactory.ShapeFactory.child(layerPath, ".frame.width"));
                        double height = JsonHelper.requireNumber(frame, "height", layerPath + ".frame");
                        JsonHelper.requireRange(height, 1.0E-6, 1024.0, DrawableFactory.ShapeFactory.child(layerPath, ".frame.height"));
                        double number2 = JsonHelper.requireNumber(frame, "x", layerPath + ".frame");
                        // Example: width 2 allows x from -2 to 1. The frame may then lie wholly
                        // off the left edge, but it must start no further right than the canvas
                        // edge.
                        JsonHelper.requireRange(number2, -width, 1.0, DrawableFactory.ShapeFactory.child(layerPath, ".frame.x"));
                        double number3 = JsonHelper.requireNumber(frame, "y", layerPath + ".frame");
                        JsonHelper.requireRange(number3, -height, 1.0, DrawableFactory.ShapeFactory.child(layerPath, ".frame.y"));
                    } else if ("image".equals(layerKind)) validateFrame(frame, layerPath + ".frame"); else JsonHelper.requireFrame(frame, layerPath + ".frame");
                    double rotationDegrees = JsonHelper.requireNumber(layer, "rotationDegrees", layerPath);
                    JsonHelper.requireRange(rotationDegrees, -360.0, 360.0, DrawableFactory.ShapeFactory.child(layerPath, ".rotationDegrees"));
                    double opacity = JsonHelper.requireNumber(layer, "opacity", layerPath);
                    JsonHelper.requireRange(opacity, 0.0, 1.0, DrawableFactory.ShapeFactory.child(layerPath, ".opacity"));
                    int zIndex = JsonHelper.requireInt(layer, "zIndex", layerPath);
                    boolean isLocked = JsonHelper.requireBoolean(layer, "isLocked", layerPath);
                    boolean isHidden = JsonHelper.requireBoolean(layer, "isHidden", layerPath);
                    boolean isHorizontallyFlipped = JsonHelper.requireBoolean(layer, "isHorizontallyFlipped", layerPath);
                    boolean isVerticallyFlipped = JsonHelper.requireBoolean(layer, "isVerticallyFlipped", layerPath);
                    String contentMode = JsonHelper.requireString(layer, "contentMode", layerPath);
                    JsonHelper.requireOneOf(contentMode, DrawableFactory.ShapeFactory.child(layerPath, ".contentMode"), "fill", "fit");
                    String blendMode = JsonHelper.requireString(layer, "blendMode", layerPath);
                    JsonHelper.requireOneOf(blendMode, DrawableFactory.ShapeFactory.child(layerPath, ".blendMode"), "normal", "multiply", "screen", "overlay", "softLight");
                    I1.t_2 cropFocalPoint = JsonHelper.requireObject(layer, "cropFocalPoint", layerPath);
                    JsonHelper.requirePoint(cropFocalPoint, layerPath + ".cropFocalPoint");
                    double cornerRadius = JsonHelper.requireNumber(layer, "cornerRadius", layerPath);
                    JsonHelper.requireRange(cornerRadius, 0.0, 0.5, DrawableFactory.ShapeFactory.child(layerPath, ".cornerRadius"));
                    double borderWidth = JsonHelper.requireNumber(layer, "borderWidth", layerPath);
                    JsonHelper.requireRange(borderWidth, 0.0, 0.08, DrawableFactory.ShapeFactory.child(layerPath, ".borderWidth"));
                    I1.t_2 borderColor = JsonHelper.requireObject(layer, "borderColor", layerPath);
                    validateColor(borderColor, layerPath + ".borderColor");
                    double shadowRadius = JsonHelper.requireNumber(layer, "shadowRadius", layerPath);
                    JsonHelper.requireRange(shadowRadius, 0.0, 0.2, DrawableFactory.ShapeFactory.child(layerPath, ".shadowRadius"));
                    double shadowOpacity = JsonHelper.requireNumber(layer, "shadowOpacity", layerPath);
                    JsonHelper.requireRange(shadowOpacity, 0.0, 1.0, DrawableFactory.ShapeFactory.child(layerPath, ".shadowOpacity"));
                    // maskShape is optional on layers, but when present it must use the same names
                    // as slot mask shapes.
                    String maskShape = JsonHelper.optionalString(layer, "maskShape", layerPath);
                    if (maskShape != null) {
                        JsonHelper.requireOneOf(maskShape, DrawableFactory.ShapeFactory.child(layerPath, ".maskShape"), "rectangle", "roundedRectangle", "circle", "polygon", "irregular");
                    }
                    // maskPoints may be absent or the I1.s_2 value. Any other value must be an
                    // array whose elements all pass validatePathPoints.
                    I1.q_2 points = layer.q("maskPoints");
                    if (points != null && !(points instanceof I1.s_2)) {
                        if (!(points instanceof I1.p_2)) throw JsonHelper.typeError(layerPath + ".maskPoints", "array");
                        validatePathPoints(points.g(), layerPath + ".maskPoints");
                    }
                    double filterIntensity = JsonHelper.requireNumber(layer, "filterIntensity", layerPath);
                    JsonHelper.requireRange(filterIntensity, 0.0, 1.0, DrawableFactory.ShapeFactory.child(layerPath, ".filterIntensity"));
                    // Only text layers require textStyle. The text is capped at 10000 characters,
                    // and the font size must be strictly positive, so 0 fails.
                    if ("text".equals(layerKind)) {
                        I1.t_2 text = JsonHelper.requireObject(layer, "textStyle", layerPath);
                        String textPath = DrawableFactory.ShapeFactory.child(layerPath, ".textStyle");
                        String text2 = JsonHelper.requireString(text, "text", textPath);
                        if (text2.length() > 10000) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(textPath, ".text"), "text is too long");
                        String fontName = JsonHelper.requireString(text, "fontName", textPath);
                        double fontSize = JsonHelper.requireNumber(text, "fontSize", textPath);
                        if (fontSize <= 0.0) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(textPath, ".fontSize"), "font size must be positive");
                        I1.t_2 color = JsonHelper.requireObject(text, "color", textPath);
                        validateColor(color, textPath + ".color");
                        // Stroke width and shadow radius are both required numbers. If either is
                        // negative, one shared error is raised on the textStyle path.
                        if (JsonHelper.requireNumber(text, "strokeWidth", textPath) < 0.0 || JsonHelper.requireNumber(text, "shadowRadius", textPath) < 0.0) throw new EditorArgumentException(textPath, "text stroke and shadow must be nonnegative");
                        String alignment = JsonHelper.requireString(text, "alignment", textPath);
                        JsonHelper.requireOneOf(alignment, DrawableFactory.ShapeFactory.child(textPath, ".alignment"), "left", "center", "right", "justified", "natural");
                        double lineSpacing = JsonHelper.requireNumber(text, "lineSpacing", textPath);
                    }
                    // privacyMask layers first go through BrushEffects.parsePrivacyStrokes. They
                    // then need an effect from three names, a shape of rectangle or brush, and a
                    // line width above 0 and at most 128.
                    if ("privacyMask".equals(layerKind)) {
                        BrushEffects.parsePrivacyStrokes(layer);
                        String maskEffect = JsonHelper.requireString(layer, "privacyMaskEffect", layerPath);
                        JsonHelper.requireOneOf(maskEffect, DrawableFactory.ShapeFactory.child(layerPath, ".privacyMaskEffect"), "mosaic", "blur", "localInpaint");
                        String maskShape2 = JsonHelper.requireString(layer, "privacyMaskShape", layerPath);
                        JsonHelper.requireOneOf(maskShape2, DrawableFactory.ShapeFactory.child(layerPath, ".privacyMaskShape"), "rectangle", "brush");
                        double lineWidth = JsonHelper.requireNumber(layer, "privacyMaskLineWidth", layerPath);
                        // Example: 128 passes, while 128.5 or 0 reaches JsonHelper.fail with the
                        // privacyMaskLineWidth path.
                        if (lineWidth <= 0.0 || lineWidth > 128.0) JsonHelper.fail(layerPath + ".privacyMaskLineWidth", "must be greater than 0 and at most 128");
                        I1.q_2 strokes = layer.q("privacyMaskStrokes");
                        // Strokes are optional. When given, they form at most 64 arrays, each
                        // holding at most 2048 points that pass validatePathPoints.
                        if (strokes != null && !(strokes instanceof I1.s_2)) {
                            if (!(strokes instanceof I1.p_2)) throw JsonHelper.typeError(layerPath + ".privacyMaskStrokes", "array");
                            I1.p_2 strokes3 = strokes.g();
                            JsonHelper.requireMaxCount(strokes3, 64, layerPath + ".privacyMaskStrokes");
                            {
                                int index2 = 0;
                                int length2 = strokes3.a.size();
                                while (index2 < length2) {
                                    int i2 = index2;
                                    index2 = i2 + 1;
                                    {
                                        I1.q_2 item3 = strokes3.p(i2);
                                        if (!(item3 instanceof I1.p_2)) throw JsonHelper.typeError(layerPath + ".privacyMaskStrokes[" + i2 + "]", "array");
                                        I1.q_2 item4 = strokes3.p(i2);
                                        I1.p_2 points3 = item4.g();
                                        JsonHelper.requireMaxCount(points3, 2048, layerPath + ".privacyMaskStrokes[" + i2 + "]");
                                        validatePathPoints(points3, layerPath + ".privacyMaskStrokes[" + i2 + "]");
                                    }
                                }
                            }
                        }
                    }
                    // The id is read again and registered only after all of the layer's other
                    // checks pass. A layer with both a bad field and a repeated id therefore
                    // reports the bad field.
                    I1.q_2 id2 = layer.q("id");
                    if (!seenLayerIds.add(id2.k())) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(path, ".layers"), "duplicate layer id");
                }
            }
        }
        // enhancements is required with at most 32 entries, each with a unique identifier id and a
        // kind listed in enhancementKinds.
        I1.p_2 enhancements = JsonHelper.requireArray(recipe, "enhancements", path);
        JsonHelper.requireMaxCount(enhancements, 32, path + ".enhancements");
        HashSet seenEnhancementIds = new HashSet();
        {
            int index3 = 0;
            int length3 = enhancements.a.size();
            while (index3 < length3) {
                int i3 = index3;
                index3 = i3 + 1;
                {
                    I1.q_2 item4 = enhancements.p(i3);
                    if (!(item4 instanceof I1.t_2)) throw JsonHelper.typeError(path + ".enhancements[" + i3 + "]", "object");
                    I1.q_2 item5 = enhancements.p(i3);
                    I1.t_2 enhancement = item5.h();
                    String enhancementPath = path + ".enhancements[" + i3 + "]";
                    String enhancementId = JsonHelper.requireString(enhancement, "id", enhancementPath);
                    JsonHelper.requireIdentifier(512, enhancementId, enhancementPath + ".id");
                    String enhancementKind = JsonHelper.requireString(enhancement, "kind", enhancementPath);
                    if (!enhancementKinds.contains(enhancementKind)) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(enhancementPath, ".kind"), "unknown enhancement");
                    double intensity = JsonHelper.requireNumber(enhancement, "intensity", enhancementPath);
                    JsonHelper.requireRange(intensity, 0.0, 1.0, DrawableFactory.ShapeFactory.child(enhancementPath, ".intensity"));
                    I1.t_2 parameters = JsonHelper.requireObject(enhancement, "parameters", enhancementPath);
                    {
                        Iterator iterator2 = parameters.a.keySet().iterator();
                        while (iterator2.hasNext()) {
                            String key = (String) iterator2.next();
                            I1.q_2 parameter = parameters.q(key);
                            // Every parameter value must be an I1.v_2 whose contents are a Java
                            // Number and whose value is finite, so NaN or infinity fails with the
                            // parameter key in the path. An empty parameters object passes.
                            if (!(parameter instanceof I1.v_2) || !(parameter.i().a instanceof Number) || !Double.isFinite(parameter.d())) {
                                throw JsonHelper.typeError(enhancementPath + ".parameters." + key, "finite number");
                            }
                        }
                    }
                    boolean isEnabled = JsonHelper.requireBoolean(enhancement, "isEnabled", enhancementPath);
                    // documentQuadrilateral is optional, but when present it needs all four
                    // corners, and each corner must pass requirePoint.
                    I1.t_2 quadrilateral = JsonHelper.optionalObject(enhancement, "documentQuadrilateral", enhancementPath);
                    if (quadrilateral != null) {
                        String quadrilateralPath = DrawableFactory.ShapeFactory.child(enhancementPath, ".documentQuadrilateral");
                        for (String key2 : Arrays.asList(new String[]{"topLeft", "topRight", "bottomRight", "bottomLeft"})) {
                            I1.t_2 point = JsonHelper.requireObject(quadrilateral, key2, quadrilateralPath);
                            JsonHelper.requirePoint(point, quadrilateralPath + "." + key2);
                        }
                    }
                    I1.q_2 id3 = enhancement.q("id");
                    if (!seenEnhancementIds.add(id3.k())) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(path, ".enhancements"), "duplicate enhancement id");
                }
            }
        }
        // globalFilterIntensity is optional; when present it must lie between 0 and 1.
        Double globalFilterIntensity = JsonHelper.optionalNumber(recipe, "globalFilterIntensity", path);
        if (globalFilterIntensity != null) {
            double number2 = globalFilterIntensity.doubleValue();
            JsonHelper.requireRange(number2, 0.0, 1.0, DrawableFactory.ShapeFactory.child(path, ".globalFilterIntensity"));
        }
        I1.t_2 output = JsonHelper.requireObject(recipe, "output", path);
        String outputPath = DrawableFactory.ShapeFactory.child(path, ".output");
        String format = JsonHelper.requireString(output, "format", outputPath);
        JsonHelper.requireOneOf(format, DrawableFactory.ShapeFactory.child(outputPath, ".format"), "jpeg", "png", "webp");
        double quality = JsonHelper.requireNumber(output, "quality", outputPath);
        // Output quality must lie between 0.1 and 1, so 0 is rejected.
        JsonHelper.requireRange(quality, 0.1, 1.0, DrawableFactory.ShapeFactory.child(outputPath, ".quality"));
        Double outputWidth = JsonHelper.optionalNumber(output, "pixelWidth", outputPath);
        Double outputHeight = JsonHelper.optionalNumber(output, "pixelHeight", outputPath);
        // Width and height must come together. Example: pixelWidth 1080 without pixelHeight is
        // rejected, while both missing is accepted.
        if ((outputWidth == null) != (outputHeight == null)) {
            throw new EditorArgumentException(outputPath, "output dimensions must both be null or both be present");
        }
        if (outputWidth != null) {
            // The sizes are read as doubles, so whole numbers are tested with Math.rint. For
            // example, 1080.0 passes, while 1080.5 fails before the range check of 64 to 32768.
            if (outputWidth.doubleValue() != Math.rint(outputWidth.doubleValue()) || outputHeight.doubleValue() != Math.rint(outputHeight.doubleValue())) {
                throw JsonHelper.typeError(outputPath, "integer output dimensions");
            }
            JsonHelper.requireRange(outputWidth, 64.0, 32768.0, DrawableFactory.ShapeFactory.child(outputPath, ".pixelWidth"));
            double number3 = outputHeight.doubleValue();
            JsonHelper.requireRange(number3, 64.0, 32768.0, DrawableFactory.ShapeFactory.child(outputPath, ".pixelHeight"));
        }
        String colorSpace = JsonHelper.requireString(output, "colorSpace", outputPath);
        JsonHelper.requireOneOf(colorSpace, DrawableFactory.ShapeFactory.child(outputPath, ".colorSpace"), "sRGB", "DisplayP3");
        boolean preserveMetadata = JsonHelper.requireBoolean(output, "preserveMetadata", outputPath);
    }

    /**
     * Validates the whole project: schema header, identity and launch route, source assets,
     * composition mode with the live recipe, history, and batch export. The source asset ids
     * collected early are reused to check batch items, so the asset section must run before them.
     * The method either returns after the batch section or throws.
     */
    public static void validateProject(I1.t_2 value) {
        // The header check runs before anything else, so a document of another contract fails on
        // its header rather than on a field.
        JsonHelper.requireSchemaHeader(value, "https://schemas.example/contracts/MMImageStudioProjectV1.schema.json", "MMImageStudioProjectV1", "studio", 2);
        String id = JsonHelper.requireString(value, "id", "studio");
        JsonHelper.requireIdentifier(512, id, "studio.id");
        String createdAt = JsonHelper.requireString(value, "createdAt", "studio");
        String updatedAt = JsonHelper.requireString(value, "updatedAt", "studio");
        I1.t_2 launchRoute = JsonHelper.requireObject(value, "launchRoute", "studio");
        JsonHelper.requireMinimum(JsonHelper.requireInt(launchRoute, "schemaVersion", "studio.launchRoute"), 1, "studio.launchRoute.schemaVersion");
        String payloadId = JsonHelper.requireString(launchRoute, "id", "studio.launchRoute");
        JsonHelper.requireIdentifier(512, payloadId, "studio.launchRoute.id");
        String source = JsonHelper.requireString(launchRoute, "source", "studio.launchRoute");
        // source and targetTool are required. collageMode and quickAction are optional, but each
        // must come from its list when given.
        JsonHelper.requireOneOf(source, "studio.launchRoute.source", "cameraToolbar", "cameraMenu", "mmLibrary", "systemPhotoLibrary");
        String targetTool = JsonHelper.requireString(launchRoute, "targetTool", "studio.launchRoute");
        if (!supportedTools.contains(targetTool)) throw new EditorArgumentException("studio.launchRoute.targetTool", "unsupported tool");
        String collageMode = JsonHelper.optionalString(launchRoute, "collageMode", "studio.launchRoute");
        if (collageMode != null) JsonHelper.requireOneOf(collageMode, "studio.launchRoute.collageMode", "smartGrid", "freeform", "poster", "longStitch");
        String targetQuickAction = JsonHelper.optionalString(launchRoute, "quickAction", "studio.launchRoute");
        if (targetQuickAction != null && !quickActions.contains(targetQuickAction)) throw new EditorArgumentException("studio.launchRoute.quickAction", "unsupported quick action");
        int number = JsonHelper.requireInt(launchRoute, "selectionLimit", "studio.launchRoute");
        // selectionLimit must be between 1 and 30.
        JsonHelper.requireIntRange(number, 1, 30, "studio.launchRoute.selectionLimit");
        I1.p_2 sourceAssets = JsonHelper.requireArray(value, "sourceAssets", "studio");
        // The project needs from 1 to 256 source assets. validateSourceAsset checks each one, and
        // its returned id feeds a set used both for the duplicate check and later for batch items.
        JsonHelper.requireMinCount(sourceAssets, 1, "studio.sourceAssets");
        JsonHelper.requireMaxCount(sourceAssets, 256, "studio.sourceAssets");
        HashSet assetIds = new HashSet();
        {
            int index = 0;
            int size = sourceAssets.a.size();
            while (index < size) {
                int i = index;
                index = i + 1;
                {
                    I1.q_2 item = sourceAssets.p(i);
                    if (!(item instanceof I1.t_2)) throw JsonHelper.typeError("studio.sourceAssets[" + i + "]", "object");
                    I1.q_2 item2 = sourceAssets.p(i);
                    I1.t_2 entry = item2.h();
                    String assetId = validateSourceAsset(entry, "studio.sourceAssets[" + i + "]");
                    if (!assetIds.add(assetId)) throw new EditorArgumentException("studio.sourceAssets", "duplicate id");
                }
            }
        }
        String compositionModeStr = JsonHelper.requireString(value, "compositionMode", "studio");
        JsonHelper.requireOneOf(compositionModeStr, "studio.compositionMode", "template", "freeform");
        I1.t_2 recipe = JsonHelper.requireObject(value, "recipe", "studio");
        validateRecipe(recipe, "studio.recipe");
        // Template composition needs a layout that is present and is not the I1.s_2 value;
        // freeform composition accepts either case.
        if ("template".equals(compositionModeStr) && (!recipe.a.containsKey("layout") || recipe.q("layout") instanceof I1.s_2)) {
            throw new EditorArgumentException("studio.recipe.layout", "Template composition requires layout");
        }
        // templateVersion must be 1 or more.
        if (JsonHelper.requireInt(value, "templateVersion", "studio") < 1) throw new EditorArgumentException("studio.templateVersion", "must be positive");
        I1.t_2 history = JsonHelper.requireObject(value, "history", "studio");
        I1.p_2 array = JsonHelper.requireArray(history, "recipes", "studio.history");
        // The history may hold at most 200 recipes, which matches the cap that recordRecipe keeps.
        JsonHelper.requireMaxCount(array, 200, "studio.history.recipes");
        int cursor = JsonHelper.requireInt(history, "cursor", "studio.history");
        // A cursor of -1 means the initial recipe is current.
        if (cursor >= -1 && cursor < array.a.size()) {
            // History recipes get the full validateRecipe; the base-photo pass has already run
            // from fromJson or toJson. Example: with 3 recipes, cursor values -1, 0, 1 and 2 reach
            // this point, while 3 or -2 skip the block and hit the cursor error at the end.
            int index2 = 0;
            int length = array.a.size();
            while (index2 < length) {
                int i2 = index2;
                index2 = i2 + 1;
                {
                    I1.q_2 item2 = array.p(i2);
                    if (!(item2 instanceof I1.t_2)) throw JsonHelper.typeError("studio.history.recipes[" + i2 + "]", "object");
                    I1.q_2 item3 = array.p(i2);
                    validateRecipe(item3.h(), "studio.history.recipes[" + i2 + "]");
                }
            }
            I1.t_2 initialRecipe = JsonHelper.optionalObject(history, "initialRecipe", "studio.history");
            if (initialRecipe != null) validateRecipe(initialRecipe, "studio.history.initialRecipe");
            I1.t_2 batch = JsonHelper.requireObject(value, "batchExport", "studio");
            I1.p_2 batchItems = JsonHelper.requireArray(batch, "items", "studio.batchExport");
            // batchExport is required and holds at most 30 items.
            JsonHelper.requireMaxCount(batchItems, 30, "studio.batchExport.items");
            HashSet batchIds = new HashSet();
            {
                int index = 0;
                int size = batchItems.a.size();
                while (index < size) {
                    int i3 = index;
                    index = i3 + 1;
                    {
                        I1.q_2 item = batchItems.p(i3);
                        if (!(item instanceof I1.t_2)) throw JsonHelper.typeError("studio.batchExport.items[" + i3 + "]", "object");
                        I1.q_2 item5 = batchItems.p(i3);
                        I1.t_2 item4 = item5.h();
                        String itemPath = DrawableFactory.ShapeFactory.indexedPath(i3, "studio.batchExport.items[", "]");
                        String sourceAssetID = JsonHelper.requireString(item4, "sourceAssetID", itemPath);
                        // Each item must name a known source asset, and no asset may appear in two
                        // items.
                        if (!assetIds.contains(sourceAssetID)) throw new EditorArgumentException(DrawableFactory.ShapeFactory.child(itemPath, ".sourceAssetID"), "unknown source asset");
                        if (!batchIds.add(sourceAssetID)) throw new EditorArgumentException("studio.batchExport.items", "duplicate source asset");
                        String stateStr = JsonHelper.requireString(item4, "state", itemPath);
                        JsonHelper.requireOneOf(stateStr, DrawableFactory.ShapeFactory.child(itemPath, ".state"), "pending", "exporting", "completed", "failed", "cancelled");
                        String outputFile = JsonHelper.optionalString(item4, "outputFileName", itemPath);
                        if (outputFile != null) {
                            JsonHelper.requireSafeFileName(outputFile, itemPath + ".outputFileName");
                        }
                        String outputDigest = JsonHelper.optionalString(item4, "outputSha256", itemPath);
                        if (outputDigest != null) {
                            JsonHelper.requireSha256(outputDigest, itemPath + ".outputSha256");
                        }
                        String failure = JsonHelper.optionalString(item4, "failureReason", itemPath);
                        // A completed item needs both outputFileName and outputSha256. A failed
                        // item needs a failureReason that is not blank after trimming. Pending,
                        // exporting and cancelled items need neither.
                        if ("completed".equals(stateStr) && (outputFile == null || outputDigest == null)) throw new EditorArgumentException(itemPath, "completed item is missing output identity");
                        if ("failed".equals(stateStr) && (failure == null || failure.trim().isEmpty())) throw new EditorArgumentException(itemPath, "failed item is missing reason");
                    }
                }
            }
            // failurePolicy is required and must be continue or stop.
            JsonHelper.requireOneOf(JsonHelper.requireString(batch, "failurePolicy", "studio.batchExport"), "studio.batchExport.failurePolicy", "continue", "stop");
            return;
        }
        // Reached only when the cursor is below -1 or at or beyond the number of history recipes.
        throw new EditorArgumentException("studio.history.cursor", "history cursor is outside recipes");
    }

    /**
     * Checks one source asset and returns its id so callers can detect duplicates. The required
     * fields are an identifier id, a sha256 that passes requireSha256, a file name that passes
     * requireSafeFileName, a type identifier, positive pixel sizes and importedAt.
     * subjectFocalPoint is optional but must be a valid point when given.
     */
    public static String validateSourceAsset(I1.t_2 value, String path) {
        String id = JsonHelper.requireString(value, "id", path);
        JsonHelper.requireIdentifier(512, id, path + ".id");
        String sha256 = JsonHelper.requireString(value, "sha256", path);
        JsonHelper.requireSha256(sha256, path + ".sha256");
        String fileName = JsonHelper.requireString(value, "fileName", path);
        JsonHelper.requireSafeFileName(fileName, path + ".fileName");
        String uniformTypeIdentifier = JsonHelper.requireString(value, "uniformTypeIdentifier", path);
        // Width is checked before height. Either being 0 or negative fails with one shared message
        // on the asset path.
        if (JsonHelper.requireInt(value, "pixelWidth", path) < 1 || JsonHelper.requireInt(value, "pixelHeight", path) < 1) throw new EditorArgumentException(path, "source dimensions must be positive");
        String importedAt = JsonHelper.requireString(value, "importedAt", path);
        I1.t_2 focalPoint = JsonHelper.optionalObject(value, "subjectFocalPoint", path);
        if (focalPoint != null) JsonHelper.requirePoint(focalPoint, path + ".subjectFocalPoint");
        return id;
    }

    /**
     * Appends one source asset to the live project after checking the 256 limit and id uniqueness.
     * The new entry is validated before it is added, so a bad asset leaves sourceAssets as it was.
     * The batch export list is rebuilt afterwards.
     */
    public final void addSourceAsset(String id, String sha256, String fileName, String typeIdentifier, int width, int height, String originalFileName, String importedAt, double focusX, double focusY) {
        I1.p_2 assets = root.r("sourceAssets");
        // The count is taken before adding, so the 256th asset is accepted and the 257th is
        // rejected.
        if (assets.a.size() >= 256) throw new EditorArgumentException("studio.sourceAssets", "cannot contain more than 256 resources");
        {
            ArrayList elements = assets.a;
            int index = 0;
            int size = elements.size();
            while (index < size) {
                Object element = elements.get(index);
                ++index;
                I1.t_2 asset = ((I1.q_2) element).h();
                if (id.equals(asset.q("id").k())) throw new EditorArgumentException("studio.sourceAssets", "duplicate id");
            }
        }
        {
            I1.t_2 entry = JsonObjects.objectOf("id", id, "sha256", sha256);
            entry.o("fileName", fileName);
            entry.o("uniformTypeIdentifier", typeIdentifier);
            entry.n("pixelWidth", width);
            entry.n("pixelHeight", height);
            // A null originalFileName falls back to fileName. rebuildBatchItems reads this field
            // to skip names that start with cutout-mask-.
            entry.o("originalFileName", originalFileName == null ? fileName : originalFileName);
            entry.o("importedAt", importedAt);
            I1.t_2 focus = new I1.t_2();
            focus.n("x", focusX);
            focus.n("y", focusY);
            entry.l(focus, "subjectFocalPoint");
            // Validated under the path studio.sourceAssets[new], so errors name the pending entry
            // rather than an index.
            validateSourceAsset(entry, "studio.sourceAssets[new]");
            assets.l(entry);
            // The batch list is replaced wholesale, so any completed or failed states recorded for
            // existing assets are discarded and every item becomes pending.
            rebuildBatchItems();
        }
    }

    /**
     * True when a history entry exists after the cursor. Example: cursor 1 with 3 recipes gives 2
     * < 3, which is true; cursor 2 gives 3 < 3, which is false.
     */
    public final boolean canRedo() {
        I1.t_2 history = root.s("history");
        return history.q("cursor").f() + 1 < history.r("recipes").a.size();
    }

    /**
     * True whenever the cursor is 0 or more. That includes cursor 0, where undo steps back to the
     * initial recipe.
     */
    public final boolean canUndo() {
        I1.t_2 history = root.s("history");
        return history.q("cursor").f() >= 0;
    }

    /**
     * Pushes the live recipe onto the history, discarding redo entries and keeping at most 200.
     * Example: 3 recipes with cursor 0 shrink to 1, and the new entry makes 2 with the cursor at
     * 1. At cursor -1 every entry is dropped and the new one sits at index 0.
     */
    public final void recordRecipe() {
        I1.t_2 history = root.s("history");
        I1.p_2 recipes = history.r("recipes");
        int cursor = history.q("cursor").f();
        // Drop redo entries beyond the cursor.
        while (recipes.a.size() > cursor + 1) {
            recipes.r(recipes.a.size() - 1);
        }
        // With exactly 200 left after trimming, the oldest entry at index 0 goes first. The count
        // then stays at 200 and the cursor lands on 199.
        if (recipes.a.size() == 200) recipes.r(0);
        {
            I1.t_2 entry = root.s("recipe");
            recipes.l(entry.a());
            // The cursor always ends on the entry just added, so canRedo is false right after
            // recording.
            history.n("cursor", recipes.a.size() - 1);
        }
    }

    public final I1.t_2 copyRecipe() {
        return root.s("recipe").a();
    }

    /**
     * Moves the cursor one step forward and puts that history entry in place of the live recipe.
     * It returns false and changes nothing when no later entry exists. The restored recipe is not
     * validated again here.
     */
    public final boolean redo() {
        I1.t_2 history = root.s("history");
        int cursor = history.q("cursor").f();
        I1.p_2 recipes = history.r("recipes");
        int redone = cursor + 1;
        if (redone >= recipes.a.size()) return false;
        history.n("cursor", redone);
        root.l(recipes.p(redone).h().a(), "recipe");
        return true;
    }

    /**
     * Validates the result of a() on the given recipe with both the base-photo pass and
     * validateRecipe before storing it as the live recipe. A failing candidate throws and leaves
     * the project as it was. The history is not touched; recordRecipe is the method that adds the
     * current recipe to it.
     */
    public final void applyRecipe(I1.t_2 recipe) {
        I1.t_2 candidate = recipe.a();
        validateBasePhotoRecipe(candidate, "studio.recipe");
        validateRecipe(candidate, "studio.recipe");
        root.l(candidate, "recipe");
    }

    /**
     * Replaces batchExport.items with one pending item per source asset, in list order. Each item
     * has a null output file name, failure reason and digest, and failurePolicy is set to
     * continue. Those nulls satisfy validateProject, which demands the fields only for completed
     * or failed items.
     */
    public final void rebuildBatchItems() {
        String policy = "continue";
        JsonHelper.requireOneOf(policy, "studio.batchExport.failurePolicy", "continue", "stop");
        I1.p_2 items = new I1.p_2();
        {
            ArrayList elements = root.r("sourceAssets").a;
            int index = 0;
            int size = elements.size();
            while (index < size) {
                Object element = elements.get(index);
                ++index;
                I1.t_2 asset = ((I1.q_2) element).h();
                // Cutout masks are helper assets and are not exported on their own.
                if (asset.a.containsKey("originalFileName") && asset.q("originalFileName").k().startsWith("cutout-mask-")) {
                    continue;
                }
                I1.t_2 item = new I1.t_2();
                item.o("sourceAssetID", asset.q("id").k());
                item.l(null, "outputFileName");
                item.o("state", "pending");
                item.l(null, "failureReason");
                item.l(null, "outputSha256");
                items.l(item);
            }
            I1.t_2 batch = root.s("batchExport");
            batch.l(items, "items");
            batch.o("failurePolicy", "continue");
        }
    }

    /**
     * Rejects a null or whitespace-only timestamp with IllegalArgumentException. Any other text is
     * stored as given, with no format check here or in validateProject.
     */
    public final void setUpdatedAt(String timestamp) {
        if (timestamp == null || timestamp.trim().isEmpty()) throw new IllegalArgumentException("updatedAt is required");
        root.o("updatedAt", timestamp);
    }

    /**
     * Returns the id of the first source asset whose sha256 matches, scanning in list order. It
     * returns null for a null argument or when nothing matches, and the comparison goes through
     * JsonObjects.hasString.
     */
    public final String findAssetIdBySha256(String sha256) {
        if (sha256 == null) return null;
        {
            ArrayList elements = root.r("sourceAssets").a;
            int index = 0;
            int size = elements.size();
            while (index < size) {
                Object element = elements.get(index);
                ++index;
                I1.t_2 asset = ((I1.q_2) element).h();
                if (JsonObjects.hasString(asset, "sha256", sha256)) {
                    return asset.q("id").k();
                }
            }
            return null;
        }
    }

    /**
     * Validates and serialises the live tree itself, so the version fields set here stay on the
     * instance. When hasPrivacyMask finds a match, minimumReaderVersion becomes 2 and
     * writerVersion is raised to at least 2: 1 becomes 2, and 3 stays 3.
     */
    public final String toJson() {
        I1.t_2 copy = root;
        validateBasePhotoRecipes(copy);
        if (hasPrivacyMask(copy)) {
            copy.n("minimumReaderVersion", 2);
            int version = copy.q("writerVersion").f();
            copy.n("writerVersion", Math.max(2, version));
        }
        // validateProject runs after the version update, so the document that gets written is the
        // one that was checked.
        validateProject(copy);
        return copy.toString();
    }

    /**
     * Moves the cursor back one step and loads the matching recipe, or returns false when the
     * cursor is already -1. Example: cursor 2 loads recipes[1]. Cursor 0 moves to -1 and loads
     * currentRecipe instead of any history entry.
     */
    public final boolean undo() {
        I1.t_2 history = root.s("history");
        int cursor = history.q("cursor").f();
        if (cursor < 0) return false;
        int undone = cursor - 1;
        history.n("cursor", undone);
        // Stepping before the first history entry restores the stored initial recipe.
        I1.t_2 copy = undone < 0
                ? currentRecipe.a()
                : history.r("recipes").p(undone).h().a();
        root.l(copy, "recipe");
        return true;
    }

    static {
        // supportedTools holds the nine targetTool values that validateProject accepts.
        String[] elements = new String[]{"photoEditor", "cutout", "textPoster", "collage", "formatSize", "privacyMask", "objectRemoval", "enhancement", "document"};
        supportedTools = new HashSet(Arrays.asList(elements));
        // quickActions holds the names accepted for the optional launchRoute.quickAction; any
        // other name fails with "unsupported quick action".
        String[] elements2 = new String[]{"cropRotate", "photoColor", "textDesign", "stickersFrames", "oneKeyBeauty", "skinSmoothing", "faceReshape", "facialRefine", "refinedMakeup", "skinToneAdjustment", "bodyReshape", "skinDetail", "smartGrid", "freeformCollage", "posterTemplates", "longStitch", "personCutout", "petProductCutout", "transparentBackground", "backgroundColor", "blurredBackground", "objectRemoval", "mosaicMask", "blurMask", "brushMask", "dehaze", "lowLight", "backlight", "hdr", "perspective", "shadowCleanup", "resize", "formatConversion"};
        quickActions = new HashSet(Arrays.asList(elements2));
        // Six layer kinds. The frame rules in validateRecipe single out text, sticker, shape,
        // image and some privacyMask layers, and cutout falls through to requireFrame.
        String[] elements3 = new String[]{"image", "cutout", "text", "sticker", "shape", "privacyMask"};
        layerKinds = new HashSet(Arrays.asList(elements3));
        // enhancementKinds holds the eighteen kinds that validateRecipe accepts for an
        // enhancement.
        String[] elements4 = new String[]{"dehaze", "clarity", "backlight", "lowLight", "hdr", "colorCorrection", "denoise", "moireReduction", "documentCleanup", "textSharpen", "perspective", "superResolution", "aiDenoise", "deblur", "oldPhotoRestore", "colorize", "inpaint", "reflectionReduction"};
        enhancementKinds = new HashSet(Arrays.asList(elements4));
        String[] elements5 = new String[]{"superResolution", "aiDenoise", "deblur", "oldPhotoRestore", "colorize", "inpaint", "reflectionReduction"};
        new HashSet(Arrays.asList(elements5));
    }
}
