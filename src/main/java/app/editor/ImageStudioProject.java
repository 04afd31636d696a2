/*
 * Builds, opens and edits Image Studio project documents wrapped in a StudioProject. Each create
 * method checks its arguments, assembles a full project tree with one source asset, one recipe, an
 * empty history and one pending batch item, serializes it, and passes the text to an open method.
 * The open method parses the text, picks a mode and reads the state that mode needs, so a document
 * the mode cannot read fails on open. Edits take the recipe from copyRecipe, change it, hand it to
 * applyRecipe, stamp updatedAt and call recordRecipe. Static helpers convert layers, colors,
 * privacy regions and enhancements to and from the tree.
 */
package app.editor;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import json.JsonObjects;
import sorting.IndexedComparator;
import strings.TextConcat;
import app.device.IdentifierHelper;

/**
 * Instances pair a parsed StudioProject with a mode number. Static members do the building and
 * conversion, and instance members read and edit the wrapped document.
 */
public final class ImageStudioProject {
    /**
     * Font names offered for text. parseDesignLayer falls back to the first entry,
     * HelveticaNeue-Bold, when a layer has no text style object.
     */
    public static final String[] FONT_NAMES = {"HelveticaNeue-Bold", "AvenirNext-DemiBold", "Georgia-Bold",
            "Courier-Bold", "PingFangSC-Semibold"};
    public static final String[] STICKER_IDENTIFIERS = {"sticker.heart", "sticker.star", "sticker.sparkle",
            "sticker.sun"};
    public static final String[] SHAPE_IDENTIFIERS = {"shape.circle", "shape.rectangle", "shape.triangle",
            "shape.hexagon", "shape.capsule"};
    /**
     * Index 0 is null, so "no frame" is one of the listed choices. requireFrameIdentifier returns
     * a null argument before the loop, and inside the loop the null entry never matches a non-null
     * argument.
     */
    public static final String[] FRAME_IDENTIFIERS = {null, "frame.gallery", "frame.polaroid", "frame.film"};
    /**
     * Mask shape names. parseDesignLayer substitutes rectangle, the first entry, when maskShape is
     * absent or jsonNull.
     */
    public static final String[] MASK_SHAPES = {"rectangle", "roundedRectangle", "circle", "polygon", "irregular"};
    /**
     * Selects the state the constructor reads to validate the document: 2 reads enhancements, 3
     * reads privacy regions, and any other value reads the design layers. openRecipeProject uses
     * 0, the no-argument constructor 1, openEnhancementWorkspace 2 and openPrivacyWorkspace 3.
     */
    public final int mode;
    /**
     * The wrapped document that every instance method reads and edits. openProjectDocument assigns
     * it after construction, and setBackgroundPhoto replaces it with a freshly parsed instance.
     */
    public StudioProject document;

    /**
     * Leaves document null and skips the constructor's validating read. openProjectDocument uses
     * this constructor, then assigns the document and runs its own checks.
     */
    public ImageStudioProject() {
        mode = 1;
    }

    /**
     * Builds a one-source enhancement project as JSON and opens it in mode 2, whose constructor
     * reads the enhancements back. The following are rejected up front: a projectId outside
     * [A-Za-z0-9._-]{1,512}, a launchSource other than cameraToolbar or mmLibrary, a quickAction
     * not in EnhancementActions.basicActions, a hash that is not 64 lowercase hex digits, and any
     * dimension below 1.
     */
    public static ImageStudioProject createEnhancementProject(String projectId, String launchSource,
            String quickAction, String sourcePath, String sourceSha256, int pixelWidth, int pixelHeight,
            long timestamp) {
        requireSafeToken(projectId, "projectId");
        if (!"cameraToolbar".equals(launchSource) && !"mmLibrary".equals(launchSource)) {
            throw new IllegalArgumentException("launchSource is invalid");
        }
        if (!EnhancementActions.basicActions.contains(quickAction)) {
            throw new IllegalArgumentException("quickAction is invalid");
        }
        if (sourceSha256 == null || !sourceSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sourceSha256 is invalid");
        }
        if (pixelWidth < 1 || pixelHeight < 1) {
            throw new IllegalArgumentException("source dimensions are invalid");
        }
        // A negative timestamp formats as the epoch. The same text fills createdAt, updatedAt and
        // importedAt.
        String timestampText = formatEnhancementTime(timestamp);
        // An asset id is "source-" plus the first 24 hex digits of the hash, 31 characters in all.
        // Two sources whose hashes share that prefix get the same id.
        String sourceAssetId = "source-" + sourceSha256.substring(0, 24);
        // Project header: contract name and schema, then schema, writer and minimum reader
        // versions, all set to 1.
        I1.t_2 project = JsonObjects.objectOf("$schema",
                "https://schemas.example/contracts/MMImageStudioProjectV1.schema.json", "contractName",
                "MMImageStudioProjectV1");
        project.n("schemaVersion", 1);
        project.n("writerVersion", 1);
        project.n("minimumReaderVersion", 1);
        project.o("id", projectId);
        project.o("createdAt", timestampText);
        project.o("updatedAt", timestampText);
        I1.t_2 route = new I1.t_2();
        route.n("schemaVersion", 1);
        // Route, image layer and step ids get random UUIDs, so two calls with equal arguments
        // still produce different documents.
        route.o("id", "route-" + UUID.randomUUID());
        route.o("source", launchSource);
        // Only perspective and shadowCleanup route to the document tool; every other basic action
        // routes to enhancement.
        route.o("targetTool",
                !"perspective".equals(quickAction) && !"shadowCleanup".equals(quickAction) ? "enhancement" : "document");
        route.o("quickAction", quickAction);
        route.n("selectionLimit", 1);
        project.l(route, "launchRoute");
        I1.t_2 sourceAsset = new I1.t_2();
        sourceAsset.o("id", sourceAssetId);
        sourceAsset.o("sha256", sourceSha256);
        String sourceName;
        // A null path gives an empty originalFileName. With no dot in it, the extension then falls
        // back to jpg.
        if (sourcePath == null) {
            sourceName = "";
        } else {
            sourceName = new File(sourcePath).getName();
        }
        // Example: "/x/Photo.HEIC" gives the name "Photo.HEIC", dotIndex 5 and candidate "heic",
        // so the fileName is "source.heic". A name ending in a dot gives an empty candidate, which
        // falls back to jpg.
        int dotIndex = sourceName.lastIndexOf('.');
        String extension = "jpg";
        String candidate;
        if (dotIndex < 0) {
            candidate = "jpg";
        } else {
            dotIndex++;
            candidate = sourceName.substring(dotIndex).toLowerCase(Locale.US);
        }
        // "jpeg" and unknown extensions are stored as "jpg".
        if (!"jpeg".equals(candidate) && ("jpg".equals(candidate) || "png".equals(candidate)
                || "webp".equals(candidate) || "heic".equals(candidate) || "heif".equals(candidate))) {
            extension = candidate;
        }
        sourceAsset.o("fileName", "source." + extension);
        // heif shares public.heic with heic, and jpg, including every fallback case, maps to
        // public.jpeg.
        sourceAsset.o("uniformTypeIdentifier",
                "png".equals(extension) ? "public.png"
                : "webp".equals(extension) ? "org.webmproject.webp"
                : !"heic".equals(extension) && !"heif".equals(extension) ? "public.jpeg" : "public.heic");
        sourceAsset.n("pixelWidth", pixelWidth);
        sourceAsset.n("pixelHeight", pixelHeight);
        sourceAsset.o("originalFileName", sourceName);
        sourceAsset.o("importedAt", timestampText);
        // The focal point is the image center, given as fractions 0.5 of width and height.
        I1.t_2 focalPoint = new I1.t_2();
        Double half = 0.5;
        focalPoint.n("x", half);
        focalPoint.n("y", half);
        sourceAsset.l(focalPoint, "subjectFocalPoint");
        I1.p_2 sourceAssets = new I1.p_2();
        sourceAssets.l(sourceAsset);
        project.l(sourceAssets, "sourceAssets");
        project.o("compositionMode", "freeform");
        project.n("templateVersion", 1);
        I1.t_2 recipe = new I1.t_2();
        Integer one = 1;
        recipe.n("schemaVersion", one);
        recipe.n("pipelineVersion", one);
        I1.s_2 jsonNull = I1.s_2.a;
        recipe.l(jsonNull, "basePhotoRecipe");
        I1.t_2 canvas = new I1.t_2();
        canvas.o("preset", "original");
        // Canvas sides are clamped to 64..16384 while the source asset keeps its true size.
        // Example: a 20x40000 source gives a 64x16384 canvas.
        canvas.n("pixelWidth", Math.max(64, Math.min(16384, pixelWidth)));
        canvas.n("pixelHeight", Math.max(64, Math.min(16384, pixelHeight)));
        recipe.l(canvas, "canvas");
        I1.t_2 background = new I1.t_2();
        background.o("kind", "solid");
        background.l(createColor(1.0, 1.0, 1.0, 1.0), "primaryColor");
        background.l(createColor(1.0, 1.0, 1.0, 1.0), "secondaryColor");
        background.n("gradientAngleDegrees", 90);
        background.l(jsonNull, "assetID");
        background.l(jsonNull, "textureIdentifier");
        background.n("blurRadius", 24);
        Integer zero = 0;
        background.n("brightness", zero);
        recipe.l(background, "background");
        recipe.l(jsonNull, "layout");
        I1.p_2 layers = new I1.p_2();
        // The single image layer sits at z 0 and spans 0..1 on both axes, the same unit as the 0.5
        // focal points.
        String imageLayerId = "image-" + UUID.randomUUID();
        I1.t_2 imageLayer = new I1.t_2();
        imageLayer.o("id", imageLayerId);
        imageLayer.o("kind", "image");
        imageLayer.l(jsonNull, "contentIdentifier");
        imageLayer.o("assetID", sourceAssetId);
        imageLayer.l(jsonNull, "layoutSlotID");
        I1.t_2 frame = new I1.t_2();
        frame.n("x", zero);
        frame.n("y", zero);
        frame.n("width", one);
        frame.n("height", one);
        imageLayer.l(frame, "frame");
        imageLayer.n("rotationDegrees", zero);
        imageLayer.n("opacity", one);
        imageLayer.n("zIndex", zero);
        Boolean no = Boolean.FALSE;
        imageLayer.m("isLocked", no);
        imageLayer.m("isHidden", no);
        imageLayer.m("isHorizontallyFlipped", no);
        imageLayer.m("isVerticallyFlipped", no);
        imageLayer.o("contentMode", "fill");
        imageLayer.o("blendMode", "normal");
        I1.t_2 cropFocalPoint = new I1.t_2();
        Double cropHalf = 0.5;
        cropFocalPoint.n("x", cropHalf);
        cropFocalPoint.n("y", cropHalf);
        imageLayer.l(cropFocalPoint, "cropFocalPoint");
        imageLayer.n("cornerRadius", zero);
        imageLayer.n("borderWidth", zero);
        imageLayer.l(createColor(0.0, 0.0, 0.0, 0.0), "borderColor");
        imageLayer.n("shadowRadius", zero);
        imageLayer.n("shadowOpacity", zero);
        imageLayer.o("maskShape", "rectangle");
        imageLayer.l(new I1.p_2(), "maskPoints");
        imageLayer.l(jsonNull, "textStyle");
        imageLayer.l(jsonNull, "filterIdentifier");
        imageLayer.n("filterIntensity", zero);
        layers.l(imageLayer);
        recipe.l(layers, "layers");
        // The recipe starts with one enhancement step built from the normalized quick action and
        // serialized through enhancementsToJson, the same path updateEnhancements uses. This lets
        // readEnhancements read it back when the document opens in mode 2.
        recipe.l(enhancementsToJson(new EnhancementChain(Collections.singletonList(EnhancementStep.createStep(
                UUID.randomUUID().toString(), EnhancementActions.normalizeAction(quickAction))))), "enhancements");
        recipe.l(jsonNull, "globalFilterIdentifier");
        recipe.n("globalFilterIntensity", 1.0);
        I1.t_2 output = new I1.t_2();
        output.o("format", "jpeg");
        output.n("quality", 0.92);
        output.l(jsonNull, "pixelWidth");
        output.l(jsonNull, "pixelHeight");
        output.o("colorSpace", "sRGB");
        // Only this flow sets preserveMetadata to true. The privacy, cutout and text poster flows
        // set it to false.
        output.m("preserveMetadata", Boolean.TRUE);
        recipe.l(output, "output");
        project.l(recipe, "recipe");
        // History starts with no recorded recipes, cursor -1, and initialRecipe holding the
        // starting recipe.
        I1.t_2 history = new I1.t_2();
        history.l(new I1.p_2(), "recipes");
        history.n("cursor", -1);
        history.l(recipe.a(), "initialRecipe");
        project.l(history, "history");
        // One batch item per source asset, in the pending state with no output name, reason or
        // hash yet. Failures are set to continue the batch.
        I1.t_2 batchItem = new I1.t_2();
        batchItem.o("sourceAssetID", sourceAssetId);
        batchItem.l(jsonNull, "outputFileName");
        batchItem.o("state", "pending");
        batchItem.l(jsonNull, "failureReason");
        batchItem.l(jsonNull, "outputSha256");
        I1.p_2 batchItems = new I1.p_2();
        batchItems.l(batchItem);
        I1.t_2 batchExport = new I1.t_2();
        batchExport.l(batchItems, "items");
        batchExport.o("failurePolicy", "continue");
        project.l(batchExport, "batchExport");
        project.l(jsonNull, "flattenedPhotoID");
        // Serializing and then reparsing opens the new project exactly as a stored file would be
        // opened. The mode-2 constructor then reads the enhancements, so the new document passes
        // the same check as any opened one.
        return openEnhancementWorkspace(project.toString());
    }

