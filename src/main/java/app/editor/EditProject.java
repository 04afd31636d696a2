/*
 * Loads, migrates, validates, edits and serializes a photo or video editor project held as a JSON
 * object tree. parse and fromLegacyMetadata both pass older recipe formats through upgradeRecipe
 * and then validateProject, before wrapping the tree in an instance whose constructor makes sure
 * history has an initialRecipe. Instance setters check ranges and model admission, then write into
 * the recipe, selection, geometry and export sections of the root tree. toJson revalidates the
 * whole tree before writing it out. getParameterRange is the table of numeric limits that
 * validateRecipe, setParameter and setStickerValue all use.
 */
package app.editor;

import app.camera.DoubleRect;
import java.util.Arrays;
import java.util.HashSet;

/**
 * All validation methods are static and report the first problem by throwing
 * EditorArgumentException or a typeError result with a dotted path such as
 * editor.history.entries[2].recipe, so path strings passed down must mirror the JSON nesting.
 */
public final class EditProject {
    /**
     * Only these six names may appear under editParameters.selections; validateRecipe rejects
     * other keys and setSelection refuses them, so adding a selection type means extending this
     * set.
     */
    public static final HashSet selectionKeys = new HashSet(Arrays.asList("oneKey", "filter", "makeup", "skinTone", "sticker", "globalHLS"));
    /**
     * Allowed geometry.cropAspect values, checked by validateRecipe; the default recipe built for
     * legacy metadata starts at original.
     */
    public static final HashSet aspectRatios = new HashSet(Arrays.asList("original", "square", "fourThree", "threeFour", "sixteenNine", "nineSixteen", "free"));
    /**
     * Recipe the history starts from, taken from history.initialRecipe or, when that is absent,
     * from the top-level recipe at construction time; copy reuses it when history is kept.
     */
    public final I1.t_2 initialRecipe;
    /**
     * Whole project tree that the getters read and the setters write, and that toJson validates
     * before output.
     */
    public final I1.t_2 root;

    /**
     * Expects root to hold history and recipe objects, which validateProject has checked on the
     * paths through parse and fromLegacyMetadata.
     */
    public EditProject(I1.t_2 root) {
        this.root = root;
        I1.t_2 history = root.s("history");
        // optionalObject lets a project without history.initialRecipe through; the top-level
        // recipe stands in for it on the next line.
        I1.t_2 initial = JsonHelper.optionalObject(history, "initialRecipe", "editor.history");
        I1.t_2 initial2 = initial == null ? root.s("recipe") : initial;
        this.initialRecipe = initial2.a();
        // Only when the key was missing is the chosen recipe passed to history with the
        // initialRecipe key, so a project that already has an initial recipe, including one built
        // by copy, keeps its own.
        if (initial == null) {
            history.l(this.initialRecipe.a(), "initialRecipe");
        }
    }

    /**
     * Steps run in a fixed order: note the stored pipeline version, upgrade the top-level, entry
     * and initial recipes, patch old export defaults, then validate the whole tree and construct.
     * Validation comes last so it sees only upgraded recipes, which must have pipeline version 2.
     */
    public static EditProject parse(String json) {
        I1.t_2 root = JsonHelper.parseObject(json, "editor").a();
        I1.t_2 recipe = JsonHelper.getObject(root, "recipe", "editor");
        // Read before upgradeRecipe, because upgradeRecipe sets pipelineVersion to 2 and the
        // export patch below must know whether the file was written with version 1.
        boolean migratedPipeline = JsonHelper.getInt(recipe, "pipelineVersion", "editor.recipe") == 1;
        // legacy is false here, so a version 1 recipe without processingOrder still goes through
        // getArray for that key.
        upgradeRecipe(JsonHelper.getObject(root, "recipe", "editor"), "editor.recipe", false);
        I1.t_2 history = JsonHelper.getObject(root, "history", "editor");
        I1.p_2 entries = JsonHelper.getArray(history, "entries", "editor.history");
        // Each history entry's recipe is upgraded the same way; the index goes into the error
        // path, so a non-object at position 3 is reported as editor.history.entries[3].
        for (int index = 0; index < entries.a.size(); index++) {
            I1.q_2 item = entries.p(index);
            // The type check comes before h() so a wrong entry yields a typeError carrying its own
            // path.
            if (!(item instanceof I1.t_2)) {
                throw JsonHelper.typeError("editor.history.entries[" + index + "]", "object");
            }
            I1.t_2 entry = entries.p(index).h();
            upgradeRecipe(JsonHelper.getObject(entry, "recipe", "editor.history.entries[" + index + "]"), "editor.history.entries[" + index + "].recipe", false);
        }
        // initialRecipe is optional in history, so only a present one is upgraded; the constructor
        // supplies one otherwise.
        I1.t_2 historyInitial = JsonHelper.optionalObject(history, "initialRecipe", "editor.history");
        if (historyInitial != null) {
            upgradeRecipe(historyInitial, "editor.history.initialRecipe", false);
        }
        // Pipeline version 1 photo projects that still carry the old default export settings get the current defaults.
        if (migratedPipeline) {
            if ("photo".equals(JsonHelper.getString(root, "mediaKind", "editor"))) {
                I1.t_2 export = JsonHelper.getObject(root, "export", "editor");
                Double quality = JsonHelper.optionalDouble(export, "quality", "editor.export");
                // Every listed condition must hold: original resolution, jpeg, sRGB, a quality
                // within 1e-6 of 0.92 (0.9200001 matches, 0.93 does not), preserveMetadata false,
                // and neither pixelWidth nor pixelHeight keys. A missing quality also skips the
                // patch.
                if ("original".equals(JsonHelper.getString(export, "resolutionPolicy", "editor.export")) && "jpeg".equals(JsonHelper.getString(export, "format", "editor.export")) && "sRGB".equals(JsonHelper.getString(export, "colorSpace", "editor.export")) && quality != null && Math.abs(quality.doubleValue() - 0.92d) <= 1.0E-6d && !JsonHelper.getBoolean(export, "preserveMetadata", "editor.export") && !export.a.containsKey("pixelWidth") && !export.a.containsKey("pixelHeight")) {
                    export.n("quality", 0.96d);
                    export.m("preserveMetadata", Boolean.TRUE);
                }
            }
        }
        // Validation runs after every upgrade and the export patch, so input that only becomes
        // valid through migration is accepted.
        validateProject(root);
        return new EditProject(root);
    }

