/*
 * Turns a photo workspace into a composite image by passing one working bitmap through the ordered
 * editing stages, each stage's output replacing the bitmap before it. The public entry points
 * decode and orient the verified source and then call renderStages with a stage window:
 * exportComposite runs every stage at full size and encodes the result, renderPreview runs a
 * prefix at preview size, and renderFromStage resumes after a named stage. Per-thread state is
 * shared through three ThreadLocals: a cancellation token, a session bitmap cache and an in-memory
 * recipe override. runWithCancellation binds the first two around a task. resolveStageState picks
 * each stage's state from the preview override, the recipe override or the saved snapshot. Bitmap
 * ownership moves forward through advanceStage, which recycles each stage's input unless it is the
 * caller's base image.
 */
package com.mm.camera.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.EncoderConfig;
import app.camera.MergeRange;
import app.camera.ConstantLookups;
import app.camera.PhotoBlendRenderer;

import app.camera.filter.ImageFilterHandler;

import json.JsonValues;

import app.editor.BackgroundConfig;
import app.editor.BoundsMath;
import app.editor.CollageTemplates;
import app.editor.ExportResult;
import app.editor.DesignPage;
import app.editor.DesignLayers;
import app.editor.ImageStudioProject;
import app.editor.LoadTask;
import app.editor.DesignRenderer;
import app.editor.EditSession;
import app.editor.EditorSource;
import app.editor.ImageStudioWorkspace;
import app.editor.UnifiedProject;
import app.editor.EditorEventAdapter;
import app.editor.ImageOps;
import app.editor.PrivacyRenderer;
import app.editor.EditProject;
import app.editor.StudioHistoryEntry;
import app.editor.ProjectStore;
import app.editor.CollageBackground;
import app.editor.BitmapPair;
import app.editor.ExportOptions;
import app.editor.ExportPresets;
import app.editor.BeautyPresets;
import app.editor.ModelPackManifest;
import app.editor.EditorRoute;
import app.editor.RouteRegistry;
import app.editor.JsonHelper;
import app.editor.TemplateInfo;
import app.editor.VisionEngine;

import util.MessageBuilder;

/**
 * Native Image Studio composite renderer. The stages in {@link #stageNames}
 * run in a fixed order over a working bitmap; each stage is applied only when
 * it lies inside the requested stage window and has a saved state, so each
 * stage's effects compound on the previous stage's output.
 */
public abstract class CompositeRenderer {

    /** Cancellation flag bound to the current thread. */
    public static final ThreadLocal<AtomicBoolean> cancelToken = new ThreadLocal<>();
    /** Per-thread bitmap cache for the editor's live-preview loop. */
    public static final ThreadLocal<BitmapCache> sessionCache = new ThreadLocal<>();
    /**
     * Editor-state override for the preview: stage states keyed by stage name,
     * taking the place of the on-disk snapshots.
     */
    public static final ThreadLocal<JsonObject> recipeOverride = new ThreadLocal<>();

    /** The composite stages in fixed render order. */
    public static final List<String> stageNames = Collections.unmodifiableList(Arrays.asList(
            "COLLAGE", "PHOTO_EDITOR", "ENHANCEMENT", "CUTOUT", "PRIVACY", "DESIGN", "OUTPUT"));

    /**
     * Renders the whole composite at full size and encodes it. Cancellation
     * surfaces as an {@link IOException} with message {@code EXPORT_CANCELLED}.
     */
    public static ExportResult exportComposite(Context context,
            StudioHistoryEntry workspace, File handoff, AtomicBoolean cancellation,
            ExportOptions explicitSettings, String stageSplit)
            throws IOException {
        // prepareSource checks the source hash before anything is decoded. The returned handler's
        // state is cast to the decoded EditorSource here, and its payload is later cast to the
        // source File.
        ImageFilterHandler source = prepareSource(context, workspace);
        String projectId = workspace.projectId;
        EditorSource photo = (EditorSource) source.state;
        ArrayList<String> trace = new ArrayList<>();
        Bitmap full = null;
        Bitmap editorImage = null;
        Bitmap rendered = null;
        try {
            // Cancellation is checked before the full-size decode, which is the most expensive
            // step before rendering starts.
            throwIfCancelled(cancellation);
            full = photo.decodeFullSize(context);
            // orientBitmap can return the same bitmap when no rotation is applied. When it returns
            // a new one, the unrotated decode is recycled at once and full is set to null, so the
            // finally block does not touch it again.
            editorImage = PrivacyRenderer.orientBitmap(photo.rotation, full);
            if (editorImage != full) {
                full.recycle();
                full = null;
            }
            // This renders the window 0 to stageNames.size() with preserveAlpha true and no
            // resolutionSource. The first stage that produces output therefore recycles
            // editorImage through advanceStage. renderStages returns before its own OUTPUT scaling
            // in this mode, so the output size is decided below. A non-null stageSplit marks a
            // batch render: collage and privacy are skipped, and a design asset is chosen by hash.
            rendered = renderStages(context, workspace, source, handoff, editorImage,
                    null, true, stageSplit, cancellation, trace, 0,
                    stageNames.size(), null);
            // This is the same Projects store that renderStages reads for the output stage. The
            // presence of the project decides which settings source applies.
            ProjectStore outputStore = new ProjectStore(new File(handoff, "Projects"), 8);
            boolean hasOutputProject = outputStore.hasProject(projectId);
            ExportOptions settings;
            // The settings are chosen in a fixed order: explicit settings passed by the caller,
            // then defaults when no saved output project exists, then the saved settings loaded
            // against the rendered size and the source hash.
            if (explicitSettings != null) {
                settings = explicitSettings;
            } else if (!hasOutputProject) {
                // No saved output settings: keep the original size and pick PNG
                // only when the render has transparent pixels.
                boolean hasAlpha = ImageOps.hasTransparentPixels(rendered, cancellation);
                // For a 3000x2000 render with no transparent pixels, this yields "original" at
                // 3000x2000 as jpeg at 0.92 in sRGB, with the final flag true. If any pixel is
                // transparent, the format becomes png and the final flag false.
                settings = new ExportOptions("original",
                        rendered.getWidth(), rendered.getHeight(),
                        hasAlpha ? "png" : "jpeg", 0.92, "sRGB", !hasAlpha);
            } else {
                settings = outputStore.loadOutputSettings(rendered.getWidth(),
                        rendered.getHeight(), projectId, workspace.sourceSha256);
            }
            // JPEG has no alpha channel, so a jpeg format from any of the three sources is
            // switched to png whenever the render contains a transparent pixel. For the default
            // settings this case was already handled above.
            if ("jpeg".equals(settings.format)
                    && ImageOps.hasTransparentPixels(rendered, cancellation)) {
                settings = settings.withFormat("png");
            }
            String quickAction = workspace.quickAction;
            // When there is no quick action, or the action is not in RouteRegistry.quickActions,
            // route is null, and with a null route no source file is used.
            EditorRoute route = quickAction == null ? null
                    : (EditorRoute) RouteRegistry.quickActions.get(quickAction);
            // Only routes other than layout encode against the source file.
            File sourceFile = route == null || "layout".equals(route.primary)
                    ? null : (File) source.payload;
            // sourceFile is null for no route or a layout route; otherwise it is the File held in
            // the handler's payload.
            ExportResult result = ImageOps.encodeComposite(context,
                    sourceFile, rendered, settings, cancellation);
            // OUTPUT goes into the trace only when real output settings exist, either explicit or
            // saved. The size-and-format default does not count as an output stage.
            if (explicitSettings != null || hasOutputProject) {
                trace.add("OUTPUT");
            }
            // This copies every field of the encoder result but replaces the pipeline. For
            // example, stages COLLAGE and DESIGN with saved settings give
            // "android-composite-v1[COLLAGE>DESIGN>OUTPUT]->" followed by the encoder's own
            // pipeline string.
            return new ExportResult(result.output, result.format, result.mimeType, result.fileExtension,
                    result.width, result.height, result.hasAlpha, result.progressive,
                    result.colorProfile,
                    "android-composite-v1[" + joinStages(trace) + "]->"
                            + result.pipeline);
        } catch (RuntimeException failure) {
            // Runtime failures are wrapped as IOException. IOExceptions, including the
            // EXPORT_CANCELLED cancellation, pass through unchanged.
            throw new IOException("Unable to render composite Image Studio export",
                    failure);
        } finally {
            // This runs on success and on failure. recycleIfUnused skips null, already recycled
            // and aliased bitmaps, so each of the three is recycled at most once, even when
            // renderStages has already recycled one of them.
            recycleIfUnused(rendered, editorImage);
            recycleIfUnused(editorImage, null);
            recycleIfUnused(full, null);
        }
    }

