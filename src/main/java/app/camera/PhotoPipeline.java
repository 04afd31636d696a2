/*
 * Turns a captured JPEG, or a bitmap borrowed from a reference session, into an encoded JPEG. The
 * decoding path applies EXIF orientation, a centered crop, an optional aspect-ratio crop and a
 * long-edge downscale, then hands the bitmap to a GPU job through GpuPhotoRenderer. When the GPU
 * outcome lacks a bitmap or carries a fallback reason, requests that are neither GPU-only nor
 * reference ("mm_") recipes are re-rendered on the CPU by renderAccessoryCpu through FilterCore.
 * The static recipeMemory cache is shared by every instance, and its monitor coordinates
 * admission, eviction and wakeups. Recipe JSON is loaded into direct buffers and may be patched
 * with a leading halation operation before native use.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import com.mm.camera.CameraApplication;
import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreTimestampProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.camera.core.WorkflowHolder;
import app.catalog.CameraCatalog;
import util.CoordinateMapper;

/**
 * Renders captured photos through the requested recipe, preferring the offscreen GPU backend and
 * falling back to FilterCore on the CPU where the recipe allows it.
 */
public final class PhotoPipeline {
    private static final String TAG = "MMPhotoPipeline";

    /**
     * Catalog path read by loadRecipeBuffer through ProtectedResources; every render and prepare
     * call reloads it rather than keeping a copy.
     */
    private static final String CAMERA_RECIPES =
            "CCDCamera/Resources/Recipes/recipes.json";
    /**
     * Asset manifest path, loaded on each accessory render; the cached CPU path builds its assets
     * from the leased recipe instead.
     */
    private static final String FILTER_CORE_ASSETS =
            "CCDCamera/Resources/Recipes/filter_core_assets.json";

    /**
     * Upper cap on the recipe cache budget: 128 << 20 = 134,217,728 bytes (128 MiB).
     */
    private static final long MAX_RECIPE_MEMORY_BYTES = 128L << 20;
    /**
     * Heap kept back from the cache (80 MiB), but never more than half the heap, as applied in the
     * static block.
     */
    private static final long HEAP_HEADROOM_BYTES = 80L << 20;

    /**
     * One cache for all instances; its monitor guards the admitting flag, evictions and
     * wait/notify between acquireAdmission and releaseMemory.
     */
    public static final PhotoRecipeCache recipeMemory;
    /**
     * Volatile so a thread reading diagnostics sees the whole report; renderPhotoCore replaces it
     * only after a successful JPEG encode, so a failed render leaves the previous report in place.
     */
    public volatile RenderReport lastResult;
    /**
     * Holds the application context rather than the passed one, so the pipeline does not keep a
     * shorter-lived context reachable.
     */
    public final Context context;
    /**
     * When true, the cached CPU path sets outputPurpose 2 and the film-settings GPU job receives
     * the flag; the accessory CPU path and reference jobs ignore it.
     */
    public final boolean exportMode;

    static {
        // Caps recipe cache growth and leaves enough heap for decode, crop, render and encode.
        long maxHeapBytes = Runtime.getRuntime().maxMemory();
        // A non-positive maximum fails class initialization, so every later use of PhotoPipeline
        // then fails as well.
        if (maxHeapBytes <= 0L) {
            throw new IllegalArgumentException("Maximum heap must be positive");
        }
        // Budget is min(128 MiB, heap minus headroom), at least 1 byte. With a 512 MiB heap:
        // headroom min(80, 256) = 80, 512 - 80 = 432, giving 128 MiB. With a 96 MiB heap: headroom
        // min(80, 48) = 48, giving 48 MiB.
        long budget = Math.max(1L, Math.min(MAX_RECIPE_MEMORY_BYTES,
                maxHeapBytes - Math.min(HEAP_HEADROOM_BYTES, maxHeapBytes / 2L)));
        recipeMemory = new PhotoRecipeCache(budget);
    }

    public PhotoPipeline(CameraApplication application) {
        // CameraApplication is passed where a Context is expected, and export mode is off.
        this(application, false);
    }

    public PhotoPipeline(Context context, boolean exportMode) {
        // A null context fails here with a NullPointerException.
        this.context = context.getApplicationContext();
        this.exportMode = exportMode;
    }

    /**
     * Waits for exclusive admission to the recipe memory and until no recipe memory remains in use.
     */
    public static RecipeLease acquireAdmission() throws IOException {
        // All admission state is read and changed under the cache monitor; wait() releases the
        // monitor so other threads can evict, release and notify.
        PhotoRecipeCache cache = recipeMemory;
        synchronized (cache) {
            boolean admitted = false;
            try {
                // Only one caller may own the admitting flag; later callers sleep here until a
                // notifyAll.
                while (cache.admitting) {
                    cache.wait();
                }
                // On success the flag is left set for the lease holder; this method clears it only
                // on the failure paths below.
                cache.admitting = true;
                admitted = true;
                // Each pass evicts every unpinned entry and then checks whether anything still
                // holds memory; pinned entries, rejected bytes or reservations keep the caller
                // waiting.
                while (true) {
                    cache.evict(cache.memoryBudget.unpinnedKeys());
                    CacheSnapshot snapshot = cache.memoryBudget.snapshot();
                    // Native bytes are the cached recipes plus a standalone (uncacheable) one.
                    if (snapshot.entryCount == 0
                            && snapshot.currentBytes + snapshot.rejectedBytes == 0L
                            && snapshot.reservedBytes == 0L) {
                        // The lease is handed out only once the budget reports zero entries, zero
                        // current plus rejected bytes and zero reservations.
                        RecipeLease admission = new RecipeLease();
                        admission.lease = cache;
                        return admission;
                    }
                    // Woken by any notifyAll on the cache, for example releaseMemory after it
                    // frees bytes; a spurious wakeup just repeats eviction and the check.
                    cache.wait();
                }
            } catch (InterruptedException error) {
                // admitted tells whether this thread set the flag; an interrupt while waiting for
                // another owner has nothing to undo.
                if (admitted) {
                    cache.admitting = false;
                    cache.notifyAll();
                }
                // Catching the interrupt clears the thread's interrupt status, so it is restored
                // before converting to IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for GPU recipe memory", error);
            } catch (RuntimeException | OutOfMemoryError error) {
                // Runtime exceptions and OutOfMemoryError also give the flag back and wake
                // waiters, so a failed admission does not block every later caller; other Errors
                // are not caught.
                if (admitted) {
                    cache.admitting = false;
                    cache.notifyAll();
                }
                throw error;
            }
        }
    }

