/*
 * Drives the cutout preview screen: the constructor builds the view and queues the first task,
 * loadImage and render queue import, background-load and render work, and release tears everything
 * down. All of that work goes through one single-thread executor, so tasks run one at a time in
 * submission order. Render requests are coalesced: render stores only the newest request in
 * pendingResult, and scheduleRender queues a task only when it flips renderScheduled. The released
 * flag and a locked control panel stop new work from being queued.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.camera.BackgroundImportTask;
import app.camera.async.TaskRunnable;
import app.camera.filter.ImageFilterHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cutout preview presenter. Owns the preview, source and background bitmaps, the person mask,
 * and the single-thread {@link #executor} that extracts the mask and recomposites the preview.
 */
public final class CutoutPresenter implements RenderResult {

    public final Activity activity;
    public final CutoutView view;
    public final StudioHistoryEntry layer;
    public final String cutoutId;
    public final ProjectStore cacheStore;
    public final StudioCallbacks listener;
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AtomicReference<IndexedBitmap> pendingResult =
            new AtomicReference<>();
    public final AtomicBoolean renderScheduled = new AtomicBoolean();
    public ImageStudioProject session;
    public Bitmap previewBitmap;
    public Bitmap sourceBitmap;
    public Bitmap backgroundBitmap;
    /**
     * requestId numbers render requests, while taskCounter numbers both image imports and
     * background loads, so those two kinds of task never get the same token.
     */
    public int requestId;
    public int taskCounter;
    /**
     * Render loads a background first whenever the requested asset id differs from this key.
     */
    public String backgroundKey;

    public boolean released;
    public PersonMask result;

    public CutoutPresenter(
            Activity activity,
            StudioHistoryEntry layer,
            String cutoutId,
            Bitmap sourceBitmap,
            StudioCallbacks listener
    ) {
        this.activity = activity;
        this.layer = layer;
        this.cutoutId = cutoutId;
        this.sourceBitmap = sourceBitmap;
        this.listener = listener;
        File root = new File(
                activity.getFilesDir(),
                "MMCameraLibrary/Local/image-studio/Projects/Cutout"
        );
        this.cacheStore = new ProjectStore(root, 4);
        this.view = new CutoutView(activity);
        view.callback = new ImageFilterHandler(this, listener, 8, false);
        view.showMessage(activity.getString(2131689805), true);
        // As the first task submitted to the single-thread executor, it runs before any import or
        // render queued later.
        executor.execute(new RenderTask2(this, 0));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void release() {
        // Later calls return at once, so the bitmaps are recycled and the executor is shut down
        // only once.
        if (released) {
            return;
        }
        released = true;
        cancelled.set(true);
        // Drops any render request not yet picked up.
        pendingResult.set(null);
        view.spinner.hideSpinner();
        if (view.image != null && !view.image.isRecycled()) {
            view.image.recycle();
        }
        view.image = null;
        previewBitmap = null;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
        result = null;
        // Read and nulled before recycling, so the field never points at a recycled bitmap.
        Bitmap bg = backgroundBitmap;
        backgroundBitmap = null;
        if (bg != null && !bg.isRecycled()) {
            bg.recycle();
        }
        // shutdown lets queued tasks finish but rejects new submissions, which is why loadImage
        // and render check released before queuing.
        executor.shutdown();
    }

    public void notifyReady() {
        if (!released && listener != null) {
            listener.refresh();
        }
    }

    @Override
    public void loadImage(Uri uri, boolean isVideo) {
        // Nothing is queued without a URI, an open session, an unlocked control panel and a
        // presenter that is not released.
        if (uri == null || session == null || view.controlPanel.locked || released) {
            return;
        }
        view.showMessage(activity.getString(2131689888), true);
        int id = ++taskCounter;
        BackgroundImportTask task = new BackgroundImportTask(this, uri, isVideo, id, 2);
        executor.execute(task);
    }

    @Override
    public boolean canExport() {
        return true;
    }

    @Override
    public void cancel() {
        // While the panel is locked the flag is only raised; otherwise the listener is told to
        // refresh.
        if (view.controlPanel.locked) {
            cancelled.set(true);
            return;
        }
        notifyReady();
    }

    public static boolean isBackgroundLayer(BackgroundConfig settings) {
        String key = settings.backgroundAssetId;
        // matches needs the whole string to fit: "background-" followed by exactly 64 lowercase
        // hex digits, so uppercase digits or any suffix fail.
        return key != null && key.matches("background-[0-9a-f]{64}");
    }

    public Bitmap decodeCutout(String hash) throws IOException {
        File asset = cacheStore.backgroundFile(
                layer.projectId,
                hash
        );
        EditorSource source = EditorSource.createPhoto(
                activity,
                asset.getAbsolutePath(),
                null,
                hash
        );
        // The hash argument carries the background- prefix; if the decoded file no longer yields
        // the same hash, the read fails with IOException.
        if (!hash.equals("background-" + source.hash)) {
            throw new IOException("Cutout background hash changed");
        }
        Bitmap preview = source.createPreview(activity, 1600);
        Bitmap upright =
                PrivacyRenderer.orientBitmap(source.rotation, preview);
        // orientBitmap can return its input unchanged; only when it makes a separate copy is the
        // unrotated preview recycled.
        if (upright != preview) {
            preview.recycle();
        }
        return upright;
    }

    public void scheduleRender() {
        // Only the caller that flips the flag from false queues a task; while the flag stays set,
        // later calls queue nothing and their request waits in pendingResult.
        if (!renderScheduled.compareAndSet(false, true)) {
            return;
        }
        executor.execute(new RenderTask2(this, 2));
    }

    public void render(BackgroundConfig settings) {
        if (released) {
            return;
        }
        // There is nothing to composite until a preview exists and the mask has a subject.
        if (previewBitmap == null || result == null || !result.hasSubject
                || view.controlPanel.locked) {
            return;
        }
        view.spinner.scheduleShow();
        // A background asset that differs from the loaded one is fetched first, and this call
        // returns without storing a render request.
        if (isBackgroundLayer(settings)
                && !settings.backgroundAssetId.equals(backgroundKey)) {
            int token = ++taskCounter;
            TaskRunnable task = new TaskRunnable(this, settings, token, 17);
            executor.execute(task);
            return;
        }
        // Settings without a background asset composite with no background bitmap.
        Bitmap background = isBackgroundLayer(settings) ? backgroundBitmap : null;
        // Each request gets a higher id, and set replaces any older request that has not been
        // rendered yet.
        pendingResult.set(new IndexedBitmap(
                ++requestId, settings, background
        ));
        scheduleRender();
    }

    public static void refreshResult(CutoutPresenter controller, boolean refresh) {
        if (controller.session == null || controller.view.controlPanel.locked) {
            return;
        }
        // refresh picks saveIfChanged, otherwise saveIfDirty, both stamped with the current time;
        // a false result means nothing was saved and nothing else happens.
        boolean changed = refresh
                ? controller.session.saveIfChanged(System.currentTimeMillis())
                : controller.session.saveIfDirty(System.currentTimeMillis());
        if (!changed) {
            return;
        }
        controller.view.setPreview(
                controller.session.readBackgroundState(),
                controller.session.document.canUndo(),
                controller.session.document.canRedo()
        );
        // The document JSON goes to the listener before the preview is re-rendered with the same
        // background state.
        String identifier =
                controller.session.document.toJson();
        if (controller.listener != null) {
            controller.listener.scheduleTask(identifier);
        }
        controller.render(controller.session.readBackgroundState());
    }
}