    /**
     * Preview render over a fit-1600 decode: runs the stages
     * {@code [0, splitIndex)} and returns the base and rendered bitmaps.
     */
    public static BitmapPair renderPreview(Context context, StudioHistoryEntry workspace,
            File handoff, int splitIndex, EncoderConfig overrideSettings)
            throws IOException {
        // There is no explicit flag parameter; cancellation comes only from the thread-bound token
        // and the interrupt status.
        checkCancelled();
        ImageFilterHandler source = prepareSource(context, workspace);
        ArrayList<String> trace = new ArrayList<>();
        Bitmap full = null;
        Bitmap editorImage = null;
        Bitmap rendered = null;
        try {
            checkCancelled();
            // With a session cache, the decode comes from getComparisonBitmap, keyed by the source
            // hash. An override's bitrate field acts as a longest-side cap here and lowers the
            // 1600 limit. Without a cache, a 1600 fit preview is decoded on each call.
            BitmapCache session = sessionCache.get();
            EditorSource photo = (EditorSource) source.state;
            full = session == null ? photo.createPreview(context, 1600)
                    : session.getComparisonBitmap(context, workspace.sourceSha256,
                    photo, overrideSettings != null
                            ? Math.min(1600, overrideSettings.bitrate) : 1600);
            // The photo's own rotation value is used only for the uncached decode; the
            // cache-supplied bitmap is passed orientation value 1.
            editorImage = PrivacyRenderer.orientBitmap(session == null ? photo.rotation
                    : 1, full);
            // After this, full, editorImage and rendered all refer to the oriented bitmap, so the
            // failure cleanup below sees at most one distinct bitmap until a downscale or a stage
            // creates another.
            if (editorImage != full) {
                full.recycle();
            }
            full = editorImage;
            rendered = editorImage;
            if (overrideSettings != null) {
                // Downscale the entry bitmap to the override's longest side
                // before the pipeline runs.
                int maxSide = Math.max(rendered.getWidth(), rendered.getHeight());
                // For example, a 1600x1200 image with a bitrate of 800 gives a scale of 0.5 and a
                // 800x600 copy. Math.max keeps each side at least 1 px. editorImage stays as the
                // unscaled base image.
                if (maxSide > overrideSettings.bitrate) {
                    double scale = (double) overrideSettings.bitrate / maxSide;
                    rendered = Bitmap.createScaledBitmap(rendered,
                            Math.max(1, (int) Math.round(rendered.getWidth() * scale)),
                            Math.max(1, (int) Math.round(rendered.getHeight() * scale)),
                            true);
                }
            }
            // editorImage is passed as resolutionSource, so no stage recycles the base that is
            // returned in the pair. With preserveAlpha false, preview sizes and the output proxy
            // apply. The window is 0 to splitIndex, exclusive. This is the one call path that can
            // enable the stage cache inside renderStages.
            rendered = renderStages(context, workspace, source, handoff,
                    rendered, editorImage, false, null, cancelToken.get(), trace, 0, splitIndex,
                    overrideSettings);
            // When no stage runs and no downscale happened, the base and rendered entries are the
            // same bitmap.
            return new BitmapPair(editorImage, rendered, trace);
        } catch (Throwable failure) {
            // These release whatever this method still holds. The isRecycled check in
            // recycleIfUnused makes this safe to run after renderStages has already recycled its
            // own working bitmap.
            recycleIfUnused(rendered, editorImage);
            recycleIfUnused(editorImage, null);
            recycleIfUnused(full, null);
            // Runtime exceptions become IOException. IOException and Errors such as
            // OutOfMemoryError are rethrown as they are.
            if (failure instanceof RuntimeException) {
                throw new IOException("Unable to render composite Image Studio preview",
                        failure);
            }
            throw failure;
        }
    }

    /**
     * Renders only the stages after {@code stageString}, starting from
     * {@code input}.
     */
    public static Bitmap renderFromStage(Context context, StudioHistoryEntry workspace,
            File handoff, String stageString, Bitmap input,
            AtomicBoolean cancellation) throws IOException {
        // This stageSplit is a stage index, not the batch hash string that renderStages takes
        // under the same name. The window starts just after the named stage. For example, "OUTPUT"
        // gives a start of 7, every stage is disabled, and input comes back unchanged.
        int stageSplit = stageNames.indexOf(stageString);
        if (stageSplit < 0) {
            throw new IllegalArgumentException("Unknown composite node");
        }
        throwIfCancelled(cancellation);
        // resolutionSource is null, so input is recycled as soon as a stage replaces it; the
        // caller gives up ownership. Preview sizing applies because preserveAlpha is false, and
        // the trace is discarded.
        return renderStages(context, workspace, prepareSource(context, workspace),
                handoff, input, null, false, null, cancellation,
                new ArrayList<>(), stageSplit + 1, stageNames.size(), null);
    }

    /** Preview render of the stages before {@code stageString}. */
    public static BitmapPair renderStagePreview(Context context, StudioHistoryEntry workspace,
            File handoff, String stageString) throws IOException {
        // The end is exclusive, so the named stage itself is not rendered. "COLLAGE" gives 0, no
        // stages run, and the pair holds the base image twice.
        int end = stageNames.indexOf(stageString);
        if (end < 0) {
            throw new IllegalArgumentException("Unknown composite node");
        }
        return renderPreview(context, workspace, handoff, end, null);
    }