    public static byte[] encodeJpeg(int quality, Bitmap bitmap) throws IOException {
        // Runs before the try, so a bad quality escapes as an unchecked IllegalArgumentException
        // rather than the wrapped IOException.
        validateJpegQuality(quality);
        try {
            // Presizes the stream at half a byte per pixel, clamped to 64 KiB...16 MiB; the long
            // cast keeps width * height from overflowing int. A 4000 x 3000 bitmap gives 6,000,000
            // bytes, while a 100 x 100 bitmap gets the 64 KiB floor.
            int initialCapacity = (int) Math.min(
                    16L * 1024L * 1024L,
                    Math.max(64L * 1024L, bitmap.getWidth() * (long) bitmap.getHeight() / 2L));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(initialCapacity);
            // compress reports failure with false instead of throwing, so that result is turned
            // into an IOException here.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)) {
                throw new IOException("Unable to encode the rendered JPEG");
            }
            byte[] encoded = buffer.toByteArray();
            if (encoded.length == 0) throw new IOException("Rendered JPEG is empty");
            return encoded;
        } catch (IllegalArgumentException | IllegalStateException | OutOfMemoryError error) {
            throw new IOException("Unable to encode the rendered JPEG", error);
        }
    }

    /** Loads the recipe catalog into a direct buffer. */
    public static ByteBuffer loadRecipeBuffer(Context context) throws IOException {
        // The same 4 MiB figure bounds the patched catalog in withHalation.
        byte[] document = ProtectedResources.loadResource(
                4 * 1024 * 1024, context, CAMERA_RECIPES);
        // The catalog goes into a direct buffer in native byte order, the same form withHalation
        // returns and the FilterCore and session calls receive.
        ByteBuffer buffer = ByteBuffer.allocateDirect(document.length)
                .order(ByteOrder.nativeOrder());
        buffer.put(document);
        // put() leaves the position at the end, so it is reset to 0 for readers.
        buffer.position(0);
        return buffer;
    }

    /**
     * Prepends a halation operation to the selected recipe when the diffusion strength is above
     * zero; otherwise returns the catalog unchanged.
     */
    public static ByteBuffer withHalation(ByteBuffer document, String recipeId,
                                          float highlightDiffusionStrength) throws IOException {
        // A blank recipe ID is rejected even when the strength would leave the catalog unchanged.
        if (document == null || recipeId == null || recipeId.trim().isEmpty()) {
            throw new IOException("Original Camera Science recipe input is incomplete");
        }
        // The duplicate shares content with the caller's buffer but has its own position, so
        // reading from 0 here does not move the caller's position.
        ByteBuffer result = document.duplicate().order(ByteOrder.nativeOrder());
        result.position(0);
        float strength = highlightDiffusionStrength;
        // The negated comparison also sends NaN down this path; strengths at or below 1e-6 return
        // the duplicate, which shares the original bytes.
        if (!(strength > 1e-6f)) return result;
        // Copies everything from position 0 to the limit, so the whole catalog is parsed even if
        // the caller had advanced the buffer.
        byte[] source = new byte[result.remaining()];
        result.get(source);
        try {
            I1.q_2 parsed = w0.a_2.q(new String(source, StandardCharsets.UTF_8));
            if (!(parsed instanceof I1.t_2)) throw new IOException("Recipe catalog is not an object");
            I1.t_2 root = parsed.asObject();
            // Each level checks presence and type before using the typed getter, so a missing or
            // wrongly typed recipes, recipe or operations member ends in the single "no operations
            // array" IOException below.
            I1.q_2 container = root.members.containsKey("recipes") ? root.get("recipes") : null;
            I1.t_2 recipes = container instanceof I1.t_2
                    ? root.getObject("recipes") : null;
            I1.q_2 currentContainer = recipes != null && recipes.members.containsKey(recipeId)
                    ? recipes.get(recipeId) : null;
            I1.t_2 recipe = currentContainer instanceof I1.t_2
                    ? recipes.getObject(recipeId) : null;
            I1.q_2 existing = recipe != null && recipe.members.containsKey("operations")
                    ? recipe.get("operations") : null;
            I1.p_2 operations = existing instanceof I1.p_2
                    ? recipe.getArray("operations") : null;
            if (operations == null) throw new IOException("Recipe has no operations array: " + recipeId);
            // The inserted operation scales with strength: at 0.5 its values are [13.0, 0.41,
            // 0.41, 0.41]; at 1.0 they are [20.0, 0.82, 0.82, 0.82].
            I1.t_2 halation = new I1.t_2();
            halation.addProperty("type", "halation");
            I1.p_2 values = new I1.p_2();
            values.addNumber(6d + 14d * strength);
            values.addNumber(0.82d * strength);
            values.addNumber(0.82d * strength);
            values.addNumber(0.82d * strength);
            halation.add(values, "values");
            halation.addNumberProperty("scale_reference", 2048d);
            halation.addProperty("fidelity", "original_mm_hdf_v1");
            // Builds a new array with halation first, then copies of the existing operations in
            // their original order, and puts it in place of the recipe's operations member.
            I1.p_2 patched = new I1.p_2();
            patched.add(halation);
            for (Object operation : operations.elements) patched.add(((I1.q_2) operation).copy());
            recipe.add(patched, "operations");
            // Only the parsed tree is changed; the caller's buffer keeps the unpatched catalog.
            byte[] encoded = root.toString().getBytes(StandardCharsets.UTF_8);
            // The re-serialized catalog must be non-empty and within the same 4 MiB bound used
            // when loading.
            if (encoded.length == 0 || encoded.length > 4 * 1024 * 1024) {
                throw new IOException("Original Camera Science recipe exceeds its limit");
            }
            ByteBuffer output = ByteBuffer.allocateDirect(encoded.length).order(ByteOrder.nativeOrder());
            output.put(encoded);
            output.position(0);
            return output;
        } catch (IOException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new IOException("Unable to apply Original Camera Science recipe", error);
        }
    }

    public static float validateDiffusion(double value) throws IOException {
        // Rejects NaN, infinities and anything outside the inclusive range 0...1; the returned
        // float is what the render paths use.
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
            throw new IOException("Highlight diffusion strength must be within 0...1");
        }
        return (float) value;
    }

    public static void validateBorderAndBackground(int borderEnabled, int backgroundType)
            throws IOException {
        // Border is a 0/1 flag and background type must be 0, 1 or 2; both are checked before any
        // render work.
        if (borderEnabled != 0 && borderEnabled != 1) {
            throw new IOException("Border enabled must be 0 or 1");
        }
        if (backgroundType < 0 || backgroundType > 2) {
            throw new IOException("Instant-frame background type must be within 0...2");
        }
    }

    public static void validateJpegQuality(int quality) {
        // Unlike the other validators this throws an unchecked exception, so callers that catch
        // only IOException will not see it wrapped.
        if (quality < 1 || quality > 100) {
            throw new IllegalArgumentException("JPEG quality must be within 1...100");
        }
    }

    public static void validateCaptureStyle(int originalCaptureStyle) throws IOException {
        // Accepts capture styles 0, 1 and 2 only.
        if (originalCaptureStyle < 0 || originalCaptureStyle > 2) {
            throw new IOException("Unsupported Original Camera Science capture style " + originalCaptureStyle);
        }
    }

    public static void validateTimestampFormat(int timestampFormat) throws IOException {
        // Accepts timestamp formats 0 through 9; the CPU paths call this after the recipe handle
        // exists, and try-with-resources still closes the handle on failure.
        if (timestampFormat < 0 || timestampFormat > 9) {
            throw new IOException("Unsupported FilterCore timestamp format " + timestampFormat);
        }
    }

    /** Evicts the current eviction candidates and returns the number of bytes freed. */
    public static long releaseMemory() {
        PhotoRecipeCache cache = recipeMemory;
        long freedBytes;
        synchronized (cache) {
            // The freed amount is the drop in currentBytes across one eviction of unpinned keys;
            // pinned entries stay cached.
            long before = cache.memoryBudget.snapshot().currentBytes;
            cache.evict(cache.memoryBudget.unpinnedKeys());
            freedBytes = before - cache.memoryBudget.snapshot().currentBytes;
            // Waiters in acquireAdmission are woken only when something was actually freed.
            if (freedBytes > 0L) {
                cache.notifyAll();
            }
        }
        return freedBytes;
    }

    public final VideoFilterSession prepareRender(
            String recipeId,
            int width,
            int height,
            long imageCreationNanos,
            double timestampUnixSeconds,
            int timestampFormat,
            int originalCaptureStyle,
            double highlightDiffusionStrength,
            LensAccessory accessory,
            FilmFilterSettings filmSettings
    ) throws IOException {
        // Arguments are checked before the catalog is read, so invalid requests cause no I/O.
        validateCaptureStyle(originalCaptureStyle);
        float strength = validateDiffusion(highlightDiffusionStrength);
        // A null accessory becomes LensAccessory.none() and null film settings become the recipe's
        // preset; the session receives the halation-patched catalog.
        return new VideoFilterSession(context, withHalation(loadRecipeBuffer(context), recipeId, strength),
                recipeId, width, height, imageCreationNanos, timestampUnixSeconds, timestampFormat,
                originalCaptureStyle, strength,
                accessory == null ? LensAccessory.none() : accessory,
                filmSettings == null ? FilterPresets.findPreset(recipeId) : filmSettings);
    }

    /** Warms the GPU path for a recipe; returns false when the prewarm was deferred. */
    public final boolean prewarmRecipe(String recipeId, int originalCaptureStyle,
                                       double highlightDiffusionStrength) throws IOException {
        validateCaptureStyle(originalCaptureStyle);
        float strength = validateDiffusion(highlightDiffusionStrength);
        // Whether a preset exists chooses the task: none gives an EglThumbnailTask, a preset gives
        // a CameraRecipeTask built from it.
        FilmFilterSettings runtime = FilterPresets.findPreset(recipeId);
        String warmFailure = runtime == null
                ? GpuPhotoRenderer.runPrewarm(recipeId, new EglThumbnailTask(strength, context, recipeId)::run)
                : GpuPhotoRenderer.runPrewarm(recipeId, new CameraRecipeTask(
                        recipeId, runtime, context, strength, 0L));
        // A deferred prewarm returns false and skips the CPU cache warm-up.
        if ("prewarm_deferred_foreground".equals(warmFailure)) {
            Log.d(TAG, "GPU photo prewarm deferred recipe=" + recipeId);
            return false;
        }
        if (warmFailure != null) {
            Log.d(TAG, "GPU photo prewarm fallback recipe=" + recipeId + " reason=" + warmFailure);
        }
        // A null failure means the GPU path warmed, so the CPU cache is left alone.
        if (warmFailure == null || "prewarm_deferred_foreground".equals(warmFailure)) {
            return true;
        }
        // The GPU prewarm failed, so warm the CPU recipe cache instead.
        validateCaptureStyle(originalCaptureStyle);
        float diffusion = validateDiffusion(strength);
        // The lease is closed immediately; only the acquisition's effect on recipeMemory is needed
        // here.
        recipeMemory.acquire(context, recipeId, originalCaptureStyle, diffusion).close();
        return true;
    }

    /** Warms the GPU path for a sample; returns false when the prewarm was deferred. */
    public final boolean prewarmSample(String kind) {
        FilmFilterSettings runtime = FilterPresets.findPreset(kind);
        // Samples without a preset have nothing to warm and count as done.
        if (runtime == null) return true;
        // Samples warm with strength 0 and a final argument of 42, unlike the 0 used by
        // prewarmRecipe.
        String warmFailure = GpuPhotoRenderer.runPrewarm(kind, new CameraRecipeTask(
                kind, runtime, context, 0f, 42L));
        if ("prewarm_deferred_foreground".equals(warmFailure)) {
            Log.d(TAG, "GPU sample prewarm deferred recipe=" + kind);
            return false;
        }
        // A GPU failure other than deferral is only logged; samples have no CPU warm-up.
        if (warmFailure != null) {
            Log.d(TAG, "GPU sample prewarm fallback recipe=" + kind + " reason=" + warmFailure);
        }
        return true;
    }

    /** Renders through FilterCore on the CPU, with or without an active lens accessory. */
    public final Bitmap renderAccessoryCpu(Bitmap source, String recipeId,
                                           long creationNanos, double timestampUnixSeconds,
                                           int timestampFormat, int originalCaptureStyle,
                                           float highlightDiffusionStrength,
                                           LensAccessory accessory,
                                           FilmFilterSettings filmSettings,
                                           int borderEnabled, int backgroundType) throws IOException {
        // Checked before any native work so invalid flags never reach FilterCore.
        validateBorderAndBackground(borderEnabled, backgroundType);
        // An active accessory gets a fresh recipe handle from the decorated catalog on every call
        // (logged as cache=accessory-uncached); inactive accessories use a lease from recipeMemory
        // below.
        if (accessory.isActive()) {
            long prepareStartedNanos = SystemClock.elapsedRealtimeNanos();
            try (MMFilterCore.RecipeHandle recipe = MMFilterCore.createRecipeJSON(
                    AccessoryRecipes.decorateRecipe(context,
                            withHalation(loadRecipeBuffer(context), recipeId,
                                    highlightDiffusionStrength),
                            recipeId, accessory), recipeId);
                 MMFilterCore.RenderState state = new MMFilterCore.RenderState()) {
                MMFilterCore.FrameContextV2 frame = new MMFilterCore.FrameContextV2();
                // Keeps the low 32 bits of the creation time, e.g. 0x1_2345_6789 becomes
                // 0x2345_6789.
                frame.randomSeed = creationNanos & 0xFFFFFFFFL;
                frame.timestampUnixSeconds = timestampUnixSeconds;
                TimeZone timestampZone = TimeZone.getDefault();
                // Seconds become milliseconds so the zone offset, daylight saving included, is
                // taken at the photo's instant; an offset of 3,600,000 ms gives 60 minutes.
                long timestampInstantMillis = (long) (timestampUnixSeconds * 1_000.0);
                frame.timestampTimeZoneOffsetMinutes = timestampZone
                    .getOffset(timestampInstantMillis) / 60_000;
                frame.timestampEnabled = 0;
                validateTimestampFormat(timestampFormat);
                frame.timestampFormat = timestampFormat;
                frame.recipeVersion = 1L;
                frame.originalCaptureStyle = originalCaptureStyle;
                frame.highlightDiffusionStrength = highlightDiffusionStrength;
                // Explicit film settings are applied as they are; otherwise the recipe's preset is
                // applied and the border and background arguments are written, with instant
                // presets also using the background type as the mask type.
                if (filmSettings != null) {
                    FilterPresets.applyPreset(recipeId, filmSettings, frame);
                } else {
                    FilmFilterSettings nativeFrame = FilterPresets.findPreset(recipeId);
                    FilterPresets.applyPreset(recipeId, nativeFrame, frame);
                    frame.borderEnabled = borderEnabled;
                    frame.backgroundType = backgroundType;
                    if (FilterPresets.isInstantPreset(recipeId)) frame.maskType = backgroundType;
                }
                // Applied after the preset, so any field written by both ends up with the
                // accessory's value.
                accessory.applyTo(frame);
                // FilterCore decides the output size from the recipe, source size and frame, so it
                // can differ from the input.
                int[] outputSize = MMFilterCore.outputSize(
                        recipe, source.getWidth(), source.getHeight(), frame);
                // A null result, wrong length or non-positive dimension is treated as a failure
                // instead of allocating an invalid bitmap.
                if (outputSize == null || outputSize.length != 2
                        || outputSize[0] <= 0 || outputSize[1] <= 0) {
                    throw new IOException("FilterCore returned an invalid accessory output size");
                }
                Bitmap output = Bitmap.createBitmap(outputSize[0], outputSize[1],
                        Bitmap.Config.ARGB_8888);
                // From here the output bitmap is recycled on any failure, so only a returned
                // bitmap survives.
                try {
                    MMFilterCoreTimestampProvider timestampProvider = new MMFilterCoreTimestampProvider(
                            new MMFilterCoreTimestampProvider.Request(
                                    outputSize[0], outputSize[1], frame.timestampUnixSeconds,
                                    frame.timestampTimeZoneOffsetMinutes, 1, false));
                    MMFilterCoreAssetManifest assetManifest = MMFilterCoreAssetManifest.load(
                            ProtectedResources.getStore(context), FILTER_CORE_ASSETS);
                    List assets = AccessoryRecipes.loadAccessoryAssets(
                            context, recipe, assetManifest, timestampProvider);
                    // Marks the end of handle, frame and asset setup; the two logged spans split
                    // around this point.
                    long recipeReadyNanos = SystemClock.elapsedRealtimeNanos();
                    // The timestamp flag is cleared only for the native call and restored afterwards.
                    int timestampEnabled = frame.timestampEnabled;
                    frame.timestampEnabled = 0;
                    int status;
                    try {
                        status = MMFilterCore.processRecipeBitmaps(
                                recipe, state, source, output, assets, frame);
                    } finally {
                        frame.timestampEnabled = timestampEnabled;
                    }
                    // Any nonzero status is a failure, reported with FilterCore's message for that
                    // code.
                    if (status != 0) {
                        throw new IOException("FilterCore accessory: "
                                + MMFilterCore.statusMessage(status));
                    }
            long renderFinishedNanos = SystemClock.elapsedRealtimeNanos();
            Log.i(TAG, String.format(Locale.US,
                    "stages backend=cpu-direct-bitmap recipe=%s cache=accessory-uncached accessory=%s:%d input=%dx%d output=%dx%d setup_assets_ms=%.1f core_ms=%.1f",
                    recipeId, accessory.kind, accessory.variantId(), source.getWidth(), source.getHeight(),
                    outputSize[0], outputSize[1],
                    (recipeReadyNanos - prepareStartedNanos) / 1_000_000.0,
                    (renderFinishedNanos - recipeReadyNanos) / 1_000_000.0));
                    // The watermark is drawn into the output after the native render, using the
                    // same frame values.
                    WatermarkRenderer.applyWatermark(context, output, recipeId, frame);
                    return output;
                } catch (Throwable error) {
                    output.recycle();
                    throw error;
                }
            } catch (IllegalArgumentException | IllegalStateException | OutOfMemoryError e) {
                throw new IOException("Unable to render the selected accessory recipe", e);
            }
        }
        long prepareStartedNanos = SystemClock.elapsedRealtimeNanos();
        // The lease stays open for the whole render and is closed by try-with-resources;
        // lease.shared drives the hit/miss label in the log.
        try (ScopedRelease lease = recipeMemory.acquire(
                context, recipeId, originalCaptureStyle, highlightDiffusionStrength)) {
            PhotoRecipe recipe = lease.key;
            try (MMFilterCore.RenderState state = new MMFilterCore.RenderState()) {
                // The handle belongs to the cached recipe and is not closed here, unlike the
                // accessory path's handle.
                MMFilterCore.RecipeHandle handle = recipe.handle;
                MMFilterCore.FrameContextV2 frame = new MMFilterCore.FrameContextV2();
                // Output purpose 2 marks an export render.
                if (exportMode) {
                    frame.outputPurpose = 2;
                }
                frame.randomSeed = creationNanos & 0xFFFFFFFFL;
                frame.timestampUnixSeconds = timestampUnixSeconds;
                TimeZone timestampZone = TimeZone.getDefault();
                long timestampInstantMillis = (long) (timestampUnixSeconds * 1_000.0);
                frame.timestampTimeZoneOffsetMinutes = timestampZone
                    .getOffset(timestampInstantMillis) / 60_000;
                frame.timestampEnabled = 0;
                validateTimestampFormat(timestampFormat);
                frame.timestampFormat = timestampFormat;
                frame.recipeVersion = 1L;
                frame.originalCaptureStyle = originalCaptureStyle;
                frame.highlightDiffusionStrength = highlightDiffusionStrength;
                if (filmSettings != null) {
                    FilterPresets.applyPreset(recipeId, filmSettings, frame);
                } else {
                    FilmFilterSettings nativeFrame = FilterPresets.findPreset(recipeId);
                    FilterPresets.applyPreset(recipeId, nativeFrame, frame);
                    frame.borderEnabled = borderEnabled;
                    frame.backgroundType = backgroundType;
                    if (FilterPresets.isInstantPreset(recipeId)) frame.maskType = backgroundType;
                }
                // Still called here for an inactive accessory, so its frame writes apply on this
                // path too.
                accessory.applyTo(frame);
                int[] outputSize = MMFilterCore.outputSize(
                        handle, source.getWidth(), source.getHeight(), frame);
                if (outputSize == null || outputSize.length != 2
                        || outputSize[0] <= 0 || outputSize[1] <= 0) {
                    throw new IOException("FilterCore returned an invalid output size");
                }
                Bitmap output = Bitmap.createBitmap(outputSize[0], outputSize[1], Bitmap.Config.ARGB_8888);
                // Assets come from the cached recipe, sized for the output; recipe.timestamp is
                // later logged in MiB as static_asset_mb.
                List assets = recipe.buildAssets(context,
                        new MMFilterCoreTimestampProvider(new MMFilterCoreTimestampProvider.Request(
                                outputSize[0], outputSize[1], frame.timestampUnixSeconds,
                                frame.timestampTimeZoneOffsetMinutes, 1, false)),
                        frame);
                long preparationFinishedNanos = SystemClock.elapsedRealtimeNanos();
                try {
                    // The timestamp flag is cleared only for the native call and restored afterwards.
                    int timestampEnabled = frame.timestampEnabled;
                    frame.timestampEnabled = 0;
                    int status;
                    try {
                        status = MMFilterCore.processRecipeBitmaps(
                                handle, state, source, output, assets, frame);
                    } finally {
                        frame.timestampEnabled = timestampEnabled;
                    }
                    // Nonzero status fails the render; the catch below recycles the output.
                    if (status != 0) {
                        throw new IOException("FilterCore: " + MMFilterCore.statusMessage(status));
                    }
                    long renderFinishedNanos = SystemClock.elapsedRealtimeNanos();
                    Log.i(TAG, String.format(Locale.US,
                            "stages backend=cpu-direct-bitmap recipe=%s cache=%s static_asset_mb=%.1f input=%dx%d output=%dx%d setup_assets_ms=%.1f core_ms=%.1f",
                            recipeId, lease.shared ? "hit" : "miss", recipe.timestamp / 1_048_576.0,
                            source.getWidth(), source.getHeight(), outputSize[0], outputSize[1],
                            (preparationFinishedNanos - prepareStartedNanos) / 1_000_000.0,
                            (renderFinishedNanos - preparationFinishedNanos) / 1_000_000.0));
                    WatermarkRenderer.applyWatermark(context, output, recipeId, frame);
                    return output;
                } catch (Throwable error) {
                    output.recycle();
                    throw error;
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | OutOfMemoryError e) {
            throw new IOException("Unable to render the selected MM Cam recipe", e);
        }
    }

    /** Renders from a reference session bitmap and closes the session afterwards. */
    public final byte[] renderReferencePhoto(
            ReferenceCropSession referenceSession,
            String recipeId,
            long imageCreationNanos,
            double timestampUnixSeconds,
            int timestampFormat,
            int originalCaptureStyle,
            double highlightDiffusionStrength,
            LensAccessory accessory,
            FilmFilterSettings filmSettings,
            int outputJpegQuality
    ) throws IOException {
        try {
            // The JPEG is null because the session supplies the bitmap; GPU-only is set, so there
            // is no CPU fallback. filmSettings must be non-null since its border and background
            // are read here.
            return renderPhotoCore(null, recipeId, null, imageCreationNanos, timestampUnixSeconds,
                    timestampFormat, originalCaptureStyle, highlightDiffusionStrength, accessory,
                    filmSettings, filmSettings.borderEnabled ? 1 : 0, filmSettings.backgroundType,
                    4096, true, 1f, outputJpegQuality, referenceSession, false);
        } finally {
            // The session is closed even on failure; renderPhotoCore only borrows its bitmap and
            // never recycles it.
            referenceSession.close();
        }
    }

    /** Renders only through the requested recipe contract; diagnostics label the GPU backend. */
    public final byte[] renderPhoto(
        byte[] jpeg,
        String recipeId,
        String aspectRatio,
        long imageCreationNanos,
        double timestampUnixSeconds,
        int timestampFormat,
        int originalCaptureStyle,
        double highlightDiffusionStrength,
        LensAccessory accessory,
        FilmFilterSettings filmSettings
    ) throws IOException {
        // A crop factor of 1 keeps the full frame before the aspect-ratio crop.
        return renderPhotoWithCrop(jpeg, recipeId, aspectRatio, imageCreationNanos,
            timestampUnixSeconds, timestampFormat, originalCaptureStyle, highlightDiffusionStrength,
            accessory, filmSettings, 1f);
    }

    /** Applies a centered output crop before the selected aspect-ratio crop. */
    public final byte[] renderPhotoWithCrop(
            byte[] jpeg,
            String recipeId,
            String aspectRatio,
            long imageCreationNanos,
            double timestampUnixSeconds,
            int timestampFormat,
            int originalCaptureStyle,
            double highlightDiffusionStrength,
            LensAccessory accessory,
            FilmFilterSettings filmSettings,
            float outputCropFactor
    ) throws IOException {
        // Without explicit settings the preset is used; if that is also null, border and
        // background default to 0 and the GPU job becomes an ImageProcessTask.
        FilmFilterSettings effectiveFilm = filmSettings != null
            ? filmSettings
            : FilterPresets.findPreset(recipeId);
        return renderPhotoCore(
                jpeg, recipeId, aspectRatio, imageCreationNanos, timestampUnixSeconds,
                timestampFormat, originalCaptureStyle, highlightDiffusionStrength, accessory,
                effectiveFilm,
                effectiveFilm != null && effectiveFilm.borderEnabled ? 1 : 0,
                effectiveFilm != null ? effectiveFilm.backgroundType : 0,
                4096,
                false, outputCropFactor, 95, null, false);
    }

    public final byte[] renderPhotoCore(
            byte[] jpeg,
            String recipeId,
            String aspectRatio,
            long imageCreationNanos,
            double timestampUnixSeconds,
            int timestampFormat,
            int originalCaptureStyle,
            double highlightDiffusionStrength,
            LensAccessory accessory,
            FilmFilterSettings filmSettings,
            int borderEnabled,
            int backgroundType,
            int processingSizeLimit,
            boolean gpuOnly,
            float outputCropFactor,
            int outputJpegQuality,
            ReferenceCropSession referenceSession,
            boolean referenceRasterFallback
    ) throws IOException {
        // Recipe IDs starting with "mm_" take the reference flow, which never falls back to the
        // CPU.
        boolean referenceFlow = recipeId.startsWith("mm_");
        // Valid shapes are: reference with a session; reference raster fallback with no session;
        // non-reference with neither. For example "mm_a" with no session and no fallback fails
        // with the first message, and "abc" with fallback set fails with the second.
        if (referenceFlow && referenceSession == null && !referenceRasterFallback
                || !referenceFlow && referenceSession != null
                || referenceRasterFallback && (!referenceFlow || referenceSession != null)) {
            throw new IOException(referenceFlow && !referenceRasterFallback
                    ? "Reference final-photo render requires a verified external-stage session"
                    : "Reference raster fallback input contract is invalid");
        }
        // All parameters are validated before decoding, so a bad request allocates no bitmaps.
        validateCaptureStyle(originalCaptureStyle);
        validateBorderAndBackground(borderEnabled, backgroundType);
        float halationStrength = validateDiffusion(highlightDiffusionStrength);
        validateJpegQuality(outputJpegQuality);
        long decodeStartedNanos = SystemClock.elapsedRealtimeNanos();
        long decodeFinishedNanos;
        long preparationStartedNanos;
        Bitmap source;
        boolean ownSource;
        // Decoding runs only without a session, so jpeg must be non-null here.
        if (referenceSession == null) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decodes into a mutable ARGB_8888 bitmap, the format the render paths and createBitmap
        // calls work on.
        opts.inMutable = true;
        Bitmap decodedSource = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        if (decodedSource == null) throw new IOException("Unable to decode captured JPEG");
        // Defaults to normal orientation, and an unreadable EXIF block keeps that default instead
        // of failing the render.
        int rotation = 1;
        try {
            rotation = new ExifInterface(new ByteArrayInputStream(jpeg)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {}
        Matrix matrix = new Matrix();
        // ROTATE_270 is done as -90 degrees; TRANSPOSE and TRANSVERSE rotate and then mirror
        // horizontally.
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90f); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180f); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90f); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1f, -1f); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90f); matrix.postScale(-1f, 1f); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90f); matrix.postScale(-1f, 1f); break;
        }
        // Only the EXIF orientations 2...8 need a transformed copy.
        Bitmap oriented = rotation < ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || rotation > ExifInterface.ORIENTATION_ROTATE_270
                ? decodedSource
                : Bitmap.createBitmap(decodedSource, 0, 0, decodedSource.getWidth(), decodedSource.getHeight(), matrix, true);
        // The identity check prevents recycling the bitmap still in use when no copy was made.
        if (oriented != decodedSource) decodedSource.recycle();
        decodeFinishedNanos = SystemClock.elapsedRealtimeNanos();
        if (oriented == null) throw new IOException("Captured bitmap is unavailable");
        int width = oriented.getWidth(), height = oriented.getHeight();
        if (width <= 0 || height <= 0) throw new IOException("Source dimensions are invalid");
        Bitmap cropped;
        // The factor must be finite and at least 1, so NaN, infinity and enlarging factors are
        // rejected.
        if (!Float.isFinite(outputCropFactor) || outputCropFactor < 1f) {
            throw new IOException("Camera output crop factor is invalid");
        }
        // Example: 4000 x 3000 with factor 1.5 gives 2666 x 2000, offset left (4000 - 2666) / 2 =
        // 667 and top 500; the max and min keep each side within 1...source size.
        int cropWidth = Math.max(1, (int) Math.floor(width / (double) outputCropFactor));
        int cropHeight = Math.max(1, (int) Math.floor(height / (double) outputCropFactor));
        cropWidth = Math.min(cropWidth, width);
        cropHeight = Math.min(cropHeight, height);
        int cropLeft = (width - cropWidth) / 2;
        int cropTop = (height - cropHeight) / 2;
        // A factor of 1 covers the whole bitmap, so no copy is made.
        if (cropLeft == 0 && cropTop == 0
                && cropWidth == oriented.getWidth() && cropHeight == oriented.getHeight()) {
            cropped = oriented;
        } else {
            try {
                cropped = Bitmap.createBitmap(oriented, cropLeft, cropTop, cropWidth, cropHeight);
            } catch (IllegalArgumentException | OutOfMemoryError error) {
                throw new IOException("Unable to apply the frozen camera output crop", error);
            }
        }
        // The pre-crop bitmap is recycled only when a separate cropped copy exists.
        if (cropped != oriented) oriented.recycle();
        // The aspect ratio is applied to the already center-cropped frame.
        if (aspectRatio != null) {
            if (cropped == null) throw new IOException("Captured bitmap is unavailable");
            RawRect crop = CameraMediaUtils.computeCropRect(
                    cropped.getWidth(), cropped.getHeight(), aspectRatio, false);
            int x = crop.left;
            int y = crop.top;
            int aspectWidth = crop.right - crop.left;
            int aspectHeight = crop.bottom - crop.top;
            // A rectangle covering the whole bitmap needs no copy.
            if (x != 0 || y != 0 || aspectWidth != cropped.getWidth() || aspectHeight != cropped.getHeight()) {
                try {
                    Bitmap aspectCropped = Bitmap.createBitmap(
                            cropped, x, y, aspectWidth, aspectHeight);
                    if (aspectCropped != cropped) {
                        cropped.recycle();
                        cropped = aspectCropped;
                    }
                } catch (IllegalArgumentException | OutOfMemoryError error) {
                    throw new IOException("Unable to apply the selected camera aspect ratio", error);
                }
            }
        }
        // The limit must lie within 1...4096; anything else throws an unchecked
        // IllegalArgumentException. Normal renders use 4096 and previews 1080.
        if (processingSizeLimit >= 1
                && processingSizeLimit <= 4096) {
            int longEdge = Math.max(cropped.getWidth(), cropped.getHeight());
            if (longEdge > processingSizeLimit) {
                // Example: a 6000-pixel long edge with limit 4096 gives scale 0.6827, and both
                // sides are scaled by it to keep the aspect ratio.
                float scale = processingSizeLimit / (float) longEdge;
                Bitmap scaled = Bitmap.createScaledBitmap(
                        cropped,
                        CoordinateMapper.scaledSize(cropped.getWidth(), scale, 1),
                        CoordinateMapper.scaledSize(cropped.getHeight(), scale, 1),
                        true);
                if (scaled != cropped) cropped.recycle();
                cropped = scaled;
            }
        } else {
            throw new IllegalArgumentException("Invalid processing size limit");
        }
        source = cropped;
        preparationStartedNanos = SystemClock.elapsedRealtimeNanos();
        // The decoded bitmap belongs to this call, so the finally block recycles it.
        ownSource = true;
        } else {
            source = referenceSession.getBitmap();
            preparationStartedNanos = SystemClock.elapsedRealtimeNanos();
            // Equal decode start and end record a decode time of 0 for a borrowed session bitmap.
            decodeFinishedNanos = decodeStartedNanos;
            ownSource = false;
        }
        // Tracks the bitmap for the finally block; only the encoded bytes leave this method.
        Bitmap resultBitmap = null;
        try {
        String renderBackend;
        Bitmap pixelReadyBitmap;
        String fallbackReason;
        int evidenceJpegQuality = outputJpegQuality;

        RenderOutcome outcome;
        // Job choice: a session gives a reference ShaderRenderJob, raster fallback a
        // ShaderRenderJob with its flag set, no film settings an ImageProcessTask, otherwise a
        // ShaderRenderJob with the accessory's flash strength and exportMode.
        if (referenceSession != null) {
            outcome = GpuPhotoRenderer.runForeground(recipeId, new ShaderRenderJob(
                    recipeId, referenceSession, false, filmSettings, context, source,
                    halationStrength, imageCreationNanos, accessory.kindId(), accessory.variantId(),
                    1f, false));
        } else if (referenceRasterFallback) {
            outcome = GpuPhotoRenderer.runForeground(recipeId, new ShaderRenderJob(
                    recipeId, null, true, filmSettings, context, source, halationStrength,
                    imageCreationNanos, accessory.kindId(), accessory.variantId(),
                    1f, false));
        } else if (filmSettings == null) {
            outcome = GpuPhotoRenderer.runForeground(recipeId, new ImageProcessTask(
                    context, source, recipeId, halationStrength, imageCreationNanos,
                    borderEnabled, backgroundType, accessory.kindId(),
                    accessory.variantId(), accessory.flashStrength()));
        } else {
            outcome = GpuPhotoRenderer.runForeground(recipeId, new ShaderRenderJob(
                    recipeId, null, false, filmSettings, context, source,
                    halationStrength, imageCreationNanos, accessory.kindId(), accessory.variantId(),
                    accessory.flashStrength(), exportMode));
        }
        fallbackReason = outcome.fallbackReason;
        // The GPU result is accepted only with a bitmap and no fallback reason.
        if (outcome.bitmap != null && fallbackReason == null) {
            pixelReadyBitmap = resultBitmap = outcome.bitmap;
            // A result identical to the borrowed bitmap would be recycled by the finally block
            // while the session still owns it, so that case fails.
            if (referenceSession != null && pixelReadyBitmap == source) {
                throw new IOException("Reference GPU output aliases its borrowed stage-0 Bitmap");
            }
            renderBackend = "gpu-offscreen";
        } else {
            // GPU-only and reference requests throw with the outcome's stage and detail; any other
            // request is re-rendered on the CPU from the same prepared source.
            if (gpuOnly || referenceFlow) {
                throw new GpuRenderException(recipeId, outcome.fallbackReason, outcome.failureStage,
                        outcome.failureDetail);
            }
            pixelReadyBitmap = resultBitmap = renderAccessoryCpu(source, recipeId, imageCreationNanos,
                    timestampUnixSeconds, timestampFormat, originalCaptureStyle, halationStrength, accessory,
                    filmSettings, borderEnabled, backgroundType);
            renderBackend = "cpu-direct-bitmap";
        }
        long renderFinishedNanos = SystemClock.elapsedRealtimeNanos();
        // Encoding comes before the report, so any failure up to here leaves lastResult as it was.
        byte[] rendered = encodeJpeg(outputJpegQuality, resultBitmap);
        long encodeFinishedNanos = SystemClock.elapsedRealtimeNanos();
        long decodeDurationNanos = decodeFinishedNanos - decodeStartedNanos;
        // prepare_ms is the crop span from decode end to preparation start; render_ms covers the
        // GPU job plus any CPU fallback.
        long cropDurationNanos = preparationStartedNanos - decodeFinishedNanos;
        long renderDurationNanos = renderFinishedNanos - preparationStartedNanos;
        long encodeDurationNanos = encodeFinishedNanos - renderFinishedNanos;
        long totalDurationNanos = encodeFinishedNanos - decodeStartedNanos;
        // The GPU fields come from the outcome even when the CPU rendered, so they describe the
        // GPU attempt.
        long gpuUploadNanos = outcome.uploadNanos;
        long gpuInputNanos = outcome.statisticsNanos;
        long gpuShaderNanos = outcome.shaderNanos;
        long gpuReadbackNanos = outcome.readbackNanos;
        long gpuReadbackIssueNanos = outcome.readbackIssueNanos;
        long gpuReadbackTransferNanos = outcome.readbackTransferNanos;
        long gpuPboMapWaitNanos = outcome.pboMapWaitNanos;
        String gpuReadbackBackend = outcome.readbackBackend;
        long gpuBitmapCopyNanos = outcome.copyNanos;
        boolean gpuPipelineCacheHit = outcome.cacheHit;
        ReferenceRenderEvidence gpuEvidence = outcome.evidence;
        FilterLayerSet gpuTiming = outcome.filterTiming;
        lastResult = new RenderReport(renderBackend, fallbackReason, recipeId, source.getWidth(),
                source.getHeight(), pixelReadyBitmap.getWidth(), pixelReadyBitmap.getHeight(),
                decodeDurationNanos, cropDurationNanos, renderDurationNanos,
                encodeDurationNanos, totalDurationNanos,
                gpuUploadNanos, gpuInputNanos, gpuShaderNanos, gpuReadbackNanos,
                gpuReadbackIssueNanos, gpuReadbackTransferNanos, gpuPboMapWaitNanos, gpuReadbackBackend,
                gpuBitmapCopyNanos, gpuPipelineCacheHit, evidenceJpegQuality, gpuEvidence, gpuTiming);
        // requested_backend is always logged as gpu-offscreen, with backend showing what actually
        // produced the pixels.
        Log.i(TAG, String.format(Locale.US,
                "photo requested_backend=%s backend=%s fallback_reason=%s recipe=%s input=%dx%d output=%dx%d decode_ms=%.1f prepare_ms=%.1f render_ms=%.1f jpeg_ms=%.1f total_ms=%.1f gpu_upload_ms=%.1f gpu_statistics_ms=%.1f gpu_shader_ms=%.1f gpu_readback_ms=%.1f gpu_readback_issue_ms=%.1f gpu_readback_transfer_ms=%.1f gpu_pbo_map_wait_ms=%.1f gpu_readback_backend=%s gpu_copy_ms=%.1f gpu_cache_hit=%s",
                "gpu-offscreen",
                renderBackend, fallbackReason == null ? "none" : fallbackReason, recipeId, source.getWidth(), source.getHeight(),
                pixelReadyBitmap.getWidth(), pixelReadyBitmap.getHeight(),
                decodeDurationNanos / 1_000_000.0, cropDurationNanos / 1_000_000.0,
                renderDurationNanos / 1_000_000.0, encodeDurationNanos / 1_000_000.0,
                totalDurationNanos / 1_000_000.0, gpuUploadNanos / 1_000_000.0,
                gpuInputNanos / 1_000_000.0, gpuShaderNanos / 1_000_000.0,
                gpuReadbackNanos / 1_000_000.0, gpuReadbackIssueNanos / 1_000_000.0,
                gpuReadbackTransferNanos / 1_000_000.0, gpuPboMapWaitNanos / 1_000_000.0,
                gpuReadbackBackend, gpuBitmapCopyNanos / 1_000_000.0, gpuPipelineCacheHit));
        return rendered;
        } finally {
            // The result is recycled unless it is the borrowed session bitmap; when the source is
            // owned and equals the result, the isRecycled checks stop it from being recycled
            // twice.
            if (resultBitmap != null && (ownSource || resultBitmap != source) && !resultBitmap.isRecycled()) {
                resultBitmap.recycle();
            }
            if (ownSource && !source.isRecycled()) source.recycle();
        }
    }

    /** Renders a reference recipe from raster input once the fallback evidence matches it. */
    public final byte[] renderRasterFallback(
            byte[] jpeg,
            CameraCatalog evidence,
            String recipeId,
            long imageCreationNanos,
            double timestampUnixSeconds,
            int timestampFormat,
            int originalCaptureStyle,
            double highlightDiffusionStrength,
            LensAccessory accessory,
            FilmFilterSettings filmSettings,
            int outputJpegQuality
    ) throws IOException {
        // The evidence must be of kind raster_fallback, and the prefs of its WorkflowHolder
        // subject must equal the recipe ID.
        if (evidence == null || !"raster_fallback".equals(evidence.kind)
                || !recipeId.equals(((WorkflowHolder) evidence.subject).prefs)) {
            throw new IOException("Reference raster fallback evidence does not match the recipe");
        }
        // No session and the raster-fallback flag select the raster contract, which
        // renderPhotoCore accepts only for "mm_" recipes; GPU-only stops a CPU fallback.
        return renderPhotoCore(jpeg, recipeId, null, imageCreationNanos, timestampUnixSeconds,
                timestampFormat, originalCaptureStyle, highlightDiffusionStrength, accessory,
                filmSettings, filmSettings.borderEnabled ? 1 : 0, filmSettings.backgroundType,
                4096, true, 1f, outputJpegQuality, null, true);
    }

    /** Renders a recipe preview with light leaks disabled and fixed capture parameters. */
    public final byte[] renderRecipePreview(String recipeId, String stackSignature,
                                            byte[] jpeg) throws IOException {
        boolean referenceFlow = recipeId.startsWith("mm_");
        FilmFilterSettings runtime = FilterPresets.findPreset(recipeId);
        if (runtime != null) {
            // Copies the control values so the preset's own map is untouched, and forces
            // light_leak_percentage to "0".
            Map<String, String> previewProperties = new LinkedHashMap<>(runtime.controlValues);
            previewProperties.put("light_leak_percentage",
                    Integer.toString(0));
            runtime = new FilmFilterSettings(runtime.optionMode, runtime.maskType,
                    runtime.frameSpacing, runtime.frameType, runtime.backgroundType,
                    runtime.pattern, runtime.perforationType,
                    runtime.logoEnabled, runtime.borderEnabled, runtime.borderlessEnabled,
                    runtime.grainEnabled, runtime.perforationEnabled, runtime.randomAngleEnabled,
                    runtime.halationEnabled, 0, runtime.speed, runtime.speedJitter,
                    runtime.scanLine, runtime.cineMLockOptions, runtime.timestampStyle,
                    runtime.timestampEpochSeconds, previewProperties,
                    runtime.captureRuntime, runtime.referenceDate);
        }
        // Reference previews get a fixed capture exposure built from the constants 100.0, 1/120,
        // 2.2 and 5200.0.
        if (referenceFlow && runtime != null) {
            Double ev = CaptureExposure.computeEv(100.0, 1.0 / 120.0, 2.2);
            runtime = runtime.withCaptureRuntime(new CaptureExposure(ev, 100.0, 1.0 / 120.0, 2.2, 5_200.0, false));
        }
        // stackSignature is passed in the aspect-ratio position; seed 42, a fixed timestamp,
        // format 0, style 0, no diffusion, a 1080 limit and quality 95 make previews repeatable,
        // and reference recipes take the raster-fallback contract.
        return renderPhotoCore(jpeg, recipeId, stackSignature, 42L,
                1_700_000_000.0, 0, 0, 0.0,
                LensAccessory.none(), runtime,
                runtime != null && runtime.borderEnabled ? 1 : 0,
                runtime != null ? runtime.backgroundType : 0,
                1080, false, 1f, 95, null, referenceFlow);
    }
}
