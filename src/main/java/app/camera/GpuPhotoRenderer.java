/*
 * Renders final photos on a private offscreen EGL context and caches compiled GPU pipelines under
 * string keys built from recipe and render options. Static members coordinate GPU work across
 * callers: runForeground takes a blocking gate lease, runPrewarm runs only when the gate is idle,
 * and retireCoordinator closes the singleton and drops the shared scratch buffer. The constructor
 * creates a display, an ES3 or ES2 context and a 1x1 pbuffer, then records the GL size limit.
 * prewarm and renderPhoto each bind the private context, reuse or build a pipeline, trim the cache
 * to two entries, and rebind whatever context the calling thread had before. Most failures come
 * back as reason strings or synthetic outcomes, not exceptions.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.recipe.FilmRecipe;

public final class GpuPhotoRenderer implements AutoCloseable {

    /**
     * Shared admission lock; runPrewarm reads its held, waiters and pinned fields under its
     * monitor, while the other static entry points block in acquire.
     */
    public static final ExclusiveLock gate = new ExclusiveLock();
    /**
     * Count of foreground tasks in progress; runForeground decrements it on both the return path
     * and the throw path.
     */
    public static final AtomicInteger foregroundCount = new AtomicInteger();
    /**
     * Process-wide renderer; retireCoordinator closes it and sets it to null under the class
     * monitor.
     */
    public static GpuPhotoRenderer instance;
    /**
     * Direct buffer reused for CPU readback; it only grows, and retireCoordinator drops the
     * reference so it can be collected.
     */
    public static ByteBuffer scratchBuffer;
    public static boolean released;

    /**
     * Source of recipe specs and immutable recipe pipelines for both prewarm and renderPhoto.
     */
    public final RecipePreviewBuilder assets;

    // Compiled pipelines by operation key, least recently used first.
    public final LinkedHashMap<String, GpuPipeline> entries = new LinkedHashMap<>(2, 0.75f, true);
    // Warmed variant keys per operation key.
    public final HashMap<String, LinkedHashMap<String, Boolean>> cacheKeys = new HashMap<>();

    /**
     * NO_* sentinel values mean the handle was never created or has been released; close checks
     * each one before destroying it and resets all three afterwards.
     */
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Set once by close; prewarm and renderPhoto refuse all work after that.
     */
    public boolean closed;

    /**
     * Passed to operationKey and GpuPipeline; value 1 gives the readback suffix "AUTO" in cache
     * keys.
     */
    public static final int shaderVersion = 1;

    /**
     * Smaller of the max texture size and the max renderbuffer size, and always positive after
     * construction; for example 16384 and 8192 give 8192.
     */
    public final int textureLimit;

    /**
     * Waits for an exclusive gate lease so that no render is in progress, then releases the
     * singleton and the scratch buffer. It reports which of them were resident, together with the
     * result of PhotoPipeline.releaseMemory().
     */
    public static ExposureDelay retireCoordinator() {
        try (GpuLease ignored = gate.acquire()) {
            boolean resident;
            boolean scratchResident;
            // The check and the clear for both fields happen in one class-monitor block, so the
            // reported flags match exactly what was dropped.
            synchronized (GpuPhotoRenderer.class) {
                resident = instance != null;
                if (instance != null) {
                    instance.close();
                }
                instance = null;
                scratchResident = scratchBuffer != null;
                scratchBuffer = null;
            }
            return new ExposureDelay(resident, scratchResident,
                    PhotoPipeline.releaseMemory());
        }
    }

    /**
     * Builds the EGL objects and reads the GL limits on the calling thread, then hands the thread
     * back with its original EGL binding.
     */
    public GpuPhotoRenderer(Context context)
            throws IOException {
        assets = new RecipePreviewBuilder(context);
        // The caller's binding is captured before initDisplay so that the finally block can
        // restore it whether construction succeeds or fails.
        EGLDisplay prevDisplay = EGL14.eglGetCurrentDisplay();
        EGLContext prevContext = EGL14.eglGetCurrentContext();
        EGLSurface prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        try {
            initDisplay();
            makeCurrent();
            int[] value = new int[1];
            // glGetIntegerv needs a current context, so this query must come after makeCurrent.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
            int maxTexture = value[0];
            GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, value, 0);
            // Render targets have to fit both kinds of limit, so the smaller one is used.
            textureLimit = Math.min(maxTexture, value[0]);
            if (textureLimit <= 0) {
                throw new IOException("GPU final-photo texture limit is invalid");
            }
        } catch (IOException | RuntimeException | Error error) {
            close();
            throw error;
        } finally {
            restoreContext(prevDisplay, prevDraw, prevRead, prevContext);
        }
    }

    /**
     * Converts a caught error into a failure record. A GpuRecipeException yields type = its recipe
     * and a reason such as "operation_index=3;operation_type=X;cause=...", where the type part is
     * left out when backendName is null. Any other error yields the stage name and GpuPipeline's
     * message for it.
     */
    public static VideoDecodeFallback toFailure(
            String stage, Throwable error) {
        if (error instanceof GpuRecipeException) {
            GpuRecipeException detail = (GpuRecipeException) error;
            StringBuilder debug = new StringBuilder(96)
                    .append("operation_index=").append(detail.code);
            if (detail.backendName != null) {
                debug.append(";operation_type=").append(detail.backendName);
            }
            debug.append(";cause=").append(detail.detail);
            return new VideoDecodeFallback(detail.recipe, debug.toString(), false);
        }
        return new VideoDecodeFallback(stage,
                GpuPipeline.errorMessage(error), false);
    }

    /**
     * Variant key within one pipeline entry. Only the low 32 bits of the seed are used, shown
     * unsigned, so -1L becomes 4294967295. A null lightLeak is written as "recipe_default";
     * otherwise its percentage is used.
     */
    public static String cacheKey(
            long seed, int perforation, int background, boolean randomAngle, FilmFilterSettings lightLeak) {
        return new StringBuilder()
                .append("seed=").append(Long.toUnsignedString(seed & 0xFFFFFFFFL))
                .append(":perforation=")
                .append(perforation)
                .append(":background=")
                .append(background)
                .append(":random_angle=")
                .append(randomAngle ? 1 : 0)
                .append(":light_leak=")
                .append(lightLeak == null ? "recipe_default"
                        : (Object) Integer.valueOf(lightLeak.lightLeakPercentage))
                .toString();
    }

    /**
     * totalStartNs is a start timestamp, so the total is measured up to now; the other three
     * arguments are already durations. All are converted from nanoseconds to milliseconds with
     * three decimals, and a null reason is written as "none".
     */
    public static void logTelemetry(
            String recipe, String outcome, String reason, boolean pipelineObtained, long totalStartNs, long recipeLoadNs,
            long shaderAssetsNs, long warmDrawNs) {
        Log.i("MMGpuPhotoTelemetry", String.format(Locale.US,
                "prewarm recipe=%s outcome=%s reason=%s cache=%s "
                        + "total_ms=%.3f recipe_load_ms=%.3f shader_assets_ms=%.3f warm_draw_ms=%.3f",
                recipe, outcome, reason == null ? "none" : reason,
                pipelineObtained ? "hit" : "miss",
                (SystemClock.elapsedRealtimeNanos() - totalStartNs) / 1_000_000.0,
                recipeLoadNs / 1_000_000.0,
                shaderAssetsNs / 1_000_000.0, warmDrawNs / 1_000_000.0));
    }

    /**
     * eglGetError is read here, so this must be called directly after the failing EGL call, before
     * any other EGL call replaces the error code.
     */
    public static IOException eglFailure(
            String operation) {
        return new IOException("GPU final-photo EGL " + operation + " failed with 0x"
                + Integer.toHexString(
                EGL14.eglGetError()));
    }

    /**
     * The suffix is added only for recipe "fqs" with the import flag set. That gives the
     * import-RGB variant, which renderPhoto builds with withoutStreetLight(true), its own cache
     * entry.
     */
    public static String withFqImportSuffix(
            String key, String recipe, boolean importFqsRgb) {
        return importFqsRgb && "fqs".equals(recipe)
                ? key + ":fq_import_rgb"
                : key;
    }

    /**
     * Runs task under a blocking gate lease and logs admission wait and completion. lease.ticket
     * is logged as nanoseconds divided into milliseconds. Any Throwable thrown by the task is
     * logged as "threw" and rethrown unchanged.
     */
    public static RenderOutcome runForeground(
            String recipe, Step task) {
        try {
            try (GpuLease lease = gate.acquire()) {
                long totalStart = SystemClock.elapsedRealtimeNanos();
                Log.i("MMGpuPhotoTelemetry", String.format(
                        Locale.US, "foreground operation=%s recipe=%s admission_wait_ms=%.3f",
                        "render", recipe, lease.ticket / 1_000_000.0));
                // Incremented only after the lease is held, so the counter tracks running tasks,
                // not waiting ones.
                foregroundCount.incrementAndGet();
                RenderOutcome outcome;
                try {
                    outcome = task.run();
                } catch (Throwable error) {
                    // The throw path decrements separately because the normal decrement below
                    // would be skipped.
                    foregroundCount.decrementAndGet();
                    Log.i("MMGpuPhotoTelemetry", String.format(Locale.US,
                            "foreground_complete operation=%s recipe=%s outcome=%s backend=%s "
                                    + "fallback=%s failure_stage=%s failure_detail=%s total_ms=%.3f",
                            "render", recipe, "threw", null, null, null, null,
                            (SystemClock.elapsedRealtimeNanos() - totalStart) / 1_000_000.0));
                    throw error;
                }
                foregroundCount.decrementAndGet();
                Log.i("MMGpuPhotoTelemetry", String.format(Locale.US,
                        "foreground_complete operation=%s recipe=%s outcome=%s backend=%s "
                                + "fallback=%s failure_stage=%s failure_detail=%s total_ms=%.3f",
                        "render", recipe, "returned", outcome.backend,
                        outcome.fallback, outcome.failureStage, outcome.failureDetail,
                        (SystemClock.elapsedRealtimeNanos() - totalStart) / 1_000_000.0));
                return outcome;
            }
        } catch (Throwable error) {
            // rethrow never returns; the throw only satisfies the compiler, and checked exceptions
            // pass through without being wrapped.
            throw rethrow(error);
        }
    }

    /**
     * Pipeline cache key: fields that cannot change the compiled pipeline are zeroed so that such
     * requests share one entry. For example, a non-KV80 recipe "ofm_x" with diffusion 0.5, seed
     * -2, border 1, perforation 0, frame 3, no accessory and version 1 gives
     * "ofm_x:hdf=0.5:seed=4294967294:border=1:perforation=0:frame=3:accessory=0:0:ops=-1:readback=AUTO".
     */
    public static String operationKey(
            String recipe, float diffusion, long seed, int border, int perforation, int frame, int accessoryKind,
            int accessoryVariant, int shaderVersion) {
        if (shaderVersion == 0) {
            throw new IllegalArgumentException("GPU readback mode is required");
        }
        boolean fixedLayout = FilmRecipe.isKv80Family(recipe);
        // The seed is kept only when the recipe is an instant preset or starts with "ofm_", and
        // the border is on; in every other case it becomes 0.
        long effectiveSeed = !FilterPresets.isInstantPreset(recipe) && !recipe.startsWith("ofm_")
                || border == 0
                ? 0L : seed;
        // KV80-family recipes use a fixed layout, so border, perforation and frame are all keyed
        // as 0.
        int effectiveBorder = fixedLayout ? 0 : border;
        int effectivePerforation = fixedLayout ? 0 : perforation;
        int effectiveFrame = fixedLayout ? 0 : frame;
        String prefix = recipe + ":hdf=" + diffusion
                + ":seed=" + Long.toUnsignedString(effectiveSeed & 0xFFFFFFFFL)
                + ":border=" + effectiveBorder
                + ":perforation=" + effectivePerforation
                + ":frame=" + effectiveFrame
                + ":accessory=" + accessoryKind + ":" + accessoryVariant
                + ":ops=-1:readback=";
        // Readback modes 1, 2 and 3 map to AUTO, PBO and DIRECT; 0 is rejected above, and any
        // other value throws NullPointerException.
        String readback;
        if (shaderVersion == 1) {
            readback = "AUTO";
        } else if (shaderVersion == 2) {
            readback = "PBO";
        } else if (shaderVersion == 3) {
            readback = "DIRECT";
        } else {
            throw new NullPointerException();
        }
        return prefix + readback;
    }

    /**
     * Returns the shared buffer with position 0 and limit = capacity, reallocating only when the
     * buffer is too small. A 48 MB buffer followed by a 16 MB request keeps the 48 MB buffer and
     * sets its limit to 16 MB. The caller must finish with it before the next request, because
     * every caller gets the same instance.
     */
    public static ByteBuffer scratchBuffer(int capacity) {
        if (scratchBuffer == null || scratchBuffer.capacity() < capacity) {
            scratchBuffer = ByteBuffer.allocateDirect(capacity)
                    .order(ByteOrder.nativeOrder());
        }
        ((Buffer) scratchBuffer).clear();
        ((Buffer) scratchBuffer).limit(capacity);
        return scratchBuffer;
    }

    /**
     * Checks every texture in the recipe against the limit and returns false at the first one that
     * neither fits nor qualifies for the KV88 frame exception. A non-positive limit fails at once.
     */
    public static boolean fitsTextureLimit(
            FilmRecipe pipeline, int textureLimit) {
        if (textureLimit <= 0) {
            return false;
        }
        List<GpuTexture> textures = (List<GpuTexture>) pipeline.textures;
        for (int i = 0; i < textures.size(); i++) {
            GpuTexture descriptor = textures.get(i);
            if (descriptor.width <= textureLimit
                    && descriptor.height <= textureLimit) {
                continue;
            }
            // A KV88 texture may be up to 4096 rows taller than the limit when only
            // frame or perforation operations write it and no operation reads it.
            boolean dynamicFrame = false;
            // Example: with limit 8192, a KV88 texture of 8000x12000 qualifies, because 12000 -
            // 4096 = 7904 fits; the layer scan below still has to approve it.
            if (GpuPipeline.isKv88Texture(descriptor)
                    && textureLimit >= 4096
                    && descriptor.width <= textureLimit
                    && descriptor.height - 4096 <= textureLimit) {
                // Scans all layers. A write by any stage other than frame or perforation rejects
                // the texture, and so does any layer listing it in auxIntParams as an input; both
                // end the scan. If no layer writes the texture, dynamicFrame stays false and the
                // texture is rejected.
                scan:
                for (ItemOwner operation
                        : (List<ItemOwner>) pipeline.layers) {
                    if (operation.textureIndex == i) {
                        if (operation.stage != EffectType.K88_FRAME
                                && operation.stage != EffectType.K88_PERFORATION) {
                            dynamicFrame = false;
                            break;
                        }
                        dynamicFrame = true;
                    }
                    for (int input : operation.auxIntParams) {
                        if (input == i) {
                            dynamicFrame = false;
                            break scan;
                        }
                    }
                }
            }
            if (!dynamicFrame) {
                return false;
            }
        }
        return true;
    }

    /**
     * If the caller had a valid display and context bound, that binding is restored, including its
     * draw and read surfaces. Otherwise whatever is current on this thread is unbound, so the
     * private context is not left current.
     */
    public static void restoreContext(
            EGLDisplay previousDisplay, EGLSurface previousDraw, EGLSurface previousRead, EGLContext previousContext) {
        if (previousDisplay != null && previousDisplay != EGL14.EGL_NO_DISPLAY
                && previousContext != null
                && previousContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglMakeCurrent(previousDisplay, previousDraw, previousRead,
                    previousContext);
            return;
        }
        EGLDisplay currentDisplay = EGL14.eglGetCurrentDisplay();
        if (currentDisplay != null && currentDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(currentDisplay, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
    }

    /**
     * Non-blocking admission: the lease is pinned only when the gate is free, has no waiters and
     * is not already pinned. Otherwise nothing runs, a deferral is logged, and
     * "prewarm_deferred_foreground" is returned.
     */
    public static String runPrewarm(
            String recipe, RecipeTask task) {
        GpuLease lease;
        synchronized (gate) {
            // Checking waiters as well as held makes prewarm give way to foreground requests that
            // are already queued, instead of taking the gate ahead of them.
            if (!gate.held && gate.waiters <= 0 && !gate.pinned) {
                gate.pinned = true;
                lease = new GpuLease(gate, false, 0L);
            } else {
                lease = null;
            }
        }
        if (lease == null) {
            Log.i("MMGpuPhotoTelemetry", "prewarm recipe=" + recipe
                    + " outcome=deferred reason=prewarm_deferred_foreground "
                    + "cache=unknown total_ms=0.000 recipe_load_ms=0.000 "
                    + "shader_assets_ms=0.000 warm_draw_ms=0.000");
            return "prewarm_deferred_foreground";
        }
        // The lease is closed when the task finishes or throws, which releases the pin taken
        // above.
        try (GpuLease ignored = lease) {
            return task.run();
        }
    }

    /**
     * Throws any Throwable without a checks clause: the cast to the type variable is erased and
     * not checked, so checked exceptions escape unwrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Asks for one RGBA 8888 config that supports pbuffers and the given client API bit; returns
     * null if EGL fails or finds none.
     */
    public final EGLConfig chooseConfig(int renderableType) {
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1,
                count, 0) && count[0] == 1) {
            return configs[0];
        }
        return null;
    }

    /**
     * Idempotent and synchronized with prewarm and renderPhoto, so it cannot tear down the context
     * during a render. Pipelines are closed only when the private context can be made current,
     * since their GL objects need it; otherwise the maps are just cleared.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        EGLDisplay previousDisplay = EGL14.eglGetCurrentDisplay();
        EGLContext previousContext = EGL14.eglGetCurrentContext();
        EGLSurface previousDraw = EGL14.eglGetCurrentSurface(
                EGL14.EGL_DRAW);
        EGLSurface previousRead = EGL14.eglGetCurrentSurface(
                EGL14.EGL_READ);
        try {
            if (display != EGL14.EGL_NO_DISPLAY
                    && context != EGL14.EGL_NO_CONTEXT
                    && pbufferSurface != EGL14.EGL_NO_SURFACE
                    && EGL14.eglMakeCurrent(display, pbufferSurface,
                    pbufferSurface, context)) {
                for (GpuPipeline entry : entries.values()) {
                    entry.close();
                }
            }
            entries.clear();
            cacheKeys.clear();
            if (display != EGL14.EGL_NO_DISPLAY) {
                // The context is unbound before it is destroyed, so it is not still current on
                // this thread when the destroy happens.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (pbufferSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, pbufferSurface);
                }
                if (context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            }
        } finally {
            // The handles are reset even if a destroy call throws, so a second close or a later
            // check sees nothing left to release.
            display = EGL14.EGL_NO_DISPLAY;
            context = EGL14.EGL_NO_CONTEXT;
            pbufferSurface = EGL14.EGL_NO_SURFACE;
            restoreContext(previousDisplay, previousDraw, previousRead,
                    previousContext);
        }
    }

    /**
     * Keeps at most two pipelines. The map is access-ordered, so the first entry is the least
     * recently used one; each evicted key also loses its variant record, and its pipeline is
     * closed. Callers run this with the private context current.
     */
    public final void evictOldest() {
        while (entries.size() > 2) {
            Map.Entry<String, GpuPipeline> eldest = entries.entrySet().iterator().next();
            entries.remove(eldest.getKey());
            cacheKeys.remove(eldest.getKey());
            eldest.getValue().close();
        }
    }

    /**
     * Tries an ES3 config and context first. If either is unavailable, it falls back to an ES2
     * config and context, then creates a 1x1 pbuffer, which is enough to make the context current.
     */
    public final void initDisplay() throws IOException {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw eglFailure(
                    "display initialization");
        }
        EGLConfig config = chooseConfig(
                EGLExt.EGL_OPENGL_ES3_BIT_KHR);
        if (config != null) {
            context = EGL14.eglCreateContext(display,
                    config, EGL14.EGL_NO_CONTEXT,
                    new int[]{
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                            EGL14.EGL_NONE
                    }, 0);
            if (context == null
                    || context == EGL14.EGL_NO_CONTEXT) {
                context = EGL14.EGL_NO_CONTEXT;
                // Reading the error clears the ES3 failure, so a later eglFailure reports the ES2
                // error and not this one.
                EGL14.eglGetError();
            }
        }
        if (context == EGL14.EGL_NO_CONTEXT) {
            config = chooseConfig(EGL14.EGL_OPENGL_ES2_BIT);
            if (config == null) {
                throw eglFailure(
                        "configuration");
            }
            context = EGL14.eglCreateContext(display, config,
                    EGL14.EGL_NO_CONTEXT,
                    new int[]{
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE
                    }, 0);
        }
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw eglFailure(
                    "context creation");
        }
        // config is whichever config the surviving context was created from; after the ES2
        // fallback it is the ES2 config.
        pbufferSurface = EGL14.eglCreatePbufferSurface(display,
                config, new int[]{
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                }, 0);
        if (pbufferSurface == null
                || pbufferSurface == EGL14.EGL_NO_SURFACE) {
            throw eglFailure(
                    "pbuffer creation");
        }
    }

    public final void makeCurrent()
            throws IOException {
        if (!EGL14.eglMakeCurrent(display, pbufferSurface,
                pbufferSurface, context)) {
            throw eglFailure("make current");
        }
    }

    /**
     * Builds and optionally warm-draws the no-accessory pipeline for a recipe. It returns null on
     * success or a cache hit, and otherwise a fallback reason string; every path logs one
     * telemetry line.
     */
    public final synchronized String prewarm(
            String recipe, float diffusion, long seed, int border, int perforation,
            int background, int frame, boolean randomAngle, FilmFilterSettings lightLeak,
            boolean warmDraw, long startNanos) {
        try {
            if (closed) {
                logTelemetry(recipe, "fallback", "shader_or_render_failure",
                        false, startNanos, 0L, 0L, 0L);
                return "shader_or_render_failure";
            }
            long recipeLoadNs = 0L;
            long shaderAssetsNs = 0L;
            long warmDrawNs = 0L;
            // Accessory 0/0 and no fq suffix are used, so prewarm only fills the plain key; a
            // renderPhoto call with an accessory or fq import looks up a different key.
            String key = operationKey(recipe, diffusion, seed, border, perforation,
                    frame, 0, 0, shaderVersion);
            GpuPipeline pipeline = entries.get(key);
            boolean cached = pipeline != null;
            // A warm draw is needed only when one was requested and the pipeline is missing or has
            // no metadata yet.
            boolean needsWarm = warmDraw && (pipeline == null || pipeline.metadata == null);
            String variantKey = null;
            if (needsWarm) {
                try {
                    variantKey = cacheKey(seed, perforation, background, randomAngle, lightLeak);
                } catch (RuntimeException | OutOfMemoryError error) {
                    logTelemetry(recipe, "fallback", "shader_or_render_failure", cached, startNanos,
                            0L, 0L, 0L);
                    return "shader_or_render_failure";
                }
            }
            if (cached && !needsWarm) {
                logTelemetry(recipe, "cache_hit", null, true, startNanos, 0L, 0L, 0L);
                return null;
            }
            // Cached but not warmed: if this exact variant was already recorded for the key,
            // nothing is redrawn.
            if (cached) {
                LinkedHashMap<String, Boolean> state = cacheKeys.get(key);
                if (variantKey != null && state != null
                        && state.get(variantKey) != null) {
                    logTelemetry(recipe, "cache_hit", null, true, startNanos, 0L, 0L, 0L);
                    return null;
                }
            }
            EGLDisplay previousDisplay = EGL14.eglGetCurrentDisplay();
            EGLContext previousContext = EGL14.eglGetCurrentContext();
            EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            long immutableStartNs = 0L;
            // Cleared when makeCurrent fails, so a context problem does not discard a cached
            // pipeline that still works.
            boolean evictOnFailure = true;
            // Set only while this call holds a new pipeline that the cache does not own yet.
            boolean closeOnExit = false;
            try {
                try {
                    makeCurrent();
                } catch (IOException | RuntimeException | OutOfMemoryError error) {
                    evictOnFailure = false;
                    throw error;
                }
                if (pipeline == null) {
                    immutableStartNs = SystemClock.elapsedRealtimeNanos();
                    // Accessory kind and variant 0 here match the zeros in the key above; a
                    // non-null primaryOutput is the reason the recipe is unsupported.
                    String unsupported = assets.createPreviewRecipe(0, 0, recipe).primaryOutput();
                    if (unsupported != null) {
                        recipeLoadNs = SystemClock.elapsedRealtimeNanos() - immutableStartNs;
                        logTelemetry(recipe, "fallback", unsupported, false, startNanos,
                                recipeLoadNs, 0L, 0L);
                        return unsupported;
                    }
                    // The admission lease is held only while the recipe is built and the GPU
                    // pipeline is created, and is released before the warm draw.
                    try (RecipeLease gpu = PhotoPipeline.acquireAdmission()) {
                        FilmRecipe immutablePipeline = assets.buildPipeline(
                                recipe, seed, border != 0, frame, 0, 0, null, false)
                                .withHighlightDiffusion(diffusion);
                        String policyFailure = immutablePipeline.buildReport().primaryOutput();
                        recipeLoadNs = SystemClock.elapsedRealtimeNanos() - immutableStartNs;
                        if (policyFailure != null) {
                            logTelemetry(recipe, "fallback", policyFailure, false, startNanos,
                                    recipeLoadNs, 0L, 0L);
                            return policyFailure;
                        }
                        if (!fitsTextureLimit(immutablePipeline, textureLimit)) {
                            logTelemetry(recipe, "fallback", "gpu_texture_limit", false, startNanos,
                                    recipeLoadNs, 0L, 0L);
                            return "gpu_texture_limit";
                        }
                        long pipelineStartNs = SystemClock.elapsedRealtimeNanos();
                        try {
                            // Timing sits in a finally so that shaderAssetsNs is filled in even
                            // when creation throws, and the failure log below reports it.
                            pipeline = new GpuPipeline(immutablePipeline, true, shaderVersion);
                        } finally {
                            shaderAssetsNs = SystemClock.elapsedRealtimeNanos() - pipelineStartNs;
                        }
                    }
                    // Not cached yet, so it is closed here if warming fails.
                    closeOnExit = true;
                }
                if (warmDraw && pipeline.metadata == null) {
                    long warmupStartNs = SystemClock.elapsedRealtimeNanos();
                    try {
                        prewarmOutput(pipeline, seed, border, perforation, background,
                                randomAngle, lightLeak);
                    } finally {
                        warmDrawNs = SystemClock.elapsedRealtimeNanos() - warmupStartNs;
                    }
                    // Recorded only after a warm draw succeeds, so a failed draw leaves no variant
                    // marked as warmed.
                    recordCacheKey(key, seed, perforation, background, randomAngle, lightLeak);
                }
                if (!cached) {
                    entries.put(key, pipeline);
                    closeOnExit = false;
                    // The new entry is the most recently used, so eviction can only close older
                    // pipelines, never this one.
                    evictOldest();
                }
                // The cache owns the pipeline from here on.
                pipeline = null;
                logTelemetry(recipe, "success", null, cached, startNanos, recipeLoadNs,
                        shaderAssetsNs, warmDrawNs);
                return null;
            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                // If the failure happened during recipe load, recipeLoadNs is still 0, so the
                // elapsed load time is worked out here.
                long reportedLoadNs = immutableStartNs != 0L && recipeLoadNs == 0L
                        ? SystemClock.elapsedRealtimeNanos() - immutableStartNs
                        : recipeLoadNs;
                // A pipeline that failed while being warmed is removed, together with its
                // variants, and closed in the finally block. For a new pipeline the removals do
                // nothing.
                if (evictOnFailure && pipeline != null) {
                    entries.remove(key);
                    cacheKeys.remove(key);
                    closeOnExit = true;
                }
                logTelemetry(recipe, "fallback", "shader_or_render_failure", cached, startNanos,
                        reportedLoadNs, shaderAssetsNs, warmDrawNs);
                return "shader_or_render_failure";
            } finally {
                if (closeOnExit && pipeline != null) {
                    pipeline.close();
                }
                restoreContext(previousDisplay, previousDraw, previousRead,
                        previousContext);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Per-key, access-ordered set of warmed variants, capped at four. Recording an existing
     * variant refreshes its position; a fifth distinct variant drops the one recorded or refreshed
     * longest ago.
     */
    public final void recordCacheKey(
            String key, long seed, int perforation, int background, boolean randomAngle, FilmFilterSettings lightLeak) {
        LinkedHashMap<String, Boolean> values = cacheKeys.computeIfAbsent(key, ignored -> new LinkedHashMap<>(2, 0.75f, true));
        values.put(cacheKey(seed, perforation, background, randomAngle, lightLeak),
                Boolean.TRUE);
        while (values.size() > 4) {
            values.remove(
                    values.entrySet().iterator().next().getKey());
        }
    }

    /**
     * Validates the inputs, reuses or builds the pipeline for the full key including accessory,
     * renders, and returns an outcome. Validation and policy failures return synthetic outcomes
     * before any GL work.
     */
    public final synchronized RenderOutcome renderPhoto(
            Bitmap bitmap, String recipe, float diffusion, long seed, int border, int perforation, int background,
            int frame, boolean randomAngle, FilmFilterSettings lightLeak, int accessoryKind, int accessoryVariant,
            float accessoryIntensity, ReferenceCropSession externalStage, boolean skipExternalStage,
            boolean importFqRgb, long startNanos
    ) {
        try {
            if (closed || bitmap == null || bitmap.isRecycled()) {
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic("shader_or_render_failure", "input_validation",
                        "invalid_input", null);
            }
            // Recipes starting with "mm_" need an external stage session unless skipExternalStage
            // is set; every other recipe must not have one.
            boolean relativeRequest = recipe.startsWith("mm_");
            if (externalStage != null
                    && (!relativeRequest || skipExternalStage)) {
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic("shader_or_render_failure", "external_stage_session",
                        "reference_external_stage_session_unexpected", null);
            }
            if (relativeRequest && externalStage == null
                    && !skipExternalStage) {
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic("shader_or_render_failure", "external_stage_session",
                        "reference_external_stage_session_required", null);
            }
            try {
                // The session must wrap this exact Bitmap instance; the check compares references,
                // not contents.
                if (externalStage != null && externalStage.getBitmap() != bitmap) {
                    SystemClock.elapsedRealtimeNanos();
                    return RenderOutcome.synthetic("shader_or_render_failure", "external_stage_session",
                            "reference_raw_bitmap_mismatch", null);
                }
            } catch (IOException | RuntimeException error) {
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic("shader_or_render_failure", "external_stage_session",
                        GpuPipeline.errorMessage(error), null);
            }
            // Border and perforation are 0/1 flags; background must be 0, 1 or 2.
            if ((border != 0 && border != 1) ||
                    (perforation != 0 && perforation != 1)
                    || background < 0 || background > 2) {
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic("shader_or_render_failure",
                        "input_validation", "invalid_options", null);
            }
            String accessoryReason = CameraMediaUtils.gpuAccessoryUnsupportedReason(
                    accessoryKind, accessoryVariant);
            if (accessoryReason != null) {
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic(accessoryReason,
                        "accessory_policy", "kind=" + accessoryKind + ";variant=" + accessoryVariant, null);
            }
            // The input is uploaded as a texture, so each dimension must be within the limit.
            if (bitmap.getWidth() > textureLimit
                    || bitmap.getHeight() > textureLimit) {
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic("gpu_texture_limit", null, null, null);
            }

            EGLDisplay previousDisplay = EGL14.eglGetCurrentDisplay();
            EGLContext previousContext = EGL14.eglGetCurrentContext();
            EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            // Tracks the last step reached; it names the failure stage and decides below whether
            // the cached pipeline is evicted.
            String stage = "egl_make_current";
            String accessoryKey = null;
            GpuPipeline cached = null;
            Bitmap snapshot = null;
            try {
                makeCurrent();
                accessoryKey = operationKey(recipe, diffusion, seed, border, perforation,
                        frame, accessoryKind, accessoryVariant, shaderVersion);
                // Only kind 5 keys its intensity, so for example 0.5 adds
                // ":accessoryIntensity=0.5" and intensity 1.0 shares the plain key.
                if (accessoryKind == 5 && accessoryIntensity != 1.0f) {
                    accessoryKey = accessoryKey + ":accessoryIntensity=" + accessoryIntensity;
                }
                accessoryKey = withFqImportSuffix(accessoryKey, recipe, importFqRgb);
                // This lookup also moves the entry to the most-recent end of the access-ordered
                // map.
                cached = entries.get(accessoryKey);
                boolean hit = cached != null;

                if (cached == null) {
                    try {
                        stage = "recipe_policy";
                        RecipeSpec recipeSpec = assets.createPreviewRecipe(accessoryKind,
                                accessoryVariant, recipe);
                        String unsupported = recipeSpec.primaryOutput();
                        if (unsupported != null) {
                            SystemClock.elapsedRealtimeNanos();
                            return RenderOutcome.synthetic(unsupported,
                                    "capability_policy", recipeSpec.describe(), null);
                        }
                        stage = "gpu_memory_admission";
                        try (RecipeLease gpu = PhotoPipeline.acquireAdmission()) {
                            stage = "recipe_load";
                            FilmRecipe pipeline = assets.buildPipeline(
                                    recipe, seed, border != 0, frame, accessoryKind,
                                    accessoryVariant, lightLeak, false)
                                    .withoutStreetLight(importFqRgb)
                                    .withColorCardIntensity(accessoryKind, accessoryIntensity)
                                    .withHighlightDiffusion(diffusion);
                            RecipeSpec producer = pipeline.buildReport();
                            String producerFailure = producer.primaryOutput();
                            if (producerFailure != null) {
                                SystemClock.elapsedRealtimeNanos();
                                return RenderOutcome.synthetic(producerFailure,
                                        "capability_policy", producer.describe(), null);
                            }
                            if (!fitsTextureLimit(pipeline, textureLimit)) {
                                SystemClock.elapsedRealtimeNanos();
                                return RenderOutcome.synthetic("gpu_texture_limit",
                                        "asset_texture_limit",
                                        "canonical_asset_exceeds_gl_limit", null);
                            }
                            stage = "pipeline_create";
                            cached = new GpuPipeline(pipeline, true, shaderVersion);
                        }
                    } catch (IOException | IllegalArgumentException error) {
                        SystemClock.elapsedRealtimeNanos();
                        return RenderOutcome.synthetic(
                                "gpu_memory_admission".equals(stage)
                                        ? "shader_or_render_failure"
                                        : "unsupported_recipe_or_node",
                                stage, GpuPipeline.errorMessage(error), null);
                    }
                    // The new pipeline is cached before rendering; a render failure below removes
                    // it again.
                    entries.put(accessoryKey, cached);
                    evictOldest();
                }

                ByteBuffer target = null;
                if (externalStage == null) {
                    stage = "output_geometry";
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Rejects geometries whose intermediate texture would exceed the limit before
                    // any buffer is sized.
                    if (cached.computeIntermediateSize(randomAngle, width, height,
                            border, perforation) > textureLimit) {
                        SystemClock.elapsedRealtimeNanos();
                        return RenderOutcome.synthetic("gpu_texture_limit", "intermediate_texture_limit",
                                "canonical_kv88_geometry_exceeds_gl_limit", null);
                    }
                    int[] outputGeometry = cached.computeOutputGeometry(
                            bitmap.getWidth(), bitmap.getHeight(), border);
                    if (outputGeometry[0] > textureLimit
                            || outputGeometry[1] > textureLimit) {
                        SystemClock.elapsedRealtimeNanos();
                        return RenderOutcome.synthetic("gpu_texture_limit", null, null, null);
                    }
                    // For example, a 4000x3000 output needs 48,000,000 bytes. multiplyExact throws
                    // ArithmeticException on int overflow, which the catch below reports as a
                    // render failure.
                    int targetBytes = Math.multiplyExact(
                            Math.multiplyExact(outputGeometry[0],
                                    outputGeometry[1]), 4);
                    // Readback mode 2 (PBO) needs no CPU staging buffer.
                    target = cached.readbackMode == 2
                            ? null : scratchBuffer(targetBytes);
                }
                stage = "photo_render";
                PipelineResult rendered;
                if (externalStage == null) {
                    rendered = cached.renderOutput(bitmap, target, seed, border, perforation,
                            background, randomAngle, lightLeak);
                } else {
                    rendered = cached.renderWithExternalStage(bitmap, seed, border, perforation,
                            background, randomAngle, lightLeak, externalStage);
                }
                // Held here so the finally block recycles the bitmap if anything fails before the
                // outcome takes it over.
                snapshot = rendered.icon;
                recordCacheKey(accessoryKey, seed, perforation, background,
                        randomAngle, lightLeak);
                SystemClock.elapsedRealtimeNanos();
                RenderOutcome outcome = RenderOutcome.succeeded(snapshot, rendered,
                        rendered.fileSize, hit);
                // The outcome owns the bitmap now.
                snapshot = null;
                return outcome;
            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                // Only render-stage failures evict, and only if the cache still maps the key to
                // this same pipeline, so that it is removed and closed once.
                if (("output_geometry".equals(stage)
                        || "photo_render".equals(stage)
                        || "bitmap_copy".equals(stage))
                        && accessoryKey != null && cached != null
                        && entries.get(accessoryKey) == cached) {
                    entries.remove(accessoryKey);
                    cacheKeys.remove(accessoryKey);
                    try {
                        cached.close();
                    } catch (RuntimeException ignored) {
                        // Already out of the cache; a failing close changes nothing here.
                    }
                }
                VideoDecodeFallback failure = toFailure(stage, error);
                ResponseException response = null;
                Throwable cause = error;
                // Follows the cause chain up to eight levels for a ResponseException; if one is
                // found, its message and response replace the generic reason.
                for (int depth = 0; cause != null && depth < 8; depth++) {
                    if (cause instanceof ResponseException) {
                        response = (ResponseException) cause;
                        break;
                    }
                    cause = cause.getCause();
                }
                SystemClock.elapsedRealtimeNanos();
                return RenderOutcome.synthetic(
                        "shader_or_render_failure", failure.type,
                        response == null ? failure.reason : response.message,
                        response == null ? null : response.response);
            } finally {
                // Non-null only when a rendered bitmap was produced but no outcome took it over.
                if (snapshot != null) {
                    snapshot.recycle();
                }
                restoreContext(previousDisplay, previousDraw, previousRead,
                        previousContext);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Exercises a pipeline with a 2x2 gray input so that its shaders and targets are set up before
     * real photos. Output geometry must fit the limit; readback mode 2 skips the CPU buffer, and
     * for other modes each side must be positive. A 2x2 output takes 2*2*4 = 16 bytes.
     */
    public final void prewarmOutput(
            GpuPipeline pipeline, long seed, int border, int perforation, int background,
            boolean randomAngle, FilmFilterSettings lightLeak) throws IOException {
        Bitmap input = null;
        try {
            input = Bitmap.createBitmap(2, 2,
                    Bitmap.Config.ARGB_8888);
            // Fills the input with opaque gray, which gives the shaders defined input for the warm
            // draw.
            input.eraseColor(0xff808080);
            int[] output = pipeline.computeOutputGeometry(2, 2, border);
            if (output[0] > textureLimit
                    || output[1] > textureLimit) {
                throw new IOException("GPU prewarm output exceeds the texture limit");
            }
            ByteBuffer target = null;
            if (pipeline.readbackMode != 2) {
                if (output[0] <= 0 || output[1] <= 0) {
                    throw new IllegalArgumentException("GPU prewarm output geometry is invalid");
                }
                target = scratchBuffer(Math.multiplyExact(
                        Math.multiplyExact(output[0], output[1]), 4));
            }
            PipelineResult result = pipeline.renderOutput(input,
                    target, seed, border, perforation, background,
                    randomAngle, lightLeak);
            // Only the draw itself matters, so the output bitmap is released at once.
            result.icon.recycle();
        } finally {
            if (input != null && !input.isRecycled()) {
                input.recycle();
            }
        }
    }
}