    /**
     * Full composite preview with one stage's state replaced by
     * {@code profile}.
     */
    public static BitmapPair renderPreviewOverride(Context context, StudioHistoryEntry workspace,
            File handoff, String format, String profile, int longestSide) throws IOException {
        // format is a stage name and profile is that stage's state text. Every stage is rendered,
        // with the named stage reading profile in place of its saved state, and longestSide caps
        // the preview size. Null arguments or an unknown stage name are rejected.
        if (format != null && profile != null
                && stageNames.contains(format)) {
            return renderPreview(context, workspace, handoff, stageNames.size(),
                    new EncoderConfig(format, profile, longestSide));
        }
        throw new IllegalArgumentException("Unsupported composite preview override");
    }

    /** Hands the pipe over to a stage's output, releasing the previous bitmap. */
    public static void advanceStage(Bitmap input, Bitmap result,
            Bitmap working) {
        // A null output fails before anything is recycled, so the input stays valid for the
        // caller's failure cleanup.
        if (result == null) {
            throw new NullPointerException("composite stage output");
        }
        // The previous bitmap is recycled unless it is working, the caller's base image, or is
        // already recycled.
        recycleIfUnused(input, working);
    }

    /** The photo-editor stage has user edits beyond the neutral baseline. */
    public static boolean hasEdits(EditProject recipe) {
        // The recipe is re-parsed from its JSON text into a fresh Gson tree. Members read with get
        // or getAsJsonObject are required; a missing one surfaces as a runtime exception, which
        // the render entry points wrap in IOException.
        JsonObject standard = com.google.gson.JsonParser.parseString(recipe.root.toString()).getAsJsonObject()
                .getAsJsonObject("recipe");
        JsonElement developValue = standard.get("developParameters");
        JsonArray stickers = null;
        JsonObject develop;
        // developParameters is optional. An explicit JSON null is treated the same as a missing
        // member.
        if (developValue != null && !developValue.isJsonNull()) {
            develop = developValue.getAsJsonObject();
        } else {
            develop = null;
        }
        if (develop != null) {
            // These three integer members must be present, and any non-zero value counts as an
            // edit.
            if (develop.get("rawExposure").getAsInt() != 0
                    || develop.get("shadow").getAsInt() != 0
                    || develop.get("highlight").getAsInt() != 0) {
                return true;
            }
            // For these keys any non-null value counts as an edit, even 0. For example,
            // "rawTemperature": 0 returns true.
            for (String key : new String[] {"rawTemperature", "rawTint",
                    "rawContrast"}) {
                if (develop.has(key) && !develop.get(key).isJsonNull()) {
                    return true;
                }
            }
            // Every colour band under hsl is checked, and a single non-zero hue, saturation or
            // lightness makes the recipe edited.
            JsonObject hsl = develop.getAsJsonObject("hsl");
            for (String color : hsl.keySet()) {
                JsonObject channels = hsl.getAsJsonObject(color);
                if (channels.get("hue").getAsInt() != 0
                        || channels.get("saturation").getAsInt() != 0
                        || channels.get("lightness").getAsInt() != 0) {
                    return true;
                }
            }
            if (!EditProject.isNeutralCurves(w0.a_2.q(develop.getAsJsonObject("rgbCurves").toString()).asObject())
                    || !EditProject.isNeutralCurves(w0.a_2.q(develop.getAsJsonObject("cmykCurves").toString()).asObject())) {
                return true;
            }
        }
        // Unlike developParameters, editParameters is required, as are its values,
        // assetIdentifiers, selections, curves and geometry members.
        JsonObject editor = standard.getAsJsonObject("editParameters");
        // stickerLayers is optional; a non-empty array counts as an edit.
        if (editor.has("stickerLayers")) {
            stickers = editor.get("stickerLayers").getAsJsonArray();
        }
        if (stickers != null && stickers.size() > 0) {
            return true;
        }
        // Any entry in values or assetIdentifiers counts as an edit, whatever its value.
        if (editor.getAsJsonObject("values").size() != 0
                || editor.getAsJsonObject("assetIdentifiers").size() != 0) {
            return true;
        }
        // Each selection must be "off" or "origin" for the recipe to stay neutral; any other
        // string returns true.
        for (String key : editor.getAsJsonObject("selections").keySet()) {
            String option = editor.getAsJsonObject("selections").get(key).getAsString();
            if (!"off".equals(option) && !"origin".equals(option)) {
                return true;
            }
        }
        if (!EditProject.isNeutralCurves(w0.a_2.q(editor.getAsJsonObject("rgbCurves").toString()).asObject())
                || !EditProject.isNeutralCurves(w0.a_2.q(editor.getAsJsonObject("cmykCurves").toString()).asObject())) {
            return true;
        }
        // The geometry is neutral only when every check holds. The three correction values may be
        // absent and then count as 0. For example, a cropRight of 0.95 or quarterTurns of 1 makes
        // this return true.
        JsonObject geometry = editor.getAsJsonObject("geometry");
        return !(JsonValues.matches(geometry, "cropAspect", "original")
                && geometry.get("zoom").getAsDouble() == 1
                && geometry.get("offsetX").getAsDouble() == 0
                && geometry.get("offsetY").getAsDouble() == 0
                && geometry.get("quarterTurns").getAsInt() == 0
                && geometry.get("straightenDegrees").getAsDouble() == 0
                && (!geometry.has("horizontalCorrection")
                || geometry.get("horizontalCorrection").getAsDouble() == 0)
                && (!geometry.has("verticalCorrection")
                || geometry.get("verticalCorrection").getAsDouble() == 0)
                && (!geometry.has("stretchCorrection")
                || geometry.get("stretchCorrection").getAsDouble() == 0)
                && !geometry.get("isHorizontallyFlipped").getAsBoolean()
                && !geometry.get("isVerticallyFlipped").getAsBoolean()
                && geometry.get("cropLeft").getAsDouble() == 0
                && geometry.get("cropTop").getAsDouble() == 0
                && geometry.get("cropRight").getAsDouble() == 1
                && geometry.get("cropBottom").getAsDouble() == 1);
    }

    /**
     * The state to render for {@code stage}: the preview override, then the
     * thread's recipe override, then the saved snapshot.
     */
    public static String resolveStageState(EditorEventAdapter saved, String stage,
            EncoderConfig override) {
        // The preview override wins only for the stage named by its label, and its mimeType field
        // is returned as that stage's state text.
        if (override != null && stage.equals(override.label)) {
            return override.mimeType;
        }
        // When a recipe override is bound, it replaces saved snapshots entirely: a stage missing
        // from it resolves to null and never falls back to saved. For example, an override holding
        // only DESIGN leaves COLLAGE null. The file-store fallbacks in renderStages are likewise
        // limited to the case with no override.
        JsonObject override2 = recipeOverride.get();
        if (override2 != null) {
            if (override2.has(stage)) {
                // The stage's "state" member is returned as serialized JSON text, not as a parsed
                // object.
                return override2.getAsJsonObject(stage).get("state").toString();
            }
        } else if (saved != null) {
            // saved is null when renderStages runs under a recipe override, but that case is
            // handled by the branch above.
            return saved.readState(stage);
        }
        return null;
    }

