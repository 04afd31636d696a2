/*
 * Runs the photo and video editor screen. onCreate loads the model and sticker catalogs, builds
 * the editor view and queues source loading on the I/O executor. Each edit goes through
 * updateEditState into submitPipeline, which keeps one in-flight request per edit version on
 * renderCoordinator. scheduleRender stores the newest EditorState under renderLock and queues a
 * render runner only when none is marked scheduled, so a burst of edits collapses into one pending
 * state. startRender cancels pending preview and save callbacks, then hands the pipeline future,
 * an encode stage and a derived session to a save task. onDestroy stops the three single-thread
 * executors in a set order and recycles bitmaps.
 */
package com.mm.camera.editor;

import com.mm.camera.R;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.ActivityTask;
import app.camera.LocalizedActivity;
import app.camera.BitmapCodec;
import app.camera.DeliveryPublisher;
import app.camera.ConsumerDispatch;
import app.camera.PermissionRequester;
import app.camera.PhotoPreviewRenderer;
import app.camera.UiTaskRunnable;

import app.editor.ActionRunnable;
import app.editor.BeautyPresets;
import app.editor.EditProject;
import app.editor.EditSession;
import app.editor.EditorEventAdapter;
import app.editor.EditorSource;
import app.editor.EditorState;
import app.editor.EditorTaskRunner;
import app.editor.ImageStudioWorkspace;
import app.editor.ModelPackManifest;
import app.editor.PhotoEditorView;
import app.editor.ProjectStore;
import app.editor.RequestSerializer;
import app.editor.StickerCatalog;

public final class PhotoEditorActivity extends LocalizedActivity {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Three single-thread executors keep loading, rendering and saving off the main thread, and
     * work on each one runs strictly in order.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    public final PhotoPreviewRenderer perfTimer = new PhotoPreviewRenderer();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PhotoEditorView editorView;
    public EditorSource sourceMetadata;
    public EditSession editorSession;
    public Bitmap sourceBitmap;
    public Bitmap previewBitmap;
    public Bitmap editedBitmap;
    public Bitmap stickerBitmap;
    public Bitmap geometryBitmap;
    /**
     * The cached geometry and sticker results are valid only for the same input bitmap object and
     * an equal parameter string; both are checked in scheduleRender.
     */
    public Bitmap cachedGeometryBitmap;
    public Bitmap cachedGeometryInput;
    public String cachedGeometryParams;
    public Bitmap cachedStickerInput;
    public String cachedStickerParams;
    public ImageStudioWorkspace renderCache = ImageStudioWorkspace.empty();
    public final Object renderLock = new Object();
    /**
     * Incremented whenever a render is started, scheduled or deferred, and each EditorState
     * carries the value it was given.
     */
    public volatile int renderSequence;
    /**
     * Zero means no render is recorded for the current sequence; renderIfReady stores the sequence
     * after scheduling.
     */
    public int lastRenderedSequence;
    /**
     * pendingRender and renderScheduled are read and written only under renderLock.
     */
    public EditorState pendingRender;
    public boolean renderScheduled;
    public EditorTaskRunner pendingPreviewTask;
    public EditorTaskRunner pendingSaveTask;
    public volatile boolean destroyed;
    public ModelPackManifest mediaSource;
    public StickerCatalog mediaSnapshot;
    public String sourceKey;
    /**
     * Key that submitPipeline uses to tell whether an in-flight request still matches the current
     * edits.
     */
    public long editVersion;
    public I1.t_2 lastEditState;
    public final RequestSerializer renderCoordinator =
            new RequestSerializer(new ConsumerDispatch(2, this));
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public ProjectStore projectStore;
    public boolean isVideo;
    /** True when saving replaces the original instead of adding a copy; this editor saves copies. */
    public boolean overwriteMode;

    /**
     * Matches the project against the loaded source by media kind, sha256 and scaled pixel size;
     * for video, stored and actual durations must also differ by under a millisecond. Without a
     * source object or sha256, the result is false.
     */
    public static boolean sourceMatches(EditProject project, EditorSource source) {
        I1.t_2 root = project.root.toObject();
        I1.t_2 src = root.getObject("source");
        if (!(source.video ? "video" : "photo").equals(project.getMediaKind())
                || src == null || !src.fields.containsKey("sha256")) return false;
        return source.hash.equals(src.get("sha256").asString())
                && src.get("pixelWidth").asInt() == source.getScaledWidth()
                && src.get("pixelHeight").asInt() == source.getScaledHeight()
                && (!source.video
                || src.fields.containsKey("durationSeconds") && Math.abs(
                src.get("durationSeconds").asDouble() - source.duration) < .001);
    }