    /**
     * Builds a new project with empty history from legacy edit metadata, a source description
     * taken from importSession, and mediaKind photo or video. Metadata of schema version 2 or 3
     * may carry a ready unifiedRecipe, which is upgraded with legacy true; otherwise a default
     * recipe is assembled and overlaid with whichever legacy fields are present.
     */
    public static EditProject fromLegacyMetadata(String projectID, String mediaKind, ImageStudioWorkspace importSession) {
        I1.t_2 legacy = JsonHelper.parseObject("{\"schemaVersion\":" + 1 + "}", "legacyEditMetadata");
        int schemaVersion = JsonHelper.getInt(legacy, "schemaVersion", "legacyEditMetadata");
        // Only versions 1 to 3 are accepted; anything else stops before any project is built.
        if (schemaVersion < 1 || schemaVersion > 3) {
            throw new EditorArgumentException("legacyEditMetadata.schemaVersion", "Unsupported legacy edit metadata version " + schemaVersion);
        }
        // mediaKind is checked before the source because validateSource uses it to decide whether
        // a positive durationSeconds is required.
        JsonHelper.requireOneOf(mediaKind, "mediaKind", "photo", "video");
        validateSource(sourceToJson(importSession), mediaKind, "source");
        // unifiedRecipe is looked for only from version 2 on; version 1 metadata always takes the
        // default-recipe branch.
        I1.t_2 optionalObject = schemaVersion >= 2 ? JsonHelper.optionalObject(legacy, "unifiedRecipe", "legacyEditMetadata") : null;
        if (optionalObject == null) {
            // Default recipe: schema and pipeline version 2, no develop parameters, edit parameter
            // schema 3 with empty values, selections and asset identifiers, RGB curve mode and
            // identity curves for both curve sets.
            I1.t_2 recipe = new I1.t_2();
            recipe.n("schemaVersion", 2);
            recipe.n("pipelineVersion", 2);
            recipe.l(null, "developParameters");
            I1.t_2 editParameters = new I1.t_2();
            editParameters.n("schemaVersion", 3);
            editParameters.l(new I1.t_2(), "values");
            editParameters.l(new I1.t_2(), "selections");
            editParameters.l(new I1.t_2(), "assetIdentifiers");
            editParameters.o("curveMode", "RGB");
            editParameters.l(createDefaultCurves(false), "rgbCurves");
            editParameters.l(createDefaultCurves(true), "cmykCurves");
            // Geometry starts as a neutral transform: zoom 1, no offset, rotation or corrections,
            // unflipped, and a crop covering the full frame from 0,0 to 1,1. This satisfies
            // validateRecipe, where edit schema 3 requires geometry and the crop must be at least
            // 0.01 wide and tall.
            I1.t_2 geometry = new I1.t_2();
            geometry.n("schemaVersion", 2);
            geometry.o("cropAspect", "original");
            geometry.n("zoom", 1);
            geometry.n("offsetX", 0);
            geometry.n("offsetY", 0);
            geometry.n("quarterTurns", 0);
            geometry.n("straightenDegrees", 0);
            geometry.n("horizontalCorrection", 0);
            geometry.n("verticalCorrection", 0);
            geometry.n("stretchCorrection", 0);
            geometry.n("centerCorrection", 0);
            geometry.m("isHorizontallyFlipped", Boolean.FALSE);
            geometry.m("isVerticallyFlipped", Boolean.FALSE);
            geometry.n("cropLeft", 0);
            geometry.n("cropTop", 0);
            geometry.n("cropRight", 1);
            geometry.n("cropBottom", 1);
            editParameters.l(geometry, "geometry");
            recipe.l(editParameters, "editParameters");
            // The processing order copies StageConfig.defaults element by element, the same order
            // validateRecipe checks against.
            I1.p_2 order = new I1.p_2();
            for (String key : StageConfig.defaults) {
                order.n(key);
            }
            recipe.l(order, "processingOrder");
            // The legacy overlay works on the editParameters just attached; each legacy field that
            // is present replaces its default, and absent ones leave the defaults in place.
            I1.t_2 editParameters2 = recipe.s("editParameters");
            I1.t_2 legacyValues = JsonHelper.optionalObject(legacy, "numericValues", "legacyEditMetadata");
            I1.t_2 legacySelections = JsonHelper.optionalObject(legacy, "selections", "legacyEditMetadata");
            I1.t_2 legacyAssetIdentifiers = JsonHelper.optionalObject(legacy, "assetIdentifiers", "legacyEditMetadata");
            if (legacyValues != null) {
                editParameters2.l(legacyValues.a(), "values");
            }
            if (legacySelections != null) {
                editParameters2.l(legacySelections.a(), "selections");
            }
            if (legacyAssetIdentifiers != null) {
                editParameters2.l(legacyAssetIdentifiers.a(), "assetIdentifiers");
            }
            // A legacy curveMode is taken as is here; validateRecipe later limits it to RGB or
            // CMYK.
            String legacyCurveMode = JsonHelper.optionalString(legacy, "curveMode", "legacyEditMetadata");
            if (legacyCurveMode != null) {
                editParameters2.o("curveMode", legacyCurveMode);
            }
            I1.t_2 legacyRgbCurves = JsonHelper.optionalObject(legacy, "rgbCurves", "legacyEditMetadata");
            I1.t_2 legacyCmykCurves = JsonHelper.optionalObject(legacy, "cmykCurves", "legacyEditMetadata");
            if (legacyRgbCurves != null) {
                editParameters2.l(legacyRgbCurves.a(), "rgbCurves");
            }
            if (legacyCmykCurves != null) {
                editParameters2.l(legacyCmykCurves.a(), "cmykCurves");
            }
            // enginePayloadJSON is a JSON string nested inside the metadata; when present it is
            // parsed and turned into develop parameters, and when absent developParameters stays
            // null.
            String legacyPayloadJSON = JsonHelper.optionalString(legacy, "enginePayloadJSON", "legacyEditMetadata");
            if (legacyPayloadJSON != null) {
                I1.t_2 payload = JsonHelper.parseObject(legacyPayloadJSON, "legacyEditMetadata.enginePayloadJSON");
                // Defaults are written first so every payload key overrides them; a payload
                // holding only shadow 20 yields shadow 20 with every other develop field at its
                // default. Keys the defaults lack are added as well, and validateRecipe checks the
                // result.
                I1.t_2 develop = new I1.t_2();
                develop.n("rawExposure", 0);
                develop.l(null, "rawTemperature");
                develop.l(null, "rawTint");
                develop.l(null, "rawContrast");
                develop.n("shadow", 0);
                develop.n("highlight", 0);
                develop.o("curveMode", "RGB");
                develop.l(createDefaultCurves(false), "rgbCurves");
                develop.l(createDefaultCurves(true), "cmykCurves");
                I1.t_2 hsl = new I1.t_2();
                // Eight hue ranges, each with hue, saturation and lightness at 0; validateRecipe
                // requires these eight names, each field an integer within -100 to 100.
                for (String name : Arrays.asList("red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta")) {
                    I1.t_2 range = new I1.t_2();
                    range.n("hue", 0);
                    range.n("saturation", 0);
                    range.n("lightness", 0);
                    hsl.l(range, name);
                }
                develop.l(hsl, "hsl");
                for (String key2 : (Iterable<String>) payload.a.keySet()) {
                    develop.l(payload.q(key2).a(), key2);
                }
                recipe.l(develop, "developParameters");
            }
            optionalObject = recipe;
        } else {
            optionalObject = optionalObject.a();
            // A supplied unifiedRecipe is upgraded with legacy true, which lets a pipeline version
            // 1 recipe without processingOrder skip the getArray lookup and still receive the
            // default order.
            upgradeRecipe(optionalObject, "editor.recipe", true);
        }
        // The recipe is validated before the project is assembled so a bad recipe is reported
        // under editor.recipe; validateProject below checks it again along with the rest.
        validateRecipe(optionalObject, "editor.recipe");
        // Header values match what validateProject passes to requireHeader, with version 1 for
        // schema, writer and minimum reader.
        I1.t_2 project = new I1.t_2();
        project.o("$schema", "https://schemas.example/contracts/MMUnifiedEditorProjectV1.schema.json");
        project.o("contractName", "MMUnifiedEditorProjectV1");
        project.n("schemaVersion", 1);
        project.n("writerVersion", 1);
        project.n("minimumReaderVersion", 1);
        // projectID is not checked here; validateProject limits it to 256 characters.
        project.o("id", projectID);
        project.o("mediaKind", mediaKind);
        project.l(sourceToJson(importSession), "source");
        project.l(optionalObject.a(), "recipe");
        // History starts with no entries and cursor -1, which canUndo reads as nothing to undo,
        // and an initial recipe taken from the same recipe as the top-level one.
        I1.t_2 project2 = new I1.t_2();
        project2.l(new I1.p_2(), "entries");
        project2.n("cursor", -1);
        project2.l(optionalObject.a(), "initialRecipe");
        project.l(project2, "history");
        // The comparison section must hold pressAndHold and a boolean isShowingOriginal for
        // validateProject to pass.
        I1.t_2 project3 = new I1.t_2();
        project3.o("interaction", "pressAndHold");
        project3.m("isShowingOriginal", Boolean.FALSE);
        project.l(project3, "comparison");
        // Export defaults differ by media: video gets mov at quality 0.92 and photo jpeg at 0.96,
        // both sRGB with metadata kept and original resolution. These pass validateProject and,
        // with preserveMetadata true, do not match the version 1 pattern that parse rewrites.
        I1.t_2 export = new I1.t_2();
        export.o("resolutionPolicy", "original");
        export.o("format", "video".equals(mediaKind) ? "mov" : "jpeg");
        export.n("quality", "video".equals(mediaKind) ? 0.92d : 0.96d);
        export.o("colorSpace", "sRGB");
        export.m("preserveMetadata", Boolean.TRUE);
        if ("video".equals(mediaKind)) {
            // Video export needs a video block whose four fields validateProject compares with
            // fixed literals; objectOf receives timing and audio with their values, and the other
            // two fields are added after.
            I1.t_2 pairObject = json.JsonObjects.objectOf("timing", "preservePresentationTimestamps", "audio", "preserveAndInterleave");
            pairObject.o("orientation", "applySourceTransformThenStoreUpright");
            pairObject.o("frameProcessing", "sameRecipePerFrame");
            export.l(pairObject, "video");
        }
        project.l(export, "export");
        // The legacy metadata is kept under legacyEditMetadata; validateProject does not inspect
        // it.
        project.l(legacy.a(), "legacyEditMetadata");
        validateProject(project);
        return new EditProject(project);
    }