    /**
     * Decodes the session source from its persisted path and verifies its
     * SHA-256 against the workspace.
     */
    public static ImageFilterHandler prepareSource(Context context,
            StudioHistoryEntry workspace) throws IOException {
        File photo = new File(workspace.sourcePath);
        // With a session cache, the decoded source is reused while the file
        // signature stays the same.
        BitmapCache cache = sessionCache.get();
        // Without a session cache, every call decodes the source again.
        EditorSource source = cache == null
                ? EditorSource.createPhoto(context, workspace.sourcePath, null, workspace.projectId) : null;
        if (cache != null) {
            String signature = BitmapCache.fileSignature(workspace.sourcePath);
            // The source is decoded again when the file signature cannot be read, when the cached
            // path differs, or when the signature changed since it was cached.
            if (signature == null || !workspace.sourcePath.equals(cache.stageKey)
                    || !signature.equals(cache.stageSourceKey)) {
                // Cancellation is checked on both sides of the decode so a cancelled preview does
                // not wait on, or continue after, a slow decode.
                checkCancelled();
                source = EditorSource.createPhoto(context, workspace.sourcePath,
                        null, workspace.projectId);
                checkCancelled();
                // Only cache the source when the file did not change while decoding.
                String afterDecode = BitmapCache.fileSignature(workspace.sourcePath);
                // A null signature before decoding leaves the cache untouched.
                if (signature != null && signature.equals(afterDecode)) {
                    cache.stageKey = workspace.sourcePath;
                    cache.stageSourceKey = afterDecode;
                    cache.lastPhoto = source;
                }
            } else {
                // The cached EditorSource is reused, but it still goes through the hash check
                // below.
                source = cache.lastPhoto;
            }
        }
        // The check applies to both fresh and cached sources; a source whose hash differs from the
        // workspace's sourceSha256 aborts the render.
        if (!workspace.sourceSha256.equals(source.hash)) {
            throw new IOException("Image Studio workspace source changed");
        }
        // The File and the decoded EditorSource are packed together; callers read the state as the
        // EditorSource and the payload as the File.
        return new ImageFilterHandler(7, photo, source);
    }

    /** Joins the applied stage names with '>'. */
    public static String joinStages(ArrayList<String> trace) {
        // For example, ["COLLAGE", "DESIGN"] gives "COLLAGE>DESIGN", and an empty trace gives an
        // empty string.
        StringBuilder joined = new StringBuilder();
        for (String stage : trace) {
            if (joined.length() > 0) {
                joined.append('>');
            }
            joined.append(stage);
        }
        return joined.toString();
    }

    /**
     * Three sources can cancel: the explicit flag, the thread-bound token and the thread's
     * interrupt status. Null flags are ignored, and any one that is set throws
     * IOException("EXPORT_CANCELLED"). isInterrupted leaves the interrupt status set.
     */
    public static void throwIfCancelled(AtomicBoolean cancellation) throws IOException {
        AtomicBoolean bound = cancelToken.get();
        if (cancellation != null && cancellation.get() || bound != null && bound.get()
                || Thread.currentThread().isInterrupted()) {
            throw new IOException("EXPORT_CANCELLED");
        }
    }

    /**
     * Checks the thread-bound token and the interrupt status, for callers that have no flag of
     * their own.
     */
    public static void checkCancelled() throws IOException {
        throwIfCancelled(cancelToken.get());
    }

    /** Stores a copy of a stage's output in the session's stage cache. */
    public static void rememberStage(ImageFilterHandler visits, String stage, Bitmap bitmap,
            ArrayList<String> trace, int startStage, int endStage) {
        int index = stageNames.indexOf(stage);
        // Storing happens only when the stage cache is active, the stage lies inside the window
        // and its name is in the trace. The cache key is taken from the handler's String array at
        // the stage's position.
        if (visits != null && index >= startStage && index < endStage && trace.contains(stage)) {
            String key = ((String[]) visits.state)[index];
            BitmapCache cache = (BitmapCache) visits.payload;
            // Bitmaps above this allocation size are not cached.
            if (bitmap.getAllocationByteCount() <= 19922944L) {
                // Entries are named "stage:" plus the stage key, and an entry that is already
                // present is not stored again.
                String entry = ConstantLookups.concatStrings("stage:", key);
                Map stored = cache.cache;
                if (!stored.containsKey(entry)) {
                    Bitmap replaced = (Bitmap) stored.remove(entry);
                    if (replaced != null) {
                        cache.cacheSize -= (long) replaced.getAllocationByteCount();
                        cache.recycleBin.add(replaced);
                    }
                    // An immutable ARGB_8888 copy is stored so later recycling of the working
                    // bitmap does not affect the cache. cacheSize counts allocated bytes.
                    // stageLayers keeps the trace up to this stage so a resumed render can restore
                    // it, and trimCache then enforces the cache's own limit.
                    Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    stored.put(entry, copy);
                    cache.cacheSize += (long) copy.getAllocationByteCount();
                    cache.stageLayers.put(key, new ArrayList<>(trace));
                    cache.trimCache();
                }
            }
        }
    }

    /** Decodes the cutout's replacement background, or null when it has none. */
    public static Bitmap loadBackground(Context context, ProjectStore store,
            String projectId, BackgroundConfig config, int maxSide) throws IOException {
        String asset = config.backgroundAssetId;
        // Only ids made of "background-" and 64 lowercase hex digits are loaded; any other id, or
        // null, means no replacement background.
        if (asset != null && asset.matches("background-[0-9a-f]{64}")) {
            EditorSource photo = EditorSource.createPhoto(context,
                    store.backgroundFile(projectId, asset).getAbsolutePath(), null, asset);
            // The asset name carries the expected hash after "background-".
            if (!asset.substring(11).equals(photo.hash)) {
                throw new IOException("Composite background source hash changed");
            }
            Bitmap bitmap;
            // Integer.MAX_VALUE is the sentinel for a full-size decode; any other value is a
            // preview fit.
            if (maxSide == Integer.MAX_VALUE) {
                bitmap = photo.decodeFullSize(context);
            } else {
                bitmap = photo.createPreview(context, maxSide);
            }
            // An orientation that returns a new bitmap recycles the unrotated decode so only one
            // copy is returned.
            Bitmap oriented = PrivacyRenderer.orientBitmap(photo.rotation, bitmap);
            if (oriented != bitmap) {
                bitmap.recycle();
            }
            return oriented;
        }
        return null;
    }