    /**
     * Builds a one-source privacy project. The checks match the enhancement flow, except that
     * quickAction must be one of the four mask actions. The recipe holds the full-canvas image
     * layer plus a single privacy layer above it, has no enhancements and does not preserve
     * metadata, and the result opens in mode 3.
     */
    public static ImageStudioProject createPrivacyProject(String projectId, String launchSource, String quickAction,
            String sourcePath, String sourceSha256, int pixelWidth, int pixelHeight, long timestamp) {
        // projectId must be 1 to 512 characters from letters, digits, dot, underscore and hyphen.
        // Null fails too.
        requireSafeKey(projectId, "projectId");
        if (!"cameraToolbar".equals(launchSource) && !"mmLibrary".equals(launchSource)) {
            throw new IllegalArgumentException("launchSource is invalid");
        }
        requireAllowedValue(quickAction, "quickAction", "mosaicMask", "blurMask", "brushMask", "objectRemoval");
        if (sourceSha256 == null || !sourceSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sourceSha256 is invalid");
        }
        if (pixelWidth < 1 || pixelHeight < 1) {
            throw new IllegalArgumentException("source dimensions are invalid");
        }
        String timestampText = formatPrivacyTime(timestamp);
        String sourceAssetId = "source-" + sourceSha256.substring(0, 24);
        I1.t_2 project = JsonObjects.objectOf("$schema",
                "https://schemas.example/contracts/MMImageStudioProjectV1.schema.json", "contractName",
                "MMImageStudioProjectV1");
        project.n("schemaVersion", 1);
        project.n("writerVersion", 1);
        project.n("minimumReaderVersion", 1);
        project.o("id", projectId);
        project.o("createdAt", timestampText);
        project.o("updatedAt", timestampText);
        I1.t_2 route = new I1.t_2();
        route.n("schemaVersion", 1);
        route.o("id", "route-" + UUID.randomUUID());
        route.o("source", launchSource);
        // objectRemoval keeps its own tool; mosaicMask, blurMask and brushMask route to
        // privacyMask.
        route.o("targetTool", "objectRemoval".equals(quickAction) ? "objectRemoval" : "privacyMask");
        route.o("quickAction", quickAction);
        route.n("selectionLimit", 1);
        project.l(route, "launchRoute");
        I1.t_2 sourceAsset = new I1.t_2();
        sourceAsset.o("id", sourceAssetId);
        sourceAsset.o("sha256", sourceSha256);
        String sourceName;
        if (sourcePath == null) {
            sourceName = "";
        } else {
            sourceName = new File(sourcePath).getName();
        }
        int dotIndex = sourceName.lastIndexOf('.');
        String extension = "jpg";
        String candidate;
        if (dotIndex < 0) {
            candidate = "jpg";
        } else {
            dotIndex++;
            candidate = sourceName.substring(dotIndex).toLowerCase(Locale.US);
        }
        if (!"jpeg".equals(candidate) && ("jpg".equals(candidate) || "png".equals(candidate)
                || "webp".equals(candidate) || "heic".equals(candidate) || "heif".equals(candidate))) {
            extension = candidate;
        }
        sourceAsset.o("fileName", "source." + extension);
        sourceAsset.o("uniformTypeIdentifier",
                "png".equals(extension) ? "public.png"
                : "webp".equals(extension) ? "org.webmproject.webp"
                : !"heic".equals(extension) && !"heif".equals(extension) ? "public.jpeg" : "public.heic");
        sourceAsset.n("pixelWidth", pixelWidth);
        sourceAsset.n("pixelHeight", pixelHeight);
        sourceAsset.o("originalFileName", sourceName);
        sourceAsset.o("importedAt", timestampText);
        sourceAsset.l(createCoordinate(0.5, 0.5), "subjectFocalPoint");
        I1.p_2 sourceAssets = new I1.p_2();
        sourceAssets.l(sourceAsset);
        project.l(sourceAssets, "sourceAssets");
        project.o("compositionMode", "freeform");
        project.n("templateVersion", 1);
        I1.t_2 recipe = new I1.t_2();
        Integer one = 1;
        recipe.n("schemaVersion", one);
        recipe.n("pipelineVersion", one);
        I1.s_2 jsonNull = I1.s_2.a;
        recipe.l(jsonNull, "basePhotoRecipe");
        I1.t_2 canvas = new I1.t_2();
        canvas.o("preset", "original");
        canvas.n("pixelWidth", Math.max(64, Math.min(16384, pixelWidth)));
        canvas.n("pixelHeight", Math.max(64, Math.min(16384, pixelHeight)));
        recipe.l(canvas, "canvas");
        I1.t_2 background = new I1.t_2();
        background.o("kind", "solid");
        background.l(buildColor(1.0, 1.0, 1.0, 1.0), "primaryColor");
        background.l(buildColor(1.0, 1.0, 1.0, 1.0), "secondaryColor");
        background.n("gradientAngleDegrees", 90);
        background.l(jsonNull, "assetID");
        background.l(jsonNull, "textureIdentifier");
        background.n("blurRadius", 24);
        background.n("brightness", 0);
        recipe.l(background, "background");
        recipe.l(jsonNull, "layout");
        I1.p_2 layers = new I1.p_2();
        // The image layer sits at z 0 and spans the canvas. The privacy layer uses z 100, so it
        // lies above it.
        layers.l(createLayerJson("image-" + UUID.randomUUID(), "image", sourceAssetId, 0.0, 0.0, 1.0, 1.0, 0));
        // The starting box spans x 0.32 to 0.68 and y 0.38 to 0.54, a strip centered horizontally.
        I1.t_2 privacyLayer = createLayerJson("privacy-" + UUID.randomUUID(), "privacyMask", sourceAssetId, 0.32,
                0.38, 0.36, 0.16, 100);
        privacyLayer.n("mosaicScale", 0.025);
        // Effect: objectRemoval gives localInpaint, blurMask gives blur, and mosaicMask and
        // brushMask give mosaic. Shape: brushMask and objectRemoval use brush strokes, and the
        // other two use a rectangle.
        privacyLayer.o("privacyMaskEffect",
                "objectRemoval".equals(quickAction) ? "localInpaint" : "blurMask".equals(quickAction) ? "blur" : "mosaic");
        privacyLayer.o("privacyMaskShape",
                !"brushMask".equals(quickAction) && !"objectRemoval".equals(quickAction) ? "rectangle" : "brush");
        // Strokes start empty. parsePrivacyRegion reads this list, and writePrivacyRegion rebuilds
        // it from the region.
        privacyLayer.l(new I1.p_2(), "privacyMaskStrokes");
        privacyLayer.n("privacyMaskLineWidth", 0.055);
        layers.l(privacyLayer);
        recipe.l(layers, "layers");
        recipe.l(new I1.p_2(), "enhancements");
        recipe.l(jsonNull, "globalFilterIdentifier");
        recipe.n("globalFilterIntensity", 1.0);
        I1.t_2 output = new I1.t_2();
        output.o("format", "jpeg");
        output.n("quality", 0.92);
        output.l(jsonNull, "pixelWidth");
        output.l(jsonNull, "pixelHeight");
        output.o("colorSpace", "sRGB");
        output.m("preserveMetadata", Boolean.FALSE);
        recipe.l(output, "output");
        project.l(recipe, "recipe");
        I1.t_2 history = new I1.t_2();
        history.l(new I1.p_2(), "recipes");
        history.n("cursor", -1);
        history.l(recipe.a(), "initialRecipe");
        project.l(history, "history");
        I1.t_2 batchItem = new I1.t_2();
        batchItem.o("sourceAssetID", sourceAssetId);
        batchItem.l(jsonNull, "outputFileName");
        batchItem.o("state", "pending");
        batchItem.l(jsonNull, "failureReason");
        batchItem.l(jsonNull, "outputSha256");
        I1.p_2 batchItems = new I1.p_2();
        batchItems.l(batchItem);
        I1.t_2 batchExport = new I1.t_2();
        batchExport.l(batchItems, "items");
        batchExport.o("failurePolicy", "continue");
        project.l(batchExport, "batchExport");
        project.l(jsonNull, "flattenedPhotoID");
        // Mode 3 parses every privacy layer on open. A privacy layer lacking privacyMaskEffect,
        // mosaicScale or another field the parser reads therefore fails here.
        return openPrivacyWorkspace(project.toString());
    }

    /**
     * Turns each step into an object holding id, kind, intensity taken from strength, parameters
     * and isEnabled. The documentQuadrilateral key is written only for steps that have a quad.
     * readEnhancements treats an absent key and jsonNull alike as no quad.
     */
    public static I1.p_2 enhancementsToJson(EnhancementChain chain) {
        I1.p_2 array = new I1.p_2();
        // Steps are written in chain order, which readEnhancements keeps when reading them back.
        for (EnhancementStep step : (List<EnhancementStep>) chain.steps) {
            I1.t_2 object = new I1.t_2();
            object.o("id", step.stepId);
            object.o("kind", step.kind);
            object.n("intensity", step.strength);
            object.l(step.parameters.a(), "parameters");
            object.m("isEnabled", step.enabled);
            DocumentQuad quad = step.documentQuad;
            if (quad != null) {
                I1.t_2 quadJson = new I1.t_2();
                quadJson.l(quad.topLeft.toJson(), "topLeft");
                quadJson.l(quad.topRight.toJson(), "topRight");
                quadJson.l(quad.bottomRight.toJson(), "bottomRight");
                quadJson.l(quad.bottomLeft.toJson(), "bottomLeft");
                object.l(quadJson, "documentQuadrilateral");
            }
            array.l(object);
        }
        return array;
    }