    /**
     * Migrates one recipe object to geometry schema 2 and pipeline version 2, or throws for
     * versions it cannot handle. str is the dotted path used in errors, and legacy relaxes the
     * processingOrder requirement for pipeline version 1 recipes. The recipe's own schemaVersion
     * must already be 2; only the nested geometry and the pipeline are migrated.
     */
    public static void upgradeRecipe(I1.t_2 recipe, String str, boolean legacy) {
        JsonHelper.requireSchemaVersion(JsonHelper.getInt(recipe, "schemaVersion", str), 2, str + ".schemaVersion");
        I1.t_2 editParameters = JsonHelper.getObject(recipe, "editParameters", str);
        I1.t_2 geometry = JsonHelper.optionalObject(editParameters, "geometry", str + ".editParameters");
        if (geometry != null) {
            String geometryPrefix = str + ".editParameters.geometry";
            int wholeType = JsonHelper.getInt(geometry, "schemaVersion", geometryPrefix);
            // Geometry version 1 lacks crop edges, so it gains a full-frame crop of 0,0 to 1,1 and
            // becomes version 2; version 2 passes untouched and any other version throws.
            if (wholeType == 1) {
                geometry.n("schemaVersion", 2);
                geometry.n("cropLeft", 0);
                geometry.n("cropTop", 0);
                geometry.n("cropRight", 1);
                geometry.n("cropBottom", 1);
            } else if (wholeType != 2) {
                throw new EditorArgumentException(geometryPrefix + ".schemaVersion", "Unsupported geometry version " + wholeType);
            }
        }
        int wholeType2 = JsonHelper.getInt(recipe, "pipelineVersion", str);
        // A pipeline version 2 recipe is only checked: its processingOrder must fit
        // StageConfig.defaults, and nothing is rewritten.
        if (wholeType2 == 2) {
            I1.p_2 order = JsonHelper.getArray(recipe, "processingOrder", str);
            StageConfig.validateOrder(order, StageConfig.defaults, str + ".processingOrder");
            return;
        }
        // Versions other than 1 and 2 are handed to requirePipelineVersion against the expected 2.
        if (wholeType2 != 1) {
            JsonHelper.requirePipelineVersion(wholeType2, 2, str + ".pipelineVersion");
        }
        // For version 1, an existing processingOrder is checked against StageConfig.keys rather
        // than the defaults; a non-legacy recipe lacking it still goes through getArray for that
        // key, while a legacy one skips the lookup.
        if (recipe.a.containsKey("processingOrder")) {
            I1.p_2 order2 = JsonHelper.getArray(recipe, "processingOrder", str);
            StageConfig.validateOrder(order2, StageConfig.keys, str + ".processingOrder");
        } else if (!legacy) {
            JsonHelper.getArray(recipe, "processingOrder", str);
        }
        // The version 1 order is then replaced wholesale by StageConfig.defaults, so a custom
        // version 1 ordering does not carry over.
        recipe.n("pipelineVersion", 2);
        I1.p_2 defaultOrder = new I1.p_2();
        for (String key : StageConfig.defaults) {
            defaultOrder.n(key);
        }
        recipe.l(defaultOrder, "processingOrder");
    }

    /**
     * Checks a source object: assetId of at most 256 characters, a sha256 value accepted by
     * requireSha256, width and height of at least 1, a boolean orientationApplied, and an optional
     * colorSpace from four names. Video sources must also carry durationSeconds above 0, so 0 or a
     * missing value is rejected.
     */
    public static void validateSource(I1.t_2 source, String mediaKind, String str) {
        JsonHelper.requireMaxLength(256, JsonHelper.getString(source, "assetId", str), str + ".assetId");
        JsonHelper.requireSha256(JsonHelper.getString(source, "sha256", str), str + ".sha256");
        if (JsonHelper.getInt(source, "pixelWidth", str) < 1 || JsonHelper.getInt(source, "pixelHeight", str) < 1) {
            throw new EditorArgumentException(str, "source dimensions must be positive");
        }
        // Called only for its check; the boolean value itself is discarded.
        JsonHelper.getBoolean(source, "orientationApplied", str);
        String colorSpace = JsonHelper.optionalString(source, "colorSpace", str);
        if (colorSpace != null) {
            JsonHelper.requireOneOf(colorSpace, str + ".colorSpace", "sRGB", "DisplayP3", "extendedLinearSRGB", "unknown");
        }
        if ("video".equals(mediaKind)) {
            Double duration = JsonHelper.optionalDouble(source, "durationSeconds", str);
            if (duration == null || duration.doubleValue() <= 0.0d) {
                throw new EditorArgumentException(str + ".durationSeconds", "video duration must be positive");
            }
        }
    }