    /** Decodes a design source asset and verifies its hash and dimensions. */
    public static Bitmap loadDesignAsset(Context context, File handoff, List assets,
            String assetId, int maxSide) throws IOException {
        DesignPage asset = null;
        // The first asset whose id matches is used; ids are not checked for duplicates.
        for (Object candidate : assets) {
            if (((DesignPage) candidate).id.equals(assetId)) {
                asset = (DesignPage) candidate;
                break;
            }
        }
        if (asset == null) {
            throw new IOException(ConstantLookups.concatStrings(
                    "Design layer references an unknown source asset: ", assetId));
        }
        String fileName = asset.fileName;
        // Stored assets live in the handoff's Sources folder.
        File stored = new File(new File(handoff, "Sources"), fileName);
        boolean exists = stored.isFile();
        String sha256 = asset.sha256;
        // A missing "source.<ext>" file falls back to a name built from the asset hash.
        EditorSource photo = EditorSource.createPhoto(context,
                (!exists && fileName.matches("source\\.[A-Za-z0-9]+")
                        ? new File(new File(handoff, "Sources"),
                        MessageBuilder.of(sha256).append(fileName.substring(6)).toString())
                        : stored).getAbsolutePath(), null, asset.id);
        // The hash and both scaled dimensions must match the asset record before any pixels are
        // decoded.
        if (!sha256.equals(photo.hash) || asset.width != photo.getScaledWidth()
                || asset.height != photo.getScaledHeight()) {
            throw new IOException("Design source asset failed integrity verification");
        }
        Bitmap bitmap;
        // Integer.MAX_VALUE decodes at full size; any other value decodes a preview fitted to that
        // side.
        if (maxSide == Integer.MAX_VALUE) {
            bitmap = photo.decodeFullSize(context);
        } else {
            bitmap = photo.createPreview(context, maxSide);
        }
        Bitmap oriented = PrivacyRenderer.orientBitmap(photo.rotation, bitmap);
        if (oriented != bitmap) {
            bitmap.recycle();
        }
        return oriented;
    }

    /** Whether {@code stage} lies inside the window {@code [startStage, endStage)}. */
    public static boolean isStageEnabled(int startStage, int endStage, String stage) {
        // For example, with the window 2 to 5, ENHANCEMENT, CUTOUT and PRIVACY are enabled. An
        // unknown name has index -1 and is never enabled.
        int index = stageNames.indexOf(stage);
        return index >= startStage && index < endStage && !stage.equals(null);
    }

    /** Fits the bitmap into the output canvas, capped at {@code maxSide}. */
    public static Bitmap scaleToOutput(Bitmap bitmap, ExportOptions settings, int maxSide)
            throws IOException {
        int width = settings.width;
        int height = settings.height;
        // The scale never rises above 1. For example, settings of 4000x3000 with maxSide 1600 give
        // 0.4 and a 1600x1200 canvas, while 1000x800 keeps its size.
        double scale = Math.min(1.0, (double) maxSide / Math.max(width, height));
        int targetWidth = Math.max(1, (int) Math.round(width * scale));
        int targetHeight = Math.max(1, (int) Math.round(height * scale));
        try {
            Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            // The canvas keeps alpha only when ImageOps.supportsTransparency accepts both the
            // format and the source's own alpha.
            output.setHasAlpha(ImageOps.supportsTransparency(settings.format, bitmap.hasAlpha()));
            Canvas canvas = new Canvas(output);
            if (!output.hasAlpha()) {
                // Opaque outputs get a white background.
                canvas.drawColor(-1);
            }
            // The fit's upper and ratio values are used as the x and y translation and lower as
            // the uniform scale, so the source is drawn filling the target canvas.
            MergeRange fit = ExportPresets.aspectFill(bitmap.getWidth(), bitmap.getHeight(),
                    targetWidth, targetHeight);
            canvas.translate((float) fit.upper, (float) fit.ratio);
            float factor = (float) fit.lower;
            canvas.scale(factor, factor);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            return output;
        } catch (OutOfMemoryError e) {
            // Running out of memory becomes an IOException so the callers' IOException cleanup
            // recycles the working bitmap. The input bitmap is left for advanceStage to release.
            throw new IOException("Not enough memory for composite output preview", e);
        }
    }