    public static void logElapsed(long startNanos, String label) {
        // The nanosecond difference is divided by 1e6 to log milliseconds; 2,500,000 ns logs as
        // 2.5.
        Log.i("MMPhotoSavePerf", label + "=" + (SystemClock.elapsedRealtimeNanos() - startNanos) / 1E06);
    }

    public static boolean isAdjustmentModule(String module) {
        return BeautyPresets.categories.contains(module) || "filter".equals(module) || "exposure".equals(module)
                || "brightness".equals(module) || "contrast".equals(module) || "highlights".equals(module)
                || "shadows".equals(module) || "saturation".equals(module) || "temperature".equals(module)
                || "hue".equals(module) || "hslHue".equals(module) || "hslSaturation".equals(module)
                || "hslBrightness".equals(module) || "hslSimilarity".equals(module)
                || "hslTarget".equals(module);
    }

    /**
     * Example: a 4000x3000 bitmap with maxPx 2048 gives a ratio of 0.512, which scales to
     * 2048x1536. The input object itself comes back when it is already within the limit or when
     * scaling runs out of memory, so the result may be the same bitmap.
     */
    public static Bitmap scaleBitmapToMax(int maxPx, Bitmap bitmap) {
        int maxDim = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxDim <= maxPx) return bitmap;
        float ratio = maxPx / (float) maxDim;
        try {
            return Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        } catch (OutOfMemoryError ignored) {
            return bitmap;
        }
    }

    /**
     * True strips the "geometry" entry; false strips sticker layers, sticker selections and
     * identifiers, and every value key starting with "sticker.". The resulting string is what
     * scheduleRender compares against its cached parameters.
     */
    public static String buildEditParameters(EditSession session, boolean includeGeometry) {
        I1.t_2 recipe = session.document.getRecipe();
        I1.t_2 ep = recipe.getObject("editParameters");
        if (includeGeometry) {
            ep.remove("geometry");
        } else {
            ep.remove("stickerLayers");
            ep.getObject("selections").remove("sticker");
            ep.getObject("assetIdentifiers").remove("sticker");
            I1.t_2 values = ep.getObject("values");
            // Loops over a copied key list so entries can be removed during the loop.
            for (Object key : new ArrayList<Object>(values.fields.keySet())) {
                String name = (String) key;
                if (name.startsWith("sticker.")) values.remove(name);
            }
        }
        return recipe.toString();
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    // Other callers use these names for the helpers above.
    public static boolean isAdjustmentKey(String module) {
        return isAdjustmentModule(module);
    }

    public static Bitmap scaleDown(int maxPx, Bitmap bitmap) {
        return scaleBitmapToMax(maxPx, bitmap);
    }

    public static void recycle(Bitmap bitmap) {
        recycleBitmap(bitmap);
    }

    /**
     * Starts a full render for saving, first clearing the pending preview state and both delayed
     * callbacks so no earlier preview or save runs over it.
     */
    public final void startRender() {
        final long t0 = android.os.SystemClock.elapsedRealtimeNanos();
        cancelled.set(false);
        editorView.setStatus(getString(isVideo ? R.string.render_project : R.string.render_photo), true);
        renderSequence++;
        lastRenderedSequence = 0;
        synchronized (renderLock) {
            pendingRender = null;
        }
        if (pendingPreviewTask != null) {
            mainHandler.removeCallbacks(pendingPreviewTask);
        }
        pendingPreviewTask = null;
        if (pendingSaveTask != null) {
            mainHandler.removeCallbacks(pendingSaveTask);
        }
        pendingSaveTask = null;

        final EditProject project = editorSession.document.copy(true);
        EditProject snapshot = project.copy(false);
        I1.t_2 rootState = snapshot.root.toObject();
        // editVersion only advances when the project state really changed, so an unchanged project
        // reuses the in-flight pipeline request.
        if (!rootState.equals(lastEditState)) {
            editVersion++;
            lastEditState = rootState;
        }
        final CompletableFuture previewFuture = submitPipeline(project);
        final EditSession sessionForSave = editorSession.deriveEditable();

        // Queued on the render executor, so it runs only after render work already queued there.
        final Future nativeStage = renderExecutor.submit(perfTimer::encode);

        final String cameraId = getIntent().getStringExtra("com.mm.camera.editor.extra.CAMERA_IDENTIFIER");
        final String presetId = getIntent().getStringExtra("com.mm.camera.editor.extra.PRESET_IDENTIFIER");
        // One task on the save executor gets the start time, the encode stage, the derived
        // session, the pipeline future and both optional intent ids.
        saveExecutor.execute(new ActivityTask(this, t0,
                nativeStage, sessionForSave, previewFuture, cameraId, presetId));
    }

    public final void renderNow() {
        updateEditState();
        renderIfReady();
    }

    /**
     * Passes false for schedulePreview, so the render uses the full source bitmap rather than the
     * preview bitmap.
     */
    public final void renderPreviewOnly() {
        updateEditState();
        scheduleRender(true, false);
    }

    /**
     * Unlike startRender, this always bumps editVersion, so each call submits a new pipeline
     * request.
     */
    public final void updateEditState() {
        editorView.setEditState(editorSession);
        EditProject project = editorSession.document.copy(true);
        editVersion++;
        lastEditState = project.copy(false).root.toObject();
        submitPipeline(project);
    }

    public final void renderIfReady() {
        if (editorSession == null || sourceBitmap == null) return;
        scheduleRender(true, true);
        // Recorded after scheduleRender, which reset it to zero and advanced the sequence.
        lastRenderedSequence = renderSequence;
    }

    /**
     * Example: two calls at edit version 7 share one future. If version 7's request failed, the
     * next call at version 7 submits again, and a new version always replaces the stored request.
     */
    public final CompletableFuture submitPipeline(final EditProject project) {
        final String sk = sourceKey;
        final RequestSerializer coord = renderCoordinator;
        final long version = editVersion;
        DeliveryPublisher job = new DeliveryPublisher(
                this, sk, project, 10);
        synchronized (coord) {
            // Reuse the in-flight request for the same edit version unless it failed.
            if (version == coord.lastTimestamp
                    && coord.inFlight != null && !coord.inFlight.isCompletedExceptionally()) {
                return coord.inFlight;
            }
            coord.lastTimestamp = version;
            coord.inFlight = coord.submit(job);
            return coord.inFlight;
        }
    }

    public final void scheduleRender(boolean updateLoadingState, boolean schedulePreview) {
        if (editorSession == null || sourceBitmap == null) return;
        // Clears any delayed save or preview callback so only the state built here gets rendered.
        lastRenderedSequence = 0;
        if (pendingSaveTask != null) {
            mainHandler.removeCallbacks(pendingSaveTask);
        }
        pendingSaveTask = null;
        if (pendingPreviewTask != null) {
            mainHandler.removeCallbacks(pendingPreviewTask);
            pendingPreviewTask = null;
        }

        // The smaller preview bitmap is used only when requested and already available; otherwise
        // the full source is used.
        Bitmap source = schedulePreview && previewBitmap != null ? previewBitmap : sourceBitmap;
        long snapStart = android.os.SystemClock.elapsedRealtimeNanos();
        EditSession snapshot = editorSession.deriveEditable();
        PhotoPreviewRenderer.logPerf(
                "snapshotMs=" + PhotoPreviewRenderer.elapsedMs(snapStart));
        boolean dirtyGeometry = editorView.isParameterOnly();
        boolean dirtySticker = "sticker".equals(editorView.module) && !editorSession.isVideo();
        // Parameter strings are built only for dirty parts. The cache checks below test dirtiness
        // first, so a null string is never compared.
        String srcGP = dirtyGeometry
                ? buildEditParameters(snapshot, true) : null;
        String srcSP = dirtySticker
                ? buildEditParameters(snapshot, false) : null;
        boolean noGeometryBitmap = geometryBitmap == null;
        // Cached results can be reused only for the same input bitmap and parameters.
        boolean geometryCached = dirtyGeometry && cachedGeometryBitmap != null
                && cachedGeometryInput == source && srcGP.equals(cachedGeometryParams);
        boolean stickerCached = dirtySticker && stickerBitmap != null
                && cachedStickerInput == source && srcSP.equals(cachedStickerParams);
        // Pre-increment gives this state a sequence newer than any earlier one.
        EditorState state = new EditorState(
                ++renderSequence, snapshot, source, sourceBitmap,
                sourceMetadata, renderCache,
                dirtyGeometry, dirtySticker,
                noGeometryBitmap, geometryCached, stickerCached,
                srcGP, srcSP);

        editorView.updateLoadingState(updateLoadingState);
        boolean deferStart;
        // Coalescing: a newer state overwrites pendingRender, and only the call that flips
        // renderScheduled queues a runner. Three quick calls therefore queue one runner, with the
        // third state pending.
        synchronized (renderLock) {
            pendingRender = state;
            if (!renderScheduled) {
                renderScheduled = true;
                deferStart = true;
            } else {
                deferStart = false;
            }
        }
        if (deferStart) {
            renderExecutor.execute(new EditorTaskRunner(this, 2));
        }
    }

    /**
     * Waits 80 ms before a preview runner is posted. While one is already posted, further calls
     * only advance the sequence and drop pending state, so a burst produces one delayed task.
     */
    public final void scheduleDeferredRender() {
        renderSequence++;
        lastRenderedSequence = 0;
        synchronized (renderLock) {
            pendingRender = null;
        }
        if (pendingSaveTask != null) {
            mainHandler.removeCallbacks(pendingSaveTask);
        }
        pendingSaveTask = null;
        if (pendingPreviewTask != null) return;
        pendingPreviewTask = new EditorTaskRunner(this, 3);
        mainHandler.postDelayed(pendingPreviewTask, 80);
    }

    @Override
    public final void onBackPressed() {
        // While a panel is open, back is consumed even when no panel mode is set.
        if (editorView != null && editorView.isPanelOpen()) {
            if (editorView.panelMode != null) {
                String key = editorView.panelRevision;
                ActionRunnable r1 = new ActionRunnable(26, editorView, key);
                ActionRunnable r2 = new ActionRunnable(27, editorView, r1);
                if (Build.VERSION.SDK_INT >= 26
                        && !ValueAnimator.areAnimatorsEnabled()) {
                    r2.run();
                } else {
                    editorView.animateDetail(0f, r2);
                }
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BitmapCodec.setSystemBarColors(getWindow(), 0xFF000000);
        projectStore = new ProjectStore(new File(getFilesDir(),
                "MMCameraLibrary/Local/editor/projects"), 1);
        mediaSource = ModelPackManifest.load(this);
        try {
            // A sticker catalog that fails to load leaves the field null, and the view is given
            // null.
            mediaSnapshot = StickerCatalog.load(this);
        } catch (IOException ignored) {
            mediaSnapshot = null;
        }
        editorView = new PhotoEditorView(this,
                getIntent().hasExtra("com.mm.camera.editor.route.QUICK_ACTION"));
        editorView.setStickerCatalog(mediaSnapshot);
        editorView.setBodyAvailability(false, Collections.emptyList(), getString(2131690032));
        editorView.listener = new EditorEventAdapter(16, this);
        BitmapCodec.setContentViewFullscreen(this, editorView, false);
        isVideo = "video".equals(getIntent().getStringExtra("com.mm.camera.editor.extra.MEDIA_KIND"));
        String loadingText = getString(isVideo ? R.string.preparing_video : R.string.preparing_photo);
        editorView.loadingView.scheduleShow();
        editorView.statusMessage = loadingText;
        editorView.infoTitle = null;
        editorView.infoText = null;
        editorView.invalidate();
        String sourcePath = getIntent().getStringExtra("com.mm.camera.editor.extra.SOURCE_PATH");
        Uri sourceUri = getIntent().getData();
        String projectId = getIntent().getStringExtra("com.mm.camera.editor.extra.PROJECT_ID");
        // Source decoding and any project lookup run on the I/O executor; the loading view stays
        // up until then.
        ioExecutor.execute(new UiTaskRunnable(this, sourcePath, sourceUri, projectId, 26));
    }

    /**
     * The flags are set before the executors stop, so running work can see the cancellation.
     * shutdownNow interrupts loading, while shutdown lets a queued save finish. A final runner is
     * queued on the render executor just before shutdown, so it runs after earlier render work.
     */
    @Override
    public final void onDestroy() {
        PermissionRequester.dismissOverlay(this);
        destroyed = true;
        cancelled.set(true);
        synchronized (renderLock) {
            pendingRender = null;
        }
        if (pendingPreviewTask != null) {
            mainHandler.removeCallbacks(pendingPreviewTask);
        }
        pendingPreviewTask = null;
        if (pendingSaveTask != null) {
            mainHandler.removeCallbacks(pendingSaveTask);
        }
        pendingSaveTask = null;
        sourceBitmap = null;
        previewBitmap = null;
        ioExecutor.shutdownNow();
        saveExecutor.shutdown();
        renderExecutor.execute(new EditorTaskRunner(this, 6));
        renderExecutor.shutdown();
        renderCoordinator.close();
        if (editorView != null)
            editorView.releaseAnimations();
        recycleBitmap(editedBitmap);
        recycleBitmap(stickerBitmap);
        recycleBitmap(geometryBitmap);
        recycleBitmap(cachedGeometryBitmap);
        editedBitmap = null;
        geometryBitmap = null;
        cachedGeometryBitmap = null;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester.dismissOverlayFor(this, requestCode);
        // Only this request code is handled here: a granted first permission starts the render,
        // and anything else shows a toast.
        if (requestCode == 7103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRender();
            } else {
                Toast.makeText(this, R.string.no_library_permission,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The low-memory flag is set at every trim level.
        perfTimer.lowMemory = true;
        // Skipped after onDestroy, since executing on a shut-down executor throws
        // RejectedExecutionException.
        if (!renderExecutor.isShutdown()) {
            renderExecutor.execute(new EditorTaskRunner(this, 5));
        }
    }
}