    /**
     * Formats milliseconds since the epoch as UTC ISO-8601 with milliseconds. Negative values
     * clamp to 0, so -5 gives 1970-01-01T00:00:00.000Z. A new formatter is made per call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    public static String formatIsoTimestamp(long timestamp) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Math.max(0L, timestamp)));
    }

    /**
     * Same pattern, zone and clamping as formatIsoTimestamp. The cutout flow, the background edits
     * and the undo and redo stamps use it.
     */
    public static String formatUtcTime(long timestamp) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Math.max(0L, timestamp)));
    }

    /**
     * Same output as formatIsoTimestamp. The enhancement flow and updateEnhancements use it.
     */
    public static String formatEnhancementTime(long timestamp) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Math.max(0L, timestamp)));
    }

    /**
     * Same output again. The privacy flow, commitRecipe and updatePrivacyRegion use it.
     */
    public static String formatPrivacyTime(long timestamp) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Math.max(0L, timestamp)));
    }

    /**
     * Builds a default layer around a frame: visible, unlocked and unflipped, with opacity 1, no
     * rotation, a rectangle mask with no points, a transparent border, and jsonNull for content,
     * slot, text style and filter. Unlike newLayerJson, it hands assetId through unchanged and
     * never replaces a null with jsonNull.
     */
    public static I1.t_2 createLayerJson(String id, String kind, String assetId, double x, double y, double width,
            double height, int zIndex) {
        I1.t_2 layer = JsonObjects.objectOf("id", id, "kind", kind);
        I1.s_2 jsonNull = I1.s_2.a;
        layer.l(jsonNull, "contentIdentifier");
        layer.o("assetID", assetId);
        layer.l(jsonNull, "layoutSlotID");
        I1.t_2 frame = new I1.t_2();
        frame.n("x", x);
        frame.n("y", y);
        frame.n("width", width);
        frame.n("height", height);
        layer.l(frame, "frame");
        Integer zero = 0;
        layer.n("rotationDegrees", zero);
        layer.n("opacity", 1);
        layer.n("zIndex", zIndex);
        Boolean no = Boolean.FALSE;
        layer.m("isLocked", no);
        layer.m("isHidden", no);
        layer.m("isHorizontallyFlipped", no);
        layer.m("isVerticallyFlipped", no);
        layer.o("contentMode", "fill");
        layer.o("blendMode", "normal");
        layer.l(createCoordinate(0.5, 0.5), "cropFocalPoint");
        layer.n("cornerRadius", zero);
        layer.n("borderWidth", zero);
        layer.l(buildColor(0.0, 0.0, 0.0, 0.0), "borderColor");
        layer.n("shadowRadius", zero);
        layer.n("shadowOpacity", zero);
        layer.o("maskShape", "rectangle");
        layer.l(new I1.p_2(), "maskPoints");
        layer.l(jsonNull, "textStyle");
        layer.l(jsonNull, "filterIdentifier");
        layer.n("filterIntensity", zero);
        return layer;
    }

    /**
     * Returns null for null and returns a listed identifier unchanged; anything else throws. The
     * loop bound of 4 equals the length of FRAME_IDENTIFIERS.
     */
    public static String requireFrameIdentifier(String frameIdentifier) {
        if (frameIdentifier == null) {
            return null;
        }
        String[] frames = ImageStudioProject.FRAME_IDENTIFIERS;
        for (int i = 0; i < 4; i++) {
            if (frameIdentifier.equals(frames[i])) {
                return frameIdentifier;
            }
        }
        throw new IllegalArgumentException("frame identifier is invalid");
    }

    /**
     * An absent key and jsonNull both give null. Any other value is read as a color object and
     * packed by colorToArgb.
     */
    public static Integer getOptionalColor(I1.t_2 object, String key) {
        I1.q_2 value = object.q(key);
        if (value != null && !(value instanceof I1.s_2)) {
            return colorToArgb(value.h());
        }
        return null;
    }

    /**
     * An absent key and jsonNull both give null, so callers can tell a missing string from an
     * empty one.
     */
    public static String getOptionalString(I1.t_2 object, String key) {
        I1.q_2 value = object.q(key);
        if (value != null && !(value instanceof I1.s_2)) {
            return value.k();
        }
        return null;
    }

    /**
     * Throws unless value equals one of allowed. A null value always throws. The comparison is
     * exact and case-sensitive, so "MMLibrary" fails where "mmLibrary" passes.
     */
    public static void requireMember(String value, String name, String... allowed) {
        if (value != null) {
            for (String candidate : allowed) {
                if (candidate.equals(value)) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException(name.concat(" is invalid"));
    }

    /**
     * Same check as requireMember. createPrivacyProject uses it for the four mask actions.
     */
    public static void requireAllowedValue(String value, String name, String... allowed) {
        if (value != null) {
            for (String candidate : allowed) {
                if (candidate.equals(value)) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException(name.concat(" is invalid"));
    }

    /**
     * Packs alpha, red, green and blue into one int. Each component is clamped to 0..1, scaled by
     * 255 and rounded. Example: red 1, green 0.5, blue 0 and alpha 1 give 255, 128, 0 and 255,
     * which is 0xFFFF8000. A non-finite component throws through clampValue.
     */
    public static int colorToArgb(I1.t_2 color) {
        int argb = colorComponentToByte(color.q("alpha").d()) << 24
                | colorComponentToByte(color.q("red").d()) << 16
                | colorComponentToByte(color.q("green").d()) << 8;
        return colorComponentToByte(color.q("blue").d()) | argb;
    }

    /**
     * Reads one layer into a Layer. Fallbacks exist only for the text fields, maskShape,
     * maskPoints, blendMode, filterIdentifier, filterIntensity and the five optional extras. Every
     * other field is read with no fallback, so a layer written by createLayerJson or newLayerJson
     * holds the minimum this reads.
     */
    public static Layer parseDesignLayer(I1.t_2 layer) {
        String kind = layer.q("kind").k();
        I1.t_2 frame = layer.s("frame");
        K1.o_2 members = layer.a;
        boolean hasTextStyle = members.containsKey("textStyle");
        I1.t_2 photoRecipe = null;
        I1.t_2 textStyle;
        // textStyle counts only when it is an object. An absent key or any other value, such as
        // jsonNull, makes the layer text-free.
        if (hasTextStyle) {
            I1.q_2 value = layer.q("textStyle");
            if (value instanceof I1.t_2) {
                textStyle = layer.s("textStyle");
            } else {
                textStyle = null;
            }
        } else {
            textStyle = null;
        }
        String layerId = layer.q("id").k();
        String contentIdentifier = getOptionalString(layer, "contentIdentifier");
        String text;
        // Without a text style the text fields take fixed defaults: empty text, HelveticaNeue-Bold
        // at size 72, no stroke or shadow colors, zero widths and radius, center alignment and
        // line spacing 4.
        if (textStyle == null) {
            text = "";
        } else {
            text = textStyle.q("text").k();
        }
        String fontName = textStyle == null ? "HelveticaNeue-Bold" : textStyle.q("fontName").k();
        double fontSize = textStyle == null ? 72.0 : textStyle.q("fontSize").d();
        // For a non-text layer the color comes from borderColor. This matches designLayerToJson,
        // which stores a non-text layer's color there.
        int color = textStyle == null ? colorToArgb(layer.s("borderColor")) : colorToArgb(textStyle.s("color"));
        Integer strokeColor = textStyle == null ? null : getOptionalColor(textStyle, "strokeColor");
        double strokeWidth = textStyle == null ? 0.0 : textStyle.q("strokeWidth").d();
        Integer shadowColor = textStyle == null ? null : getOptionalColor(textStyle, "shadowColor");
        double textShadowRadius = textStyle == null ? 0.0 : textStyle.q("shadowRadius").d();
        String alignment;
        if (textStyle == null) {
            alignment = "center";
        } else {
            alignment = textStyle.q("alignment").k();
        }
        double lineSpacing;
        if (textStyle == null) {
            lineSpacing = 4.0;
        } else {
            lineSpacing = textStyle.q("lineSpacing").d();
        }
        double x = frame.q("x").d();
        double y = frame.q("y").d();
        double width = frame.q("width").d();
        double height = frame.q("height").d();
        double rotationDegrees = layer.q("rotationDegrees").d();
        double opacity = layer.q("opacity").d();
        int zIndex = layer.q("zIndex").f();
        String assetId = getOptionalString(layer, "assetID");
        String layoutSlotId = getOptionalString(layer, "layoutSlotID");
        boolean isLocked = layer.q("isLocked").c();
        boolean isHidden = layer.q("isHidden").c();
        boolean isHorizontallyFlipped = layer.q("isHorizontallyFlipped").c();
        boolean isVerticallyFlipped = layer.q("isVerticallyFlipped").c();
        String contentMode = layer.q("contentMode").k();
        double cropFocalX = layer.s("cropFocalPoint").q("x").d();
        double cropFocalY = layer.s("cropFocalPoint").q("y").d();
        double cornerRadius = layer.q("cornerRadius").d();
        double borderWidth = layer.q("borderWidth").d();
        int borderColor = colorToArgb(layer.s("borderColor"));
        double shadowRadius = layer.q("shadowRadius").d();
        double shadowOpacity = layer.q("shadowOpacity").d();
        // An absent maskShape and a jsonNull maskShape both become rectangle.
        String maskShape = getOptionalString(layer, "maskShape");
        if (maskShape == null) {
            maskShape = "rectangle";
        }
        List maskPoints;
        // maskPoints is read only when it is an array. An absent key or any other value gives
        // Collections.EMPTY_LIST, which cannot be modified.
        if (members.containsKey("maskPoints")) {
            I1.q_2 value = layer.q("maskPoints");
            if (value instanceof I1.p_2) {
                ArrayList points = new ArrayList<>();
                maskPoints = points;
                ArrayList elements = layer.r("maskPoints").a;
                int size = elements.size();
                int index = 0;
                while (index < size) {
                    Object element = elements.get(index);
                    index++;
                    I1.q_2 pointValue = (I1.q_2) element;
                    // At most 64 points are read; a non-object entry ends the list.
                    if (!(pointValue instanceof I1.t_2) || points.size() >= 64) {
                        break;
                    }
                    I1.t_2 point = pointValue.h();
                    K1.o_2 pointMembers = point.a;
                    // An object missing x or y is skipped without ending the loop and does not
                    // count toward the 64. Example: an array of 70 objects, 6 of them incomplete,
                    // still yields 64 points.
                    if (pointMembers.containsKey("x") && pointMembers.containsKey("y")) {
                        double pointX = point.q("x").d();
                        double pointY = point.q("y").d();
                        points.add(new NormalizedPoint(pointX, pointY));
                    }
                }
            } else {
                maskPoints = Collections.EMPTY_LIST;
            }
        } else {
            maskPoints = Collections.EMPTY_LIST;
        }
        String storedBlendMode = getOptionalString(layer, "blendMode");
        String blendMode = storedBlendMode == null ? "normal" : storedBlendMode;
        String filterIdentifier = getOptionalString(layer, "filterIdentifier");
        // filterIntensity falls back to 0 only when the key is absent.
        double filterIntensity = members.containsKey("filterIntensity") ? layer.q("filterIntensity").d() : 0.0;
        // TextStyle receives the raw text style object, or null when the layer has none.
        TextStyle style = new TextStyle(textStyle);
        Layer parsed = new Layer(layerId, kind, contentIdentifier, text, fontName, fontSize, color, strokeColor,
                strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height,
                rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden, isHorizontallyFlipped,
                isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth, borderColor,
                shadowRadius, shadowOpacity, maskShape, maskPoints, blendMode, filterIdentifier, filterIntensity,
                style);
        // photoTransform and photoRecipe are kept only when they are objects. cutoutMode,
        // cutoutMaskAssetID and originalAssetID follow the optional-string rule. writeDesignLayer
        // removes each of these keys again when its field is null.
        I1.t_2 photoTransform;
        if (members.containsKey("photoTransform")) {
            I1.q_2 value = layer.q("photoTransform");
            if (value instanceof I1.t_2) {
                photoTransform = layer.s("photoTransform").a();
            } else {
                photoTransform = null;
            }
        } else {
            photoTransform = null;
        }
        parsed.photoTransform = photoTransform;
        if (members.containsKey("photoRecipe")) {
            I1.q_2 value = layer.q("photoRecipe");
            if (value instanceof I1.t_2) {
                photoRecipe = layer.s("photoRecipe").a();
            }
        }
        parsed.photoRecipe = photoRecipe;
        parsed.cutoutMode = getOptionalString(layer, "cutoutMode");
        parsed.cutoutMaskAssetId = getOptionalString(layer, "cutoutMaskAssetID");
        parsed.originalAssetID = getOptionalString(layer, "originalAssetID");
        return parsed;
    }

    /**
     * The center point, 0.5 and 0.5, used for the cutout flow's focal points and for
     * setBackgroundPhoto.
     */
    public static I1.t_2 centerFocalPoint() {
        I1.t_2 point = new I1.t_2();
        Double half = 0.5;
        point.n("x", half);
        point.n("y", half);
        return point;
    }

    /**
     * Builds an x, y point object. writeDesignLayer uses it for cropFocalPoint and for each mask
     * point, and newLayerJson uses it for the default crop focal point.
     */
    public static I1.t_2 createCutoutBorder(double x, double y) {
        I1.t_2 point = new I1.t_2();
        point.n("x", x);
        point.n("y", y);
        return point;
    }

    /**
     * Builds an x, y point object. The privacy flow uses it for focal points, and
     * writePrivacyRegion uses it for stroke points.
     */
    public static I1.t_2 createCoordinate(double x, double y) {
        I1.t_2 point = new I1.t_2();
        point.n("x", x);
        point.n("y", y);
        return point;
    }

    /**
     * Opens a document in mode 0, which checks it by reading the design layers.
     * createTextPosterProject opens its result through here.
     */
    public static ImageStudioProject openRecipeProject(String json) {
        return new ImageStudioProject(StudioProject.fromJson(json), 0);
    }

    /**
     * Opens a cutout project in mode 1. The no-argument constructor skips the layer read. The
     * document must then contain a layer of kind cutout and a background that readBackgroundState
     * can read, or an exception propagates before anything is returned.
     */
    public static ImageStudioProject openProjectDocument(String json) {
        StudioProject document = StudioProject.fromJson(json);
        ImageStudioProject opened = new ImageStudioProject();
        opened.document = document;
        requireCutoutLayer(document.copyRecipe());
        opened.readBackgroundState();
        return opened;
    }

    /**
     * Mode 2: the constructor validates the document by reading the enhancement chain.
     */
    public static ImageStudioProject openEnhancementWorkspace(String json) {
        return new ImageStudioProject(StudioProject.fromJson(json), 2);
    }

    /**
     * Mode 3: the constructor validates the document by parsing every privacy region.
     */
    public static ImageStudioProject openPrivacyWorkspace(String json) {
        return new ImageStudioProject(StudioProject.fromJson(json), 3);
    }

    /**
     * Like requireMember, but over an array. A null value never matches, since
     * candidate.equals(null) is false, so it throws.
     */
    public static void requireContained(String value, String name, String[] allowed) {
        for (String candidate : allowed) {
            if (candidate.equals(value)) {
                return;
            }
        }
        throw new IllegalArgumentException(name.concat(" is invalid"));
    }

    /**
     * Throws for NaN or either infinity, then clamps into [min, max]. Example: 1.3 in 0..1 gives
     * 1.0. If min exceeds max, the result is min.
     */
    public static double clampFinite(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("value is not finite");
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reads a privacyMask layer into a PrivacyMask: frame, rotation, opacity, mosaicScale, line
     * width, effect and shape, each with no fallback. It also reads every stroke as a list of
     * ClampedPair points and the operations parsed by PrivacyMaskOperations. When the strokes
     * lookup gives null, the region has no strokes. Each stroke must itself be an array of point
     * objects.
     */
    public static PrivacyMask parsePrivacyRegion(I1.t_2 layer) {
        I1.t_2 frame = layer.s("frame");
        ArrayList strokes = new ArrayList<>();
        I1.p_2 strokesJson = layer.r("privacyMaskStrokes");
        if (strokesJson != null) {
            ArrayList strokeElements = strokesJson.a;
            int size = strokeElements.size();
            int index = 0;
            while (index < size) {
                Object element = strokeElements.get(index);
                index++;
                I1.q_2 stroke = (I1.q_2) element;
                ArrayList points = new ArrayList<>();
                ArrayList pointElements = stroke.g().a;
                int pointCount = pointElements.size();
                int pointIndex = 0;
                while (pointIndex < pointCount) {
                    Object pointElement = pointElements.get(pointIndex);
                    pointIndex++;
                    I1.t_2 point = ((I1.q_2) pointElement).h();
                    points.add(new ClampedPair(point.q("x").d(), point.q("y").d()));
                }
                strokes.add(points);
            }
        }
        return new PrivacyMask(layer.q("privacyMaskEffect").k(), layer.q("privacyMaskShape").k(),
                frame.q("x").d(), frame.q("y").d(), frame.q("width").d(), frame.q("height").d(),
                layer.q("rotationDegrees").d(), layer.q("opacity").d(), layer.q("mosaicScale").d(),
                layer.q("privacyMaskLineWidth").d(), strokes, PrivacyMaskOperations.parse(layer));
    }

    /**
     * Uses an absolute tolerance of 1e-07. For example, 0.1 + 0.2 and 0.3 compare equal, while 1.0
     * and 1.000001 differ by 1e-06 and do not.
     */
    public static boolean isCloseTo(double first, double second) {
        return Math.abs(first - second) <= 1e-07;
    }

    /**
     * Null-aware equality: two nulls are equal, null and non-null are not, and otherwise
     * first.equals decides.
     */
    public static boolean objectsEqual(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Copies the outer list and each stroke list, so the result can be changed without touching
     * the input lists. The point objects themselves are shared.
     */
    public static ArrayList copyStrokes(List strokes) {
        ArrayList copy = new ArrayList<>();
        for (List stroke : (List<List>) strokes) {
            copy.add(new ArrayList(stroke));
        }
        return copy;
    }

    /**
     * Scans the layers in array order and returns the first one of kind cutout, or throws.
     * openProjectDocument and updateBackground both depend on this.
     */
    public static I1.t_2 requireCutoutLayer(I1.t_2 recipe) {
        ArrayList elements = recipe.r("layers").a;
        int size = elements.size();
        int index = 0;
        while (index < size) {
            Object element = elements.get(index);
            index++;
            I1.t_2 layer = ((I1.q_2) element).h();
            if (JsonObjects.hasString(layer, "kind", "cutout")) {
                return layer;
            }
        }
        throw new IllegalArgumentException("Image Studio project has no cutout layer");
    }

    /**
     * Same 1e-07 absolute tolerance as isCloseTo.
     */
    public static boolean nearlyEqual(double first, double second) {
        return Math.abs(first - second) <= 1e-07;
    }

    /**
     * Accepts 1 to 512 characters from letters, digits, dot, underscore and hyphen. "my.project-1"
     * passes; "a/b", the empty string and null fail.
     */
    public static void requireSafeId(String value, String name) {
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException(name.concat(" is invalid"));
        }
    }

    /**
     * Identical pattern check, used for the cutout flow's projectId.
     */
    public static void requireSafeName(String value, String name) {
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException(name.concat(" is invalid"));
        }
    }

    /**
     * Overwrites the frame and region fields in place and always replaces privacyMaskStrokes.
     * privacyMaskOperations is written only when the region has operations, and removed
     * otherwise.
     */
    public static void writePrivacyRegion(I1.t_2 layer, PrivacyMask region) {
        layer.o("privacyMaskEffect", region.effect);
        layer.o("privacyMaskShape", region.shape);
        I1.t_2 frame = layer.s("frame");
        frame.n("x", region.x);
        frame.n("y", region.y);
        frame.n("width", region.width);
        frame.n("height", region.height);
        layer.n("rotationDegrees", region.rotationDegrees);
        layer.n("opacity", region.opacity);
        layer.n("mosaicScale", region.mosaicScale);
        layer.n("privacyMaskLineWidth", region.lineWidth);
        // Strokes are rebuilt from each ClampedPair's offsetX and offsetY, so whatever stroke list
        // the layer held before is dropped.
        I1.p_2 strokes = new I1.p_2();
        for (List stroke : (List<List>) region.strokes) {
            I1.p_2 points = new I1.p_2();
            for (ClampedPair point : (List<ClampedPair>) stroke) {
                points.l(createCoordinate(point.offsetX, point.offsetY));
            }
            strokes.l(points);
        }
        layer.l(strokes, "privacyMaskStrokes");
        if (!region.operations.isEmpty()) {
            layer.l(region.operationsToJson(), "privacyMaskOperations");
        } else {
            layer.t("privacyMaskOperations");
        }
    }

    /**
     * Identical pattern check, used for the enhancement flow's projectId.
     */
    public static void requireSafeToken(String value, String name) {
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException(name.concat(" is invalid"));
        }
    }

    /**
     * Writes a Layer's fields onto an existing layer object. The five optional extras are removed
     * when null, while assetID, layoutSlotID and filterIdentifier are written as jsonNull. The
     * frame is replaced, not edited. id, contentIdentifier and textStyle are left alone;
     * designLayerToJson and updateLayers set them.
     */
    public static void writeDesignLayer(I1.t_2 layer, Layer state) {
        I1.t_2 photoTransform = state.photoTransform;
        if (photoTransform != null) {
            layer.l(photoTransform.a(), "photoTransform");
        } else {
            layer.t("photoTransform");
        }
        I1.t_2 photoRecipe = state.photoRecipe;
        if (photoRecipe != null) {
            layer.l(photoRecipe.a(), "photoRecipe");
        } else {
            layer.t("photoRecipe");
        }
        String cutoutMode = state.cutoutMode;
        if (cutoutMode != null) {
            layer.o("cutoutMode", cutoutMode);
        } else {
            layer.t("cutoutMode");
        }
        String cutoutMaskAssetId = state.cutoutMaskAssetId;
        if (cutoutMaskAssetId != null) {
            layer.o("cutoutMaskAssetID", cutoutMaskAssetId);
        } else {
            layer.t("cutoutMaskAssetID");
        }
        if (state.originalAssetID != null) {
            layer.o("originalAssetID", state.originalAssetID);
        } else {
            layer.t("originalAssetID");
        }
        layer.o("kind", state.kind);
        I1.s_2 jsonNull = I1.s_2.a;
        String assetId = state.assetId;
        if (assetId == null) {
            layer.l(jsonNull, "assetID");
        } else {
            layer.o("assetID", assetId);
        }
        String layoutSlotId = state.layoutSlotId;
        if (layoutSlotId == null) {
            layer.l(jsonNull, "layoutSlotID");
        } else {
            layer.o("layoutSlotID", layoutSlotId);
        }
        I1.t_2 frame = new I1.t_2();
        frame.n("x", state.x);
        frame.n("y", state.y);
        frame.n("width", state.width);
        frame.n("height", state.height);
        layer.l(frame, "frame");
        layer.n("rotationDegrees", state.rotationDegrees);
        layer.n("opacity", state.opacity);
        layer.n("zIndex", state.zIndex);
        layer.m("isLocked", state.isLocked);
        layer.m("isHidden", state.isHidden);
        layer.m("isHorizontallyFlipped", state.isHorizontallyFlipped);
        layer.m("isVerticallyFlipped", state.isVerticallyFlipped);
        layer.o("contentMode", state.contentMode);
        // cropFocalPoint and every mask point are rebuilt as new point objects from the state's
        // numbers.
        layer.l(createCutoutBorder(state.cropFocalX, state.cropFocalY), "cropFocalPoint");
        layer.n("cornerRadius", state.cornerRadius);
        layer.n("borderWidth", state.borderWidth);
        // borderColor is converted back from the ARGB int to 0..1 components. For non-text layers,
        // designLayerToJson then overwrites it with the layer color.
        layer.l(argbToColor(state.borderColor), "borderColor");
        layer.n("shadowRadius", state.shadowRadius);
        layer.n("shadowOpacity", state.shadowOpacity);
        layer.o("blendMode", state.blendMode);
        String filterIdentifier = state.filterIdentifier;
        if (filterIdentifier == null) {
            layer.l(jsonNull, "filterIdentifier");
        } else {
            layer.o("filterIdentifier", filterIdentifier);
        }
        layer.n("filterIntensity", state.filterIntensity);
        layer.o("maskShape", state.maskShape);
        I1.p_2 points = new I1.p_2();
        for (NormalizedPoint point : (List<NormalizedPoint>) state.maskPoints) {
            points.l(createCutoutBorder(point.fractionX, point.fractionY));
        }
        layer.l(points, "maskPoints");
    }

    /**
     * Identical pattern check, used for the privacy flow's projectId and for region ids before a
     * lookup.
     */
    public static void requireSafeKey(String value, String name) {
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException(name.concat(" is invalid"));
        }
    }

    /**
     * Validates regionId, then returns the first layer of kind privacyMask with that id, or
     * throws. A layer of another kind with the same id is passed over.
     */
    public static I1.t_2 findPrivacyRegion(I1.t_2 recipe, String regionId) {
        requireSafeKey(regionId, "regionId");
        ArrayList elements = recipe.r("layers").a;
        int size = elements.size();
        int index = 0;
        while (index < size) {
            Object element = elements.get(index);
            index++;
            I1.t_2 layer = ((I1.q_2) element).h();
            if (JsonObjects.hasString(layer, "kind", "privacyMask") && JsonObjects.hasString(layer, "id", regionId)) {
                return layer;
            }
        }
        throw new IllegalArgumentException("privacy region does not exist");
    }

    /**
     * Throws for NaN or infinity, then clamps. colorComponentToByte relies on the throw, so a NaN
     * component never becomes a byte.
     */
    public static double clampValue(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("value must be finite");
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same as clampValue. addPrivacyRegion uses it to keep a shifted region inside the canvas.
     */
    public static double clampOffset(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("value must be finite");
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same 1e-07 absolute tolerance as isCloseTo.
     */
    public static boolean approximatelyEqual(double first, double second) {
        return Math.abs(first - second) <= 1e-07;
    }

    /**
     * Builds a color object keyed red, green, blue and alpha. The values are written as given,
     * without clamping.
     */
    public static I1.t_2 makeRgbaColor(double red, double green, double blue, double alpha) {
        I1.t_2 color = new I1.t_2();
        color.n("red", red);
        color.n("green", green);
        color.n("blue", blue);
        color.n("alpha", alpha);
        return color;
    }

    /**
     * Unpacks ARGB into 0..1 components. Alpha uses an unsigned shift, and each byte is masked
     * with 0xff. Example: 0x80FF8000 gives red 1.0, green 128/255 ≈ 0.502, blue 0 and alpha ≈
     * 0.502, and colorToArgb turns these back into the same int.
     */
    public static I1.t_2 argbToColor(int argb) {
        return makeRgbaColor((argb >> 16 & 0xff) / 255.0, (argb >> 8 & 0xff) / 255.0, (argb & 0xff) / 255.0,
                (argb >>> 24 & 0xff) / 255.0);
    }

    /**
     * Same shape as makeRgbaColor. The cutout flow and updateBackground use it.
     */
    public static I1.t_2 makeRgbaColorValues(double red, double green, double blue, double alpha) {
        I1.t_2 color = new I1.t_2();
        color.n("red", red);
        color.n("green", green);
        color.n("blue", blue);
        color.n("alpha", alpha);
        return color;
    }

    /**
     * True only for the four actions the cutout flow accepts. Null gives false.
     */
    public static boolean isCutoutQuickAction(String quickAction) {
        return "personCutout".equals(quickAction) || "transparentBackground".equals(quickAction)
                || "backgroundColor".equals(quickAction) || "blurredBackground".equals(quickAction);
    }

    /**
     * Same shape as makeRgbaColor. The enhancement flow uses it.
     */
    public static I1.t_2 createColor(double red, double green, double blue, double alpha) {
        I1.t_2 color = new I1.t_2();
        color.n("red", red);
        color.n("green", green);
        color.n("blue", blue);
        color.n("alpha", alpha);
        return color;
    }

    /**
     * Same shape as makeRgbaColor. The privacy flow and createLayerJson use it.
     */
    public static I1.t_2 buildColor(double red, double green, double blue, double alpha) {
        I1.t_2 color = new I1.t_2();
        color.n("red", red);
        color.n("green", green);
        color.n("blue", blue);
        color.n("alpha", alpha);
        return color;
    }

    /**
     * Builds a fresh layer object for a Layer. It starts from newLayerJson's defaults, adds
     * photoRecipe when present and contentIdentifier, then writes everything writeDesignLayer
     * writes. A text layer also gets a new textStyle object, and its borderColor keeps the state's
     * borderColor.
     */
    public static I1.t_2 designLayerToJson(Layer state) {
        String layerId = state.layerId;
        double height = state.height;
        int zIndex = state.zIndex;
        // newLayerJson supplies every default key. assetID starts as jsonNull and is set
        // afterwards by writeDesignLayer.
        I1.t_2 layer = newLayerJson(layerId, state.kind, null, state.x, state.y, state.width, height, zIndex);
        I1.t_2 photoRecipe = state.photoRecipe;
        if (photoRecipe != null) {
            layer.l(photoRecipe.a(), "photoRecipe");
        }
        I1.s_2 jsonNull = I1.s_2.a;
        String contentIdentifier = state.contentIdentifier;
        if (contentIdentifier == null) {
            layer.l(jsonNull, "contentIdentifier");
        } else {
            layer.o("contentIdentifier", contentIdentifier);
        }
        layer.n("rotationDegrees", state.rotationDegrees);
        layer.n("opacity", state.opacity);
        writeDesignLayer(layer, state);
        String kind = state.kind;
        boolean isText = "text".equals(kind);
        int color = state.color;
        // Non-text layers keep their color in the border color.
        if (!isText) {
            layer.l(argbToColor(color), "borderColor");
        }
        if ("text".equals(kind)) {
            I1.t_2 textStyle = new I1.t_2();
            textStyle.o("text", state.text);
            textStyle.o("fontName", state.fontName);
            textStyle.n("fontSize", state.fontSize);
            // Text color goes into textStyle.color, which parseDesignLayer reads back for text
            // layers.
            textStyle.l(argbToColor(color), "color");
            Integer strokeColor = state.strokeColor;
            // Stroke and shadow colors are optional. Null writes jsonNull, which getOptionalColor
            // reads back as null.
            if (strokeColor == null) {
                textStyle.l(jsonNull, "strokeColor");
            } else {
                textStyle.l(argbToColor(strokeColor), "strokeColor");
            }
            textStyle.n("strokeWidth", state.strokeWidth);
            Integer shadowColor = state.shadowColor;
            if (shadowColor == null) {
                textStyle.l(jsonNull, "shadowColor");
            } else {
                textStyle.l(argbToColor(shadowColor), "shadowColor");
            }
            textStyle.n("shadowRadius", state.textShadowRadius);
            textStyle.o("alignment", state.alignment);
            textStyle.n("lineSpacing", state.lineSpacing);
            // Entries from the layer's TextStyle bundle are added after the fields above, each
            // under its own key.
            for (Map.Entry<String, I1.q_2> entry : state.textStyle.toBundle().a.entrySet()) {
                String key = entry.getKey();
                textStyle.l(entry.getValue(), key);
            }
            layer.l(textStyle, "textStyle");
        }
        return layer;
    }

    /**
     * Same defaults as createLayerJson, except that a null assetId is written as jsonNull and the
     * crop point and border color come from createCutoutBorder and makeRgbaColor.
     */
    public static I1.t_2 newLayerJson(String id, String kind, String assetId, double x, double y, double width,
            double height, int zIndex) {
        I1.t_2 layer = JsonObjects.objectOf("id", id, "kind", kind);
        I1.s_2 jsonNull = I1.s_2.a;
        layer.l(jsonNull, "contentIdentifier");
        if (assetId == null) {
            layer.l(jsonNull, "assetID");
        } else {
            layer.o("assetID", assetId);
        }
        layer.l(jsonNull, "layoutSlotID");
        I1.t_2 frame = new I1.t_2();
        frame.n("x", x);
        frame.n("y", y);
        frame.n("width", width);
        frame.n("height", height);
        layer.l(frame, "frame");
        layer.n("rotationDegrees", 0);
        layer.n("opacity", 1);
        layer.n("zIndex", zIndex);
        Boolean no = Boolean.FALSE;
        layer.m("isLocked", no);
        layer.m("isHidden", no);
        layer.m("isHorizontallyFlipped", no);
        layer.m("isVerticallyFlipped", no);
        layer.o("contentMode", "fill");
        layer.o("blendMode", "normal");
        layer.l(createCutoutBorder(0.5, 0.5), "cropFocalPoint");
        layer.n("cornerRadius", 0);
        layer.n("borderWidth", 0);
        layer.l(makeRgbaColor(0.0, 0.0, 0.0, 0.0), "borderColor");
        layer.n("shadowRadius", 0);
        layer.n("shadowOpacity", 0);
        layer.o("maskShape", "rectangle");
        layer.l(new I1.p_2(), "maskPoints");
        layer.l(jsonNull, "textStyle");
        layer.l(jsonNull, "filterIdentifier");
        layer.n("filterIntensity", 0);
        return layer;
    }

    /**
     * Maps a 0..1 component to 0..255. Example: 0.2 gives round(51.0) = 51, 1.4 clamps to 255, and
     * NaN throws.
     */
    public static int colorComponentToByte(double component) {
        return (int) Math.round(clampValue(component, 0.0, 1.0) * 255.0);
    }

    /**
     * Builds a one-source cutout project with a single cutout layer and opens it through
     * openProjectDocument, which requires that layer. The checks match the other flows, with
     * quickAction limited to the four cutout actions.
     */
    public static ImageStudioProject createCutoutProject(String projectId, String launchSource, String quickAction,
            String sourcePath, String sourceSha256, int pixelWidth, int pixelHeight, long timestamp) {
        requireSafeName(projectId, "projectId");
        if (!"cameraToolbar".equals(launchSource) && !"mmLibrary".equals(launchSource)) {
            throw new IllegalArgumentException("launchSource is invalid");
        }
        if (!isCutoutQuickAction(quickAction)) {
            throw new IllegalArgumentException("quickAction is invalid");
        }
        if (sourceSha256 == null || !sourceSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sourceSha256 is invalid");
        }
        if (pixelWidth < 1 || pixelHeight < 1) {
            throw new IllegalArgumentException("source dimensions are invalid");
        }
        // Cutout timestamps use formatUtcTime, which gives the same text as the other formatters.
        String timestampText = formatUtcTime(timestamp);
        String sourceAssetId = "source-" + sourceSha256.substring(0, 24);
        I1.t_2 project = JsonObjects.objectOf("$schema",
                "https://schemas.example/contracts/MMImageStudioProjectV1.schema.json", "contractName",
                "MMImageStudioProjectV1");
        project.n("schemaVersion", 1);
        project.n("writerVersion", 1);
        project.n("minimumReaderVersion", 1);
        project.o("id", projectId);
        project.o("createdAt", timestampText);
        project.o("updatedAt", timestampText);
        I1.t_2 route = new I1.t_2();
        route.n("schemaVersion", 1);
        route.o("id", "route-" + UUID.randomUUID());
        route.o("source", launchSource);
        route.o("targetTool", "cutout");
        route.o("quickAction", quickAction);
        route.n("selectionLimit", 1);
        project.l(route, "launchRoute");
        String sourceName;
        if (sourcePath == null) {
            sourceName = "";
        } else {
            sourceName = new File(sourcePath).getName();
        }
        int dotIndex = sourceName.lastIndexOf('.');
        String extension = "jpg";
        String candidate;
        if (dotIndex < 0) {
            candidate = "jpg";
        } else {
            dotIndex++;
            candidate = sourceName.substring(dotIndex).toLowerCase(Locale.US);
        }
        if (!"jpeg".equals(candidate) && ("jpg".equals(candidate) || "png".equals(candidate)
                || "webp".equals(candidate) || "heic".equals(candidate) || "heif".equals(candidate))) {
            extension = candidate;
        }
        I1.t_2 sourceAsset = JsonObjects.objectOf("id", sourceAssetId, "sha256", sourceSha256);
        sourceAsset.o("fileName", "source." + extension);
        sourceAsset.o("uniformTypeIdentifier",
                "png".equals(extension) ? "public.png"
                : "webp".equals(extension) ? "org.webmproject.webp"
                : !"heic".equals(extension) && !"heif".equals(extension) ? "public.jpeg" : "public.heic");
        sourceAsset.n("pixelWidth", pixelWidth);
        sourceAsset.n("pixelHeight", pixelHeight);
        sourceAsset.o("originalFileName", sourceName);
        sourceAsset.o("importedAt", timestampText);
        sourceAsset.l(centerFocalPoint(), "subjectFocalPoint");
        I1.p_2 sourceAssets = new I1.p_2();
        sourceAssets.l(sourceAsset);
        project.l(sourceAssets, "sourceAssets");
        project.o("compositionMode", "freeform");
        project.n("templateVersion", 1);
        // backgroundColor gives a solid white background, blurredBackground a blurred copy of the
        // source photo, and personCutout or transparentBackground a transparent one.
        String backgroundKind;
        if ("backgroundColor".equals(quickAction)) {
            backgroundKind = "solid";
        } else if ("blurredBackground".equals(quickAction)) {
            backgroundKind = "blurredPhoto";
        } else {
            backgroundKind = "transparent";
        }
        I1.t_2 recipe = new I1.t_2();
        recipe.n("schemaVersion", 1);
        recipe.n("pipelineVersion", 1);
        I1.s_2 jsonNull = I1.s_2.a;
        recipe.l(jsonNull, "basePhotoRecipe");
        I1.t_2 canvas = new I1.t_2();
        canvas.o("preset", "original");
        canvas.n("pixelWidth", Math.max(64, Math.min(16384, pixelWidth)));
        canvas.n("pixelHeight", Math.max(64, Math.min(16384, pixelHeight)));
        recipe.l(canvas, "canvas");
        I1.t_2 background = new I1.t_2();
        background.o("kind", backgroundKind);
        background.l(makeRgbaColorValues(1.0, 1.0, 1.0, 1.0), "primaryColor");
        background.l(makeRgbaColorValues(1.0, 1.0, 1.0, 1.0), "secondaryColor");
        background.n("gradientAngleDegrees", 90);
        // Only a blurred photo background points at the source asset; the other kinds leave
        // assetID as jsonNull.
        background.l("blurredPhoto".equals(backgroundKind) ? new I1.v_2(sourceAssetId) : jsonNull, "assetID");
        background.l(jsonNull, "textureIdentifier");
        background.n("blurRadius", 24);
        background.n("brightness", 0);
        recipe.l(background, "background");
        recipe.l(jsonNull, "layout");
        I1.p_2 layers = new I1.p_2();
        // The cutout layer fills the canvas at z 1 and names personMask as its content.
        I1.t_2 cutoutLayer = JsonObjects.objectOf("id", "cutout-" + UUID.randomUUID(), "kind", "cutout");
        cutoutLayer.o("contentIdentifier", "personMask");
        cutoutLayer.o("assetID", sourceAssetId);
        cutoutLayer.l(jsonNull, "layoutSlotID");
        I1.t_2 frame = new I1.t_2();
        Integer zero = 0;
        frame.n("x", zero);
        frame.n("y", zero);
        Integer one = 1;
        frame.n("width", one);
        frame.n("height", one);
        cutoutLayer.l(frame, "frame");
        cutoutLayer.n("rotationDegrees", zero);
        cutoutLayer.n("opacity", one);
        cutoutLayer.n("zIndex", one);
        Boolean no = Boolean.FALSE;
        cutoutLayer.m("isLocked", no);
        cutoutLayer.m("isHidden", no);
        cutoutLayer.m("isHorizontallyFlipped", no);
        cutoutLayer.m("isVerticallyFlipped", no);
        cutoutLayer.o("contentMode", "fill");
        cutoutLayer.o("blendMode", "normal");
        cutoutLayer.l(centerFocalPoint(), "cropFocalPoint");
        cutoutLayer.n("cornerRadius", zero);
        cutoutLayer.n("borderWidth", zero);
        cutoutLayer.l(makeRgbaColorValues(0.0, 0.0, 0.0, 0.0), "borderColor");
        cutoutLayer.n("shadowRadius", zero);
        cutoutLayer.n("shadowOpacity", zero);
        cutoutLayer.o("maskShape", "rectangle");
        cutoutLayer.l(new I1.p_2(), "maskPoints");
        cutoutLayer.l(jsonNull, "textStyle");
        cutoutLayer.l(jsonNull, "filterIdentifier");
        cutoutLayer.n("filterIntensity", zero);
        // The segmentation fields record the capability, package id, model hash and contract named
        // by these fixed strings. None of them is derived from the source.
        cutoutLayer.o("segmentationCapability", "personMask");
        cutoutLayer.o("segmentationPackageID", "mediapipe-selfie-segmentation-general-mnn-3.6.1-android");
        cutoutLayer.o("segmentationModelSha256", "c109a0ab9e5d0919e8a607694a8aea03d1995574bd40bf166c8cc569967142c9");
        cutoutLayer.o("segmentationContract", "person-probability-alpha8-v1");
        layers.l(cutoutLayer);
        recipe.l(layers, "layers");
        recipe.l(new I1.p_2(), "enhancements");
        recipe.l(jsonNull, "globalFilterIdentifier");
        recipe.n("globalFilterIntensity", 1.0);
        I1.t_2 output = new I1.t_2();
        // Transparent output is written as png so the alpha channel survives. Solid and blurred
        // backgrounds use jpeg.
        output.o("format", "transparent".equals(backgroundKind) ? "png" : "jpeg");
        output.n("quality", 0.92);
        output.l(jsonNull, "pixelWidth");
        output.l(jsonNull, "pixelHeight");
        output.o("colorSpace", "sRGB");
        // Cutout output never preserves metadata.
        output.m("preserveMetadata", no);
        recipe.l(output, "output");
        project.l(recipe, "recipe");
        I1.t_2 history = new I1.t_2();
        history.l(new I1.p_2(), "recipes");
        history.n("cursor", -1);
        history.l(recipe.a(), "initialRecipe");
        project.l(history, "history");
        I1.t_2 batchItem = new I1.t_2();
        batchItem.o("sourceAssetID", sourceAssetId);
        batchItem.l(jsonNull, "outputFileName");
        batchItem.o("state", "pending");
        batchItem.l(jsonNull, "failureReason");
        batchItem.l(jsonNull, "outputSha256");
        I1.p_2 batchItems = new I1.p_2();
        batchItems.l(batchItem);
        I1.t_2 batchExport = new I1.t_2();
        batchExport.l(batchItems, "items");
        batchExport.o("failurePolicy", "continue");
        project.l(batchExport, "batchExport");
        project.l(jsonNull, "flattenedPhotoID");
        return openProjectDocument(project.toString());
    }

    /**
     * Builds a one-source text poster project. With quickAction textDesign it holds the image
     * layer plus one centered text layer; with stickersFrames it starts with the photo alone. The
     * result opens in mode 0, which reads the layers back.
     */
    public static ImageStudioProject createTextPosterProject(String projectId, String launchSource,
            String quickAction, String sourcePath, String sourceSha256, int pixelWidth, int pixelHeight,
            long timestamp, String initialText, IdentifierHelper textMeasurer) {
        requireSafeId(projectId, "projectId");
        // requireMember rejects null and any other route or action.
        requireMember(launchSource, "launchSource", "cameraToolbar", "mmLibrary");
        requireMember(quickAction, "quickAction", "textDesign", "stickersFrames");
        if (sourceSha256 == null || !sourceSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sourceSha256 is invalid");
        }
        if (pixelWidth < 1 || pixelHeight < 1) {
            throw new IllegalArgumentException("source dimensions are invalid");
        }
        String timestampText = formatIsoTimestamp(timestamp);
        String sourceAssetId = "source-" + sourceSha256.substring(0, 24);
        I1.t_2 project = JsonObjects.objectOf("$schema",
                "https://schemas.example/contracts/MMImageStudioProjectV1.schema.json", "contractName",
                "MMImageStudioProjectV1");
        project.n("schemaVersion", 1);
        project.n("writerVersion", 1);
        project.n("minimumReaderVersion", 1);
        project.o("id", projectId);
        project.o("createdAt", timestampText);
        project.o("updatedAt", timestampText);
        I1.t_2 route = new I1.t_2();
        route.n("schemaVersion", 1);
        route.o("id", "route-" + UUID.randomUUID());
        route.o("source", launchSource);
        route.o("targetTool", "textPoster");
        route.o("quickAction", quickAction);
        route.n("selectionLimit", 1);
        project.l(route, "launchRoute");
        I1.t_2 sourceAsset = new I1.t_2();
        sourceAsset.o("id", sourceAssetId);
        sourceAsset.o("sha256", sourceSha256);
        String sourceName;
        if (sourcePath == null) {
            sourceName = "";
        } else {
            sourceName = new File(sourcePath).getName();
        }
        int dotIndex = sourceName.lastIndexOf('.');
        String extension = "jpg";
        String candidate;
        if (dotIndex < 0) {
            candidate = "jpg";
        } else {
            dotIndex++;
            candidate = sourceName.substring(dotIndex).toLowerCase(Locale.US);
        }
        if (!"jpeg".equals(candidate) && ("jpg".equals(candidate) || "png".equals(candidate)
                || "webp".equals(candidate) || "heic".equals(candidate) || "heif".equals(candidate))) {
            extension = candidate;
        }
        sourceAsset.o("fileName", "source." + extension);
        sourceAsset.o("uniformTypeIdentifier",
                "png".equals(extension) ? "public.png"
                : "webp".equals(extension) ? "org.webmproject.webp"
                : !"heic".equals(extension) && !"heif".equals(extension) ? "public.jpeg" : "public.heic");
        sourceAsset.n("pixelWidth", pixelWidth);
        sourceAsset.n("pixelHeight", pixelHeight);
        sourceAsset.o("originalFileName", sourceName);
        sourceAsset.o("importedAt", timestampText);
        sourceAsset.l(createCutoutBorder(0.5, 0.5), "subjectFocalPoint");
        I1.p_2 sourceAssets = new I1.p_2();
        sourceAssets.l(sourceAsset);
        project.l(sourceAssets, "sourceAssets");
        project.o("compositionMode", "freeform");
        project.n("templateVersion", 1);
        I1.t_2 recipe = new I1.t_2();
        Integer one = 1;
        recipe.n("schemaVersion", one);
        recipe.n("pipelineVersion", one);
        I1.s_2 jsonNull = I1.s_2.a;
        recipe.l(jsonNull, "basePhotoRecipe");
        I1.t_2 canvas = new I1.t_2();
        canvas.o("preset", "original");
        canvas.n("pixelWidth", Math.max(64, Math.min(16384, pixelWidth)));
        canvas.n("pixelHeight", Math.max(64, Math.min(16384, pixelHeight)));
        recipe.l(canvas, "canvas");
        I1.t_2 background = new I1.t_2();
        background.o("kind", "solid");
        background.l(makeRgbaColor(1.0, 1.0, 1.0, 1.0), "primaryColor");
        background.l(makeRgbaColor(1.0, 1.0, 1.0, 1.0), "secondaryColor");
        background.n("gradientAngleDegrees", 90);
        background.l(jsonNull, "assetID");
        background.l(jsonNull, "textureIdentifier");
        background.n("blurRadius", 24);
        background.n("brightness", 0);
        recipe.l(background, "background");
        recipe.l(jsonNull, "layout");
        I1.p_2 layers = new I1.p_2();
        // The photo layer comes from newLayerJson at z 0 and fills the canvas.
        layers.l(newLayerJson("image-" + UUID.randomUUID(), "image", sourceAssetId, 0.0, 0.0, 1.0, 1.0, 0));
        if ("textDesign".equals(quickAction)) {
            Layer textLayer = Layer.createText(100, initialText);
            if (textMeasurer != null) {
                // Size the text layer to its measured extent and center it on the canvas.
                double canvasWidth = canvas.q("pixelWidth").d();
                double canvasHeight = canvas.q("pixelHeight").d();
                // textMeasurer only decides whether this block runs; the measuring calls are
                // static. Example: on a 1000-pixel-wide canvas, a measured width of 400 gives 0.4
                // and x 0.3. The 1e-06 floor keeps a zero measurement from giving a zero-size
                // frame.
                double width = Math.max(1e-06, IdentifierHelper.measureTextWidth(textLayer, canvasWidth, canvasHeight) / canvasWidth);
                double height = Math.max(1e-06,
                        IdentifierHelper.measureTextHeight(textLayer, width * canvasWidth, canvasWidth, canvasHeight) / canvasHeight);
                textLayer = textLayer.withBounds(0.5 - width / 2.0, 0.5 - height / 2.0, width, height);
            }
            // The text layer goes through designLayerToJson, so it is stored the same way
            // updateLayers would store it.
            layers.l(designLayerToJson(textLayer));
        }
        recipe.l(layers, "layers");
        recipe.l(new I1.p_2(), "enhancements");
        recipe.l(jsonNull, "globalFilterIdentifier");
        recipe.n("globalFilterIntensity", one);
        I1.t_2 output = new I1.t_2();
        output.o("format", "jpeg");
        output.n("quality", 0.92);
        output.l(jsonNull, "pixelWidth");
        output.l(jsonNull, "pixelHeight");
        output.o("colorSpace", "sRGB");
        output.m("preserveMetadata", Boolean.FALSE);
        recipe.l(output, "output");
        project.l(recipe, "recipe");
        I1.t_2 history = new I1.t_2();
        history.l(new I1.p_2(), "recipes");
        history.n("cursor", -1);
        history.l(recipe.a(), "initialRecipe");
        project.l(history, "history");
        I1.t_2 batchItem = new I1.t_2();
        batchItem.o("sourceAssetID", sourceAssetId);
        batchItem.l(jsonNull, "outputFileName");
        batchItem.o("state", "pending");
        batchItem.l(jsonNull, "failureReason");
        batchItem.l(jsonNull, "outputSha256");
        I1.p_2 batchItems = new I1.p_2();
        batchItems.l(batchItem);
        I1.t_2 batchExport = new I1.t_2();
        batchExport.l(batchItems, "items");
        batchExport.o("failurePolicy", "continue");
        project.l(batchExport, "batchExport");
        project.l(jsonNull, "flattenedPhotoID");
        return openRecipeProject(project.toString());
    }

    /**
     * Removes one privacy layer by id and commits the change. The scan does not stop at a match,
     * so if two privacy layers share an id the later one is removed, while findPrivacyRegion would
     * return the earlier. An id that matches nothing throws.
     */
    public void removePrivacyRegion(long timestamp, String regionId) {
        I1.t_2 recipe = document.copyRecipe();
        I1.p_2 layers = recipe.r("layers");
        int found = -1;
        for (int index = 0; index < layers.a.size(); index++) {
            I1.t_2 layer = layers.p(index).h();
            if (JsonObjects.hasString(layer, "kind", "privacyMask") && JsonObjects.hasString(layer, "id", regionId)) {
                found = index;
            }
        }
        if (found < 0) {
            throw new IllegalArgumentException("privacy region does not exist");
        }
        // Removal goes through commitRecipe, so it is recorded like any other privacy edit.
        layers.r(found);
        commitRecipe(recipe, timestamp);
    }

    /**
     * Adds photos as new image layers or, given replacedLayerId, swaps the source of one image or
     * cutout layer. Returns the id of the last layer touched. A source already imported, matched
     * by sha256, reuses its asset id; a new one becomes a source asset. After the layers change,
     * source assets nothing refers to are dropped and the batch items are rebuilt.
     */
    public String addDesignSources(ArrayList sources, String replacedLayerId, long timestamp) {
        String resultLayerId = replacedLayerId;
        // An empty list, or a replacement with more than one source, is rejected before anything
        // changes.
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("No design sources were selected");
        }
        if (replacedLayerId != null && sources.size() != 1) {
            throw new IllegalArgumentException("Replacing a layer requires exactly one source");
        }
        DesignLayers state = readLayerState();
        Layer replacedLayer;
        if (replacedLayerId == null) {
            replacedLayer = null;
        } else {
            replacedLayer = state.findLayer(replacedLayerId);
        }
        // The target must exist and be a photo layer. A text, sticker or shape layer id, or an
        // unknown id, throws.
        if (replacedLayerId != null) {
            boolean isPhotoLayer = false;
            if (replacedLayer != null) {
                String kind = replacedLayer.kind;
                isPhotoLayer = "image".equals(kind) || "cutout".equals(kind);
            }
            if (!isPhotoLayer) {
                throw new IllegalArgumentException("Only a photo layer can be replaced");
            }
        }
        StudioProject project = this.document;
        Iterator iterator = sources.iterator();
        while (iterator.hasNext()) {
            DesignSource source = (DesignSource) iterator.next();
            String sourceAssetId = project.findAssetIdBySha256(source.sha256);
            boolean existing = sourceAssetId != null;
            if (!existing) {
                // The 30 cap is checked against sourceAssets before each new source is added. A
                // source that already exists never reaches it.
                if (project.root.r("sourceAssets").a.size() >= 30) {
                    throw new IllegalArgumentException("Image Studio supports at most 30 sources");
                }
                sourceAssetId = "source-" + source.sha256.substring(0, 24);
                String importedAt = formatIsoTimestamp(timestamp);
                int pixelHeight = source.pixelHeight;
                String originalFileName = source.originalFileName;
                project.addSourceAsset(sourceAssetId, source.sha256, source.fileName, source.uniformTypeIdentifier,
                        source.pixelWidth, pixelHeight, originalFileName, importedAt, source.focalX, source.focalY);
            }
            double focalY = source.focalY;
            double focalX = source.focalX;
            if (replacedLayerId != null) {
                // The replacement keeps the layer's kind and id, takes the new asset, and then
                // applies the source's focal point through withMaskPosition.
                replacedLayer = replacedLayer.withSource(replacedLayer.kind, sourceAssetId).withMaskPosition(focalX, focalY);
                state = state.replaceLayer(replacedLayer);
                resultLayerId = replacedLayer.layerId;
            } else {
                // An already imported source is not added a second time.
                if (existing) {
                    continue;
                }
                // Each new layer is created with the value of state.maxDepth() and appended.
                // resultLayerId ends as the last layer added.
                Layer added = Layer.createImage(state.maxDepth(), sourceAssetId).withMaskPosition(focalX, focalY);
                state = state.withLayer(added);
                resultLayerId = added.layerId;
            }
        }
        I1.t_2 root = project.root;
        // If the layer state did not change, the layer array is left as it is and resultLayerId is
        // returned. It is null when no replacement was asked for and every source was already
        // imported.
        if (readLayerState().equals(state)) {
            return resultLayerId;
        }
        updateLayers(state, timestamp);
        // Keep only the source assets still referenced by the recipe, its history, the layers or the background.
        HashSet referenced = new HashSet<>();
        // Ids are gathered from the recipe after updateLayers has applied the new state, then from
        // initialRecipe when history holds one, then from every recipe stored in history.
        StudioProject.collectAssetIds(root.s("recipe"), referenced);
        I1.t_2 history = root.s("history");
        I1.t_2 initialRecipe = JsonHelper.optionalObject(history, "initialRecipe", "studio.history");
        if (initialRecipe != null) {
            StudioProject.collectAssetIds(initialRecipe, referenced);
        }
        ArrayList recipes = history.r("recipes").a;
        int recipeCount = recipes.size();
        int recipeIndex = 0;
        while (recipeIndex < recipeCount) {
            Object element = recipes.get(recipeIndex);
            recipeIndex++;
            StudioProject.collectAssetIds(((I1.q_2) element).h(), referenced);
        }
        // Asset and cutout mask ids of the new layer state also count as kept.
        HashSet kept = new HashSet<>(referenced);
        for (Layer layer : (List<Layer>) state.allLayers()) {
            String assetId = layer.assetId;
            if (assetId != null) {
                kept.add(assetId);
            }
            String cutoutMaskAssetId = layer.cutoutMaskAssetId;
            if (cutoutMaskAssetId != null) {
                kept.add(cutoutMaskAssetId);
            }
        }
        String backgroundAssetId = getOptionalString(project.copyRecipe().s("background"), "assetID");
        if (backgroundAssetId != null) {
            kept.add(backgroundAssetId);
        }
        // kept is empty only when nothing refers to any asset, and the project then throws instead
        // of ending with no source.
        if (kept.isEmpty()) {
            throw new IllegalArgumentException("At least one source asset must remain");
        }
        I1.p_2 remaining = new I1.p_2();
        ArrayList assets = root.r("sourceAssets").a;
        int assetCount = assets.size();
        int assetIndex = 0;
        while (assetIndex < assetCount) {
            Object element = assets.get(assetIndex);
            assetIndex++;
            I1.t_2 asset = ((I1.q_2) element).h();
            if (kept.contains(asset.q("id").k())) {
                remaining.l(asset.a());
            }
        }
        // The kept ids might all name assets missing from sourceAssets; that case throws too.
        if (remaining.a.size() == 0) {
            throw new IllegalArgumentException("Referenced source assets do not exist");
        }
        root.l(remaining, "sourceAssets");
        // Batch items are rebuilt only after sourceAssets has been replaced, and updatedAt is
        // stamped again.
        project.rebuildBatchItems();
        project.setUpdatedAt(formatIsoTimestamp(timestamp));
        project.toJson();
        return resultLayerId;
    }

    /**
     * Reads the project id from the root. Every mode takes the same path.
     */
    public String getProjectId() {
        switch (mode) {
            case 0:
                return document.root.a().q("id").k();
            case 1:
                return document.root.a().q("id").k();
            default:
                return document.root.a().q("id").k();
        }
    }

    /**
     * Reads launchRoute.quickAction. The result is the same in every mode.
     */
    public String getQuickAction() {
        switch (mode) {
            case 0:
                return document.root.a().s("launchRoute").q("quickAction").k();
            case 2:
                return document.root.a().s("launchRoute").q("quickAction").k();
            default:
                return document.root.a().s("launchRoute").q("quickAction").k();
        }
    }

    /**
     * Calls the document's undo. updatedAt is stamped only when undo reports a change, and that
     * result is returned.
     */
    public boolean saveIfDirty(long timestamp) {
        boolean undone = document.undo();
        if (undone) {
            document.setUpdatedAt(formatUtcTime(timestamp));
        }
        return undone;
    }

    /**
     * Collects every privacyMask layer with its id, zIndex, hidden and locked flags and parsed
     * region. It sorts them with IndexedComparator(6) and returns a read-only list. Any malformed
     * privacy layer throws, which is how mode 3 checks a document on open.
     */
    public List getPrivacyRegions() {
        ArrayList list = new ArrayList<>();
        ArrayList elements = document.copyRecipe().r("layers").a;
        int size = elements.size();
        int index = 0;
        while (index < size) {
            Object element = elements.get(index);
            index++;
            I1.t_2 layer = ((I1.q_2) element).h();
            if (!JsonObjects.hasString(layer, "kind", "privacyMask")) {
                continue;
            }
            Region2 entry = new Region2(layer.q("id").k(), layer.q("zIndex").f(),
                    parsePrivacyRegion(layer));
            entry.hidden = layer.q("isHidden").c();
            entry.locked = layer.q("isLocked").c();
            list.add(entry);
        }
        list.sort(new IndexedComparator(6));
        return Collections.unmodifiableList(list);
    }

    /**
     * Shared commit for privacy edits. The edited recipe goes to applyRecipe, updatedAt is
     * stamped, and recordRecipe runs last.
     */
    public void commitRecipe(I1.t_2 recipe, long timestamp) {
        StudioProject project = this.document;
        project.applyRecipe(recipe);
        project.setUpdatedAt(formatPrivacyTime(timestamp));
        project.recordRecipe();
        project.toJson();
    }

    /**
     * Adds a privacy layer above every existing layer and returns its new id. The layer takes the
     * asset of the first image or cutout layer.
     */
    public String addPrivacyRegion(PrivacyMask region, long timestamp, boolean keepPosition) {
        PrivacyMask placed = region;
        I1.t_2 recipe = document.copyRecipe();
        I1.p_2 layers = recipe.r("layers");
        // The count is checked before the add, so 99 layers become 100 and a recipe with 100
        // layers throws.
        if (layers.a.size() >= 100) {
            throw new IllegalStateException("too many Image Studio layers");
        }
        ArrayList elements = layers.a;
        int size = elements.size();
        int privacyCount = 0;
        int maxZIndex = 0;
        String sourceAssetId = null;
        int index = 0;
        while (index < size) {
            Object element = elements.get(index);
            index++;
            I1.t_2 layer = ((I1.q_2) element).h();
            maxZIndex = Math.max(maxZIndex, layer.q("zIndex").f());
            // Only the first photo layer's asset is taken; later image or cutout layers do not
            // change it.
            if ((JsonObjects.hasString(layer, "kind", "image") || JsonObjects.hasString(layer, "kind", "cutout"))
                    && sourceAssetId == null) {
                sourceAssetId = layer.q("assetID").k();
            }
            if (JsonObjects.hasString(layer, "kind", "privacyMask")) {
                privacyCount++;
            }
        }
        if (sourceAssetId == null) {
            throw new IllegalStateException("privacy source layer is missing");
        }
        String regionId = "privacy-" + UUID.randomUUID();
        // Each additional region is shifted diagonally so stacked regions stay visible.
        double offset = Math.min(0.18, privacyCount * 0.035);
        // Example: with 3 existing regions the offset is 0.105, so a region at x 0.85 with width
        // 0.2 shifts to 0.955 and is clamped to 0.8. From six regions on, the offset stays at
        // 0.18. keepPosition skips both the shift and clamped().
        if (!keepPosition) {
            placed = region.withBounds(clampOffset(region.x + offset, 0.0, 1.0 - region.width),
                    clampOffset(region.y + offset, 0.0, 1.0 - region.height), region.width, region.height).clamped();
        }
        // maxZIndex starts at 0, so even when every layer has a negative z the new layer sits at z
        // 1 or above.
        int zIndex = maxZIndex + 1;
        double y = placed.y;
        double width = placed.width;
        I1.t_2 layer = createLayerJson(regionId, "privacyMask", sourceAssetId, placed.x, y, width, placed.height, zIndex);
        // createLayerJson gives the defaults. writePrivacyRegion then fills in the frame, effect,
        // shape, strokes and operations from the placed region.
        writePrivacyRegion(layer, placed);
        layers.l(layer);
        commitRecipe(recipe, timestamp);
        return regionId;
    }

    /**
     * Switches the background to a photo, plain or blurred, keeping every other background
     * setting, and records the photo as backgroundAsset. The hash format and the dimensions are
     * checked first.
     */
    public void setBackgroundPhoto(String sha256, int pixelWidth, int pixelHeight, String sourcePath,
            boolean blurred, long timestamp) {
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("background sha256 is invalid");
        }
        if (pixelWidth < 1 || pixelHeight < 1) {
            throw new IllegalArgumentException("background dimensions are invalid");
        }
        // The asset id uses the whole 64-digit hash, unlike source ids, which keep 24 digits.
        String assetId = "background-".concat(sha256);
        BackgroundConfig current = readBackgroundState();
        String kind = blurred ? "blurredPhoto" : "photo";
        String textureIdentifier = current.textureIdentifier;
        double blurRadius = current.blurRadius;
        double red = current.red;
        double green = current.green;
        double blue = current.blue;
        double alpha = current.alpha;
        double gradientRed = current.gradientRed;
        double gradientGreen = current.gradientGreen;
        double gradientBlue = current.gradientBlue;
        double gradientAlpha = current.gradientAlpha;
        double gradientAngle = current.gradientAngle;
        double brightness = current.brightness;
        String outputFormat = current.outputFormat;
        // updateBackground runs first, so the root read below already holds the new recipe. It
        // throws when there is no cutout layer, and then backgroundAsset is never written.
        updateBackground(new BackgroundConfig(kind, red, green, blue, alpha, gradientRed, gradientGreen, gradientBlue,
                gradientAlpha, gradientAngle, textureIdentifier, assetId, blurRadius, brightness, outputFormat),
                timestamp);
        I1.t_2 root = this.document.root.a();
        I1.t_2 backgroundAsset = JsonObjects.objectOf("id", assetId, "sha256", sha256);
        backgroundAsset.o("fileName", assetId + ".img");
        backgroundAsset.o("uniformTypeIdentifier", "public.image");
        backgroundAsset.n("pixelWidth", pixelWidth);
        backgroundAsset.n("pixelHeight", pixelHeight);
        // A null path gives the originalFileName "background".
        backgroundAsset.o("originalFileName", sourcePath == null ? "background" : new File(sourcePath).getName());
        backgroundAsset.o("importedAt", formatUtcTime(timestamp));
        backgroundAsset.l(centerFocalPoint(), "subjectFocalPoint");
        root.l(backgroundAsset, "backgroundAsset");
        // The edited root is serialized and parsed into a new StudioProject, which replaces
        // document.
        this.document = StudioProject.fromJson(root.toString());
    }

    /**
     * Lists source assets in stored order as DesignPage values. originalFileName is null when it
     * is absent or jsonNull. The returned list cannot be modified.
     */
    public List<DesignPage> getSourceAssets() {
        ArrayList list = new ArrayList<>();
        ArrayList elements = document.root.a().r("sourceAssets").a;
        int size = elements.size();
        int index = 0;
        while (index < size) {
            Object element = elements.get(index);
            index++;
            I1.t_2 asset = ((I1.q_2) element).h();
            list.add(new DesignPage(asset.q("id").k(), asset.q("sha256").k(), asset.q("fileName").k(),
                    asset.q("pixelWidth").f(), asset.q("pixelHeight").f(), getOptionalString(asset, "originalFileName")));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Reads the background and the output format into a BackgroundConfig. Alpha values default to
     * 1 and textureIdentifier to paper when absent or jsonNull, and assetID defaults to null.
     * Colors, angle, blur radius, brightness and format have no fallback.
     */
    public BackgroundConfig readBackgroundState() {
        I1.t_2 recipe = document.copyRecipe();
        I1.t_2 background = recipe.s("background");
        I1.t_2 primary = background.s("primaryColor");
        I1.t_2 secondary = background.s("secondaryColor");
        I1.t_2 output = recipe.s("output");
        String kind = background.q("kind").k();
        double red = primary.q("red").d();
        double green = primary.q("green").d();
        double blue = primary.q("blue").d();
        // Example: a primaryColor whose alpha is jsonNull reads as opaque, with alpha 1.
        boolean hasAlpha = primary.a.containsKey("alpha");
        double gradientAlpha = 1.0;
        double alpha;
        if (hasAlpha) {
            I1.q_2 value = primary.q("alpha");
            if (!(value instanceof I1.s_2)) {
                alpha = primary.q("alpha").d();
            } else {
                alpha = 1.0;
            }
        } else {
            alpha = 1.0;
        }
        double gradientRed = secondary.q("red").d();
        double gradientGreen = secondary.q("green").d();
        double gradientBlue = secondary.q("blue").d();
        if (secondary.a.containsKey("alpha")) {
            I1.q_2 value = secondary.q("alpha");
            if (!(value instanceof I1.s_2)) {
                gradientAlpha = secondary.q("alpha").d();
            }
        }
        double gradientAngle = background.q("gradientAngleDegrees").d();
        K1.o_2 members = background.a;
        String textureIdentifier;
        if (members.containsKey("textureIdentifier")) {
            I1.q_2 value = background.q("textureIdentifier");
            if (!(value instanceof I1.s_2)) {
                textureIdentifier = background.q("textureIdentifier").k();
            } else {
                textureIdentifier = "paper";
            }
        } else {
            textureIdentifier = "paper";
        }
        String assetId;
        if (members.containsKey("assetID")) {
            I1.q_2 value = background.q("assetID");
            if (!(value instanceof I1.s_2)) {
                assetId = background.q("assetID").k();
            } else {
                assetId = null;
            }
        } else {
            assetId = null;
        }
        double blurRadius = background.q("blurRadius").d();
        double brightness = background.q("brightness").d();
        String outputFormat = output.q("format").k();
        return new BackgroundConfig(kind, red, green, blue, alpha, gradientRed, gradientGreen, gradientBlue,
                gradientAlpha, gradientAngle, textureIdentifier, assetId, blurRadius, brightness, outputFormat);
    }

    /**
     * Splits the stored layers into the base photo and the editable layers that follow it.
     */
    public DesignLayers readLayerState() {
        I1.p_2 layers = document.copyRecipe().r("layers");
        ArrayList list = new ArrayList<>();
        ArrayList elements = layers.a;
        int size = elements.size();
        String contentIdentifier = null;
        int index = 0;
        Layer baseLayer = null;
        while (index < size) {
            Object element = elements.get(index);
            index++;
            I1.t_2 layer = ((I1.q_2) element).h();
            String kind = layer.q("kind").k();
            // The first image or cutout layer is the base photo; editable layers follow it.
            if (!"image".equals(kind) && !"cutout".equals(kind) || baseLayer != null) {
                // Layers of other kinds, such as privacyMask, are left out and never reach
                // DesignLayers. A second image or cutout layer is kept in the list like any other
                // editable layer.
                if (!"image".equals(kind) && !"cutout".equals(kind) && !"text".equals(kind) && !"sticker".equals(kind)
                        && !"shape".equals(kind)) {
                    continue;
                }
                list.add(parseDesignLayer(layer));
                continue;
            }
            contentIdentifier = getOptionalString(layer, "contentIdentifier");
            baseLayer = parseDesignLayer(layer);
        }
        // contentIdentifier comes from the base layer and stays null when there is none.
        return new DesignLayers(contentIdentifier, baseLayer, list);
    }

    /**
     * A kind that EnhancementActions does not support aborts the whole read. A
     * documentQuadrilateral that is present and not jsonNull must hold all four corners as
     * objects. The corners are checked by name before PointValue.parsePoint runs.
     */
    public EnhancementChain readEnhancements() {
        ArrayList list = new ArrayList<>();
        ArrayList elements = document.copyRecipe().r("enhancements").a;
        int size = elements.size();
        int index = 0;
        while (index < size) {
            Object element = elements.get(index);
            index++;
            I1.t_2 step = ((I1.q_2) element).h();
            String kind = step.q("kind").k();
            if (!EnhancementActions.isSupported(kind)) {
                throw new IllegalArgumentException("Unsupported enhancement in Android workspace");
            }
            DocumentQuad quad;
            // An absent key and jsonNull both mean the step has no quad.
            if (step.a.containsKey("documentQuadrilateral")) {
                I1.q_2 value = step.q("documentQuadrilateral");
                if (!(value instanceof I1.s_2)) {
                    I1.t_2 quadJson = step.s("documentQuadrilateral");
                    if (quadJson == null) {
                        throw new NullPointerException("documentQuadrilateral");
                    }
                    // Example of a failure: a quad without a topLeft object throws
                    // "documentQuadrilateral.topLeft is missing".
                    for (String corner : (List<String>) DocumentQuadCorners.NAMES) {
                        if (quadJson.a.containsKey(corner)) {
                            I1.q_2 cornerValue = quadJson.q(corner);
                            if (cornerValue instanceof I1.t_2) {
                                continue;
                            }
                        }
                        throw new IllegalArgumentException(TextConcat.join("documentQuadrilateral.", corner, " is missing"));
                    }
                    quad = new DocumentQuad(PointValue.parsePoint(quadJson.s("topLeft"), "documentQuadrilateral.topLeft"),
                            PointValue.parsePoint(quadJson.s("topRight"), "documentQuadrilateral.topRight"),
                            PointValue.parsePoint(quadJson.s("bottomRight"), "documentQuadrilateral.bottomRight"),
                            PointValue.parsePoint(quadJson.s("bottomLeft"), "documentQuadrilateral.bottomLeft"));
                } else {
                    quad = null;
                }
            } else {
                quad = null;
            }
            // parameters is passed on as found; id, kind, intensity and isEnabled have no
            // fallback.
            list.add(new EnhancementStep(step.q("id").k(), kind, step.q("intensity").d(), step.q("isEnabled").c(),
                    step.s("parameters"), quad));
        }
        return new EnhancementChain(list);
    }

    /**
     * Throws for an id that fails the pattern and for an id no privacy layer has.
     */
    public PrivacyMask getPrivacyRegion(String regionId) {
        return parsePrivacyRegion(findPrivacyRegion(document.copyRecipe(), regionId));
    }

    public String toJsonString() {
        return document.toJson();
    }

    /**
     * Makes the stored recipe current and replaces history with one that has no recorded recipes,
     * cursor -1, and that recipe as initialRecipe. Returns the document's JSON.
     */
    public String resetHistory() {
        StudioProject project = this.document;
        I1.t_2 root = project.root;
        project.currentRecipe = root.s("recipe").a();
        I1.t_2 history = new I1.t_2();
        history.l(new I1.p_2(), "recipes");
        history.n("cursor", -1);
        history.l(project.currentRecipe.a(), "initialRecipe");
        root.l(history, "history");
        return project.toJson();
    }

    /**
     * Writes the region back onto the layer with that id. When the stored region already equals
     * it, returns false and leaves the document, its history and updatedAt untouched.
     */
    public boolean updatePrivacyRegion(String regionId, PrivacyMask region, long timestamp) {
        if (region == null) {
            throw new NullPointerException("state");
        }
        // getPrivacyRegion also validates the id and throws for an unknown one before anything is
        // written.
        if (getPrivacyRegion(regionId).equals(region)) {
            return false;
        }
        StudioProject project = this.document;
        I1.t_2 recipe = project.copyRecipe();
        writePrivacyRegion(findPrivacyRegion(recipe, regionId), region);
        project.applyRecipe(recipe);
        project.setUpdatedAt(formatPrivacyTime(timestamp));
        project.recordRecipe();
        project.toJson();
        return true;
    }

    /**
     * Calls the document's redo and stamps updatedAt only when redo reports a change.
     */
    public boolean saveIfChanged(long timestamp) {
        boolean saved = document.redo();
        if (saved) {
            document.setUpdatedAt(formatUtcTime(timestamp));
        }
        return saved;
    }

    /**
     * Writes a BackgroundConfig into the recipe and records it. An equal state returns false with
     * no change.
     */
    public boolean updateBackground(BackgroundConfig state, long timestamp) {
        if (readBackgroundState().equals(state)) {
            return false;
        }
        I1.t_2 recipe = document.copyRecipe();
        I1.t_2 background = recipe.s("background");
        String kind = state.backgroundKind;
        background.o("kind", kind);
        double blue = state.blue;
        double alpha = state.alpha;
        background.l(makeRgbaColorValues(state.red, state.green, blue, alpha), "primaryColor");
        double gradientBlue = state.gradientBlue;
        double gradientAlpha = state.gradientAlpha;
        background.l(makeRgbaColorValues(state.gradientRed, state.gradientGreen, gradientBlue, gradientAlpha),
                "secondaryColor");
        background.n("gradientAngleDegrees", state.gradientAngle);
        // textureIdentifier is written as given. A jsonNull texture that readBackgroundState
        // reported as paper is therefore saved as paper on the next change.
        background.o("textureIdentifier", state.textureIdentifier);
        background.n("blurRadius", state.blurRadius);
        background.n("brightness", state.brightness);
        // The cutout layer is looked up before the kind test, so every background change, even to
        // solid, needs a cutout layer.
        String cutoutAssetId = requireCutoutLayer(recipe).q("assetID").k();
        I1.q_2 assetValue;
        // Photo backgrounds fall back to the cutout's source photo when no asset is given.
        if (!"photo".equals(kind) && !"blurredPhoto".equals(kind)) {
            assetValue = I1.s_2.a;
        } else {
            String requestedAssetId = state.backgroundAssetId;
            String assetId = requestedAssetId != null ? requestedAssetId : cutoutAssetId;
            assetValue = new I1.v_2(assetId);
        }
        background.l(assetValue, "assetID");
        // The output format is part of the same config and is recorded in the same recipe step.
        recipe.s("output").o("format", state.outputFormat);
        document.applyRecipe(recipe);
        document.setUpdatedAt(formatUtcTime(timestamp));
        document.recordRecipe();
        document.toJson();
        return true;
    }

    /**
     * Rebuilds the layer array from a DesignLayers. The first stored image or cutout layer is
     * reused as the base, or one is built from state.baseLayer when there is none. Every editable
     * layer is rebuilt through designLayerToJson. Layers of any other kind, privacy masks
     * included, are not carried into the new array. An equal state returns false and leaves the
     * document as it is.
     */
    public boolean updateLayers(DesignLayers state, long timestamp) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        boolean unchanged = readLayerState().equals(state);
        int index = 0;
        if (unchanged) {
            return false;
        }
        StudioProject project = this.document;
        I1.t_2 recipe = project.copyRecipe();
        ArrayList elements = recipe.r("layers").a;
        int size = elements.size();
        I1.t_2 photo;
        // Only the first image or cutout layer is taken, matching readLayerState's choice of base.
        while (true) {
            if (index >= size) {
                photo = null;
                break;
            }
            Object element = elements.get(index);
            index++;
            I1.t_2 layer = ((I1.q_2) element).h();
            String kind = layer.q("kind").k();
            if ("image".equals(kind) || "cutout".equals(kind)) {
                photo = layer.a();
                break;
            }
        }
        I1.p_2 next = new I1.p_2();
        Layer baseLayer = state.baseLayer;
        if (photo == null && baseLayer != null) {
            photo = designLayerToJson(baseLayer);
        }
        // With neither a stored photo nor a base layer, the array holds only the editable layers.
        if (photo != null) {
            // state.id becomes the base layer's contentIdentifier; null writes jsonNull.
            String contentIdentifier = state.id;
            if (contentIdentifier == null) {
                photo.l(I1.s_2.a, "contentIdentifier");
            } else {
                photo.o("contentIdentifier", contentIdentifier);
            }
            // Starting from the stored base keeps the keys writeDesignLayer never writes, such as
            // a cutout layer's segmentation fields, while its editable fields are overwritten.
            if (baseLayer != null) {
                writeDesignLayer(photo, baseLayer);
            }
            next.l(photo);
        }
        // Editable layers keep the order of state.layers.
        for (Layer layer : (List<Layer>) state.layers) {
            next.l(designLayerToJson(layer));
        }
        recipe.l(next, "layers");
        project.applyRecipe(recipe);
        project.setUpdatedAt(formatIsoTimestamp(timestamp));
        project.recordRecipe();
        project.toJson();
        return true;
    }

    /**
     * Replaces the whole enhancements array with the chain. The write is skipped when
     * readEnhancements already gives an equal chain.
     */
    public boolean updateEnhancements(EnhancementChain chain, long timestamp) {
        if (chain == null) {
            throw new NullPointerException("state");
        }
        if (readEnhancements().equals(chain)) {
            return false;
        }
        StudioProject change = this.document;
        I1.t_2 recipe = change.copyRecipe();
        recipe.l(enhancementsToJson(chain), "enhancements");
        change.applyRecipe(recipe);
        change.setUpdatedAt(formatEnhancementTime(timestamp));
        change.recordRecipe();
        change.toJson();
        return true;
    }

    /**
     * Any mode other than 2 and 3, including 0 and 1, reads the design layers. The no-argument
     * constructor is the only path that skips these reads.
     */
    public ImageStudioProject(StudioProject document, int mode) {
        this.mode = mode;
        // Reading the mode's state once validates the opened document.
        switch (mode) {
            case 2:
                {
                    this.document = document;
                    readEnhancements();
                    return;
                }
            case 3:
                {
                    this.document = document;
                    getPrivacyRegions();
                    return;
                }
            default:
                {
                    this.document = document;
                    readLayerState();
                    return;
                }
        }
    }
}