    /** Recycles {@code bitmap} unless it is {@code keep} or already recycled. */
    public static void recycleIfUnused(Bitmap bitmap, Bitmap keep) {
        // Null, the kept bitmap and already recycled bitmaps are skipped, so repeated cleanup
        // calls on the same bitmap do nothing.
        if (bitmap != null && bitmap != keep && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Runs {@code task} with the cancellation flag and session cache bound to
     * the current thread, releasing the cache afterwards.
     */
    public static Object runWithCancellation(AtomicBoolean cancellation, BitmapCache cache,
            LoadTask task) throws IOException {
        // Both values are bound before the task runs, so every render inside it sees the same
        // token and cache. recipeOverride is not set here.
        cancelToken.set(cancellation);
        sessionCache.set(cache);
        try {
            checkCancelled();
            return task.execute();
        } finally {
            // cache must be non-null because it is drained here unconditionally. The thread locals
            // are then removed so a reused thread does not keep a stale token or cache.
            cache.drainRecycleBin();
            cancelToken.remove();
            sessionCache.remove();
        }
    }

    /**
     * The composite render loop: applies each enabled stage in
     * {@code [startStage, endStage)} onto the working bitmap. On failure the
     * current working bitmap is recycled unless it is {@code resolutionSource}.
     */
    public static Bitmap renderStages(Context context,
            StudioHistoryEntry workspace, ImageFilterHandler source, File handoff, Bitmap initialImage,
            Bitmap resolutionSource, boolean preserveAlpha, String stageSplit,
            AtomicBoolean cancellation, ArrayList<String> trace, int startStage,
            int endStage, EncoderConfig forcedPreset)
            throws IOException {
        // current always holds the latest stage output. The caller gives up initialImage unless it
        // is resolutionSource, since the first stage that replaces it recycles it.
        Bitmap current = initialImage;
        // Stage cache for live previews with an in-memory recipe override.
        ImageFilterHandler stageVisits = !preserveAlpha && resolutionSource != null && startStage == 0
                && recipeOverride.get() != null && sessionCache.get() != null
                ? new ImageFilterHandler(workspace, handoff, forcedPreset, initialImage) : null;
        try {
            if (stageVisits != null) {
                // Resume after the deepest cached stage inside the window.
                for (int i = endStage - 1; i >= startStage; i--) {
                    ImageFilterHandler cached = ((BitmapCache) stageVisits.payload)
                            .getStage(((String[]) stageVisits.state)[i]);
                    if (cached == null) {
                        continue;
                    }
                    Bitmap cachedImage = (Bitmap) cached.payload;
                    advanceStage(current, cachedImage, resolutionSource);
                    current = cachedImage;
                    trace.addAll((List) cached.state);
                    startStage = i + 1;
                    break;
                }
            }
            // Saved snapshots are loaded from disk only when no recipe override is bound;
            // otherwise snapshot stays null.
            EditorEventAdapter snapshot = recipeOverride.get() == null
                    ? new UnifiedProject(handoff, workspace.projectId, workspace.sourceSha256)
                    .loadBackendState()
                    : null;
            // Collage
            ProjectStore collageStore = new ProjectStore(new File(handoff, "Projects/Collage"), 2);
            // Collage runs only inside the window, only for non-batch renders, and only when state
            // exists, either resolved or as a saved collage project.
            String recipeState = resolveStageState(snapshot, "COLLAGE", forcedPreset);
            boolean collageEnabled = isStageEnabled(startStage, endStage, "COLLAGE");
            if (collageEnabled && stageSplit == null
                    && (recipeState != null || (recipeOverride.get() == null
                    && collageStore.hasProject(workspace.projectId)))) {
                ImageStudioCollageProject collage = recipeState != null
                        ? ImageStudioCollageProject.read(recipeState)
                        : collageStore.loadCollageProject(workspace.projectId);
                Bitmap background = null;
                Bitmap collageImage;
                try {
                    // Saved output settings pin the collage canvas size.
                    String outputState = resolveStageState(snapshot, "OUTPUT", forcedPreset);
                    if (outputState != null) {
                        ExportOptions preset = ImageStudioWorkspace.parseExportSettings(outputState);
                        ImageStudioCollageProject.State pinned = collage.state();
                        // The pinned size is written into a copy of the state and committed with
                        // the current time, so later state() calls see the output canvas size.
                        pinned.canvasWidth = preset.width;
                        pinned.canvasHeight = preset.height;
                        collage.commit(pinned, System.currentTimeMillis());
                    }
                    // The collage background is built from the DESIGN stage's state text.
                    String backgroundJson = resolveStageState(snapshot, "DESIGN",
                            forcedPreset);
                    ImageStudioCollageProject.State canvas = collage.state();
                    TemplateInfo template = CollageTemplates.findTemplateById(
                            canvas.templateIdentifier);
                    // Only freeform and poster templates draw a background; all other kinds leave
                    // it null.
                    boolean wantsBackground = "freeform".equals(template.kind)
                            || "poster".equals(template.kind);
                    // Export uses the canvas size as it is, while previews pass it through
                    // scaledSize with a cap of 1200 or the smaller override cap.
                    int[] size = preserveAlpha
                            ? new int[] {canvas.canvasWidth, canvas.canvasHeight}
                            : CollageTemplates.scaledSize(canvas.canvasWidth, canvas.canvasHeight,
                            forcedPreset == null ? 1200
                                    : Math.min(1200, forcedPreset.bitrate));
                    BitmapCache session = sessionCache.get();
                    // With a session cache, the background comes from the cache's getPreview;
                    // otherwise it is rendered directly from the Sources folder.
                    background = !wantsBackground ? null : session != null
                            ? session.getPreview(context, backgroundJson,
                            new File(handoff, "Sources"), size[0], size[1])
                            : CollageBackground.renderBackground(context, backgroundJson,
                            new File(handoff, "Sources"), size[0], size[1]);
                    // The background reaches CollageRenderer through its thread-local, and the
                    // previous value is restored afterwards so an outer render's bitmap is not
                    // lost.
                    if (preserveAlpha) {
                        Bitmap previous = CollageRenderer.threadBitmap.get();
                        CollageRenderer.threadBitmap.set(background);
                        try {
                            collageImage = CollageRenderer.renderFullBitmap(context, collage, cancellation);
                        } finally {
                            if (previous == null) {
                                CollageRenderer.threadBitmap.remove();
                            } else {
                                CollageRenderer.threadBitmap.set(previous);
                            }
                        }
                    } else {
                        // Preview size: long-stitch templates keep up to 4096 px.
                        int previewCap = 1200;
                        canvas = collage.state();
                        if ("longStitch".equals(CollageTemplates.findTemplateById(
                                canvas.templateIdentifier).kind)) {
                            // With an override, long-stitch previews use the override cap
                            // directly, with no 4096 ceiling.
                            previewCap = forcedPreset == null ? 4096 : forcedPreset.bitrate;
                        } else if (forcedPreset != null) {
                            previewCap = Math.min(1200, forcedPreset.bitrate);
                        }
                        int[] outputSize = CollageTemplates.scaledSize(canvas.canvasWidth,
                                canvas.canvasHeight, previewCap);
                        // Cap the preview canvas at 12 megapixels.
                        double budget = Math.min(1.0, Math.sqrt(
                                12_000_000.0 / (outputSize[0] * (double) outputSize[1])));
                        outputSize[0] = Math.max(1, (int) Math.round(outputSize[0] * budget));
                        outputSize[1] = Math.max(1, (int) Math.round(outputSize[1] * budget));

                        ArrayList<Bitmap> previews = new ArrayList<>();
                        try {
                            // Decode each source at the largest size any of its layers needs.
                            List<ImageStudioCollageProject.Source> sources = collage.sources();
                            for (int index = 0; index < sources.size(); index++) {
                                throwIfCancelled(cancellation);
                                ImageStudioCollageProject.Source sourceMeta = sources.get(index);
                                // Each source is decoded at a long side of at least 256 px, raised
                                // by each layer that uses it.
                                int needed = 256;
                                for (ImageStudioCollageProject.Layer layer : canvas.layers) {
                                    if (layer.sourceIndex != index) {
                                        continue;
                                    }
                                    // The layer's frame is measured inside the preview canvas; its
                                    // zoom comes from photoTransform when present, otherwise from
                                    // cropScale.
                                    RectF frame = CollageRenderer.layerRect(
                                            new RectF(0.0F, 0.0F, outputSize[0], outputSize[1]), layer, canvas);
                                    double scale = layer.photoTransform == null
                                            ? layer.cropScale : layer.photoTransform.scale;
                                    // Odd quarter turns swap the source axes.
                                    boolean turned = layer.photoTransform != null
                                            && (layer.photoTransform.quarterTurns % 2) != 0;
                                    int frameWidth = turned ? sourceMeta.height : sourceMeta.width;
                                    // Despite their names, these are frame-to-source size ratios,
                                    // with Math.max guarding against a zero dimension. For
                                    // example, a 600x400 frame over an unturned 3000x2000 source
                                    // at scale 1.5 gives 0.2 for both, so 0.2 × 3000 × 1.5 = 900
                                    // px.
                                    float frameAspect = frame.width() / Math.max(1, frameWidth);
                                    int frameHeight = turned ? sourceMeta.width : sourceMeta.height;
                                    float sourceAspect = frame.height() / Math.max(1, frameHeight);
                                    int longSide = (int) Math.ceil(
                                            (double) Math.max(frameAspect, sourceAspect)
                                                    * Math.max(sourceMeta.width, sourceMeta.height)
                                                    * scale);
                                    needed = Math.max(needed, longSide);
                                }
                                // Decodes are capped at 3200 px however large the computed need.
                                int limit = 3200;
                                BitmapCache cellCache = sessionCache.get();
                                // With a session cache, each source is fetched for the first layer
                                // that uses it. A source no layer uses adds null so previews stays
                                // aligned with the sources list.
                                if (cellCache != null) {
                                    ImageStudioCollageProject.Layer cellLayer = null;
                                    for (ImageStudioCollageProject.Layer layer
                                            : canvas.layers) {
                                        if (layer.sourceIndex == index) {
                                            cellLayer = layer;
                                            break;
                                        }
                                    }
                                    previews.add(cellLayer == null ? null : cellCache.getLayerBitmap(context,
                                            sources.get(index), cellLayer,
                                            Math.min(limit, needed)));
                                } else {
                                    List<ImageStudioCollageProject.Source> single =
                                            Collections.singletonList(sources.get(index));
                                    // Without a cache, each source is decoded by passing a
                                    // one-element list to decodePreviews.
                                    previews.addAll(CollageRenderer.decodePreviews(
                                            Math.min(limit, needed), context, single));
                                }
                            }
                            // Without a cache, the filtered renderPreview draws the collage and
                            // handles cancellation itself. With a cache, renderWithoutFilters
                            // draws onto a new canvas that is recycled if drawing or the following
                            // cancellation check fails.
                            if (sessionCache.get() == null) {
                                Bitmap previous = CollageRenderer.threadBitmap.get();
                                CollageRenderer.threadBitmap.set(background);
                                try {
                                    collageImage = CollageRenderer.renderPreview(context, previews,
                                            collage.sources(), canvas, outputSize[0], outputSize[1],
                                            cancellation);
                                } finally {
                                    if (previous == null) {
                                        CollageRenderer.threadBitmap.remove();
                                    } else {
                                        CollageRenderer.threadBitmap.set(previous);
                                    }
                                }
                            } else {
                                Bitmap canvasImage = Bitmap.createBitmap(outputSize[0],
                                        outputSize[1], Bitmap.Config.ARGB_8888);
                                try {
                                    Bitmap prevThread = CollageRenderer.threadBitmap.get();
                                    CollageRenderer.threadBitmap.set(background);
                                    try {
                                        CollageRenderer.renderWithoutFilters(
                                                new Canvas(canvasImage),
                                                new RectF(0.0F, 0.0F, canvasImage.getWidth(),
                                                        canvasImage.getHeight()), previews, sources, canvas);
                                    } finally {
                                        if (prevThread == null) {
                                            CollageRenderer.threadBitmap.remove();
                                        } else {
                                            CollageRenderer.threadBitmap.set(prevThread);
                                        }
                                    }
                                    throwIfCancelled(cancellation);
                                } catch (IOException | RuntimeException failure) {
                                    canvasImage.recycle();
                                    throw failure;
                                }
                                collageImage = canvasImage;
                            }
                        } finally {
                            // Session-cached previews stay owned by the cache.
                            if (sessionCache.get() == null) {
                                CollageRenderer.recycleBitmaps(previews);
                            }
                        }
                    }
                } finally {
                    // The background is released in every collage path once it has been drawn,
                    // whether drawing succeeded or not.
                    if (background != null) {
                        background.recycle();
                    }
                }
                // The collage output replaces the working bitmap, and the incoming image is
                // recycled unless it is the kept base.
                advanceStage(current, collageImage, resolutionSource);
                current = collageImage;
                trace.add("COLLAGE");
            }
            // rememberStage runs after every stage, applied or not, but stores a copy only when
            // the stage name is in the trace.
            rememberStage(stageVisits, "COLLAGE", current, trace, startStage, endStage);
            // Photo Editor: applied when the saved edit state has edits.
            ProjectStore editorStore = new ProjectStore(
                    new File(context.getFilesDir(), "MMCameraLibrary/Local/editor/projects"), 1);
            recipeState = resolveStageState(snapshot, "PHOTO_EDITOR", forcedPreset);
            boolean photoEnabled = isStageEnabled(startStage, endStage, "PHOTO_EDITOR");
            if (photoEnabled
                    && (recipeState != null || (recipeOverride.get() == null
                    && editorStore.editorProjectFile(workspace.projectId).isFile()))) {
                EditProject editProject = recipeState != null ? EditProject.fromJson(recipeState)
                        : editorStore.loadEditorProject(workspace.projectId);
                // A recipe with no edits passes current through unchanged and adds nothing to the
                // trace.
                if (hasEdits(editProject)) {
                    EditSession mediaSession = new EditSession(editProject);
                    ImageStudioWorkspace annotationStore = ImageStudioWorkspace.empty();
                    // Person analysis runs only when BeautyPresets reports a change; otherwise an
                    // empty workspace is passed instead.
                    Bitmap edited = BoundsMath.applyEditorStage(context, current, 1,
                            mediaSession, true,
                            BeautyPresets.hasAnyChange(context, mediaSession)
                                    ? ImageOps.analyzePerson(context,
                                    ModelPackManifest.load(context), (EditorSource) source.state, current)
                                    : annotationStore);
                    advanceStage(current, edited, resolutionSource);
                    current = edited;
                    trace.add("PHOTO_EDITOR");
                }
            }
            rememberStage(stageVisits, "PHOTO_EDITOR", current, trace, startStage, endStage);
            // Enhancement
            ProjectStore enhanceStore = new ProjectStore(
                    new File(handoff, "Projects/Enhancement"), 6);
            recipeState = resolveStageState(snapshot, "ENHANCEMENT", forcedPreset);
            if (isStageEnabled(startStage, endStage, "ENHANCEMENT")
                    && (recipeState != null || (recipeOverride.get() == null
                    && enhanceStore.hasProject(workspace.projectId)))) {
                ImageStudioProject enhancement;
                if (recipeState != null) {
                    enhancement = ImageStudioProject.openEnhancementWorkspace(recipeState);
                } else {
                    String projectId = workspace.projectId;
                    synchronized (enhanceStore) {
                        enhancement = enhanceStore.loadEnhancementWithBackup(projectId);
                    }
                }
                // The enhancement layer effects are applied to the working bitmap and return a new
                // bitmap, which advanceStage then takes over.
                Bitmap enhanced = ImageOps.applyLayerEffects(current,
                        enhancement.readEnhancements(), cancellation);
                advanceStage(current, enhanced, resolutionSource);
                current = enhanced;
                trace.add("ENHANCEMENT");
            }
            rememberStage(stageVisits, "ENHANCEMENT", current, trace, startStage, endStage);
            // Cutout
            ProjectStore cutoutStore = new ProjectStore(
                    new File(handoff, "Projects/Cutout"), 4);
            recipeState = resolveStageState(snapshot, "CUTOUT", forcedPreset);
            boolean cutoutEnabled = isStageEnabled(startStage, endStage, "CUTOUT");
            // Integer.MAX_VALUE is the same full-size sentinel that the loaders take; it becomes
            // the design background detail in the export path.
            int cutoutDepth = Integer.MAX_VALUE;
            if (cutoutEnabled
                    && (recipeState != null || (recipeOverride.get() == null
                    && cutoutStore.hasProject(workspace.projectId)))) {
                ImageStudioProject cutout;
                if (recipeState != null) {
                    cutout = ImageStudioProject.openProjectDocument(recipeState);
                } else {
                    String projectId = workspace.projectId;
                    synchronized (cutoutStore) {
                        cutout = cutoutStore.loadCutoutWithBackup(projectId);
                    }
                }
                // loadBackground returns null unless the config names a valid background asset id.
                BackgroundConfig config = cutout.readBackgroundState();
                // Export decodes the background at full size, previews at 1600.
                Bitmap background = loadBackground(context, cutoutStore,
                        workspace.projectId, config,
                        preserveAlpha ? Integer.MAX_VALUE : 1600);
                try {
                    // The VisionEngine is closed after segmentation. Export composites the cut
                    // subject with renderComposite, while previews use exportCutoutAlpha.
                    try (VisionEngine autoDetect = new VisionEngine(context, 0)) {
                        Bitmap cut = preserveAlpha
                                ? ImageOps.renderComposite(current,
                                autoDetect.segmentPerson(current), background, config, cancellation)
                                : ImageOps.exportCutoutAlpha(current,
                                autoDetect.segmentPerson(current), background, config, cancellation);
                        advanceStage(current, cut, resolutionSource);
                        current = cut;
                    }
                } finally {
                    // The replacement background is released even when segmentation or compositing
                    // fails.
                    recycleIfUnused(background, null);
                }
                trace.add("CUTOUT");
            }
            rememberStage(stageVisits, "CUTOUT", current, trace, startStage, endStage);
            // Privacy: skipped for batch renders.
            ProjectStore privacyStore = new ProjectStore(
                    new File(handoff, "Projects/Privacy"), 9);
            recipeState = resolveStageState(snapshot, "PRIVACY", forcedPreset);
            if (isStageEnabled(startStage, endStage, "PRIVACY") && stageSplit == null
                    && (recipeState != null || (recipeOverride.get() == null
                    && privacyStore.hasProject(workspace.projectId)))) {
                ImageStudioProject privacy = recipeState != null
                        ? ImageStudioProject.openPrivacyWorkspace(recipeState)
                        : privacyStore.loadPrivacyProject(workspace.projectId);
                // A privacy project with no regions leaves the image as it is and adds nothing to
                // the trace.
                if (!privacy.getPrivacyRegions().isEmpty()) {
                    Bitmap masked = PrivacyRenderer.renderRegions(
                            current, privacy.getPrivacyRegions(), cancellation);
                    advanceStage(current, masked, resolutionSource);
                    current = masked;
                    trace.add("PRIVACY");
                }
            }
            rememberStage(stageVisits, "PRIVACY", current, trace, startStage, endStage);
            // Design
            ProjectStore designStore = new ProjectStore(
                    new File(handoff, "Projects/Design"), 5);
            recipeState = resolveStageState(snapshot, "DESIGN", forcedPreset);
            if (isStageEnabled(startStage, endStage, "DESIGN")
                    && (recipeState != null || (recipeOverride.get() == null
                    && designStore.hasProject(workspace.projectId)))) {
                ImageStudioProject design;
                if (recipeState != null) {
                    design = ImageStudioProject.openRecipeProject(recipeState);
                } else {
                    String projectId = workspace.projectId;
                    synchronized (designStore) {
                        design = designStore.loadDesignWithBackup(projectId);
                    }
                }
                List<DesignPage> assets = design.getSourceAssets();
                // A design project needs at least one source asset, and the first asset is the
                // default selection.
                if (assets.isEmpty()) {
                    throw new IOException("Design project has no source assets");
                }
                // Previews use the working bitmap's long side as the detail level, while export
                // passes the full-size sentinel.
                int backgroundDetail = !preserveAlpha
                        ? Math.max(current.getWidth(), current.getHeight()) : cutoutDepth;
                DesignLayers layerState = design.readLayerState();
                String selected = assets.get(0).id;
                // A batch render needs stageSplit to be at least 24 characters long. An asset
                // whose sha256 equals stageSplit is selected; otherwise the "batch-" id is used,
                // and the layer state is rewritten to that asset.
                if (stageSplit != null) {
                    // Batch renders select the asset whose hash matches, else a batch id.
                    selected = "batch-" + stageSplit.substring(0, 24);
                    for (DesignPage asset : assets) {
                        if (stageSplit.equals(asset.sha256)) {
                            selected = asset.id;
                            break;
                        }
                    }
                    layerState = layerState.withAssetLayer(selected);
                }
                // The design canvas defaults to the working bitmap's size unless output settings
                // exist.
                int targetWidth = current.getWidth();
                int targetHeight = current.getHeight();
                String outputState = resolveStageState(snapshot, "OUTPUT", forcedPreset);
                if (outputState != null) {
                    // Saved output settings set the design canvas; previews cap it at 1600.
                    ExportOptions output = ImageStudioWorkspace.parseExportSettings(outputState);
                    int outputHeight = output.height;
                    int outputWidth = output.width;
                    double fit;
                    if (preserveAlpha) {
                        fit = 1.0;
                    } else {
                        // For example, a 3000x2000 output in a preview with no override gives a
                        // fit of 1600/3000, so the canvas is 1600x1067. Export keeps the full
                        // 3000x2000.
                        fit = Math.min(1.0,
                                (forcedPreset == null ? 1600.0
                                        : Math.min(1600, forcedPreset.bitrate))
                                        / Math.max(outputWidth, outputHeight));
                    }
                    targetWidth = Math.max(1, (int) Math.round(outputWidth * fit));
                    targetHeight = Math.max(1, (int) Math.round(outputHeight * fit));
                }
                PhotoBlendRenderer blendImages = new PhotoBlendRenderer(
                        context, handoff, assets, backgroundDetail);
                File sourceFolder = new File(handoff, "Sources");
                // The design's full JSON text is passed as the key for the generated background.
                String layerStateKey = design.toJsonString();
                BitmapCache imageCache = sessionCache.get();
                // The generated background may be null. When it is present, it is recycled after
                // composing, on success or failure.
                Bitmap generated = ImageOps.renderBackground(context,
                        sourceFolder, layerStateKey, current, targetWidth, targetHeight,
                        blendImages, cancellation, imageCache);
                Bitmap designed;
                try {
                    designed = DesignRenderer.composeFullResolution(
                            context, current, layerState, selected,
                            blendImages, cancellation, targetWidth, targetHeight, generated);
                } finally {
                    if (generated != null) {
                        generated.recycle();
                    }
                }
                advanceStage(current, designed, resolutionSource);
                current = designed;
                trace.add("DESIGN");
            }
            rememberStage(stageVisits, "DESIGN", current, trace, startStage, endStage);
            // Export stops here and leaves output sizing and encoding to exportComposite. A window
            // that excludes OUTPUT also returns the design result.
            if (preserveAlpha || !isStageEnabled(startStage, endStage, "OUTPUT")) {
                return current;
            }
            // Output: previews show a bounded proxy of the output canvas.
            ProjectStore outputStore = new ProjectStore(new File(handoff, "Projects"), 8);
            // Output settings come from the resolved state, then from the saved project when no
            // override is bound. With neither, the bitmap is returned unscaled and OUTPUT is not
            // traced.
            recipeState = resolveStageState(snapshot, "OUTPUT", forcedPreset);
            ExportOptions settings;
            if (recipeState != null) {
                settings = ImageStudioWorkspace.parseExportSettings(recipeState);
            } else if (recipeOverride.get() == null && outputStore.hasProject(workspace.projectId)) {
                settings = outputStore.loadOutputSettings(current.getWidth(),
                        current.getHeight(), workspace.projectId, workspace.sourceSha256);
            } else {
                settings = null;
            }
            if (settings == null) {
                return current;
            }
            // The preview proxy edge is 1600, or the override cap when it is smaller.
            int proxyEdge = forcedPreset == null ? 1600
                    : Math.min(1600, forcedPreset.bitrate);
            Bitmap scaled = scaleToOutput(current, settings, proxyEdge);
            advanceStage(current, scaled, resolutionSource);
            current = scaled;
            trace.add("OUTPUT");
            return current;
        } catch (IOException | RuntimeException failure) {
            // On failure the working bitmap is recycled unless it is the kept base. If no stage
            // had run yet, that is the caller's initialImage.
            recycleIfUnused(current, resolutionSource);
            throw failure;
        }
    }
}
