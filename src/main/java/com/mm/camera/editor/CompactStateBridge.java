/*
 * Turns one compact-panel edit into an updated editor document, then rebuilds the panel state the
 * compact panel shows next. applyCompactParameter checks its inputs and handles the output panel
 * on its own path. For every other panel it dispatches on the snapshot's backend (cutout, design,
 * enhancement, privacy, photoEditor or collage), edits and commits the document with the given
 * timestamp, and then rebuilds the state through buildCompactState or one of the specialised
 * builders. applyCanvasTransform does the same for a whole layer state that comes from canvas
 * gestures. Each builder fills the string, value, toggle, color, text and option maps of a
 * StudioState and wraps it in a StickerConfig. Every method is static and no state is shared
 * between calls.
 */
package com.mm.camera.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import commit.CompactStateCommitResult;
import app.device.IdentifierHelper;
import app.camera.state.LayerStateBundle;
import studio.CollageBackgrounds;
import app.editor.TemplateInfo;
import app.editor.CollageTemplates;
import app.editor.VectorTextures;
import app.editor.CollageBackground;
import app.editor.PanelDefinitions;
import app.editor.CompactParameter;
import app.editor.StudioState;
import app.editor.StickerConfig;
import app.editor.CompactValue;
import app.editor.BackgroundConfig;
import app.editor.Layer;
import studio.DesignOperations;
import app.editor.DesignLayers;
import app.editor.StudioProject;
import app.editor.CompactAdjustments;
import app.editor.EditorEventAdapter;
import app.editor.ConfigSnapshot;
import app.editor.EnhancementChain;
import app.editor.EnhancementActions;
import app.editor.EnhancementStep;
import studio.LayerStates;
import app.editor.ManualFlagApplier;
import app.editor.ClampedPair;
import app.editor.ExportOptions;
import app.editor.ExportPresets;
import app.editor.ImageOps;
import app.editor.MaskTools;
import app.editor.ImageStudioWorkspace;
import app.editor.EditSession;
import studio.PhotoTools;
import app.editor.ImageStudioProject;
import app.editor.PrivacyMask;
import app.editor.BrushStroke;
import app.editor.Region2;
import app.editor.DocumentQuad;
import app.editor.ToolOption;
import util.CoordinateMapper;

/** Applies compact-panel parameters to the editor documents and builds the compact panel states. */
public abstract class CompactStateBridge {
    /**
     * Undo, redo and reset handlers call this before acting. It requires value type 6 and then an
     * exact, case-sensitive match of the value's text, so a "redo" value sent to history.undo is
     * rejected instead of running the wrong history step.
     */
    public static void expectAction(String expected, CompactValue value) {
        value.requireType(6);
        if (!expected.equals(value.text)) {
            throw new IllegalArgumentException("Expected " + expected + " action");
        }
    }

    /**
     * Gives each parameter of the compact panel for builder.secondary that has a non-empty option
     * list an entry of ToolOptions, built by optionsOf. Parameters without options get no entry,
     * and builders add or replace those keys later. buildCompactState checks that the panel exists
     * before it calls this.
     */
    public static void addDefaultOptions(StudioState builder) {
        for (CompactParameter parameter : (List<CompactParameter>) PanelDefinitions.getCompactPanel(builder.secondary).parameters) {
            if (!parameter.options.isEmpty()) {
                builder.options.put(parameter.identifier,
                        optionsOf((String[]) parameter.options.toArray(new String[0])));
            }
        }
    }

