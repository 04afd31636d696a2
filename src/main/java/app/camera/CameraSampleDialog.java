/*
 * Shows a bottom-sheet dialog that renders sample images for a camera model's lens variants off
 * the UI thread and adds them to a pager as they finish. A generation counter ties each load to
 * the call that started it. startLoad increments it and submits a SampleLoadTask, and later steps
 * check isActive(token) so that work from an older load, a dismiss or a release is dropped. Worker
 * threads coordinate with the UI through lock, ready, publishing and deadline, using waitForReady
 * and waitForLoadIdle. Finished frames reach the UI through collectAndPost and publishBatch, and
 * results are kept in a shared memory cache and in a disk cache keyed by a resource generation.
 * Dismissal animates the sheet out, while cancelAll and forceDismiss shut down the executors and
 * views.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import imageStudioButton.AnimatorEndListener;
import app.camera.task.CameraTask;
import app.sync.ViewLock;
import app.strings.StringResources;
import app.input.CallbackDispatcher;
import core.AnimationEndListener;
import util.ListUtil;

import com.mm.camera.CameraPickerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class CameraSampleDialog extends Dialog {
    public final CameraPickerActivity activity;
    public final CameraModel sampleSpec;
    public final List samples;
    /**
     * Built in the constructor from the first camera option. startLoad reads it once, so a running
     * task keeps the list it started with.
     */
    public volatile List plan;
    public final boolean interactive;
    public final PickerListener callback;
    public final String cacheKey;
    public RenderHost sheet;
    public ValueAnimator fadeAnimator;

    /**
     * Future of the current SampleLoadTask. It is cancelled with interruption when startLoad is
     * called with reset and in cancelAll.
     */
    public volatile Future loadFuture;
    /**
     * Set while a load is outstanding, so startLoad(false) cannot start a second load. releaseLoad
     * clears it only for the current generation.
     */
    public final AtomicBoolean loadPending = new AtomicBoolean();
    /**
     * Incremented by startLoad and by cancelAll. The first load therefore gets token 1, and 0 is
     * never an active token.
     */
    public final AtomicLong generation = new AtomicLong();
    /**
     * Holds the current token and a cancelled flag, changed together under this object's own
     * monitor. cancelAll sets the token to 0 and the flag to true.
     */
    public final ViewLock cancelState = new ViewLock(0);
    /**
     * Concurrent key sets that worker threads can update. cancelAll empties both.
     */
    public final ConcurrentHashMap.KeySetView loadingKeys =
            ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap.KeySetView failedKeys =
            ConcurrentHashMap.newKeySet();

    /**
     * Parallel pending-batch lists, emptied together by resetState and cancelAll.
     */
    public final ArrayList pendingBytes = new ArrayList<>();

    public final ArrayList pendingPaths = new ArrayList<>();
    public final ArrayList pendingLabels = new ArrayList<>();
    public final ArrayList pendingMeta = new ArrayList<>();
    public boolean hasPending;
    public long lastBatchTime;
    // While set, PreviewUpdateTask merges frames into the pending batch of batchRequestId.
    public boolean deferUpdates;
    public long batchRequestId;

    public String pendingKey;
    public SampleDiskCache pendingReport;
    public boolean dismissing;

    /**
     * Set once, by cancelAll. After that isActive is false and startLoad does nothing.
     */
    public boolean released;
    public boolean hasStarted;
    public boolean publishing;
    /**
     * Guarded by lock. startLoad resets it to false, and waitForReady waits for it.
     */
    public boolean ready;
    public int version;
    public long startTime;
    /**
     * Absolute SystemClock.elapsedRealtime bound, read under lock by waitForLoadIdle.
     */
    public long deadline;
    public long lastPublishTime;
    public int batchCount;

    /**
     * Monitor for ready, publishing and deadline. cancelAll notifies all waiters on it.
     */
    public final Object lock = new Object();
    /**
     * While true, waitForLoadIdle waits with no timeout until it is notified.
     */
    public volatile boolean stopRequested;

    public static final PathInterpolator slideInterpolator =
            new PathInterpolator(0.32f, 0.72f, 0.0f, 1.0f);
    /**
     * Differs for each process because it joins wall-clock millis and elapsed nanos in hex. It
     * serves as the fallback cache generation when the manifest cannot be read.
     */
    public static final String processGeneration = Long.toHexString(System.currentTimeMillis()) + ":"
            + Long.toHexString(SystemClock.elapsedRealtimeNanos());
    /**
     * Shared by all dialogs. publishBatch reads its size under the cache's own monitor.
     */
    public static final EncryptedFrameCache memoryCache;
    public static final Object cacheLock = new Object();
    /**
     * Shared across dialogs and guarded by cacheLock. It is reopened whenever cacheKey differs
     * from diskCacheGeneration.
     */
    public static SampleDiskCache diskCache;
    public static String diskCacheGeneration;

    static {
        // Memory cache budget grows with the available heap.
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Budget steps by heap size: a heap of 256 MiB or less gets 32 MiB, up to 512 MiB gets 48
        // MiB, and anything larger gets 64 MiB. A 384 MiB heap therefore gets 48 MiB.
        memoryCache = new EncryptedFrameCache(maxMemory <= 268435456L ? 33554432L
                : maxMemory <= 536870912L ? 50331648L : 67108864L);
    }

    /**
     * Each executor is single-threaded, so its tasks run in order. cancelAll calls shutdownNow on
     * the render and cache executors but only shutdown on uiExecutor, so tasks already queued
     * there still run.
     */
    public final ExecutorService renderExecutor =
            Executors.newSingleThreadExecutor();
    public final ExecutorService cacheExecutor =
            Executors.newSingleThreadExecutor();
    public final ExecutorService uiExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Divides nanoseconds by one million and keeps one decimal place. Locale.US forces a dot as
     * the separator, so 12_345_678 gives "12.3".
     */
    public static String formatMillis(long nanos) {
        return String.format(Locale.US, "%.1f", nanos / 1_000_000.0);
    }

    public CameraSampleDialog(CameraPickerActivity activity, CameraModel sample, List targets, boolean colorPickMode, PickerListener callback) {
        super(activity);
        this.activity = activity;
        this.sampleSpec = sample;
        // A null target list becomes the shared empty list.
        this.samples = targets != null ? ListUtil.copyList(targets) : Collections.EMPTY_LIST;
        // pickVariant reads sampleSpec, so sampleSpec has to be assigned before this call.
        this.plan = LensVariant.generateVariants(sample, this.samples, pickVariant(0));
        this.interactive = colorPickMode;
        this.callback = callback;
        String generation;
        // Falls back to a per-process generation when the resource manifest cannot be read.
        try (InputStream input = activity.getAssets().open("MMResourceMirrorManifestV1.json");
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            // Reads the treeSha256 string from the bundled manifest.
            String tree = w0.a_2.p(reader).asObject().get("treeSha256").asString();
            String pkg = activity.getPackageName();
            // Anything other than 64 hex digits, or a missing package name, throws here, and the
            // catch falls back to the process generation.
            if (pkg == null || pkg.isEmpty() || tree == null || !tree.matches("[0-9a-fA-F]{64}")) {
                throw new IllegalArgumentException("Invalid sample resource generation");
            }
            // Lowercasing makes the same hash in any letter case produce the same key.
            generation = CameraPhotoUtils.buildCacheKey("MMCameraPickerSampleCacheKeyV5", "resource-generation",
                    pkg, tree.toLowerCase(Locale.US));
        } catch (Exception unavailable) {
            Log.w("MMSamplePerf", "cache_generation_unavailable", unavailable);
            // This key changes each time the process starts, so sample keys built from it never
            // match entries written by an earlier process.
            generation = CameraPhotoUtils.buildCacheKey("MMCameraPickerSampleCacheKeyV5", "process-generation",
                    activity.getPackageName(), processGeneration);
        }
        this.cacheKey = generation;
    }

    // Dialog.dismiss() is overridden to animate; this closes the dialog directly.
    public static void finishDismiss(CameraSampleDialog dialog) {
        // Calls Dialog.dismiss directly, skipping the animated override.
        dialog.superDismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
        requestWindowFeature(1);
        CameraModel sample = sampleSpec;
        String author = sample.description;
        String c2 = StringResources.resolve(activity, author);
        sheet = new RenderHost(activity, CameraPhotoUtils.getLabel(activity, sample.label), c2,
                sample.options, !interactive, new UiContract(3, this));
        setContentView(sheet);
        // Touches outside the sheet do not close the dialog.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogKeyListener(this, 3));
    }

    @Override
    public final void show() {
        Window window = getWindow();
        if (window != null) CameraPhotoUtils.applyImmersiveWindow(window, false);
        super.show();
        Window w = getWindow();
        // If there is no window, none of the layout is applied and no load starts.
        if (w == null) return;
        w.setBackgroundDrawable(new ColorDrawable(0));
        // Flag 2 is FLAG_DIM_BEHIND. The dim starts at 0 and fades to 0.6 over 320 ms.
        w.addFlags(2);
        WindowManager.LayoutParams a = w.getAttributes();
        // Gravity 80 is BOTTOM and width -1 is MATCH_PARENT. The height is 92% of the display, so
        // a 2400 px display gives 2208 px.
        a.gravity = 80;
        a.width = -1;
        a.height = Math.round((float) activity.getResources().getDisplayMetrics().heightPixels * 0.92f);
        a.dimAmount = 0f;
        w.setAttributes(a);
        animateWindowDim(w, 0.0f, 0.6f, 320);
        CameraPhotoUtils.setupEdgeToEdge(w, new CallbackDispatcher(10, this), false);
        // The sheet starts shifted down by the full window height, which places it below the
        // visible area.
        sheet.setTranslationY(a.height);
        RenderHost v = sheet;
        // startLoad(false) returns at once if a load is already pending, so showing the dialog
        // again does not start a second load.
        if (!dismissing && !released && isShowing()) startLoad(false);
        sheet.post(new CameraTask(21, this, v));
    }

    public final void animateWindowDim(Window window, float from, float to, long duration) {
        // Cancels any running dim animation first, so that only one animator drives the dim
        // amount.
        ValueAnimator prev = fadeAnimator;
        if (prev != null) {
            fadeAnimator = null;
            prev.cancel();
        }
        ValueAnimator anim = ValueAnimator.ofFloat(from, to);
        fadeAnimator = anim;
        anim.setDuration(duration);
        anim.setInterpolator(slideInterpolator);
        anim.addUpdateListener(new DimAnimationListener(this, anim, window));
        anim.addListener(new AnimatorEndListener(5, this, anim));
        anim.start();
    }

    /**
     * Clamps the index into range: with 3 options, index 7 gives option 2 and index -1 gives
     * option 0. A null spec or an empty options array returns null.
     */
    public final CameraOption pickVariant(int index) {
        CameraModel sl = this.sampleSpec;
        if (sl == null) return null;
        CameraOption[] v = sl.options;
        if (v == null || v.length == 0) return null;
        int idx = Math.max(0, Math.min(v.length - 1, index));
        return v[idx];
    }

    public static String buildRenderReport(RenderReport report, String backend) {
        // Without a report, memory and disk backends are logged as a validated cache hit, and any
        // other backend is logged as a missing report.
        if (report == null) {
            return "memory".equals(backend) || "disk".equals(backend)
                    ? " requested_backend=cache applied_backend=validated-cache fallback_reason=none"
                    : " requested_backend=unknown applied_backend=none fallback_reason=missing_render_report";
        }
        StringBuilder b = new StringBuilder()
                .append(" requested_backend=gpu-offscreen applied_backend=").append(report.backend)
                .append(" fallback_reason=").append(report.fallbackReason != null ? report.fallbackReason : "none")
                .append(" gpu_pipeline_cache_hit=").append(report.gpuPipelineCacheHit)
                .append(" pipeline_total_ms=").append(formatMillis(report.totalNanos))
                .append(" pipeline_decode_ms=").append(formatMillis(report.decodeNanos))
                .append(" pipeline_prepare_ms=").append(formatMillis(report.prepareNanos))
                .append(" pipeline_render_ms=").append(formatMillis(report.renderNanos))
                .append(" pipeline_encode_ms=").append(formatMillis(report.encodeNanos));
        return b.toString();
    }

    public final void releaseLoad(long token) {
        // Only the current generation may clear the flag, so a load that finishes late cannot
        // unlock a newer load.
        if (token == generation.get()) loadPending.set(false);
    }

    public final boolean isActive(long token) {
        // Token 0 is never active, and a dismiss or release makes every token inactive.
        return token != 0L && token == generation.get()
                && !dismissing && !released;
    }

    /**
     * Waits at most 750 ms for ready and re-checks after each wakeup. On timeout it still returns
     * true if the token is active, so callers cannot assume ready is set. On interrupt it restores
     * the interrupt flag and returns false.
     */
    public final boolean waitForReady(long token) {
        long deadline = SystemClock.elapsedRealtime() + 750L;
        synchronized (this.lock) {
            while (isActive(token) && !ready) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0L) break;
                try {
                    this.lock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return isActive(token) && !Thread.currentThread().isInterrupted();
    }

    /**
     * Waits until deadline passes, but waits with no timeout while publishing or stopRequested is
     * set. Returns early, with false, once the token is inactive, for example after cancelAll sets
     * released, bumps the generation and then notifies.
     */
    public final boolean waitForLoadIdle(long token) {
        synchronized (this.lock) {
            while (isActive(token)) {
                long now = SystemClock.elapsedRealtime();
                long timeout = publishing ? 0L : (deadline - now);
                if (!publishing && !stopRequested && timeout <= 0L) break;
                try {
                    if (publishing || stopRequested) this.lock.wait();
                    else this.lock.wait(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return isActive(token) && !Thread.currentThread().isInterrupted();
    }

    /**
     * failures is the index of the first slot not yet posted. The method advances over the
     * contiguous run of ready slots from there and posts that run in one PreviewUpdateTask, then
     * returns the new index. With ready [T,T,F,T] and failures 0 it posts slots 0 and 1 and
     * returns 2, and slot 3 waits until slot 2 is ready, which keeps the pages in order.
     */
    public final int collectAndPost(long token, long publishStartTime,
                               ArrayList data, ArrayList photoPaths, ArrayList sources,
                               ArrayList outputPaths, boolean[] ready, int failures,
                               int sourceWidth, int sourceHeight, SampleDiskCache disk) {
        int i = Math.max(0, Math.min(failures, ready.length));
        while (i < ready.length && ready[i]) {
            i++;
        }
        if (i > failures) {
            int size = i - failures;
            ArrayList d = new ArrayList(size);
            ArrayList l = new ArrayList(size);
            ArrayList m = new ArrayList(size);
            ArrayList k = new ArrayList(size);
            while (failures < i) {
                // set(…, null) returns the value and also drops the list's reference to it once it
                // has been taken. outputPaths is only read and keeps its entries.
                byte[] value = (byte[]) data.set(failures, null);
                String cameraFile = (String) photoPaths.set(failures, null);
                String source = (String) sources.set(failures, null);
                String targetPath = (String) outputPaths.get(failures);
                if (value != null && value.length != 0) {
                    d.add(value);
                    l.add(cameraFile);
                    m.add(source);
                    k.add(targetPath);
                }
                failures++;
            }
            // If every frame in the run was empty, nothing is posted but the index still advances
            // past them.
            if (!d.isEmpty()) {
                activity.runOnUiThread(new PreviewUpdateTask(this, token, d, false, l, m, k, sourceWidth, sourceHeight, publishStartTime, null, disk));
                return i;
            }
            return i;
        }
        return failures;
    }

    public final void startLoad(boolean reset) {
        // A non-reset call starts only when compareAndSet wins the pending flag. A reset call
        // always continues and cancels the previous future.
        if (dismissing || released || !reset && !loadPending.compareAndSet(false, true)) return;
        long next = generation.incrementAndGet();
        synchronized (cancelState) {
            // The token and cancelled flag are written together under cancelState's monitor, so
            // readers never see one without the other.
            cancelState.token = next;
            cancelState.cancelled = false;
        }
        if (reset) {
            loadPending.set(true);
            Future f = loadFuture;
            if (f != null) f.cancel(true);
        }
        startTime = SystemClock.elapsedRealtime();
        hasStarted = false;
        // ready is written under lock because waitForReady reads it under lock.
        synchronized (lock) {
            ready = false;
        }
        resetState();
        RenderHost v = sheet;
        if (v != null) {
            v.targetWidth++;
            v.targetHeight++;
            // If pages already exist, the pager's own reset is used. Otherwise its animation,
            // velocity tracker and page state are cleared field by field.
            boolean reloading = !v.entries.isEmpty();
            PagerView p = v.imageView;
            if (reloading) {
                if (!p.disabled) p.reset();
            } else {
                ValueAnimator anim = p.animator;
                if (anim != null) {
                    p.animator = null;
                    anim.cancel();
                    // Snaps the target to the current page, so the cancelled animation leaves the
                    // pager where it stood.
                    p.targetIndex = p.currentIndex;
                }
                VelocityTracker vt = p.velocityTracker;
                if (vt != null) {
                    vt.recycle();
                    p.velocityTracker = null;
                }
                p.pendingMoves.clear();
                p.pages.clear();
                p.currentIndex = 0;
                p.targetIndex = 0;
                p.activePointerId = -1;
                p.wasAnimating = false;
                p.offset = 0f;
                p.hintPosted = false;
                p.setInteractive(false);
                p.invalidate();
            }
            v.clearEntries();
            if (reloading && !p.disabled) {
                p.invalidate();
            }
            v.selectedIndex = 0;
            v.loadFailed = false;
            v.failureCount = 0;
            v.progressView.setVisibility(View.VISIBLE);
            p.setVisibility(View.INVISIBLE);
            TextView s = v.statusView;
            s.setVisibility(View.INVISIBLE);
            s.setClickable(false);
            s.setFocusable(false);
            s.setTag(null);
            s.setText("");
            // Masking with -9 clears bit 8, which is Paint.UNDERLINE_TEXT_FLAG.
            s.setPaintFlags(s.getPaintFlags() & -9);
            v.updateContentDescription();
            v.updateIndicators();
        }
        List planV = this.plan;
        try {
            // The task gets the plan snapshot, the new token and the start time. If the executor
            // has already been shut down, releaseLoad clears the pending flag so a later startLoad
            // can run.
            loadFuture = renderExecutor.submit(new SampleLoadTask(this, planV, next, startTime));
        } catch (RejectedExecutionException e) {
            releaseLoad(next);
        }
    }

    public final void publishBatch(long token, long batchStartTime,
                              ArrayList data, ArrayList photoPaths, ArrayList sources,
                              ArrayList outputPaths, int failures,
                              boolean last, String hash, SampleDiskCache disk) {
        // A batch for an inactive token, or for a dialog that is no longer showing, is discarded
        // and its list emptied.
        if (!isActive(token) || sheet == null || !isShowing()) {
            data.clear();
            return;
        }
        long startDraw = SystemClock.elapsedRealtime();
        RenderHost v = sheet;
        ArrayList entries = v.entries;
        int before = entries.size();
        for (int i = 0; i < data.size(); i++) {
            byte[] source = (byte[]) data.get(i);
            if (source == null || source.length == 0) continue;
            // The metadata lists may be shorter than data. Missing positions become null in the
            // PageSlot.
            String vs = i < photoPaths.size() ? (String) photoPaths.get(i) : null;
            String ds = i < sources.size() ? (String) sources.get(i) : null;
            String ms = i < outputPaths.size() ? (String) outputPaths.get(i) : null;
            entries.add(new PageSlot(source, vs, ds, ms));
        }
        v.failureCount = failures;
        // The last batch sets loadFailed, and the content description is refreshed whenever pages
        // were added or the batch is the last one.
        if (last) {
            v.loadFailed = true;
        }
        int after = entries.size();
        PagerView p = v.imageView;
        p.setPageCount(after);
        v.loadVisibleImages();
        v.refreshState();
        v.updateAuthor();
        if (entries.size() != before || last) {
            v.updateContentDescription();
        }
        if (!last) {
            data.isEmpty();
        }
        long drawTime = SystemClock.elapsedRealtime() - startDraw;
        if (last) {
            StringBuilder log = new StringBuilder("batch_ready_ms=")
                    .append(SystemClock.elapsedRealtime() - batchStartTime)
                    .append(" camera=");
            ListUtil.append(log, sampleSpec.id, " ", hash, " cache_entries=");
            EncryptedFrameCache cache = memoryCache;
            int entryCount;
            // Both cache figures are read under the cache's own monitor, in two separate blocks.
            synchronized (cache) {
                entryCount = ((LinkedHashMap) cache.store).size();
            }
            log.append(entryCount).append(" cache_bytes=");
            long cacheBytes;
            synchronized (cache) {
                cacheBytes = cache.currentSize;
            }
            log.append(cacheBytes)
                    .append(" ui_publish_ms=")
                    .append(drawTime);
            Log.i("MMSamplePerf", log.toString());
            if (disk != null) {
                try {
                    // On the last batch, a follow-up task with the disk cache is queued. If
                    // uiExecutor has already been shut down, for example by animateDismiss, it is
                    // skipped.
                    uiExecutor.execute(new CameraTask(22, this, disk));
                } catch (RejectedExecutionException ignored) {
                }
            }
        }
    }

    public final byte[] readSampleBytes(String key) throws IOException {
        try (InputStream input = ProtectedResources.openResource(activity, key);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Reads the whole resource in 16 KiB chunks until read returns -1.
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * The key joins a versioned namespace, this dialog's resource generation, a renderer tag, and
     * the camera, variant and parent recipe identifiers, so a change in any of them produces a
     * different key. A missing spec, variant or parent throws.
     */
    public final String buildCacheKey(LensVariant variant) {
        CameraModel spec = sampleSpec;
        if (spec == null || variant == null) {
            throw new IllegalArgumentException("Incomplete picker sample descriptor");
        }
        CameraOption parent = variant.parent;
        if (parent == null) {
            throw new IllegalArgumentException("Incomplete picker sample descriptor");
        }
        return CameraPhotoUtils.buildCacheKey("MMCameraPickerSampleCacheKeyV5",
                cacheKey,
                "FilterRenderer.renderSampleJPEG:fixed-seed-no-random-light-leak:v2",
                spec.id,
                variant.id,
                variant.name,
                parent.id,
                parent.recipeId,
                spec.sourceKind);
    }

    /** The variant of the current plan whose cache key is key, or null. */
    public final LensVariant findVariant(String key) {
        // Rebuilds the key for every variant on each call, so the cost grows with the size of the
        // plan.
        for (Object item : plan) {
            LensVariant variant = (LensVariant) item;
            if (buildCacheKey(variant).equals(key)) return variant;
        }
        return null;
    }

    public final void writeDiskEntry(SampleDiskCache disk, String key, byte[] jpegData) {
        try {
            // The write is queued on uiExecutor and is dropped if that executor is shut down.
            uiExecutor.execute(new androidx.emoji2.text.j_2(disk, key, jpegData, 6));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Reopens the shared cache when this dialog's generation differs from the one it was opened
     * with. If opening fails it returns null and leaves the previous static cache in place, so
     * callers must handle null.
     */
    public final SampleDiskCache getDiskCache() {
        synchronized (cacheLock) {
            if (diskCache == null || !cacheKey.equals(diskCacheGeneration)) {
                try {
                    // getNoBackupFilesDir holds files that are excluded from automatic backup.
                    diskCache = new SampleDiskCache(new File(activity.getNoBackupFilesDir(), "camera-samples-v3"), cacheKey);
                    diskCacheGeneration = cacheKey;
                } catch (Exception e) {
                    Log.w("MMSamplePerf", "disk_cache_unavailable", e);
                    return null;
                }
            }
            return diskCache;
        }
    }

    @Override
    public final void dismiss() {
        // Every dismiss is animated, with no follow-up action and zero fling velocity.
        animateDismiss(null, 0);
    }

    public final void resetState() {
        pendingBytes.clear();
        pendingPaths.clear();
        pendingLabels.clear();
        pendingMeta.clear();
        batchCount = 0;
        hasPending = false;
        lastBatchTime = 0L;
        pendingKey = null;
        pendingReport = null;
        lastPublishTime = 0L;
    }

    public final void cancelAll() {
        // released makes the teardown run only once. It is set before waiters are woken, so they
        // see isActive as false and return.
        if (released) return;
        released = true;
        ValueAnimator anim = fadeAnimator;
        if (anim != null) {
            fadeAnimator = null;
            anim.cancel();
        }
        // Bumping the generation and zeroing cancelState invalidates every outstanding token.
        generation.incrementAndGet();
        synchronized (cancelState) {
            cancelState.token = 0L;
            cancelState.cancelled = true;
        }
        Future f = loadFuture;
        if (f != null) f.cancel(true);
        synchronized (lock) {
            // Clearing publishing before notifyAll releases any untimed wait in waitForLoadIdle.
            publishing = false;
            lock.notifyAll();
        }
        renderExecutor.shutdownNow();
        cacheExecutor.shutdownNow();
        uiExecutor.shutdown();
        loadPending.set(false);
        pendingBytes.clear();
        pendingPaths.clear();
        pendingLabels.clear();
        pendingMeta.clear();
        loadingKeys.clear();
        failedKeys.clear();
        lastPublishTime = 0L;
        RenderHost v = sheet;
        // The sheet's own released flag keeps its teardown from running twice.
        if (v != null && !v.released) {
            v.released = true;
            v.targetWidth++;
            v.imageExecutor.shutdownNow();
            VelocityTracker vt = v.velocityTracker;
            if (vt != null) {
                vt.recycle();
                v.velocityTracker = null;
            }
            PagerView p = v.imageView;
            if (!p.disabled) {
                p.disabled = true;
                p.reset();
                p.listener = null;
                p.controller = null;
                p.setInteractive(false);
            }
            v.removeView(p);
            ArrayList labels = v.profileOptionViews;
            int size = labels.size();
            for (int i = 0; i < size; i++) {
                ((TextView) labels.get(i)).setCompoundDrawables(null, null, null, null);
            }
            v.clearEntries();
        }
    }

    @Override
    public final void onStop() {
        // Teardown runs whenever the dialog stops, whether or not it was dismissed.
        cancelAll();
        super.onStop();
    }

    public final void animateDismiss(DeferredAction2 action, float velocity) {
        // Runs only once, and only while the sheet is showing.
        if (dismissing || sheet == null || !isShowing()) return;
        dismissing = true;
        renderExecutor.shutdownNow();
        uiExecutor.shutdown();
        sheet.animate().cancel();
        // The height is kept at least 1, so a sheet not yet laid out still gets a non-zero slide
        // distance. The snap duration uses the current offset and the fling velocity, and the dim
        // fade uses the same duration.
        float v = Math.max(sheet.getHeight(), 1);
        long prev = CameraPhotoUtils.computeSnapDurationMillis(sheet.getTranslationY(), v, velocity, v);
        Window w = getWindow();
        if (w != null) animateWindowDim(w, w.getAttributes().dimAmount, 0.0f, prev);
        sheet.animate().translationY(v).setDuration(prev).setInterpolator(slideInterpolator).setListener(new AnimationEndListener(this, w, action, 0)).start();
    }

    public final void forceDismiss() {
        dismissing = true;
        ValueAnimator anim = fadeAnimator;
        if (anim != null) {
            fadeAnimator = null;
            anim.cancel();
        }
        View v = sheet;
        if (v != null) {
            // The listener is removed before cancelling, because cancelling a ViewPropertyAnimator
            // notifies its listener, and the slide-out end handler must not run here.
            v.animate().setListener(null);
            v.animate().cancel();
        }
        cancelAll();
        // super.dismiss is called directly, so the animated override is bypassed.
        if (isShowing()) {
            super.dismiss();
        }
    }

    private void superDismiss() {
        super.dismiss();
    }
}