    /**
     * Checks the whole project tree in section order: header, id, mediaKind, source, recipe,
     * history, comparison and export. The first failure ends the check, and every error path
     * starts with editor.
     */
    public static void validateProject(I1.t_2 project) {
        JsonHelper.requireHeader(project, "https://schemas.example/contracts/MMUnifiedEditorProjectV1.schema.json", "MMUnifiedEditorProjectV1", "editor", 1);
        JsonHelper.requireMaxLength(256, JsonHelper.getString(project, "id", "editor"), "editor.id");
        String mediaKind = JsonHelper.getString(project, "mediaKind", "editor");
        JsonHelper.requireOneOf(mediaKind, "editor.mediaKind", "photo", "video");
        validateSource(JsonHelper.getObject(project, "source", "editor"), mediaKind, "editor.source");
        validateRecipe(JsonHelper.getObject(project, "recipe", "editor"), "editor.recipe");
        I1.t_2 history = JsonHelper.getObject(project, "history", "editor");
        I1.p_2 entries = JsonHelper.getArray(history, "entries", "editor.history");
        // At most 200 history entries; the cursor may run from -1 to one less than the entry
        // count, so with 3 entries it may be -1, 0, 1 or 2, and with none only -1.
        JsonHelper.requireMaxSize(entries, 200, "editor.history.entries");
        int cursor = JsonHelper.getInt(history, "cursor", "editor.history");
        if (cursor < -1 || cursor >= entries.a.size()) {
            throw new EditorArgumentException("editor.history.cursor", "history cursor is outside entries");
        }
        for (int index = 0; index < entries.a.size(); index++) {
            I1.q_2 item = entries.p(index);
            if (!(item instanceof I1.t_2)) {
                throw JsonHelper.typeError("editor.history.entries[" + index + "]", "object");
            }
            I1.t_2 entry = entries.p(index).h();
            String prefix = "editor.history.entries[" + index + "]";
            JsonHelper.requireMaxLength(256, JsonHelper.getString(entry, "id", prefix), prefix + ".id");
            // Each entry needs an id of at most 256 characters, a stage of develop or edit, and a
            // recipe that passes validateRecipe; entries are not upgraded here, which is why parse
            // upgrades them first.
            JsonHelper.requireOneOf(JsonHelper.getString(entry, "stage", prefix), prefix + ".stage", "develop", "edit");
            validateRecipe(JsonHelper.getObject(entry, "recipe", prefix), prefix + ".recipe");
        }
        I1.t_2 initial = JsonHelper.optionalObject(history, "initialRecipe", "editor.history");
        if (initial != null) {
            validateRecipe(initial, "editor.history.initialRecipe");
        }
        I1.t_2 comparison = JsonHelper.getObject(project, "comparison", "editor");
        JsonHelper.requireLiteral(JsonHelper.getString(comparison, "interaction", "editor.comparison"), "pressAndHold", "editor.comparison.interaction");
        JsonHelper.getBoolean(comparison, "isShowingOriginal", "editor.comparison");
        I1.t_2 export = JsonHelper.getObject(project, "export", "editor");
        String resolutionPolicy = JsonHelper.getString(export, "resolutionPolicy", "editor.export");
        JsonHelper.requireOneOf(resolutionPolicy, "editor.export.resolutionPolicy", "original", "custom");
        String format = JsonHelper.getString(export, "format", "editor.export");
        // Allowed formats depend on mediaKind: jpeg, png or webp for photos, mov or mp4 otherwise.
        if ("photo".equals(mediaKind)) {
            JsonHelper.requireOneOf(format, "editor.export.format", "jpeg", "png", "webp");
        } else {
            JsonHelper.requireOneOf(format, "editor.export.format", "mov", "mp4");
        }
        // quality may be absent; when present it must lie within 0.1 to 1.0, and getExportSettings
        // falls back to 0.92 for a missing one.
        Double quality = JsonHelper.optionalDouble(export, "quality", "editor.export");
        if (quality != null) {
            JsonHelper.requireDoubleRange(quality.doubleValue(), 0.1d, 1.0d, "editor.export.quality");
        }
        JsonHelper.requireOneOf(JsonHelper.getString(export, "colorSpace", "editor.export"), "editor.export.colorSpace", "sRGB", "DisplayP3");
        JsonHelper.getBoolean(export, "preserveMetadata", "editor.export");
        // Pixel dimensions are required only for custom resolution; under original they are not
        // read here.
        if ("custom".equals(resolutionPolicy)) {
            JsonHelper.requireIntRange(JsonHelper.getInt(export, "pixelWidth", "editor.export"), 64, 32768, "editor.export.pixelWidth");
            JsonHelper.requireIntRange(JsonHelper.getInt(export, "pixelHeight", "editor.export"), 64, 32768, "editor.export.pixelHeight");
        }
        // Video projects must carry an export.video block whose four fields match fixed literals,
        // the same ones fromLegacyMetadata writes.
        if ("video".equals(mediaKind)) {
            I1.t_2 video = JsonHelper.getObject(export, "video", "editor.export");
            JsonHelper.requireLiteral(JsonHelper.getString(video, "timing", "editor.export.video"), "preservePresentationTimestamps", "editor.export.video.timing");
            JsonHelper.requireLiteral(JsonHelper.getString(video, "audio", "editor.export.video"), "preserveAndInterleave", "editor.export.video.audio");
            JsonHelper.requireLiteral(JsonHelper.getString(video, "orientation", "editor.export.video"), "applySourceTransformThenStoreUpright", "editor.export.video.orientation");
            JsonHelper.requireLiteral(JsonHelper.getString(video, "frameProcessing", "editor.export.video"), "sameRecipePerFrame", "editor.export.video.frameProcessing");
        }
    }