    /**
     * Validates the inputs and runs the edit against the document held in snapshot. It returns a
     * result that pairs the unchanged snapshot with the rebuilt state. The output panel and the
     * photoEditor backend return from inside their branches. Every other backend leaves
     * updatedDocument and a possibly changed selection for the shared rebuild at the end. Invalid
     * values fail with IllegalArgumentException or IllegalStateException.
     */
    public static CompactStateCommitResult applyCompactParameter(StickerConfig snapshot, String identifier,
            CompactValue value, long timestamp, String placeholderText, IdentifierHelper textMeasurer) {
        if (snapshot == null) {
            throw new NullPointerException("snapshot");
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        // Only positive timestamps pass, and the check runs before any document is opened, so an
        // invalid edit never reaches a commit.
        if (timestamp <= 0L) {
            throw new IllegalArgumentException("timestamp is invalid");
        }
        // The identifier must be non-null, not blank and free of surrounding whitespace. For
        // example, "output.width" passes and " output.width" is rejected.
        requireCleanString(identifier, "parameter identifier");
        String panel = snapshot.panel;
        // Kept apart from selection (set below) because the privacy and collage branches reassign
        // selection, while later checks and the privacy carry-over still need the incoming value.
        String originalSelection = snapshot.selectedLayerID;
        String secondary = snapshot.secondary;
        String document = snapshot.document;
        String rawValue = value.text;
        // Output edits never reach the backend switch. They produce a new document here and always
        // rebuild with buildOutputState.
        if ("output".equals(panel)) {
            if ("outputPerspective".equals(secondary)) {
                // A perspective edit applies one numeric correction, named by the identifier, to
                // the recipe of the selected photo. The photo is either a collage layer or a
                // design layer.
                double correction = value.asNumber();
                if (PhotoCorrections.isCollage(document)) {
                    ImageStudioCollageProject project = ImageStudioCollageProject.read(document);
                    ImageStudioCollageProject.State state = project.state();
                    // For collages the selection is a layer index written in decimal. A null or
                    // non-numeric selection makes parseInt throw NumberFormatException, and an
                    // index past the end makes the list lookup throw.
                    int index = Integer.parseInt(originalSelection);
                    ImageStudioCollageProject.Layer layer = state.layers.get(index);
                    // Commits only when the correction actually changes the recipe. Sending the
                    // same value twice therefore adds no history entry and leaves the document
                    // string as it was.
                    if (!PhotoCorrections.hasCorrection(layer.photoRecipe, identifier, correction)) {
                        layer.photoRecipe = PhotoCorrections.applyCorrection(layer.photoRecipe, identifier, correction);
                        project.commit(state, timestamp);
                        document = project.toJson();
                    }
                } else {
                    ImageStudioProject workspace = ImageStudioProject.openRecipeProject(document);
                    DesignLayers designState = workspace.readLayerState();
                    Layer layer = designState.findLayer(originalSelection);
                    // Perspective corrections on a design document need the selected layer to pass
                    // isPlainImageLayer. Any other layer, including a missing one, is refused with
                    // a message asking for an editable photo.
                    if (!PhotoCorrections.isPlainImageLayer(layer)) {
                        throw new IllegalArgumentException("Select an editable photo first");
                    }
                    if (!PhotoCorrections.hasCorrection(layer.photoRecipe, identifier, correction)) {
                        I1.t_2 recipe = PhotoCorrections.applyCorrection(layer.photoRecipe, identifier, correction);
                        // The replacement layer comes from withOpacity with the unchanged opacity,
                        // and the new recipe is set on it. replaceLayer then swaps it into the
                        // layer state that updateLayers commits.
                        Layer replacement = layer.withOpacity(layer.opacity);
                        replacement.photoRecipe = recipe.a();
                        workspace.updateLayers(designState.replaceLayer(replacement), timestamp);
                        document = workspace.document.toJson();
                    }
                }
            } else {
                I1.t_2 outputDocument = w0.a_2.q(document).h();
                // Every other output parameter builds a new ExportOptions from the current
                // settings and changes one aspect of them.
                ExportOptions settings = ImageStudioWorkspace.parseExportSettings(document);
                K1.o_2 members = outputDocument.a;
                int width = settings.width;
                // The source size falls back to the current export size when the document has no
                // such field. For example, with no sourceWidth and an export width of 1080,
                // sourceWidth becomes 1080.
                int sourceWidth = members.containsKey("sourceWidth")
                        ? outputDocument.q("sourceWidth").f() : width;
                int height = settings.height;
                int sourceHeight = members.containsKey("sourceHeight")
                        ? outputDocument.q("sourceHeight").f() : height;
                ExportOptions next;
                // Each case keeps every setting except the edited one. Editing width or height
                // alone switches the preset name to "custom", because a free size no longer
                // matches a named preset.
                switch (identifier) {
                    case "output.preserveMetadata":
                        next = new ExportOptions(settings.presetName, settings.width, settings.height, settings.format,
                                settings.quality, settings.colorSpace, value.asToggle());
                        break;
                    // The new width keeps the current export height. The number is truncated by
                    // the int cast, so 1080.7 becomes 1080. Its range is checked after the switch.
                    case "output.width":
                        next = new ExportOptions("custom", (int) value.asNumber(), height, settings.format,
                                settings.quality, settings.colorSpace, settings.preserveMetadata);
                        break;
                    case "output.size": {
                        // The size value needs type 5, and its text must hold width and height.
                        // Both must be finite whole numbers from 100 to 4800 inclusive: 1080 by
                        // 1350 passes, while 99, 1080.5 or 5000 fail.
                        value.requireType(5);
                        I1.t_2 size = w0.a_2.q(rawValue).h();
                        double outputWidth = size.q("width").d();
                        double outputHeight = size.q("height").d();
                        if (!Double.isFinite(outputWidth) || !Double.isFinite(outputHeight)
                                || outputWidth != Math.rint(outputWidth) || outputHeight != Math.rint(outputHeight)
                                || outputWidth < 100.0 || outputWidth > 4800.0
                                || outputHeight < 100.0 || outputHeight > 4800.0) {
                            throw new IllegalArgumentException("Size: 100\u20134800 px");
                        }
                        // A size without a preset field is stored under the preset name "custom".
                        String preset = size.a.containsKey("preset") ? size.q("preset").k() : "custom";
                        next = new ExportOptions(preset, (int) outputWidth, (int) outputHeight, settings.format,
                                settings.quality, settings.colorSpace, settings.preserveMetadata);
                        break;
                    }
                    case "output.colorSpace":
                        // The color space is stored as given once the type-1 check passes. No list
                        // of allowed spaces is consulted on this path.
                        value.requireType(1);
                        next = new ExportOptions(settings.presetName, settings.width, settings.height, settings.format,
                                settings.quality, rawValue, settings.preserveMetadata);
                        break;
                    // Quality is stored straight from the number, without a range check here.
                    case "output.quality":
                        next = new ExportOptions(settings.presetName, settings.width, settings.height, settings.format,
                                value.asNumber(), settings.colorSpace, settings.preserveMetadata);
                        break;
                    case "output.format":
                        value.requireType(1);
                        next = settings.withFormat(rawValue);
                        break;
                    case "output.height":
                        next = new ExportOptions("custom", width, (int) value.asNumber(), settings.format,
                                settings.quality, settings.colorSpace, settings.preserveMetadata);
                        break;
                    // The preset is resolved with the source size, and fitSize then checks the
                    // preset's dimensions. A null result ends the edit with a message asking the
                    // user to unlock the aspect ratio.
                    case "output.preset": {
                        value.requireType(1);
                        ExportOptions preset = settings.withPreset(ExportPresets.findPreset(rawValue), sourceWidth,
                                sourceHeight);
                        int[] dimensions = DesignOperations.fitSize(preset.width, preset.height, true);
                        if (dimensions == null) {
                            throw new IllegalArgumentException("Unlock the aspect ratio to resize this image");
                        }
                        next = new ExportOptions(preset.presetName, dimensions[0], dimensions[1], preset.format,
                                preset.quality, preset.colorSpace, preset.preserveMetadata);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unknown output parameter ".concat(identifier));
                }
                // Width and height edits are range-checked only after the switch, against the
                // combined new size. The size case has already done its own check, and presets go
                // through fitSize.
                if ((identifier.equals("output.width") || identifier.equals("output.height"))
                        && !ImageOps.isValidSize(next.width, next.height)) {
                    throw new IllegalArgumentException("Size: 100\u20134800 px");
                }
                // The new document is built from the new options, the quickAction the document
                // already held, and the source size. Because the source size is written back each
                // time, later presets keep seeing the original dimensions.
                document = PhotoCorrections.buildExportRecipe(next, outputDocument.q("quickAction").k(),
                        sourceWidth, sourceHeight);
            }
            // The output state is rebuilt with the incoming selection. buildOutputState resolves
            // that selection again, falling back when it no longer exists.
            StickerConfig next = buildOutputState(secondary, document, originalSelection);
            return new CompactStateCommitResult(snapshot, next);
        }
        String backend = snapshot.backend;
        // The snapshot's values and strings are used only by the privacy backend, which keeps
        // pending tool settings in them while no region is selected.
        Map values = snapshot.values;
        Map strings = snapshot.strings;
        String selection = snapshot.selectedLayerID;
        String updatedDocument;
        switch (backend) {
            case "cutout": {
                // The cutout backend edits only the project background. applyCutoutParameter
                // commits the change itself, or steps through history.
                ImageStudioProject workspace = ImageStudioProject.openProjectDocument(document);
                applyCutoutParameter(workspace, identifier, value, timestamp);
                updatedDocument = workspace.document.toJson();
                break;
            }
            case "design": {
                // Background-type tools in the design backend are edited from the snapshot's own
                // document and secondary, and they leave the selection as it was.
                if (MaskTools.BACKGROUND_TYPES.contains(secondary)) {
                    updatedDocument = ImageOps.applyBackgroundEdit(snapshot.document, snapshot.secondary,
                            selection, identifier, value, timestamp);
                    break;
                }
                // Collage background keys take neither the timestamp nor the selection. The
                // operation is applied straight to the document string.
                if (isCollageBackgroundKey(secondary)) {
                    updatedDocument = CollageBackground.applyBackgroundOperation(document, identifier, value);
                    break;
                }
                ImageStudioProject workspace = ImageStudioProject.openRecipeProject(document);
                // Ordinary design parameters can change the selection, for example when a new
                // layer is added. The id that applyParameter returns becomes the selection for the
                // rebuild.
                selection = ImageOps.applyParameter(workspace, identifier, value, timestamp, selection,
                        placeholderText, textMeasurer);
                updatedDocument = workspace.document.toJson();
                break;
            }
            case "enhancement": {
                ImageStudioProject workspace = ImageStudioProject.openEnhancementWorkspace(document);
                EnhancementChain chain = workspace.readEnhancements();
                StudioProject store = workspace.document;
                // enabledKinds flips the kind named in the value's text through toggleEnhancement.
                // Kinds listed in modelActions are refused as unavailable before anything changes.
                if ("enhancements.enabledKinds".equals(identifier)) {
                    value.requireType(1);
                    if (EnhancementActions.modelActions.contains(rawValue)) {
                        throw new IllegalArgumentException("Enhancement model is unavailable: " + rawValue);
                    }
                    workspace.updateEnhancements(chain.toggleEnhancement(rawValue), timestamp);
                } else if (identifier.startsWith("enhancements.enabled.")) {
                    // substring(21) removes the 21-character prefix "enhancements.enabled.", so
                    // "enhancements.enabled.perspective" gives "perspective".
                    String kind = identifier.substring(21);
                    EnhancementStep step = chain.findStep(kind);
                    // toggleEnhancement flips the step, so it is called only when the stored state
                    // differs from the requested toggle. Sending "on" twice therefore never turns
                    // the step off.
                    boolean enabled = step != null && step.enabled;
                    if (enabled != value.asToggle()) {
                        workspace.updateEnhancements(chain.toggleEnhancement(kind), timestamp);
                    }
                } else if (identifier.startsWith("enhancements.intensity.")) {
                    // substring(23) removes "enhancements.intensity.", so
                    // "enhancements.intensity.shadowCleanup" gives "shadowCleanup".
                    String kind = identifier.substring(23);
                    // The intensity must lie in 0..1. The kind must be in the supported list or be
                    // "shadowCleanup", and it must not be in modelActions, since those are
                    // rejected even when they are supported.
                    double intensity = requireInRange(identifier, value, 0.0, 1.0);
                    if (!EnhancementActions.supported.contains(kind) && !EnhancementActions.modelActions.contains(kind)
                            && !"shadowCleanup".equals(kind) || EnhancementActions.modelActions.contains(kind)) {
                        throw new IllegalArgumentException("enhancement kind is invalid");
                    }
                    // A kind with no step and a snapped intensity of zero leaves the chain as it
                    // is. Any other case creates the step or rewrites it.
                    double snapped = EnhancementActions.snapIntensity(intensity);
                    EnhancementStep step = chain.findStep(kind);
                    // A missing step is created with a random UUID as its id. The rewritten step
                    // is enabled only when the snapped strength is above zero, so dragging to zero
                    // disables the step but keeps it in the chain.
                    if (step != null || snapped != 0.0) {
                        EnhancementStep base;
                        if (step == null) {
                            base = EnhancementStep.createStep(UUID.randomUUID().toString(), kind);
                        } else {
                            base = step;
                        }
                        I1.t_2 parameters = base.parameters.a();
                        DocumentQuad metadata = base.documentQuad;
                        EnhancementStep updated = new EnhancementStep(base.stepId, base.kind, snapped, snapped > 0.0,
                                parameters, metadata);
                        // An existing step is replaced at its old position, which keeps the chain
                        // order. A new step is appended at the end.
                        ArrayList steps = new ArrayList<>(chain.steps);
                        if (step == null) {
                            steps.add(updated);
                        } else {
                            steps.set(steps.indexOf(step), updated);
                        }
                        chain = new EnhancementChain(steps);
                    }
                    // updateEnhancements runs on every intensity edit with a valid kind, even when
                    // the chain was not rebuilt.
                    workspace.updateEnhancements(chain, timestamp);
                } else if ("enhancements.active.strength".equals(identifier)) {
                    workspace.updateEnhancements(
                            chain.withActiveValue(requireInRange(identifier, value, 0.0, 1.0)), timestamp);
                } else if ("perspective.manual".equals(identifier)) {
                    // Only "automatic" and "manual" are accepted. The flag handed to
                    // ManualFlagApplier is true only for "manual".
                    value.requireType(1);
                    if (!"automatic".equals(rawValue) && !"manual".equals(rawValue)) {
                        throw new IllegalArgumentException("Unknown perspective mode");
                    }
                    boolean manual = "manual".equals(rawValue);
                    workspace.updateEnhancements(chain.replacePerspective(new ManualFlagApplier(manual)), timestamp);
                } else if ("perspective.actions".equals(identifier)) {
                    // "reset" and "resetCorners" are treated the same way. Both lead to the same
                    // replacePerspective call.
                    value.requireType(6);
                    if (!"resetCorners".equals(rawValue) && !"reset".equals(rawValue)) {
                        throw new IllegalArgumentException("Unknown perspective action: " + rawValue);
                    }
                    workspace.updateEnhancements(chain.replacePerspective(new app.input.ActionRouter(15)), timestamp);
                } else if ("enhancements.actions".equals(identifier)) {
                    // A reset replaces the whole chain with one fresh step. Its kind comes from
                    // the workspace quick action, and it keeps the existing step id when that kind
                    // already has a step. Otherwise the id is "compact-reset-" followed by the
                    // timestamp, for example "compact-reset-42".
                    expectAction("reset", value);
                    String kind = EnhancementActions.normalizeAction(workspace.getQuickAction());
                    EnhancementStep step = chain.findStep(kind);
                    List reset = Collections.singletonList(
                            EnhancementStep.createStep(step == null ? "compact-reset-" + timestamp : step.stepId, kind));
                    workspace.updateEnhancements(new EnhancementChain(reset), timestamp);
                } else if ("history.undo".equals(identifier)) {
                    // History moves act on the store directly. The updated-at time is written only
                    // when undo or redo reports that it moved.
                    expectAction("undo", value);
                    if (store.undo()) {
                        store.setUpdatedAt(ImageStudioProject.formatEnhancementTime(timestamp));
                    }
                } else {
                    if (!"history.redo".equals(identifier)) {
                        throw unsupported(identifier, "enhancement");
                    }
                    expectAction("redo", value);
                    if (store.redo()) {
                        store.setUpdatedAt(ImageStudioProject.formatEnhancementTime(timestamp));
                    }
                }
                // store is workspace.document, so this serialises every change made through the
                // workspace in the branches above.
                updatedDocument = store.toJson();
                break;
            }
            case "privacy": {
                // Without a selected region, the mask starts from the tool defaults for the
                // secondary. With one, it starts from that region's stored mask.
                ImageStudioProject workspace = ImageStudioProject.openPrivacyWorkspace(document);
                PrivacyMask mask;
                if (originalSelection == null) {
                    mask = MaskTools.configFor(secondary);
                } else {
                    mask = workspace.getPrivacyRegion(originalSelection);
                }
                // With no region, the pending shape, line width and mosaic scale that an earlier
                // state kept in the snapshot override the defaults. The value maps must hold
                // Double entries for the two numeric keys.
                if (originalSelection == null) {
                    mask = mask.withShape((String) strings.getOrDefault("privacyMask.shape", mask.shape))
                            .withLineWidth((Double) values.getOrDefault("privacyMask.lineWidth", mask.lineWidth))
                            .withMosaicScale(
                                    (Double) values.getOrDefault("privacyMask.mosaicScale", mask.mosaicScale));
                }
                StudioProject store = workspace.document;
                // A brush operation is added to the operation list of a privacy mask layer. A new
                // full-size mask layer is created when no suitable layer exists.
                if ("privacyMask.operation".equals(identifier)) {
                    value.requireType(5);
                    I1.t_2 operationJson = w0.a_2.q(rawValue).h();
                    BrushStroke operation = new BrushStroke(operationJson);
                    // All layer edits for the operation go into documentJson, and commitRecipe
                    // runs only once every limit check has passed.
                    I1.t_2 documentJson = store.copyRecipe();
                    ArrayList targets = new ArrayList<>();
                    ArrayList layers = documentJson.r("layers").a;
                    int size = layers.size();
                    int maxZIndex = 0;
                    String sourceAssetID = null;
                    // One pass over the layers finds the highest zIndex and the asset of the first
                    // image or cutout layer, which any new mask layer will use. It also collects
                    // the privacy mask layers that are visible, unlocked and of the same mask type
                    // as the operation's tool.
                    for (int index = 0; index < size; index++) {
                        I1.t_2 layer = ((I1.q_2) layers.get(index)).h();
                        maxZIndex = Math.max(maxZIndex, layer.q("zIndex").f());
                        String kind = layer.q("kind").k();
                        if (sourceAssetID == null && ("image".equals(kind) || "cutout".equals(kind))) {
                            sourceAssetID = layer.q("assetID").k();
                        }
                        if ("privacyMask".equals(kind)) {
                            String maskKind = MaskTools.maskTypeOf(ImageStudioProject.parsePrivacyRegion(layer));
                            if (operation.tool.equals(maskKind) && !layer.q("isHidden").c()
                                    && !layer.q("isLocked").c()) {
                                targets.add(layer);
                            }
                        }
                    }
                    String effect = operation.mode;
                    // An erase with no matching layers commits nothing and clears the selection.
                    if (!"erase".equals(effect) || !targets.isEmpty()) {
                        targets.sort(new F.LayerZIndexComparator(7));
                        // A non-erase operation works on one layer only: the last sorted target
                        // when it already has operations, otherwise a new mask layer. An erase
                        // keeps every matching target.
                        if (!"erase".equals(effect)) {
                            I1.t_2 target = !targets.isEmpty() ? (I1.t_2) targets.get(targets.size() - 1) : null;
                            if (target == null || !target.a.containsKey("privacyMaskOperations")) {
                                // The layer count is checked before a layer is added. A document
                                // that already holds 100 layers refuses a new mask layer.
                                if (documentJson.r("layers").a.size() >= 100) {
                                    throw new IllegalStateException("\u56fe\u5c42\u5df2\u8fbe\u4e0a\u9650");
                                }
                                // The new layer spans the unit rectangle, sits one zIndex above
                                // every existing layer, and starts with an empty stroke list.
                                target = ImageStudioProject.createLayerJson("privacy-" + UUID.randomUUID(), "privacyMask",
                                        sourceAssetID, 0.0, 0.0, 1.0, 1.0, maxZIndex + 1);
                                List noStrokes = Collections.EMPTY_LIST;
                                ImageStudioProject.writePrivacyRegion(target, new PrivacyMask("mosaic", "brush", 0.0, 0.0,
                                        1.0, 1.0, 0.0, 1.0, 0.025, 0.055, noStrokes));
                                documentJson.r("layers").l(target);
                            }
                            targets.clear();
                            targets.add(target);
                        }
                        int targetCount = targets.size();
                        for (int index = 0; index < targetCount; index++) {
                            I1.t_2 target = (I1.t_2) targets.get(index);
                            I1.p_2 operations;
                            if (target.a.containsKey("privacyMaskOperations")) {
                                operations = target.r("privacyMaskOperations");
                            } else {
                                operations = new I1.p_2();
                            }
                            // Each layer holds at most 256 operations. Reaching the limit throws
                            // before commitRecipe, so the committed document stays as it was.
                            if (operations.a.size() >= 256) {
                                throw new IllegalStateException("\u7b14\u8ff9\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u64a4\u9500\u90e8\u5206\u7b14\u8ff9\u540e\u7ee7\u7eed");
                            }
                            operations.l(operation.toJson());
                            target.l(operations, "privacyMaskOperations");
                        }
                        workspace.commitRecipe(documentJson, timestamp);
                        // The last target becomes the selection. After a non-erase operation that
                        // is the single layer that received the operation.
                        selection = ((I1.t_2) targets.get(targets.size() - 1)).q("id").k();
                    } else {
                        selection = null;
                    }
                } else if (!"privacyMask.toolReset".equals(identifier) || !DesignOperations.isRegionTool(secondary)) {
                    // For region tools a request may name an existing region in "group". That
                    // region must exist, be visible and unlocked, and match the tool's mask type.
                    // Without a group, a new region is built from the tool defaults.
                    if ("privacyMask.selection".equals(identifier) && DesignOperations.isRegionTool(secondary)) {
                        value.requireType(5);
                        I1.t_2 request = w0.a_2.q(rawValue).h();
                        K1.o_2 fields = request.a;
                        if (fields.containsKey("group")) {
                            selection = request.q("group").k();
                        } else {
                            selection = null;
                        }
                        PrivacyMask base = MaskTools.configFor(secondary);
                        if (selection != null) {
                            Region2 region = null;
                            // The loop does not stop at the first match, so the last region with a
                            // matching id wins.
                            for (Region2 candidate : (List<Region2>) workspace.getPrivacyRegions()) {
                                if (candidate.regionId.equals(selection)) {
                                    region = candidate;
                                }
                            }
                            if (region == null || region.hidden || region.locked
                                    || !secondary.equals(MaskTools.maskTypeOf(region.regionShape))) {
                                throw new IllegalArgumentException("\u5f53\u524d\u533a\u57df\u5df2\u4e0d\u53ef\u7f16\u8f91\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
                            }
                            base = region.regionShape;
                        }
                        // shape, lineWidth and mosaicScale are read from the request without
                        // presence checks, unlike the optional fields of privacyMask.stroke.
                        PrivacyMask styled = base.withShape(request.q("shape").k())
                                .withLineWidth(request.q("lineWidth").d())
                                .withMosaicScale(request.q("mosaicScale").d());
                        PrivacyMask updated;
                        if (fields.containsKey("points")) {
                            I1.p_2 points = request.r("points");
                            ArrayList pointList = points.a;
                            // A stroke needs 1 to 2048 points. A region that already has 64
                            // strokes takes no more, so the 65th stroke is refused.
                            if (pointList.size() == 0 || pointList.size() > 2048) {
                                throw new IllegalArgumentException("\u7b14\u8ff9\u8f68\u8ff9\u8d85\u51fa\u8303\u56f4");
                            }
                            List strokes = styled.strokes;
                            if (strokes.size() >= 64) {
                                throw new IllegalStateException("\u672c\u7ec4\u7b14\u8ff9\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u8c03\u6574\u753b\u7b14\u540e\u7ee7\u7eed");
                            }
                            ArrayList updatedStrokes = new ArrayList<>(strokes);
                            ArrayList stroke = new ArrayList<>();
                            int size = pointList.size();
                            for (int index = 0; index < size; index++) {
                                // Each point is read as a two-element array of x then y and turned
                                // into a ClampedPair.
                                I1.p_2 pair = ((I1.q_2) pointList.get(index)).g();
                                stroke.add(new ClampedPair(pair.p(0).d(), pair.p(1).d()));
                            }
                            updatedStrokes.add(stroke);
                            updated = new PrivacyMask(styled.effect, styled.shape, styled.x, styled.y, styled.width,
                                    styled.height, styled.rotation, styled.opacity, styled.mosaicScale,
                                    styled.lineWidth, updatedStrokes);
                        } else {
                            // Without points the request sets the region frame. x, y, width,
                            // height and rotation are all read from it here.
                            updated = styled.withFrame(request.q("x").d(), request.q("y").d(),
                                    request.q("width").d(), request.q("height").d(), request.q("rotation").d());
                        }
                        // addPrivacyRegion returns the new region's id, and that id becomes the
                        // selection so the next edit updates the same region.
                        if (selection == null) {
                            selection = workspace.addPrivacyRegion(updated, timestamp, true);
                        } else {
                            workspace.updatePrivacyRegion(selection, updated, timestamp);
                        }
                    } else if ("privacyMask.stroke".equals(identifier) || "privacyMask.frame".equals(identifier)) {
                        value.requireType(5);
                        I1.t_2 request = w0.a_2.q(rawValue).h();
                        K1.o_2 fields = request.a;
                        if (fields.containsKey("newRegion") && request.q("newRegion").c()) {
                            mask = mask.cleared();
                            selection = null;
                        } else {
                            selection = originalSelection;
                        }
                        if (fields.containsKey("shape")) {
                            mask = mask.withShape(request.q("shape").k());
                        }
                        if (fields.containsKey("lineWidth")) {
                            mask = mask.withLineWidth(request.q("lineWidth").d());
                        }
                        PrivacyMask updated = fields.containsKey("mosaicScale")
                                ? mask.withMosaicScale(request.q("mosaicScale").d()) : mask;
                        // The points are fed through startingStroke and extendingStroke. An empty
                        // points array changes only the style fields applied above.
                        if (fields.containsKey("points")) {
                            ArrayList points = request.r("points").a;
                            int size = points.size();
                            // The first point starts a new stroke, the rest extend it.
                            boolean first = true;
                            for (int index = 0; index < size; index++) {
                                I1.p_2 pair = ((I1.q_2) points.get(index)).g();
                                ClampedPair point = new ClampedPair(pair.p(0).d(), pair.p(1).d());
                                updated = first ? updated.startingStroke(point) : updated.extendingStroke(point);
                                first = false;
                            }
                        } else {
                            // The frame rotation is optional here and defaults to 0. The selection
                            // request above requires it.
                            updated = updated.withFrame(request.q("x").d(), request.q("y").d(),
                                    request.q("width").d(), request.q("height").d(),
                                    fields.containsKey("rotation") ? request.q("rotation").d() : 0.0);
                        }
                        if (selection == null) {
                            selection = workspace.addPrivacyRegion(updated, timestamp, true);
                        } else {
                            workspace.updatePrivacyRegion(selection, updated, timestamp);
                        }
                    } else if ("workspace.selectedLayerID".equals(identifier)) {
                        // The value's text must equal the id of an existing privacy region. A null
                        // text is refused like an unknown id.
                        value.requireType(1);
                        boolean exists = false;
                        if (rawValue != null) {
                            for (Object region : workspace.getPrivacyRegions()) {
                                if (rawValue.equals(((Region2) region).regionId)) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                        if (!exists) {
                            throw new IllegalArgumentException("Privacy region does not exist");
                        }
                        selection = rawValue;
                    } else if ("privacyMask.effect".equals(identifier)) {
                        value.requireType(1);
                        // On the objectRemoval route only "localInpaint" is accepted. Every other
                        // route accepts any effect except "localInpaint". The effect is written to
                        // the incoming selection while the other mask fields stay the same.
                        boolean objectRemoval = "objectRemoval".equals(snapshot.quickAction);
                        String effect = value.text;
                        if (objectRemoval && !"localInpaint".equals(effect)
                                || !objectRemoval && "localInpaint".equals(effect)) {
                            throw new IllegalArgumentException("Privacy effect is not available for this toolbox route");
                        }
                        workspace.updatePrivacyRegion(originalSelection, new PrivacyMask(effect, mask.shape, mask.x,
                                mask.y, mask.width, mask.height, mask.rotation, mask.opacity, mask.mosaicScale,
                                mask.lineWidth, mask.strokes), timestamp);
                        selection = originalSelection;
                    } else if ("privacyMask.shape".equals(identifier)) {
                        // With no region selected, shape, line width and mosaic scale leave the
                        // document unchanged. The carry-over at the end of the method records them
                        // as pending settings.
                        if (originalSelection != null) {
                            value.requireType(1);
                            workspace.updatePrivacyRegion(originalSelection, mask.withShape(rawValue), timestamp);
                        }
                        selection = originalSelection;
                    } else if ("privacyMask.lineWidth".equals(identifier)) {
                        if (originalSelection != null) {
                            // Line width must lie in 0.01..0.2 and mosaic scale in 0.005..0.25,
                            // both inclusive. For example, 0.2 passes and 0.21 fails.
                            workspace.updatePrivacyRegion(originalSelection,
                                    mask.withLineWidth(requireInRange(identifier, value, 0.01, 0.2)), timestamp);
                        }
                        selection = originalSelection;
                    } else if ("privacyMask.mosaicScale".equals(identifier)) {
                        if (originalSelection != null) {
                            workspace.updatePrivacyRegion(originalSelection,
                                    mask.withMosaicScale(requireInRange(identifier, value, 0.005, 0.25)), timestamp);
                        }
                        selection = originalSelection;
                    } else if ("privacyMask.strokeActions".equals(identifier)
                            || "privacyMask.regionActions".equals(identifier)) {
                        // addRegion adds a region from the current mask, which includes any
                        // pending settings. deleteRegion removes the selected region if there is
                        // one and clears the selection. Every other action needs a selection and
                        // quietly clears it when none exists.
                        value.requireType(6);
                        if ("addRegion".equals(rawValue)) {
                            selection = workspace.addPrivacyRegion(mask, timestamp, false);
                        } else if ("deleteRegion".equals(rawValue)) {
                            if (originalSelection != null) {
                                workspace.removePrivacyRegion(timestamp, originalSelection);
                            }
                            selection = null;
                        } else if (originalSelection == null) {
                            selection = null;
                        } else {
                            if ("undoStroke".equals(rawValue)) {
                                // undoStroke drops the newest stroke. The region is still written
                                // back when it has no strokes, with the same stroke list.
                                ArrayList strokes = new ArrayList<>(mask.strokes);
                                if (!strokes.isEmpty()) {
                                    strokes.remove(strokes.size() - 1);
                                }
                                workspace.updatePrivacyRegion(originalSelection, new PrivacyMask(mask.effect,
                                        mask.shape, mask.x, mask.y, mask.width, mask.height, mask.rotation,
                                        mask.opacity, mask.mosaicScale, mask.lineWidth, strokes), timestamp);
                            } else {
                                // "clearStrokes" and "clear" both store the cleared mask. Any
                                // other action name is refused.
                                if (!"clearStrokes".equals(rawValue) && !"clear".equals(rawValue)) {
                                    throw new IllegalArgumentException("Unknown privacy action: " + rawValue);
                                }
                                workspace.updatePrivacyRegion(originalSelection, mask.cleared(), timestamp);
                            }
                            selection = originalSelection;
                        }
                    } else {
                        if ("history.undo".equals(identifier)) {
                            expectAction("undo", value);
                            if (store.undo()) {
                                store.setUpdatedAt(ImageStudioProject.formatPrivacyTime(timestamp));
                            }
                        } else {
                            if (!"history.redo".equals(identifier)) {
                                throw unsupported(identifier, "privacy");
                            }
                            expectAction("redo", value);
                            if (store.redo()) {
                                store.setUpdatedAt(ImageStudioProject.formatPrivacyTime(timestamp));
                            }
                        }
                        selection = originalSelection;
                    }
                } else {
                    // The reset walks the layers from last to first, so removing one by index does
                    // not shift the layers still to be visited. It removes each privacy mask layer
                    // of the current tool type and commits only if something was removed.
                    expectAction("reset", value);
                    I1.t_2 documentJson = store.copyRecipe();
                    I1.p_2 layers = documentJson.r("layers");
                    boolean changed = false;
                    for (int index = layers.a.size() - 1; index >= 0; index--) {
                        I1.t_2 layer = layers.p(index).h();
                        if (CoordinateMapper.hasValue(layer, "kind", "privacyMask")
                                && secondary.equals(MaskTools.maskTypeOf(ImageStudioProject.parsePrivacyRegion(layer)))) {
                            layers.r(index);
                            changed = true;
                        }
                    }
                    if (changed) {
                        workspace.commitRecipe(documentJson, timestamp);
                    }
                    selection = null;
                }
                updatedDocument = store.toJson();
                break;
            }
            case "photoEditor": {
                // The adjustment state is rebuilt from the document with "brightness" as its
                // active parameter. When the snapshot's pending active parameter differs, it is
                // applied first as an option value, so the edit lands on the parameter the user
                // chose.
                ConfigSnapshot base = CompactAdjustments.buildState(secondary, document, "brightness");
                String activeParameter = (String) strings.get("adjust.activeParameter");
                EditorEventAdapter result = CompactAdjustments.applyValue(
                        activeParameter != null && !activeParameter.equals(base.choices.get("adjust.activeParameter"))
                                ? (ConfigSnapshot) CompactAdjustments.applyValue(base, "adjust.activeParameter",
                                        CompactValue.ofOption(1, activeParameter), timestamp).target
                                : base,
                        identifier, value, timestamp);
                // photoEditor returns here with a new state taken from the adjustment result,
                // skipping the shared rebuild. History flags and the document come from
                // copyConfig.
                StudioState builder = new StudioState(panel, secondary, "photoEditor");
                addDefaultOptions(builder);
                copyConfig(builder, (ConfigSnapshot) result.target);
                StickerConfig next = new StickerConfig(builder);
                return new CompactStateCommitResult(snapshot, next);
            }
            case "collage": {
                ImageStudioCollageProject project = ImageStudioCollageProject.read(document);
                // In the adjust panel, the layer at the selected index has its filter edited.
                // Choosing "origin" sets the intensity to 0, and any of the other six filters sets
                // it to 1.
                if ("adjust".equals(panel)) {
                    ImageStudioCollageProject.State state = project.state();
                    ImageStudioCollageProject.Layer layer = state.layers.get(Integer.parseInt(selection));
                    if ("adjust.filterIdentifier".equals(identifier)) {
                        value.requireType(1);
                        if (!Arrays.asList("origin", "vivid", "warm", "cool", "fade", "monochrome", "film")
                                .contains(rawValue)) {
                            throw new IllegalArgumentException("Unsupported image filter");
                        }
                        layer.filterIdentifier = rawValue;
                        layer.filterIntensity = !"origin".equals(rawValue) ? 1.0 : 0.0;
                    } else {
                        if (!"adjust.filterIntensity".equals(identifier)) {
                            throw unsupported(identifier, "collage");
                        }
                        // Intensity is kept within 0..1 and stored without touching the filter
                        // name.
                        layer.filterIntensity = requireInRange(identifier, value, 0.0, 1.0);
                    }
                    project.commit(state, timestamp);
                } else if ("layout.direction".equals(identifier)) {
                    value.requireType(1);
                    if (!"vertical".equals(rawValue) && !"horizontal".equals(rawValue)) {
                        throw unsupported(identifier, "collage");
                    }
                    // "horizontal" is passed as true and "vertical" as false. Any other text is
                    // refused as unsupported.
                    project.setLongDirection("horizontal".equals(rawValue), timestamp);
                } else if ("layout.mode".equals(identifier)) {
                    value.requireType(1);
                    // A mode equal to the current template's mode is a no-op. Otherwise the source
                    // count must be at least the mode's minimum and at most 12, and the mode must
                    // have a template for that count. After the reset, the selection follows the
                    // project's selected layer.
                    if (!rawValue.equals(CollageTemplates.findTemplateById(project.state().templateIdentifier).mode)) {
                        if (project.sources().size() < CollageTemplates.minimumSources(rawValue)) {
                            throw new IllegalArgumentException("Collage mode does not support source count");
                        }
                        int sourceCount = project.sources().size();
                        CollageTemplates.requireMode(rawValue);
                        if (sourceCount > 12) {
                            throw new IllegalArgumentException("Collage mode does not support source count");
                        }
                        if (CollageTemplates.templatesFor(project.sources().size(), rawValue)
                                .isEmpty()) {
                            throw new IllegalArgumentException("Collage mode does not support source count");
                        }
                        project.resetMode(rawValue, timestamp);
                        selection = String.valueOf(project.state().selectedLayer);
                    }
                } else if ("layout.templateIdentifier".equals(identifier)) {
                    value.requireType(1);
                    // Grid identifiers of the form "mm.grid.v3.<structure>@<second part>" are
                    // split at "@", and only the first two parts are used. For example,
                    // "mm.grid.v3.a@b" gives "mm.grid.v3.a" and "b". The selection is cleared.
                    if (rawValue.startsWith("mm.grid.v3.") && rawValue.contains("@")) {
                        String[] parts = rawValue.split("@");
                        project.applyGridStructure(parts[0], parts[1], timestamp);
                        selection = null;
                    } else if ("random".equals(rawValue)) {
                        project.randomizeTemplate(timestamp);
                    } else if (!project.applyTemplate(rawValue, timestamp)
                            && !rawValue.equals(project.state().templateIdentifier)) {
                        throw new IllegalArgumentException("Unavailable collage template");
                    }
                } else if ("layout.outerMargin".equals(identifier)) {
                    ImageStudioCollageProject.State state = project.state();
                    // The outer margin must lie in 0..0.16. Spacing must lie in 0..0.09 and is run
                    // through reflowLong before the commit.
                    state.outerMargin = requireInRange(identifier, value, 0.0, 0.16);
                    project.commit(state, timestamp);
                } else if ("layout.spacing".equals(identifier)) {
                    ImageStudioCollageProject.State state = project.state();
                    state.spacing = requireInRange(identifier, value, 0.0, 0.09);
                    project.reflowLong(state);
                    project.commit(state, timestamp);
                } else if ("layout.showsPageNumbers".equals(identifier)) {
                    ImageStudioCollageProject.State state = project.state();
                    state.showsPageNumbers = value.asToggle();
                    project.commit(state, timestamp);
                } else if ("workspace.selectedLayerID".equals(identifier)) {
                    value.requireType(1);
                    // The index goes through isValidLayerIndex. With three layers, "2" passes
                    // while "3", "-1" and " 1" fail.
                    if (!isValidLayerIndex(project.state().layers.size(), rawValue)) {
                        throw new IllegalArgumentException("Collage layer does not exist");
                    }
                    ImageStudioCollageProject.State state = project.state();
                    state.selectedLayer = Integer.parseInt(rawValue);
                    project.commit(state, timestamp);
                    selection = rawValue;
                } else if ("history.undo".equals(identifier)) {
                    expectAction("undo", value);
                    // Collage history moves receive the timestamp directly, unlike the other
                    // backends, which stamp the time only after a move happens.
                    project.undo(timestamp);
                } else {
                    if (!"history.redo".equals(identifier)) {
                        throw unsupported(identifier, "collage");
                    }
                    expectAction("redo", value);
                    project.redo(timestamp);
                }
                updatedDocument = project.toJson();
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown compact backend");
        }
        Map options = snapshot.options;
        StickerConfig next;
        // The collage adjust panel reparses the selection as an index, so the selection must still
        // be numeric after the branches above.
        if ("collage".equals(backend) && "adjust".equals(panel)) {
            next = buildAdjustState(secondary, updatedDocument, Integer.parseInt(selection),
                    (List) options.get("adjust.filterIdentifier"));
        } else if ("design".equals(backend) && "adjust".equals(panel)) {
            // Filter options from the previous state are passed on, so the list is kept across
            // edits. The history flags are read from the updated document.
            List filterOptions = (List) options.get("adjust.filterIdentifier");
            boolean canUndo = ImageStudioProject.openRecipeProject(updatedDocument).document.canUndo();
            boolean canRedo = ImageStudioProject.openRecipeProject(updatedDocument).document.canRedo();
            next = buildDesignFilterState(snapshot.secondary, updatedDocument, selection, filterOptions, canUndo,
                    canRedo);
        } else {
            next = buildCompactState(panel, secondary, updatedDocument, selection);
        }
        // Without a region, the privacy panel keeps the pending tool settings of the previous state.
        if ("privacy".equals(backend) && originalSelection == null && next.selectedLayerID == null) {
            // The bridged state takes document, history flags and options from the rebuilt state,
            // but its strings and values come from the previous snapshot. Pending tool settings
            // therefore survive while no region exists.
            StudioState bridged = new StudioState(next.panel, next.secondary, next.backend);
            bridged.document = next.document;
            bridged.quickAction = next.quickAction;
            bridged.canUndo = next.canUndo;
            bridged.canRedo = next.canRedo;
            bridged.options.putAll(next.options);
            Map bridgedStrings = bridged.strings;
            bridgedStrings.putAll(strings);
            Map bridgedValues = bridged.values;
            bridgedValues.putAll(values);
            // The edited shape, line width or mosaic scale overwrites the copied pending value, so
            // the next stroke uses it.
            if ("privacyMask.shape".equals(identifier)) {
                value.requireType(1);
                bridgedStrings.put(identifier, rawValue);
            }
            if ("privacyMask.lineWidth".equals(identifier) || "privacyMask.mosaicScale".equals(identifier)) {
                bridgedValues.put(identifier, value.asNumber());
            }
            next = new StickerConfig(bridged);
        }
        return new CompactStateCommitResult(snapshot, next);
    }

    /**
     * Commits a complete layer state produced on the canvas to the design document and rebuilds
     * the panel state. Only the design backend is accepted, and the timestamp must be positive.
     */
    public static CompactStateCommitResult applyCanvasTransform(StickerConfig snapshot, DesignLayers state,
            String selectedLayerID, long timestamp) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        if (!"design".equals(snapshot.backend)) {
            throw new IllegalArgumentException("Canvas transforms require the design backend");
        }
        if (timestamp <= 0L) {
            throw new IllegalArgumentException("timestamp is invalid");
        }
        // A null selection is allowed. A non-null id must name a layer in the new state.
        if (selectedLayerID != null && state.findLayer(selectedLayerID) == null) {
            throw new IllegalArgumentException("Selected canvas layer is not in the project");
        }
        ImageStudioProject workspace = ImageStudioProject.openRecipeProject(snapshot.document);
        workspace.updateLayers(state, timestamp);
        StudioProject store = workspace.document;
        String document = store.toJson();
        String panel = snapshot.panel;
        String secondary = snapshot.secondary;
        StickerConfig next;
        // The filter view is kept only when the adjust panel is open, the selected layer is an
        // image or cutout, and the scope is "selectedLayer". Otherwise the ordinary compact state
        // is built.
        if ("adjust".equals(panel) && isImageOrCutout(state.findLayer(selectedLayerID))
                && "selectedLayer".equals(snapshot.strings.get("adjust.scope"))) {
            List filterOptions = (List) snapshot.options.get("adjust.filterIdentifier");
            boolean canUndo = store.canUndo();
            boolean canRedo = store.canRedo();
            next = buildDesignFilterState(snapshot.secondary, document, selectedLayerID, filterOptions, canUndo,
                    canRedo);
        } else {
            next = buildCompactState(panel, secondary, document, selectedLayerID);
        }
        // buildCompactState falls back to the last layer when nothing is selected. This block
        // removes the per-layer keys again, so the panel shows no layer. The control keys are set
        // to "empty" instead of being removed, which matches what buildCompactState writes for
        // layers without those controls.
        if (selectedLayerID == null) {
            StudioState cleared = builderFrom(next, next.backend);
            cleared.selectedLayerID = null;
            for (String key : Arrays.asList(
                    "workspace.selectedLayerID", "layer.kind",
                    "layer.contentIdentifier", "textStyle.fontName", "textStyle.alignment",
                    "layer.contentMode", "layer.maskShape")) {
                cleared.strings.remove(key);
            }
            for (String key : Arrays.asList(
                    "layer.textContentControl", "layer.textFontControl",
                    "layer.textStyleControl", "layer.cropControl")) {
                cleared.strings.put(key, "empty");
            }
            for (String key : Arrays.asList(
                    "textStyle.fontSize", "layer.opacity", "layer.rotationDegrees",
                    "layer.cropFocalPoint.x", "layer.cropFocalPoint.y", "layer.cornerRadius",
                    "layer.borderWidth", "layer.shadowRadius", "layer.shadowOpacity")) {
                cleared.values.remove(key);
            }
            for (String key : Arrays.asList(
                    "layer.isLocked", "layer.isHidden", "layer.isHorizontallyFlipped",
                    "layer.isVerticallyFlipped")) {
                cleared.toggles.remove(key);
            }
            for (String key : Arrays.asList("textStyle.color", "layer.borderColor")) {
                cleared.colors.remove(key);
            }
            cleared.texts.remove("textStyle.text");
            next = new StickerConfig(cleared);
        }
        return new CompactStateCommitResult(snapshot, next);
    }

    /** Packs RGBA components in [0, 1] into an ARGB int. */
    public static int packColor(double red, double green, double blue, double alpha) {
        // Each channel moves into its own byte, so the order of the OR terms does not matter. For
        // example, (1, 0, 0, 1) gives alpha 255 in the top byte and red 255 in the next, which is
        // 0xFFFF0000.
        int alphaBits = colorChannel(alpha) << 24;
        return colorChannel(red) << 16 | alphaBits | colorChannel(green) << 8 | colorChannel(blue);
    }

    public static int colorChannel(double component) {
        // The component is scaled to 0..255, rounded and clamped. For example, 0.5 gives 127.5,
        // which rounds to 128, while -0.2 gives 0 and 1.3 gives 255.
        return Math.max(0, Math.min(255, (int) Math.round(component * 255.0)));
    }

    /**
     * Builds the collage adjust panel for the layer at selectedLayer. The scope is fixed to
     * "selectedLayer", and a missing filter shows as "origin". The caller's filter options are
     * kept, and the seven default filter names are used when none are given.
     */
    public static StickerConfig buildAdjustState(String secondary, String document, int selectedLayer,
            List filterOptions) {
        ImageStudioCollageProject project = ImageStudioCollageProject.read(document);
        ImageStudioCollageProject.Layer layer = project.state().layers.get(selectedLayer);
        StudioState builder = new StudioState("adjust", secondary, "collage");
        addDefaultOptions(builder);
        builder.quickAction = "photoColor";
        builder.document = document;
        builder.selectedLayerID = String.valueOf(selectedLayer);
        Map strings = builder.strings;
        strings.put("adjust.scope", "selectedLayer");
        String filterIdentifier = layer.filterIdentifier;
        strings.put("adjust.filterIdentifier", filterIdentifier == null ? "origin" : filterIdentifier);
        builder.values.put("adjust.filterIntensity", layer.filterIntensity);
        Map options = builder.options;
        ToolOption[] scopes = {new ToolOption("global", "global", true, 0),
                new ToolOption("selectedLayer", "selectedLayer", true, 0)};
        ArrayList scopeOptions = new ArrayList<>();
        Collections.addAll(scopeOptions, scopes);
        options.put("adjust.scope", scopeOptions);
        options.put("adjust.filterIdentifier",
                filterOptions == null
                        ? optionsOf("origin", "vivid", "warm", "cool", "fade", "monochrome", "film")
                        : filterOptions);
        builder.canUndo = project.canUndo();
        builder.canRedo = project.canRedo();
        return new StickerConfig(builder);
    }

    /**
     * Seeds a builder with every field and map entry of an existing state, under a possibly
     * different backend, so callers can change a few keys and wrap it again.
     */
    public static StudioState builderFrom(StickerConfig snapshot, String backend) {
        StudioState builder = new StudioState(snapshot.panel, snapshot.secondary, backend);
        builder.quickAction = snapshot.quickAction;
        builder.document = snapshot.document;
        builder.selectedLayerID = snapshot.selectedLayerID;
        builder.canUndo = snapshot.canUndo;
        builder.canRedo = snapshot.canRedo;
        builder.strings.putAll(snapshot.strings);
        builder.values.putAll(snapshot.values);
        builder.toggles.putAll(snapshot.toggles);
        builder.colors.putAll(snapshot.colors);
        builder.texts.putAll(snapshot.texts);
        builder.options.putAll(snapshot.options);
        return builder;
    }

    /**
     * Maps a ConfigSnapshot onto the builder field by field. title becomes the document, choices
     * the strings, defaults the values and groups the options, while multiSelect and required
     * become canUndo and canRedo.
     */
    public static void copyConfig(StudioState builder, ConfigSnapshot config) {
        builder.quickAction = "photoColor";
        builder.document = config.title;
        builder.strings.putAll(config.choices);
        builder.values.putAll(config.defaults);
        builder.options.putAll(config.groups);
        builder.canUndo = config.multiSelect;
        builder.canRedo = config.required;
    }

    public static boolean isCollageBackgroundKey(String secondary) {
        return "collageBackgroundColor".equals(secondary) || "collageBackgroundImage".equals(secondary);
    }

    /**
     * A null layer counts as neither, so callers can pass a lookup result unchecked.
     */
    public static boolean isImageOrCutout(Layer layer) {
        if (layer != null) {
            String kind = layer.kind;
            if ("image".equals(kind) || "cutout".equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the background, changes one field and commits it with updateBackground. Undo and redo
     * act on the document history instead and return early, so no background update is written for
     * them.
     */
    public static void applyCutoutParameter(ImageStudioProject workspace, String identifier, CompactValue value,
            long timestamp) {
        BackgroundConfig background = workspace.readBackgroundState();
        BackgroundConfig updated;
        if ("background.kind".equals(identifier)) {
            value.requireType(1);
            updated = background.withBackgroundKind(value.text);
        } else if ("background.brightness".equals(identifier)) {
            // Ranges are inclusive: brightness -1..1, blur radius 0..80 and gradient angle 0..360.
            updated = background.withBrightness(requireInRange(identifier, value, -1.0, 1.0));
        } else if ("background.blurRadius".equals(identifier)) {
            updated = background.withBlurredPhoto(requireInRange(identifier, value, 0.0, 80.0));
        } else if ("background.gradientAngleDegrees".equals(identifier)) {
            updated = background.withGradientAngle(requireInRange(identifier, value, 0.0, 360.0));
        } else if ("background.primaryColor".equals(identifier)) {
            // The ARGB int is split into fractions of 255. For example, 0x80FF0000 gives red 1.0,
            // green 0, blue 0 and alpha 128/255, about 0.502. The >>> shift keeps the alpha byte
            // positive when its top bit is set.
            int argb = value.asColor();
            updated = background.withColors((argb >>> 16 & 0xff) / 255.0, (argb >>> 8 & 0xff) / 255.0,
                    (argb & 0xff) / 255.0, (argb >>> 24 & 0xff) / 255.0);
        } else if ("background.secondaryColor".equals(identifier)) {
            int argb = value.asColor();
            updated = background.withGradientColors((argb >>> 16 & 0xff) / 255.0, (argb >>> 8 & 0xff) / 255.0,
                    (argb & 0xff) / 255.0, (argb >>> 24 & 0xff) / 255.0);
        } else if ("background.textureIdentifier".equals(identifier)) {
            value.requireType(1);
            updated = background.withTexture(value.text);
        } else if ("history.undo".equals(identifier)) {
            expectAction("undo", value);
            if (workspace.document.undo()) workspace.document.setUpdatedAt(ImageStudioProject.formatUtcTime(timestamp));
            return;
        } else {
            if (!"history.redo".equals(identifier)) {
                throw unsupported(identifier, "cutout");
            }
            expectAction("redo", value);
            if (workspace.document.redo()) workspace.document.setUpdatedAt(ImageStudioProject.formatUtcTime(timestamp));
            return;
        }
        workspace.updateBackground(updated, timestamp);
    }

    /**
     * Each id doubles as its own title, and every option is enabled with 0 as its last argument.
     */
    public static ArrayList optionsOf(String... values) {
        ArrayList options = new ArrayList<>();
        for (String id : values) {
            options.add(new ToolOption(id, id, true, 0));
        }
        return options;
    }

    /**
     * Both bounds are inclusive, so requireInRange(key, 0.09, 0.0, 0.09) returns 0.09. The error
     * message names the key and both bounds.
     */
    public static double requireInRange(String key, CompactValue value, double minimum, double maximum) {
        double number = value.asNumber();
        if (number < minimum || number > maximum) {
            throw new IllegalArgumentException(key + " is outside [" + minimum + ", " + maximum + "]");
        }
        return number;
    }

    /**
     * Checks panel and secondary, then routes output to buildOutputState. For every other panel it
     * picks a backend and fills the builder from the document. The selection passed in is a
     * request: each backend falls back when it no longer exists.
     */
    public static StickerConfig buildCompactState(String panel, String secondary, String document,
            String selectedLayerID) {
        requireCleanString(panel, "panel");
        requireCleanString(secondary, "secondary");
        // A secondary without a compact panel definition is refused here, before addDefaultOptions
        // looks up its panel.
        if (PanelDefinitions.getCompactPanel(secondary) == null) {
            throw new IllegalArgumentException("Unknown compact secondary: ".concat(secondary));
        }
        if ("output".equals(panel)) {
            return buildOutputState(secondary, document, selectedLayerID);
        }
        boolean collageBackground = isCollageBackgroundKey(secondary);
        String backend;
        // Background-type, collage background and "backgroundCutout" secondaries always use the
        // design backend. Other secondaries map by panel: layout to collage, mask to privacy,
        // cutout or background to cutout, layers, text, stickers or transform to design, enhance
        // to enhancement and adjust to photoEditor. Any other panel is refused.
        if (!collageBackground && !MaskTools.BACKGROUND_TYPES.contains(secondary)
                && !"backgroundCutout".equals(secondary)) {
            if ("layout".equals(panel)) {
                backend = "collage";
            } else if ("mask".equals(panel)) {
                backend = "privacy";
            } else if ("cutout".equals(panel) || "background".equals(panel)) {
                backend = "cutout";
            } else if (!"layers".equals(panel) && !"text".equals(panel) && !"stickers".equals(panel)
                    && !"transform".equals(panel)) {
                if ("enhance".equals(panel)) {
                    backend = "enhancement";
                } else {
                    if (!"adjust".equals(panel)) {
                        throw new IllegalArgumentException("Panel has no compact state backend: ".concat(panel));
                    }
                    backend = "photoEditor";
                }
            } else {
                backend = "design";
            }
        } else {
            backend = "design";
        }
        StudioState builder = new StudioState(panel, secondary, backend);
        addDefaultOptions(builder);
        Map toggles = builder.toggles;
        Map colors = builder.colors;
        Map options = builder.options;
        Map values = builder.values;
        Map strings = builder.strings;
        String builderSecondary = builder.secondary;
        switch (backend) {
            case "cutout": {
                ImageStudioProject workspace = ImageStudioProject.openProjectDocument(document);
                BackgroundConfig background = workspace.readBackgroundState();
                // The quick action is read from the document's launch route.
                builder.quickAction = workspace.document.root.s("launchRoute").q("quickAction").k();
                builder.document = workspace.document.toJson();
                builder.selectedLayerID = selectedLayerID;
                strings.put("background.kind", background.backgroundKind);
                strings.put("background.textureIdentifier", background.textureIdentifier);
                values.put("background.brightness", background.brightness);
                values.put("background.blurRadius", background.blurRadius);
                values.put("background.gradientAngleDegrees", background.gradientAngle);
                colors.put("background.primaryColor", packColor(background.red, background.green,
                        background.blue, background.alpha));
                colors.put("background.secondaryColor", packColor(background.gradientRed,
                        background.gradientGreen, background.gradientBlue, background.gradientAlpha));
                builder.canUndo = workspace.document.canUndo();
                builder.canRedo = workspace.document.canRedo();
                // The texture picker always offers the same four textures, replacing any default
                // options for that key.
                options.put("background.textureIdentifier", optionsOf("paper", "linen", "film", "dots"));
                break;
            }
            case "design": {
                if (isCollageBackgroundKey(secondary)) {
                    fillCollageBackground(builder, document);
                    break;
                }
                // For background tools, fillCollageBackground runs first. The lines after it then
                // overwrite its quick action and record the design background's own kind, values
                // and colors.
                if (MaskTools.BACKGROUND_TYPES.contains(secondary)) {
                    StudioProject store = StudioProject.fromJson(document);
                    I1.t_2 background = ImageOps.applyLayerDefaults(store.copyRecipe().s("background"));
                    builder.document = document;
                    fillCollageBackground(builder, document);
                    builder.quickAction = PhotoTools.quickAction(builderSecondary);
                    // The selection is resolved to an image layer by findImageLayerId. The two
                    // cutout tools also record the requested id as photoToolSelectionID, and they
                    // drop the selection when the resolved id differs from the requested one.
                    builder.selectedLayerID = ImageOps.findImageLayerId(document, selectedLayerID);
                    if ("personCutout".equals(builderSecondary) || "petProductCutout".equals(builderSecondary)) {
                        strings.put("workspace.photoToolSelectionID", selectedLayerID);
                        if (!Objects.equals(selectedLayerID, builder.selectedLayerID)) {
                            builder.selectedLayerID = null;
                        }
                    }
                    strings.put("workspace.selectedLayerID", builder.selectedLayerID);
                    strings.put("background.kind", background.q("kind").k());
                    if (background.a.containsKey("textureIdentifier")) {
                        I1.q_2 texture = background.q("textureIdentifier");
                        if (!(texture instanceof I1.s_2)) {
                            strings.put("background.textureIdentifier", background.q("textureIdentifier").k());
                        }
                    }
                    // The three numeric fields and two color fields are read for the fixed key
                    // lists, and each is stored under the prefix "background.".
                    String[] valueKeys = {"brightness", "blurRadius", "gradientAngleDegrees"};
                    for (int index = 0; index < 3; index++) {
                        String key = valueKeys[index];
                        values.put("background." + key, background.q(key).d());
                    }
                    String[] colorKeys = {"primaryColor", "secondaryColor"};
                    for (int index = 0; index < 2; index++) {
                        String key = colorKeys[index];
                        I1.t_2 color = background.s(key);
                        colors.put("background." + key, packColor(color.q("red").d(), color.q("green").d(),
                                color.q("blue").d(), color.q("alpha").d()));
                    }
                    builder.canUndo = store.canUndo();
                    builder.canRedo = store.canRedo();
                    break;
                }
                ImageStudioProject workspace = ImageStudioProject.openRecipeProject(document);
                DesignLayers designState = workspace.readLayerState();
                List layers = designState.allLayers();
                Layer selected = designState.findLayer(selectedLayerID);
                // With no valid selection, the last layer in allLayers is selected, except under
                // "backgroundCutout", where an empty selection stays empty.
                if (selected == null && !layers.isEmpty() && !"backgroundCutout".equals(builderSecondary)) {
                    selected = (Layer) layers.get(layers.size() - 1);
                }
                builder.quickAction = workspace.getQuickAction();
                StudioProject store = workspace.document;
                builder.document = store.toJson();
                String selectedID;
                if (selected == null) {
                    selectedID = null;
                } else {
                    selectedID = selected.layerId;
                }
                builder.selectedLayerID = selectedID;
                strings.put("workspace.selectedLayerID", selectedID);
                Map texts = builder.texts;
                if (selected != null) {
                    String kind = selected.kind;
                    strings.put("layer.kind", kind);
                    boolean isText = "text".equals(kind);
                    boolean isGraphic = "sticker".equals(kind) || "shape".equals(kind);
                    boolean isPhoto = isImageOrCutout(selected);
                    // Text layers get the text controls. Sticker and shape layers get the graphic
                    // content and style controls, and photos get the photo font control. The crop
                    // control appears only for a photo in "fill" content mode.
                    strings.put("layer.textContentControl", isText ? "text" : isGraphic ? "graphic" : "empty");
                    strings.put("layer.textFontControl", isText ? "text" : isPhoto ? "photo" : "empty");
                    strings.put("layer.textStyleControl", isText ? "text" : isGraphic ? "graphic" : "empty");
                    String contentMode = selected.contentMode;
                    strings.put("layer.cropControl", isPhoto && "fill".equals(contentMode) ? "photoFill" : "empty");
                    String contentIdentifier = selected.contentIdentifier;
                    if (contentIdentifier != null) {
                        strings.put("layer.contentIdentifier", contentIdentifier);
                    }
                    strings.put("textStyle.fontName", selected.fontName);
                    strings.put("textStyle.alignment", selected.alignment);
                    values.put("textStyle.fontSize", selected.fontSize);
                    values.put("layer.opacity", selected.opacity);
                    values.put("layer.rotationDegrees", selected.rotationDegrees);
                    values.put("layer.cropFocalPoint.x", selected.cropFocalX);
                    values.put("layer.cropFocalPoint.y", selected.cropFocalY);
                    values.put("layer.cornerRadius", selected.cornerRadius);
                    values.put("layer.borderWidth", selected.borderWidth);
                    values.put("layer.shadowRadius", selected.shadowRadius);
                    values.put("layer.shadowOpacity", selected.shadowOpacity);
                    strings.put("layer.contentMode", contentMode);
                    strings.put("layer.maskShape", selected.maskShape);
                    toggles.put("layer.isLocked", selected.isLocked);
                    toggles.put("layer.isHidden", selected.isHidden);
                    toggles.put("layer.isHorizontallyFlipped", selected.isHorizontallyFlipped);
                    toggles.put("layer.isVerticallyFlipped", selected.isVerticallyFlipped);
                    colors.put("textStyle.color", selected.color);
                    colors.put("layer.borderColor", selected.borderColor);
                    texts.put("textStyle.text", selected.text);
                }
                builder.canUndo = store.canUndo();
                builder.canRedo = store.canRedo();
                ArrayList layerOptions = new ArrayList<>();
                // Layer options are listed in reverse allLayers order. Text layers are titled by
                // their text unless it is empty, and other layers by their kind.
                for (int index = layers.size() - 1; index >= 0; index--) {
                    Layer layer = (Layer) layers.get(index);
                    String id = layer.layerId;
                    String title = layer.kind;
                    if ("text".equals(title)) {
                        String text = layer.text;
                        if (!text.isEmpty()) {
                            title = text;
                        }
                    }
                    layerOptions.add(new ToolOption(id, title, true, 0));
                }
                options.put("workspace.selectedLayerID", layerOptions);
                options.put("textStyle.fontName", optionsOf(ImageStudioProject.FONT_NAMES));
                String frameIdentifier;
                // Only image and cutout layers report a frame, taken from their content
                // identifier. Every other case shows "none".
                if (selected != null && isImageOrCutout(selected)) {
                    frameIdentifier = selected.contentIdentifier;
                } else {
                    frameIdentifier = null;
                }
                strings.put("image.frameIdentifier", frameIdentifier == null ? "none" : frameIdentifier);
                options.put("image.frameIdentifier",
                        optionsOf("none", "frame.gallery", "frame.polaroid", "frame.film"));
                if (selected != null && "sticker".equals(selected.kind)) {
                    options.put("layer.contentIdentifier", optionsOf(ImageStudioProject.STICKER_IDENTIFIERS));
                } else if (selected != null && "shape".equals(selected.kind)) {
                    options.put("layer.contentIdentifier", optionsOf(ImageStudioProject.SHAPE_IDENTIFIERS));
                } else {
                    options.put("layer.contentIdentifier", Collections.EMPTY_LIST);
                }
                boolean hasSelection = selected != null;
                // Photos that can swap their sources with the selection.
                ArrayList swappable = new ArrayList<>();
                // Swapping needs at least two photos that have both an asset id and an original
                // asset id, and the selected layer must be one of them.
                for (Layer layer : (List<Layer>) designState.allLayers()) {
                    if (isImageOrCutout(layer) && layer.assetId != null && layer.originalAssetID != null) {
                        swappable.add(layer);
                    }
                }
                boolean canSwap;
                if (hasSelection && swappable.size() > 1) {
                    int swapIndex = -1;
                    String id = selected.layerId;
                    if (id != null) {
                        for (int index = 0; index < swappable.size(); index++) {
                            if (id.equals(((Layer) swappable.get(index)).layerId)) {
                                swapIndex = index;
                                break;
                            }
                        }
                    }
                    canSwap = swapIndex >= 0;
                } else {
                    canSwap = false;
                }
                ArrayList arrange = new ArrayList<>();
                // Duplicating is enabled while the design has fewer than 100 layers.
                boolean canDuplicate = hasSelection && designState.allLayers().size() < 100;
                arrange.add(new ToolOption("duplicate", "duplicate", canDuplicate, 0));
                arrange.add(new ToolOption("swap", "swap", canSwap, 0));
                arrange.add(new ToolOption("moveTop", "moveTop", hasSelection, 0));
                arrange.add(new ToolOption("moveBottom", "moveBottom", hasSelection, 0));
                arrange.add(new ToolOption("toggleLock", "toggleLock", hasSelection, 0));
                // The base photo can only be deleted while another photo remains.
                boolean canDelete = false;
                // Deleting needs more than one layer. For the base layer, deletion is enabled as
                // soon as designState.layers holds any image or cutout. Any other selected layer
                // can always be deleted.
                if (hasSelection && designState.allLayers().size() > 1) {
                    Layer basePhoto = designState.baseLayer;
                    if (basePhoto != null && basePhoto.layerId.equals(selected.layerId)) {
                        Iterator iterator = designState.layers.iterator();
                        while (iterator.hasNext()) {
                            if (isImageOrCutout((Layer) iterator.next())) {
                                canDelete = true;
                                break;
                            }
                        }
                    } else {
                        canDelete = true;
                    }
                }
                arrange.add(new ToolOption("delete", "delete", canDelete, 0));
                options.put("layer.arrange", arrange);
                boolean selectedIsPhoto = isImageOrCutout(selected);
                ArrayList content = new ArrayList<>();
                content.add(new ToolOption("addPhotos", "addPhotos", true, 0));
                boolean canReplace = selectedIsPhoto && selected.assetId != null;
                content.add(new ToolOption("replaceSelected", "replaceSelected", canReplace, 0));
                content.add(new ToolOption("toggleCutout", "toggleCutout", selectedIsPhoto, 0));
                content.add(new ToolOption("contentFill", "contentFill", selectedIsPhoto, 0));
                content.add(new ToolOption("contentFit", "contentFit", selectedIsPhoto, 0));
                options.put("layer.content", content);
                boolean canTransform = selected != null;
                ArrayList transforms = new ArrayList<>();
                transforms.add(new ToolOption("rotate90", "rotate90", canTransform, 0));
                transforms.add(new ToolOption("flipHorizontal", "flipHorizontal", canTransform, 0));
                transforms.add(new ToolOption("flipVertical", "flipVertical", canTransform, 0));
                transforms.add(new ToolOption("alignHorizontal", "alignHorizontal", canTransform, 0));
                transforms.add(new ToolOption("alignVertical", "alignVertical", canTransform, 0));
                transforms.add(new ToolOption("reset", "reset", canTransform, 0));
                options.put("layer.transformQuick", transforms);
                // The per-layer bundle from LayerStates is merged last, so its entries replace any
                // of the same keys set above.
                LayerStateBundle bundle = LayerStates.stateFor(builder.document, builder.selectedLayerID);
                strings.putAll((Map) bundle.strings);
                values.putAll((Map) bundle.values);
                toggles.putAll((Map) bundle.toggles);
                colors.putAll((Map) bundle.colors);
                texts.putAll((Map) bundle.texts);
                options.putAll((Map) bundle.options);
                break;
            }
            case "enhancement": {
                ImageStudioProject workspace = ImageStudioProject.openEnhancementWorkspace(document);
                EnhancementChain chain = workspace.readEnhancements();
                // The active step's kind serves as the selection. An active kind that is not
                // supported throws. "documentCleanup" is shown as "shadowCleanup".
                EnhancementStep active = chain.activeStep();
                builder.quickAction = workspace.getQuickAction();
                StudioProject store = workspace.document;
                builder.document = store.toJson();
                builder.selectedLayerID = active == null ? null : active.kind;
                if (active != null) {
                    String kind = active.kind;
                    if (!EnhancementActions.isSupported(kind)) {
                        throw new IllegalArgumentException("Unsupported Image Studio enhancement kind: " + kind);
                    }
                    strings.put("enhancements.active.kind", "documentCleanup".equals(kind) ? "shadowCleanup" : kind);
                    values.put("enhancements.active.strength", active.strength);
                    strings.put("enhancements.activeState", "enabled");
                } else {
                    values.put("enhancements.active.strength", 0.0);
                    strings.put("enhancements.activeState", "empty");
                }
                ArrayList kindOptions = new ArrayList<>();
                workspace.getQuickAction();
                // Every supported kind gets an option, a toggle and an intensity. Model-backed
                // kinds appear but are disabled. A disabled step shows intensity 0 even when it
                // stores a strength.
                for (String kind : (List<String>) EnhancementActions.supported) {
                    boolean available = !EnhancementActions.modelActions.contains(kind);
                    kindOptions.add(new ToolOption(kind, kind, available, 0));
                    EnhancementStep step = chain.findStep(kind);
                    toggles.put("enhancements.enabled.".concat(kind), step != null && step.enabled);
                    values.put("enhancements.intensity.".concat(kind),
                            step != null && step.enabled ? step.strength : 0.0);
                }
                options.put("enhancements.enabledKinds", kindOptions);
                EnhancementStep perspective = chain.findStep("perspective");
                boolean perspectiveEnabled = perspective != null && perspective.enabled;
                strings.put("perspective.activeState", perspectiveEnabled ? "enabled" : "empty");
                // "manual" is shown only when the perspective step is enabled and has a manual
                // perspective. Otherwise the mode reads "automatic".
                strings.put("perspective.manual",
                        perspectiveEnabled && perspective.hasManualPerspective() ? "manual" : "automatic");
                builder.canUndo = store.canUndo();
                builder.canRedo = store.canRedo();
                break;
            }
            case "privacy": {
                ImageStudioProject workspace = ImageStudioProject.openPrivacyWorkspace(document);
                ArrayList regions = new ArrayList<>();
                // Region tools hide hidden or locked regions. Mask-type tools keep only regions of
                // their own mask type. The remaining regions form the list, the fallback and the
                // options.
                for (Region2 region : (List<Region2>) workspace.getPrivacyRegions()) {
                    if (DesignOperations.isRegionTool(builderSecondary) && (region.hidden || region.locked)
                            || MaskTools.MASK_TYPES.contains(builderSecondary)
                            && !builderSecondary.equals(MaskTools.maskTypeOf(region.regionShape))) {
                        continue;
                    }
                    regions.add(region);
                }
                String regionID = selectedLayerID;
                boolean found = false;
                if (regionID != null) {
                    for (Object region : regions) {
                        if (regionID.equals(((Region2) region).regionId)) {
                            found = true;
                            break;
                        }
                    }
                }
                // A requested id that is not among the listed regions falls back to the last
                // listed region, or to null when none is listed.
                if (!found) {
                    if (regions.isEmpty()) {
                        regionID = null;
                    } else {
                        regionID = ((Region2) regions.get(regions.size() - 1)).regionId;
                    }
                }
                PrivacyMask mask;
                if (regionID == null) {
                    mask = MaskTools.configFor(builderSecondary);
                } else {
                    mask = workspace.getPrivacyRegion(regionID);
                }
                // A mask-type secondary is itself used as the quick action. Any other secondary
                // takes the quick action from the workspace.
                builder.quickAction = !MaskTools.MASK_TYPES.contains(builderSecondary)
                        ? workspace.getQuickAction() : builderSecondary;
                StudioProject store = workspace.document;
                builder.document = store.toJson();
                builder.selectedLayerID = regionID;
                strings.put("workspace.selectedLayerID", regionID);
                strings.put("privacyMask.effect", mask.effect);
                String shape = mask.shape;
                strings.put("privacyMask.shape", shape);
                values.put("privacyMask.lineWidth", mask.lineWidth);
                values.put("privacyMask.mosaicScale", mask.mosaicScale);
                // The objectRemoval route offers only "localInpaint". Every other route offers
                // "mosaic" and "blur", which matches the check on privacyMask.effect.
                options.put("privacyMask.effect",
                        "objectRemoval".equals(builder.quickAction) ? optionsOf("localInpaint")
                                : optionsOf("mosaic", "blur"));
                builder.canUndo = store.canUndo();
                builder.canRedo = store.canRedo();
                ArrayList regionOptions = new ArrayList<>();
                int size = regions.size();
                for (int index = 0; index < size; index++) {
                    String id = ((Region2) regions.get(index)).regionId;
                    regionOptions.add(new ToolOption(id, id, true, 0));
                }
                options.put("workspace.selectedLayerID", regionOptions);
                // Stroke actions exist only for brush masks. Region actions add "undoStroke"
                // between add and delete for brushes.
                options.put("privacyMask.strokeActions",
                        "brush".equals(shape) ? optionsOf("undoStroke", "clearStrokes") : Collections.EMPTY_LIST);
                options.put("privacyMask.regionActions",
                        "brush".equals(shape) ? optionsOf("addRegion", "undoStroke", "deleteRegion")
                                : optionsOf("addRegion", "deleteRegion"));
                break;
            }
            case "photoEditor":
                // The photoEditor state always starts from "brightness" as the active adjustment.
                // A pending choice is reapplied in applyCompactParameter.
                copyConfig(builder, CompactAdjustments.buildState(builderSecondary, document, "brightness"));
                break;
            case "collage":
                fillCollageState(builder, ImageStudioCollageProject.read(document), selectedLayerID, false);
                break;
            default:
                throw new AssertionError("Unhandled compact backend");
        }
        return new StickerConfig(builder);
    }

    /**
     * Combines the global adjust state built from adjustDocument with a selection taken from
     * designDocument. The selection falls back to the last layer, or to null when the design has
     * no layers. The scope starts as "global", and the "selectedLayer" scope is enabled only when
     * that layer is an image or cutout.
     */
    public static StickerConfig buildDesignAdjustState(String secondary, String adjustDocument,
            String designDocument, String selectedLayerID) {
        StickerConfig base = buildCompactState("adjust", secondary, adjustDocument, null);
        DesignLayers designState = ImageStudioProject.openRecipeProject(designDocument).readLayerState();
        Layer layer = designState.findLayer(selectedLayerID);
        if (layer == null) {
            List layers = designState.allLayers();
            if (layers.isEmpty()) {
                layer = null;
            } else {
                layer = (Layer) layers.get(layers.size() - 1);
            }
        }
        boolean isPhoto = isImageOrCutout(layer);
        "adjustFilter".equals(secondary);
        StudioState builder = builderFrom(base, "photoEditor");
        builder.selectedLayerID = layer != null ? layer.layerId : null;
        builder.strings.put("adjust.scope", "global");
        Map options = builder.options;
        ToolOption[] scopes = {new ToolOption("global", "global", true, 0),
                new ToolOption("selectedLayer", "selectedLayer", isPhoto, 0)};
        ArrayList scopeOptions = new ArrayList<>();
        Collections.addAll(scopeOptions, scopes);
        options.put("adjust.scope", scopeOptions);
        return new StickerConfig(builder);
    }

    /**
     * Fills the builder from the collage project. workspaceJson chooses between the workspace and
     * the plain JSON form of the document. A template id that is not found throws, because mode
     * and template options depend on it.
     */
    public static void fillCollageState(StudioState builder, ImageStudioCollageProject project,
            String selectedLayerID, boolean workspaceJson) {
        ImageStudioCollageProject.State state = project.state();
        TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
        if (template == null) {
            throw new IllegalArgumentException("Collage template is missing");
        }
        builder.quickAction = project.quickAction();
        builder.document = workspaceJson ? project.toWorkspaceJson() : project.toJson();
        Map strings = builder.strings;
        String mode = template.mode;
        strings.put("layout.mode", mode);
        String templateIdentifier = state.templateIdentifier;
        strings.put("layout.templateIdentifier",
                CollageTemplates.orientedId(state.canvasWidth, state.canvasHeight, templateIdentifier));
        Map values = builder.values;
        values.put("layout.outerMargin", state.outerMargin);
        values.put("layout.spacing", state.spacing);
        builder.toggles.put("layout.showsPageNumbers", state.showsPageNumbers);
        builder.canUndo = project.canUndo();
        builder.canRedo = project.canRedo();
        int selectedLayer = state.selectedLayer;
        String fallback = selectedLayer < 0 ? null : String.valueOf(selectedLayer);
        // An invalid requested index falls back to the project's stored selection. For example,
        // with three layers and a request of "5", a stored selection of 1 gives "1" and a stored
        // -1 gives null.
        if (!isValidLayerIndex(state.layers.size(), selectedLayerID)) {
            selectedLayerID = fallback;
        }
        builder.selectedLayerID = selectedLayerID;
        strings.put("workspace.selectedLayerID", selectedLayerID);
        ArrayList modeOptions = new ArrayList<>();
        int sourceCount = project.sources().size();
        String[] modes = CollageTemplates.modeNames;
        // Only the first four entries of modeNames are checked, and each is offered only when it
        // has a template for the current source count.
        for (int index = 0; index < 4; index++) {
            String candidate = modes[index];
            if (!CollageTemplates.templatesFor(sourceCount, candidate).isEmpty()) {
                modeOptions.add(new ToolOption(candidate, candidate, true, 0));
            }
        }
        Map options = builder.options;
        options.put("layout.mode", modeOptions);
        ArrayList templateOptions = new ArrayList<>();
        // "random" is offered first, and only for the freeform and poster modes, before the listed
        // templates.
        if ("freeform".equals(mode) || "poster".equals(mode)) {
            templateOptions.add(new ToolOption("random", "image_studio.random_template", true, 0));
        }
        for (TemplateInfo candidate : (List<TemplateInfo>) CollageTemplates.availableTemplates(sourceCount, mode,
                null)) {
            templateOptions.add(new ToolOption(candidate.identifier, candidate.title, true, sourceCount));
        }
        options.put("layout.templateIdentifier", templateOptions);
    }

    /**
     * Builds the global adjust state and points it at a collage layer index. A request that fails
     * isValidLayerIndex falls back to the stored selection, and a stored -1 becomes 0. The scope
     * starts as "global", with both scopes enabled.
     */
    public static StickerConfig buildCollageAdjustState(String secondary, String adjustDocument,
            String collageDocument, String selectedLayerID) {
        StickerConfig base = buildCompactState("adjust", secondary, adjustDocument, null);
        ImageStudioCollageProject project = ImageStudioCollageProject.read(collageDocument);
        int layerIndex = isValidLayerIndex(project.state().layers.size(), selectedLayerID)
                ? Integer.parseInt(selectedLayerID) : Math.max(0, project.state().selectedLayer);
        "adjustFilter".equals(secondary);
        StudioState builder = builderFrom(base, base.backend);
        builder.selectedLayerID = String.valueOf(layerIndex);
        Map options = builder.options;
        ToolOption[] scopes = {new ToolOption("global", "global", true, 0),
                new ToolOption("selectedLayer", "selectedLayer", true, 0)};
        ArrayList scopeOptions = new ArrayList<>();
        Collections.addAll(scopeOptions, scopes);
        options.put("adjust.scope", scopeOptions);
        builder.strings.put("adjust.scope", "global");
        return new StickerConfig(builder);
    }

    /**
     * Reads background color, texture opacity and texture flags from the document for the collage
     * background panel, and sets the quick action to "stickersFrames". The background image
     * options are stored as an unmodifiable list.
     */
    public static void fillCollageBackground(StudioState builder, String document) {
        StudioProject store = StudioProject.fromJson(document);
        builder.document = store.toJson();
        builder.quickAction = "stickersFrames";
        Map colors = builder.colors;
        List presets = CollageBackgrounds.PRESETS;
        colors.put("collage.backgroundColor", CollageBackgrounds.colorOf(
                StudioProject.fromJson(document).copyRecipe().s("background").s("primaryColor")));
        I1.t_2 background = store.copyRecipe().s("background");
        builder.values.put("collage.textureOpacity", ImageOps.readOpacity(background));
        Map toggles = builder.toggles;
        toggles.put("collage.hasTexture", DesignOperations.hasTexture(background));
        String textureIdentifier;
        // A missing texture field, or one of the excluded node type, becomes the empty string for
        // the texture checks below.
        if (background.a.containsKey("textureIdentifier")) {
            I1.q_2 texture = background.q("textureIdentifier");
            if (!(texture instanceof I1.s_2)) {
                textureIdentifier = background.q("textureIdentifier").k();
            } else {
                textureIdentifier = "";
            }
        } else {
            textureIdentifier = "";
        }
        // Automatic texture color is on when parseInkParam finds no ink parameter in the texture
        // identifier. The texture color itself is picked from the background color and that
        // identifier.
        toggles.put("collage.textureAuto", VectorTextures.parseInkParam(textureIdentifier) == null);
        colors.put("collage.textureColor", VectorTextures.pickInkColor(CollageBackgrounds.colorOf(
                StudioProject.fromJson(document).copyRecipe().s("background").s("primaryColor")), textureIdentifier));
        boolean hasTexture = DesignOperations.hasTexture(background);
        Map strings = builder.strings;
        // With a texture, the picker shows the identifier with stripQuery applied. Without one it
        // shows "off".
        if (hasTexture) {
            strings.put("collage.backgroundImage", VectorTextures.stripQuery(textureIdentifier));
        } else {
            strings.put("collage.backgroundImage", "off");
        }
        ArrayList imageOptions = new ArrayList<>();
        for (String id : CollageBackground.getBackgroundOptions()) {
            imageOptions.add(new ToolOption(id, id, true, 0));
        }
        builder.options.put("collage.backgroundImage", Collections.unmodifiableList(imageOptions));
    }

    /**
     * Perspective secondaries use the collage or design backend to match the document, and every
     * other secondary uses "output". The quick action is "formatConversion" for outputFormat and
     * "resize" otherwise, and the perspective branch overrides it from the project.
     */
    public static StickerConfig buildOutputState(String secondary, String document, String selectedLayerID) {
        boolean perspective = "outputPerspective".equals(secondary);
        boolean editablePhoto = false;
        boolean collage = perspective && PhotoCorrections.isCollage(document);
        StudioState builder = new StudioState("output", secondary,
                perspective ? collage ? "collage" : "design" : "output");
        builder.document = document;
        builder.selectedLayerID = selectedLayerID;
        builder.quickAction = "outputFormat".equals(secondary) ? "formatConversion" : "resize";
        Map toggles = builder.toggles;
        Map values = builder.values;
        // Export settings are shown as doubles for width and height, with preset, format, color
        // space and the metadata toggle, all parsed from the document.
        if (!perspective) {
            ExportOptions settings = ImageStudioWorkspace.parseExportSettings(document);
            values.put("output.width", (double) settings.width);
            values.put("output.height", (double) settings.height);
            values.put("output.quality", settings.quality);
            Map strings = builder.strings;
            strings.put("output.preset", settings.presetName);
            strings.put("output.format", settings.format);
            strings.put("output.colorSpace", settings.colorSpace);
            toggles.put("output.preserveMetadata", settings.preserveMetadata);
        } else {
            I1.t_2 recipe = null;
            if (collage) {
                ImageStudioCollageProject project = ImageStudioCollageProject.read(document);
                builder.quickAction = project.quickAction();
                // A collage with no selection defaults to layer "0" when it has layers. An invalid
                // index leaves the recipe null and the photo marked as not editable.
                if (selectedLayerID == null && !project.state().layers.isEmpty()) {
                    selectedLayerID = "0";
                }
                builder.selectedLayerID = selectedLayerID;
                if (isValidLayerIndex(project.state().layers.size(), selectedLayerID)) {
                    recipe = project.state().layers.get(Integer.parseInt(selectedLayerID)).photoRecipe;
                    editablePhoto = true;
                }
            } else {
                ImageStudioProject workspace = ImageStudioProject.openRecipeProject(document);
                builder.quickAction = workspace.getQuickAction();
                // A missing or unknown selection falls back to the base layer. editablePhoto then
                // decides whether its recipe is used.
                if (selectedLayerID == null || workspace.readLayerState().findLayer(selectedLayerID) == null) {
                    selectedLayerID = workspace.readLayerState().baseLayer.layerId;
                }
                builder.selectedLayerID = selectedLayerID;
                Layer layer = workspace.readLayerState().findLayer(selectedLayerID);
                editablePhoto = PhotoCorrections.isPlainImageLayer(layer);
                if (editablePhoto) {
                    recipe = layer.photoRecipe;
                }
            }
            toggles.put("output.editablePhoto", editablePhoto);
            // The three corrections are read from a correction project built from the recipe,
            // which is null when there is no editable photo.
            EditSession corrections = PhotoCorrections.createCorrectionProject(recipe, 1024, 1024);
            values.put("output.horizontalCorrection", corrections.getCorrection("horizontalCorrection"));
            values.put("output.verticalCorrection", corrections.getCorrection("verticalCorrection"));
            values.put("output.stretchCorrection", corrections.getCorrection("stretchCorrection"));
        }
        return new StickerConfig(builder);
    }

    /**
     * Rejects null, blank and padded strings. For example, "text" and "a b" pass, while "" and "
     * text" fail.
     */
    public static void requireCleanString(String value, String name) {
        if (value == null || value.trim().isEmpty() || !value.equals(value.trim())) {
            throw new IllegalArgumentException(name + " is invalid");
        }
    }

    /**
     * Resolves the selected design layer, falling back to the last layer. The layer must be an
     * image or cutout, otherwise the filter state is refused. The caller's filter options go into
     * a new ArrayList, and the history flags come from the caller.
     */
    public static StickerConfig buildDesignFilterState(String secondary, String document,
            String selectedLayerID, List filterOptions, boolean canUndo, boolean canRedo) {
        ImageStudioProject workspace = ImageStudioProject.openRecipeProject(document);
        DesignLayers designState = workspace.readLayerState();
        Layer layer = designState.findLayer(selectedLayerID);
        if (layer == null) {
            List layers = designState.allLayers();
            if (layers.isEmpty()) {
                layer = null;
            } else {
                layer = (Layer) layers.get(layers.size() - 1);
            }
        }
        if (!isImageOrCutout(layer)) {
            throw new IllegalArgumentException("Selected design layer does not support filters");
        }
        StudioState builder = new StudioState("adjust", secondary, "design");
        addDefaultOptions(builder);
        builder.quickAction = "photoColor";
        builder.document = workspace.document.toJson();
        builder.selectedLayerID = layer.layerId;
        Map strings = builder.strings;
        strings.put("adjust.scope", "selectedLayer");
        String filterIdentifier = layer.filterIdentifier;
        strings.put("adjust.filterIdentifier", filterIdentifier == null ? "origin" : filterIdentifier);
        builder.values.put("adjust.filterIntensity", layer.filterIntensity);
        Map options = builder.options;
        ToolOption[] scopes = {new ToolOption("global", "global", true, 0),
                new ToolOption("selectedLayer", "selectedLayer", true, 0)};
        ArrayList scopeOptions = new ArrayList<>();
        Collections.addAll(scopeOptions, scopes);
        options.put("adjust.scope", scopeOptions);
        options.put("adjust.filterIdentifier",
                filterOptions == null
                        ? optionsOf("origin", "vivid", "warm", "cool", "fade", "monochrome", "film")
                        : new ArrayList<>(filterOptions));
        builder.canUndo = canUndo;
        builder.canRedo = canRedo;
        return new StickerConfig(builder);
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw unsupported(...)" and
     * the compiler sees that the branch ends.
     */
    public static IllegalArgumentException unsupported(String identifier, String domain) {
        return new IllegalArgumentException(
                "Unsupported " + domain + " compact parameter: " + identifier);
    }

    /**
     * Digits only, so "-1", "+1" and " 1" are rejected before parsing. "02" passes as index 2.
     * Digit strings too large for an int fail in the catch.
     */
    public static boolean isValidLayerIndex(int layerCount, String selectedLayer) {
        if (selectedLayer != null && selectedLayer.matches("[0-9]+")) {
            try {
                int index = Integer.parseInt(selectedLayer);
                if (index >= 0 && index < layerCount) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // Too large for an int: not a valid layer index.
            }
        }
        return false;
    }
}