    /**
     * Checks one recipe at path str: versions, optional developParameters, editParameters with
     * values, selections, asset identifiers, optional sticker layers, curves and geometry, and
     * finally processingOrder against StageConfig.defaults. Unlike upgradeRecipe it changes
     * nothing, so version 1 data must be upgraded before it reaches here.
     */
    public static void validateRecipe(I1.t_2 r, String str) {
        int wholeType = JsonHelper.getInt(r, "schemaVersion", str);
        JsonHelper.requireSchemaVersion(wholeType, 2, str + ".schemaVersion");
        int wholeType2 = JsonHelper.getInt(r, "pipelineVersion", str);
        JsonHelper.requirePipelineVersion(wholeType2, 2, str + ".pipelineVersion");
        // developParameters is optional; when present every field below is required except the
        // three raw values handled by checkOptionalRange.
        I1.t_2 develop = JsonHelper.optionalObject(r, "developParameters", str);
        if (develop != null) {
            String br = agent.ShapeFactory.concat(str, ".developParameters");
            // rawExposure is an integer in -25 to 25, while temperature 2000 to 50000, tint -100
            // to 100 and contrast 0 to 100 are optional doubles.
            JsonHelper.requireIntRange(JsonHelper.getInt(develop, "rawExposure", br), -25, 25, br + ".rawExposure");
            checkOptionalRange(develop, "rawTemperature", 2000.0d, 50000.0d, br);
            checkOptionalRange(develop, "rawTint", -100.0d, 100.0d, br);
            checkOptionalRange(develop, "rawContrast", 0.0d, 100.0d, br);
            JsonHelper.requireIntRange(JsonHelper.getInt(develop, "shadow", br), -100, 100, br + ".shadow");
            JsonHelper.requireIntRange(JsonHelper.getInt(develop, "highlight", br), -100, 100, br + ".highlight");
            JsonHelper.requireOneOf(JsonHelper.getString(develop, "curveMode", br), agent.ShapeFactory.concat(br, ".curveMode"), "RGB", "CMYK");
            validateCurveSet(JsonHelper.getObject(develop, "rgbCurves", br), br + ".rgbCurves", false);
            validateCurveSet(JsonHelper.getObject(develop, "cmykCurves", br), br + ".cmykCurves", true);
            // All eight hue range objects must exist, each with integer hue, saturation and
            // lightness in -100 to 100; red.hue 101 fails at the path ending in
            // developParameters.hsl.red.hue.
            I1.t_2 developHSL = JsonHelper.getObject(develop, "hsl", br);
            for (String name : Arrays.asList("red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta")) {
                I1.t_2 range = JsonHelper.getObject(developHSL, name, br + ".hsl");
                for (String field : Arrays.asList("hue", "saturation", "lightness")) {
                    JsonHelper.requireIntRange(JsonHelper.getInt(range, field, br + ".hsl." + name), -100, 100, br + ".hsl." + name + "." + field);
                }
            }
        }
        I1.t_2 params = JsonHelper.getObject(r, "editParameters", str);
        String paramStr = agent.ShapeFactory.concat(str, ".editParameters");
        // Edit parameter schemas 1 to 3 are accepted; only version 3 makes geometry mandatory
        // further down.
        int editSchema = JsonHelper.getInt(params, "schemaVersion", paramStr);
        if (editSchema < 1 || editSchema > 3) {
            throw new EditorArgumentException(agent.ShapeFactory.concat(paramStr, ".schemaVersion"), "Unsupported edit parameter version " + editSchema);
        }
        I1.t_2 values = JsonHelper.getObject(params, "values", paramStr);
        // Each value must pass the number and finiteness check below, else typeError reports it as
        // not a finite number; NaN and infinities fail. Keys with a known range are range-checked
        // too, while unknown keys pass with any finite number, so stored data can hold a key that
        // setParameter refuses.
        for (String key : (Iterable<String>) values.a.keySet()) {
            I1.q_2 value = values.q(key);
            boolean isDouble = false;
            if (value instanceof I1.v_2) {
                I1.v_2 primitive = value.i();
                if (primitive.a instanceof Number) {
                    double doubleValue = value.d();
                    if (!Double.isInfinite(doubleValue) && !Double.isNaN(doubleValue)) {
                        isDouble = true;
                    }
                }
            }
            if (!isDouble) {
                throw JsonHelper.typeError(paramStr + ".values." + key, "finite number");
            }
            // color.exposure 12 is outside -10 to 10 and fails, while a key getParameterRange does
            // not know, such as filter.amount with 12, passes because the range is null.
            Point2D range2 = getParameterRange(key);
            if (range2 != null) {
                JsonHelper.requireDoubleRange(value.d(), range2.x, range2.y, agent.ShapeFactory.concat3(paramStr, ".values.", key));
            }
        }
        I1.t_2 selections = JsonHelper.getObject(params, "selections", paramStr);
        // Selection keys must belong to selectionKeys and map to strings; the string content is
        // not checked, unlike setSelection, which rejects blank choices.
        for (String key2 : (Iterable<String>) selections.a.keySet()) {
            if (!selectionKeys.contains(key2)) {
                throw new EditorArgumentException(agent.ShapeFactory.concat(paramStr, ".selections.") + key2, "unknown required selection key");
            }
            JsonHelper.getString(selections, key2, paramStr + ".selections");
        }
        I1.t_2 assetIdentifiers = JsonHelper.getObject(params, "assetIdentifiers", paramStr);
        // Asset identifier values must be strings; any key name is allowed.
        for (String key3 : (Iterable<String>) assetIdentifiers.a.keySet()) {
            JsonHelper.getString(assetIdentifiers, key3, paramStr + ".assetIdentifiers");
        }
        I1.p_2 stickerLayers = null;
        // stickerLayers is optional and read only when the key exists, so projects without
        // stickers skip validateStickerLayers.
        if (params.a.containsKey("stickerLayers")) {
            stickerLayers = JsonHelper.getArray(params, "stickerLayers", paramStr);
        }
        if (stickerLayers != null) {
            validateStickerLayers(stickerLayers, paramStr + ".stickerLayers");
        }
        JsonHelper.requireOneOf(JsonHelper.getString(params, "curveMode", paramStr), agent.ShapeFactory.concat(paramStr, ".curveMode"), "RGB", "CMYK");
        validateCurveSet(JsonHelper.getObject(params, "rgbCurves", paramStr), paramStr + ".rgbCurves", false);
        validateCurveSet(JsonHelper.getObject(params, "cmykCurves", paramStr), paramStr + ".cmykCurves", true);
        I1.t_2 geometry = JsonHelper.optionalObject(params, "geometry", paramStr);
        // Edit schema 3 requires geometry; earlier schemas may omit it, but any geometry present
        // is checked in full.
        if (editSchema == 3 && geometry == null) {
            throw new EditorArgumentException(agent.ShapeFactory.concat(paramStr, ".geometry"), "Version 3 requires geometry");
        }
        if (geometry != null) {
            String geoPath = agent.ShapeFactory.concat(paramStr, ".geometry");
            // Geometry must already be schema 2, which upgradeRecipe ensures for migrated version
            // 1 geometry.
            JsonHelper.requireSchemaVersion(JsonHelper.getInt(geometry, "schemaVersion", geoPath), 2, geoPath + ".schemaVersion");
            String aspect = JsonHelper.getString(geometry, "cropAspect", geoPath);
            if (!aspectRatios.contains(aspect)) {
                throw new EditorArgumentException(agent.ShapeFactory.concat(geoPath, ".cropAspect"), "invalid aspect");
            }
            // zoom is 1 to 4, offsets -1 to 1, quarterTurns an integer 0 to 3, straighten -45 to
            // 45 degrees; the four correction fields are optional, with horizontal and vertical in
            // -45 to 45 and stretch and center in -30 to 30.
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "zoom", geoPath), 1.0d, 4.0d, agent.ShapeFactory.concat(geoPath, ".zoom"));
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "offsetX", geoPath), -1.0d, 1.0d, agent.ShapeFactory.concat(geoPath, ".offsetX"));
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "offsetY", geoPath), -1.0d, 1.0d, agent.ShapeFactory.concat(geoPath, ".offsetY"));
            JsonHelper.requireIntRange(JsonHelper.getInt(geometry, "quarterTurns", geoPath), 0, 3, geoPath + ".quarterTurns");
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "straightenDegrees", geoPath), -45.0d, 45.0d, agent.ShapeFactory.concat(geoPath, ".straightenDegrees"));
            K1.o_2 gp = geometry.a;
            if (gp.containsKey("horizontalCorrection")) {
                JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "horizontalCorrection", geoPath), -45.0d, 45.0d, agent.ShapeFactory.concat(geoPath, ".horizontalCorrection"));
            }
            if (gp.containsKey("verticalCorrection")) {
                JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "verticalCorrection", geoPath), -45.0d, 45.0d, agent.ShapeFactory.concat(geoPath, ".verticalCorrection"));
            }
            if (gp.containsKey("stretchCorrection")) {
                JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "stretchCorrection", geoPath), -30.0d, 30.0d, agent.ShapeFactory.concat(geoPath, ".stretchCorrection"));
            }
            if (gp.containsKey("centerCorrection")) {
                JsonHelper.requireDoubleRange(JsonHelper.getDouble(geometry, "centerCorrection", geoPath), -30.0d, 30.0d, agent.ShapeFactory.concat(geoPath, ".centerCorrection"));
            }
            JsonHelper.getBoolean(geometry, "isHorizontallyFlipped", geoPath);
            JsonHelper.getBoolean(geometry, "isVerticallyFlipped", geoPath);
            // All four crop edges are fractions in 0 to 1, read once so the range checks and the
            // size test below use the same values.
            double left = JsonHelper.getDouble(geometry, "cropLeft", geoPath);
            double top = JsonHelper.getDouble(geometry, "cropTop", geoPath);
            double right = JsonHelper.getDouble(geometry, "cropRight", geoPath);
            double bottom = JsonHelper.getDouble(geometry, "cropBottom", geoPath);
            JsonHelper.requireDoubleRange(left, 0.0d, 1.0d, agent.ShapeFactory.concat(geoPath, ".cropLeft"));
            JsonHelper.requireDoubleRange(top, 0.0d, 1.0d, agent.ShapeFactory.concat(geoPath, ".cropTop"));
            JsonHelper.requireDoubleRange(right, 0.0d, 1.0d, agent.ShapeFactory.concat(geoPath, ".cropRight"));
            JsonHelper.requireDoubleRange(bottom, 0.0d, 1.0d, agent.ShapeFactory.concat(geoPath, ".cropBottom"));
            // The crop must be at least 0.01 in each direction, which also rejects inverted edges:
            // left 0.5 and right 0.505 give a width of 0.005 and fail, as do left 0.6 and right
            // 0.4.
            if (right - left < 0.01d || bottom - top < 0.01d) {
                throw new EditorArgumentException(geoPath, "free crop rectangle is too small or inverted");
            }
        }
        // processingOrder is checked against StageConfig.defaults, the order upgradeRecipe writes
        // for version 1 recipes.
        I1.p_2 order = JsonHelper.getArray(r, "processingOrder", str);
        String orderStr = agent.ShapeFactory.concat(str, ".processingOrder");
        StageConfig.validateOrder(order, StageConfig.defaults, orderStr);
    }

    /**
     * RGB sets need rgb, red, green and blue curves, CMYK sets cmyk, cyan, magenta, yellow and
     * black; extra channels in the object are not checked.
     */
    public static void validateCurveSet(I1.t_2 set, String parentPath, boolean isCMYK) {
        String[] channels = isCMYK
            ? new String[]{"cmyk", "cyan", "magenta", "yellow", "black"}
            : new String[]{"rgb", "red", "green", "blue"};
        for (String ch : channels) {
            validateCurvePoints(JsonHelper.getArray(set, ch, parentPath), parentPath + "." + ch);
        }
    }

    /**
     * A curve holds 2 to 13 point objects whose x values never decrease; equal x values are
     * allowed because only a strict decrease fails, so x 0, 0.5, 0.5, 1 passes but 0, 0.6, 0.4
     * fails.
     */
    public static void validateCurvePoints(I1.p_2 points, String path) {
        JsonHelper.requireMinSize(points, 2, path);
        JsonHelper.requireMaxSize(points, 13, path);
        // Starting at -1 means the first point's x is only compared against -1 here.
        double previousX = -1.0d;
        for (int index = 0; index < points.a.size(); index++) {
            I1.q_2 item = points.p(index);
            // Checked before h() so a non-object element is reported at its own index path.
            if (!(item instanceof I1.t_2)) {
                throw JsonHelper.typeError(path + "[" + index + "]", "point");
            }
            I1.t_2 point = points.p(index).h();
            JsonHelper.validatePointObject(point, path + "[" + index + "]");
            double currentX = point.q("x").d();
            if (currentX < previousX) {
                throw new EditorArgumentException(path, "curve points must be ordered by x");
            }
            previousX = currentX;
        }
    }

    /**
     * Allows up to 64 layers; each needs an identifier of 1 to 128 letters, digits, dots,
     * underscores or hyphens other than off, an asset path accepted by
     * StickerCatalog.validatePath, intensity 0 to 1, scale 0.25 to 4, x and y -1 to 1, and
     * rotation -180 to 180.
     */
    public static void validateStickerLayers(I1.p_2 layers, String path) {
        JsonHelper.requireMaxSize(layers, 64, path);
        for (int index = 0; index < layers.a.size(); index++) {
            String layerPath = path + "[" + index + "]";
            I1.q_2 item = layers.p(index);
            if (!(item instanceof I1.t_2)) {
                throw JsonHelper.typeError(layerPath, "object");
            }
            I1.t_2 sticker = layers.p(index).h();
            String id = JsonHelper.getString(sticker, "identifier", layerPath);
            // off is refused here even though it matches the pattern, because setStickerSelection
            // uses it to mean no sticker.
            if (!id.matches("[A-Za-z0-9._-]{1,128}") || "off".equals(id)) {
                throw new EditorArgumentException(agent.ShapeFactory.concat(layerPath, ".identifier"), "invalid sticker identifier");
            }
            StickerCatalog.validatePath(JsonHelper.getString(sticker, "assetRelativePath", layerPath));
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(sticker, "intensity", layerPath), 0.0d, 1.0d, agent.ShapeFactory.concat(layerPath, ".intensity"));
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(sticker, "scale", layerPath), 0.25d, 4.0d, agent.ShapeFactory.concat(layerPath, ".scale"));
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(sticker, "x", layerPath), -1.0d, 1.0d, agent.ShapeFactory.concat(layerPath, ".x"));
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(sticker, "y", layerPath), -1.0d, 1.0d, agent.ShapeFactory.concat(layerPath, ".y"));
            JsonHelper.requireDoubleRange(JsonHelper.getDouble(sticker, "rotation", layerPath), -180.0d, 180.0d, agent.ShapeFactory.concat(layerPath, ".rotation"));
            // scaleX, scaleY and anchorMode are optional; when present the scales share scale's
            // 0.25 to 4 range and anchorMode must be manual or face.
            K1.o_2 sp = sticker.a;
            if (sp.containsKey("scaleX")) {
                JsonHelper.requireDoubleRange(JsonHelper.getDouble(sticker, "scaleX", layerPath), 0.25d, 4.0d, agent.ShapeFactory.concat(layerPath, ".scaleX"));
            }
            if (sp.containsKey("scaleY")) {
                JsonHelper.requireDoubleRange(JsonHelper.getDouble(sticker, "scaleY", layerPath), 0.25d, 4.0d, agent.ShapeFactory.concat(layerPath, ".scaleY"));
            }
            if (sp.containsKey("anchorMode")) {
                String anchor = JsonHelper.getString(sticker, "anchorMode", layerPath);
                if (!"manual".equals(anchor) && !"face".equals(anchor)) {
                    throw new EditorArgumentException(agent.ShapeFactory.concat(layerPath, ".anchorMode"), "unknown sticker anchor");
                }
            }
        }
    }

    /**
     * Returns one identity curve per channel, points (0,0) and (1,1), using the same channel lists
     * as validateCurveSet, so the result passes it and isIdentityCurveSet reports true for it.
     */
    public static I1.t_2 createDefaultCurves(boolean isCMYK) {
        String[] channels = isCMYK
            ? new String[]{"cmyk", "cyan", "magenta", "yellow", "black"}
            : new String[]{"rgb", "red", "green", "blue"};
        I1.t_2 curves = new I1.t_2();
        for (String ch : channels) {
            I1.p_2 points = new I1.p_2();
            I1.t_2 p0 = new I1.t_2();
            p0.n("x", 0);
            p0.n("y", 0);
            I1.t_2 p1 = new I1.t_2();
            p1.n("x", 1);
            p1.n("y", 1);
            points.l(p0);
            points.l(p1);
            curves.l(points, ch);
        }
        return curves;
    }

    // True when every channel holds exactly the identity points (0,0) and (1,1).
    public static boolean isIdentityCurveSet(I1.t_2 curves) {
        // Only channels present are inspected, so an empty object returns true; the comparisons
        // are exact, so an end point of 0.999 counts as changed.
        for (String channel : (Iterable<String>) curves.a.keySet()) {
            I1.p_2 points = curves.r(channel);
            if (points.a.size() == 2 && points.p(0).h().q("x").d() == 0.0 && points.p(0).h().q("y").d() == 0.0
                    && points.p(1).h().q("x").d() == 1.0 && points.p(1).h().q("y").d() == 1.0) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Maps the workspace fields onto source keys: projectOrPoses to assetId, sourceKeyOrMask to
     * sha256, width and height to pixel sizes, rootOrFaces to the optional durationSeconds, and
     * storeOrStats to colorSpace, with orientationApplied always true.
     */
    public static I1.t_2 sourceToJson(ImageStudioWorkspace source) {
        I1.t_2 json = new I1.t_2();
        json.o("assetId", (String) source.projectOrPoses);
        json.o("sha256", (String) source.sourceKeyOrMask);
        json.n("pixelWidth", source.width);
        json.n("pixelHeight", source.height);
        Double duration = (Double) source.rootOrFaces;
        // durationSeconds is written only when rootOrFaces is non-null, which a video source needs
        // to pass validateSource.
        if (duration != null) {
            json.n("durationSeconds", duration);
        }
        json.m("orientationApplied", Boolean.TRUE);
        json.o("colorSpace", (String) source.storeOrStats);
        return json;
    }

    /**
     * Builds a new project from every top-level key except history, then rebuilds history. With
     * preserveHistory the entries, cursor, other history keys and this project's initialRecipe
     * carry over; without it history has no entries, cursor -1, and an initial recipe taken from
     * the copy's current recipe, so the copy starts fresh from the present edits.
     */
    public EditProject copy(boolean preserveHistory) {
        I1.t_2 next = new I1.t_2();
        for (String key : (Iterable<String>) root.a.keySet()) {
            if (!"history".equals(key)) {
                next.l(root.q(key).a(), key);
            }
        }

        I1.t_2 history = new I1.t_2();
        if (preserveHistory) {
            I1.t_2 origHistory = root.s("history");
            for (String key : (Iterable<String>) origHistory.a.keySet()) {
                // entries and initialRecipe are skipped here because both are set explicitly
                // below.
                if (!"entries".equals(key) && !"initialRecipe".equals(key)) {
                    history.l(origHistory.q(key).a(), key);
                }
            }
        }

        I1.p_2 newEntries = new I1.p_2();
        if (preserveHistory) {
            I1.p_2 oldEntries = root.s("history").r("entries");
            for (Object entry : oldEntries.a) {
                newEntries.l((I1.q_2) entry);
            }
        }
        history.l(newEntries, "entries");
        // Cursor -1 for a fresh history matches the empty entries list, the only cursor
        // validateProject allows with zero entries.
        history.n("cursor", preserveHistory ? root.s("history").q("cursor").f() : -1);
        history.l(preserveHistory ? initialRecipe : next.q("recipe").a(), "initialRecipe");
        next.l(history, "history");

        // The constructor finds initialRecipe present and keeps it rather than falling back to the
        // recipe.
        return new EditProject(next);
    }

    /**
     * Validates before serializing, so an edit that broke a project rule surfaces here instead of
     * being written out.
     */
    public String toJson() {
        I1.t_2 current = root;
        validateProject(current);
        return current.toString();
    }

    // Other callers use these names for the same project operations.
    public static EditProject fromJson(String json) {
        return parse(json);
    }

    public static boolean isNeutralCurves(I1.t_2 curves) {
        return isIdentityCurveSet(curves);
    }

    public void setValue(String selectionKey, String choiceKey, ModelPackManifest assessment) {
        setSelection(selectionKey, choiceKey, assessment);
    }

    /**
     * validateProject limits the stored value to photo or video.
     */
    public String getMediaKind() {
        return root.q("mediaKind").k();
    }

    public I1.t_2 getRecipe() {
        return root.s("recipe").a();
    }

    public I1.t_2 getEditParameters() {
        return root.s("recipe").s("editParameters");
    }

    public int getSourceWidth() {
        return root.s("source").q("pixelWidth").f();
    }

    public int getSourceHeight() {
        return root.s("source").q("pixelHeight").f();
    }

    /**
     * Undo is possible from cursor 0 upward; cursor -1 means nothing to undo.
     */
    public boolean canUndo() {
        I1.t_2 history = root.s("history");
        int cursor = history.q("cursor").f();
        return cursor >= 0;
    }

    /**
     * Redo needs an entry after the cursor: with 3 entries and cursor 1, 1 + 1 < 3 is true, while
     * at cursor 2 it is false; with cursor -1 any non-empty history can redo.
     */
    public boolean canRedo() {
        I1.t_2 history = root.s("history");
        int cursor = history.q("cursor").f();
        I1.p_2 entries = history.r("entries");
        return cursor + 1 < entries.a.size();
    }

    /**
     * Builds ExportOptions from the export section; pixel sizes stay null unless the keys exist,
     * and a missing quality becomes 0.92.
     */
    public ExportOptions getExportSettings() {
        I1.t_2 export = root.s("export");
        K1.o_2 props = export.a;
        double quality = 0.92d;
        Integer pixelWidth = null;
        Integer pixelHeight = null;
        if (props.containsKey("pixelWidth")) {
            pixelWidth = Integer.valueOf(export.q("pixelWidth").f());
        }
        if (props.containsKey("pixelHeight")) {
            pixelHeight = Integer.valueOf(export.q("pixelHeight").f());
        }
        if (props.containsKey("quality")) {
            quality = export.q("quality").d();
        }
        return new ExportOptions(
            export.q("format").k(),
            quality,
            pixelWidth,
            pixelHeight,
            export.q("colorSpace").k(),
            export.q("preserveMetadata").c()
        );
    }

    /**
     * Validates the options against the project's media kind before writing anything, so a
     * rejected call leaves export untouched. Non-photo projects accept mov or mp4, photos jpeg,
     * png or webp.
     */
    public void setExportSettings(ExportOptions options) {
        String formatName;
        boolean isVideo = !"photo".equals(getMediaKind());
        if (isVideo) {
            formatName = "mov";
        } else {
            formatName = "jpeg";
        }
        String outputFormat = options.format;
        if (isVideo) {
            JsonHelper.requireOneOf(outputFormat, "export.format", formatName, "mp4");
        } else {
            JsonHelper.requireOneOf(outputFormat, "export.format", formatName, "png", "webp");
        }
        JsonHelper.requireDoubleRange(options.quality, 0.1d, 1.0d, "export.quality");
        JsonHelper.requireOneOf(options.colorSpace, "export.colorSpace", "sRGB", "DisplayP3");
        Integer pixelWidth = options.pixelWidth;
        Integer pixelHeight = options.pixelHeight;
        // hasWidth and hasHeight are true when the dimension is null; they must agree, so giving
        // only one dimension is refused.
        boolean hasWidth;
        boolean hasHeight;
        if (pixelWidth == null) {
            hasWidth = true;
        } else {
            hasWidth = false;
        }
        if (pixelHeight == null) {
            hasHeight = true;
        } else {
            hasHeight = false;
        }
        if (hasWidth != hasHeight) {
            throw new EditorArgumentException("export", "custom output requires both dimensions");
        }
        // Both dimensions are non-null here, and each must lie in 64 to 32768.
        if (pixelWidth != null) {
            JsonHelper.requireIntRange(pixelWidth, 64, 32768, "export.pixelWidth");
            JsonHelper.requireIntRange(pixelHeight, 64, 32768, "export.pixelHeight");
        }
        I1.t_2 export = root.s("export");
        String resolution;
        // Resolution policy follows the dimensions: none gives original, both give custom, keeping
        // validateProject's rule that custom needs both sizes.
        if (pixelWidth == null && pixelHeight == null) {
            resolution = "original";
        } else {
            resolution = "custom";
        }
        export.o("resolutionPolicy", resolution);
        export.o("format", outputFormat);
        export.n("quality", options.quality);
        export.o("colorSpace", options.colorSpace);
        export.m("preserveMetadata", options.preserveMetadata);
        // For original resolution both pixel keys go to t and the method returns before any size
        // is written.
        if (pixelWidth == null && pixelHeight == null) {
            export.t("pixelWidth");
            export.t("pixelHeight");
            return;
        }
        export.n("pixelWidth", pixelWidth);
        export.n("pixelHeight", pixelHeight);
    }

    /**
     * Only keys with a range from getParameterRange can be set. Face-based prefixes require
     * faceLandmarks admission and body keys humanLandmarks and personMask, all checked before the
     * value's range; the value is then stored under editParameters.values.
     */
    public void setParameter(String key, double value, ModelPackManifest assessment) {
        Point2D range = getParameterRange(key);
        if (range == null) {
            throw new EditorArgumentException("editor.recipe.editParameters.values." + key, "Unknown parameter is preserved but cannot execute");
        }
        // sticker.intensity needs faceLandmarks, while color.exposure needs no admission.
        boolean requiresFace = key.startsWith("skin.") || key.startsWith("shape.") || key.startsWith("makeup.") || key.startsWith("skinTone.") || key.startsWith("skinDetail.") || key.startsWith("sticker.");
        if (requiresFace) {
            assessment.requireAdmitted("faceLandmarks");
        }
        if (key.startsWith("body.")) {
            assessment.requireAdmitted("humanLandmarks");
            assessment.requireAdmitted("personMask");
        }
        JsonHelper.requireDoubleRange(value, range.x, range.y, "editor.recipe.editParameters.values." + key);
        getEditParameters().s("values").n(key, value);
    }

    /**
     * Only the six selectionKeys with a non-blank choice are stored; whitespace-only choices count
     * as blank. oneKey, makeup, skinTone and sticker need faceLandmarks admission, filter and
     * globalHLS none.
     */
    public void setSelection(String selectionKey, String choiceKey, ModelPackManifest assessment) {
        boolean validKey;
        if (selectionKeys.contains(selectionKey)) {
            validKey = true;
        } else {
            validKey = false;
        }
        if (!validKey || choiceKey == null || choiceKey.trim().isEmpty()) {
            throw new EditorArgumentException("editor.recipe.editParameters.selections." + selectionKey, "Unknown selection cannot execute");
        }
        if ("oneKey".equals(selectionKey) || "makeup".equals(selectionKey) || "skinTone".equals(selectionKey) || "sticker".equals(selectionKey)) {
            assessment.requireAdmitted("faceLandmarks");
        }
        getEditParameters().s("selections").o(selectionKey, choiceKey);
    }

    /**
     * Mode must be RGB or CMYK and the channel one of that mode's channels; points are checked by
     * validateCurvePoints before anything is written. Setting a curve also switches curveMode to
     * the given mode, so a CMYK black curve makes the project CMYK.
     */
    public void setCurve(String mode, String channel, I1.p_2 points) {
        JsonHelper.requireOneOf(mode, "curveMode", "RGB", "CMYK");
        String containerKey;
        if ("RGB".equals(mode)) {
            containerKey = "rgbCurves";
        } else {
            containerKey = "cmykCurves";
        }
        HashSet channels;
        if ("RGB".equals(mode)) {
            channels = new HashSet(Arrays.asList("rgb", "red", "green", "blue"));
        } else {
            channels = new HashSet(Arrays.asList("cmyk", "cyan", "magenta", "yellow", "black"));
        }
        if (!channels.contains(channel)) {
            throw new EditorArgumentException("curve.channel", "invalid channel");
        }
        validateCurvePoints(points, "curve.points");
        getEditParameters().o("curveMode", mode);
        getEditParameters().s(containerKey).l(points.a(), channel);
    }

    /**
     * Edges go through BoundsMath.rectFromEdges and the resulting rect's edges are stored, with
     * geometry schemaVersion set to 2 alongside. validateRecipe's 0.01 minimum crop size applies
     * when the project is next validated, for example in toJson.
     */
    public void setCrop(double left, double top, double right, double bottom) {
        DoubleRect rect = BoundsMath.rectFromEdges(left, top, right, bottom);
        I1.t_2 geometry = getEditParameters().s("geometry");
        geometry.n("schemaVersion", 2);
        geometry.n("cropLeft", rect.left);
        geometry.n("cropTop", rect.top);
        geometry.n("cropRight", rect.right);
        geometry.n("cropBottom", rect.bottom);
    }

    /**
     * Accepts just the five manual sticker keys, each of which has a range in getParameterRange,
     * so the range lookup below never returns null. Unlike setParameter it asks for no model
     * admission.
     */
    public void setStickerValue(double value, String key) {
        boolean admitted = "sticker.intensity".equals(key)
            || "sticker.userScale".equals(key)
            || "sticker.translationX".equals(key)
            || "sticker.translationY".equals(key)
            || "sticker.rotationDegrees".equals(key);
        if (!admitted) {
            throw new EditorArgumentException("editor.recipe.editParameters.values." + key, "Parameter has no admitted manual sticker execution path");
        }
        Point2D range = getParameterRange(key);
        JsonHelper.requireDoubleRange(value, range.x, range.y, "editor.recipe.editParameters.values." + key);
        getEditParameters().s("values").n(key, value);
    }

    /**
     * identifier must be 1 to 128 characters from the allowed set; off selects no sticker and
     * skips the asset path, while any other identifier needs a path accepted by
     * StickerCatalog.validatePath.
     */
    public void setStickerSelection(String identifier, String assetPath) {
        if (identifier == null || !identifier.matches("[A-Za-z0-9._-]{1,128}")) {
            throw new EditorArgumentException("editor.recipe.editParameters.selections.sticker", "Manual sticker identifier is invalid");
        }
        I1.t_2 selections = getEditParameters().s("selections");
        I1.t_2 assetIdentifiers = getEditParameters().s("assetIdentifiers");
        selections.o("sticker", identifier);
        // For off, the sticker asset identifier key goes to t and the method returns, so no asset
        // path is validated or stored.
        if ("off".equals(identifier)) {
            assetIdentifiers.t("sticker");
            return;
        }
        StickerCatalog.validatePath(assetPath);
        assetIdentifiers.o("sticker", assetPath);
    }

    /**
     * An absent value passes; a present one must lie in min to max and is reported at br plus the
     * key, so rawTint 150 fails at the path ending in developParameters.rawTint.
     */
    public static void checkOptionalRange(I1.t_2 obj, String key, double min, double max, String br) {
        Double value = JsonHelper.optionalDouble(obj, key, br);
        if (value != null) {
            JsonHelper.requireDoubleRange(value.doubleValue(), min, max, agent.ShapeFactory.concat3(br, ".", key));
        }
    }

    /**
     * Returns the allowed bounds as a Point2D with x the minimum and y the maximum, or null for a
     * null or unknown key. shape. and body. keys must belong to the BeautyPresets sets, the other
     * face prefixes accept any name with 0 to 1, and the rest are exact key matches;
     * hls.saturation gives 0.30 to 1.80, while filter.amount gives null.
     */
    public static Point2D getParameterRange(String key) {
        if (key == null) return null;
        if (key.startsWith("shape.")) return !BeautyPresets.shapeParams.contains(key) ? null : new Point2D(0.0, 1.0, false);
        if (key.startsWith("body.")) return !BeautyPresets.bodyParams.contains(key) ? null : new Point2D(0.0, 1.0, false);
        if (key.startsWith("skin.") || key.startsWith("makeup.") || key.startsWith("skinTone.") || key.startsWith("skinDetail.")) {
            return new Point2D(0.0, 1.0, false);
        }
        if ("sticker.intensity".equals(key) || "filter.intensity".equals(key)) return new Point2D(0.0, 1.0, false);
        if ("sticker.userScale".equals(key)) return new Point2D(0.25, 4.0, false);
        if ("sticker.translationX".equals(key) || "sticker.translationY".equals(key)) return new Point2D(-1.0, 1.0, false);
        if ("sticker.rotationDegrees".equals(key)) return new Point2D(-180.0, 180.0, false);
        if ("color.brightness".equals(key)) return new Point2D(-1.0, 1.0, false);
        if ("color.contrast".equals(key)) return new Point2D(0.0, 4.0, false);
        if ("color.exposure".equals(key)) return new Point2D(-10.0, 10.0, false);
        if ("color.highlights".equals(key) || "color.shadows".equals(key)) return new Point2D(-1.0, 1.0, false);
        if ("color.saturation".equals(key)) return new Point2D(0.0, 2.0, false);
        if ("color.temperature".equals(key)) return new Point2D(0.0, 10000.0, false);
        if ("color.hue".equals(key)) return new Point2D(0.0, 360.0, false);
        if ("hls.hue".equals(key)) return new Point2D(-0.45, 0.45, false);
        if ("hls.saturation".equals(key)) return new Point2D(0.30, 1.80, false);
        if ("hls.brightness".equals(key)) return new Point2D(-3.0, 3.0, false);
        if ("hls.similarity".equals(key)) return new Point2D(0.0, 1.0, false);
        return null;
    }
}
