/*
 * Hosts the cutout editor. onCreate checks five intent extras and that the source file exists,
 * then creates the project store and the cutout view and queues the first task. All background
 * work goes through one single-thread executor. requestSequence numbers image imports and
 * background-asset loads, and resultSequence numbers layer previews. pendingResult keeps only the
 * newest preview, and renderQueued stops a second render pass from being queued while one is
 * waiting. onDestroy raises the cancel flag, clears the pending preview and recycles the bitmaps
 * it owns.
 */
package com.mm.camera.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.BackgroundImportTask;
import app.camera.CameraPhotoUtils;
import app.camera.CameraTask;
import app.camera.LocalizedActivity;

import app.editor.ActivityRunnable;
import app.editor.BackgroundConfig;
import app.editor.CutoutTask2;
import app.editor.EditorEventAdapter;
import app.editor.ImageStudioProject;
import app.editor.LayerPreview;
import app.editor.PersonMask;
import app.editor.CutoutView;
import app.editor.ProjectStore;

public final class ImageStudioCutoutActivity extends LocalizedActivity {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Each publishLayer overwrites this value, so only the most recent preview is kept.
     */
    public final AtomicReference pendingResult = new AtomicReference<>();
    public final AtomicBoolean renderQueued = new AtomicBoolean();

    public File sourceFile;
    public String sourceSha256;
    public String projectId;
    public String quickAction;
    public String launchSource;
    public ProjectStore projectStore;
    public ImageStudioProject project;
    public Bitmap sourceBitmap;
    public Bitmap backgroundBitmap;
    public CutoutView editorView;
    public PersonMask backgroundSession;
    public boolean destroyed;
    public int requestSequence;
    public int resultSequence;
    public String lastBackgroundKey;
    public boolean replaceExisting;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become empty strings, so they fail the checks below instead of causing a
        // null dereference.
        sourceFile = new File(getExtraOrEmpty("imageStudio.cutout.sourcePath"));
        sourceSha256 = getExtraOrEmpty("imageStudio.cutout.sourceSha256");
        projectId = getExtraOrEmpty("imageStudio.cutout.projectId");
        quickAction = getExtraOrEmpty("imageStudio.cutout.quickAction");
        launchSource = getExtraOrEmpty("imageStudio.cutout.launchSource");
        // The hash must be exactly 64 lowercase hex digits, and the launch source must be one of
        // two fixed values. Any failed check finishes the activity before setup.
        if (!ImageStudioProject.isCutoutQuickAction(quickAction)
                || !sourceSha256.matches("[0-9a-f]{64}")
                || !projectId.matches("[A-Za-z0-9._-]{1,512}")
                || !("cameraToolbar".equals(launchSource)
                || "mmLibrary".equals(launchSource))
                || !sourceFile.isFile()) {
            finish();
            return;
        }
        final File root = new File(getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/Cutout");
        projectStore = new ProjectStore(root, 4);
        editorView = new CutoutView(this);
        editorView.callback = new EditorEventAdapter(1, this);
        CameraPhotoUtils.setContentViewFullscreen(this, editorView, true);
        editorView.showMessage(getString(2131689805), true);
        executor.execute(new CutoutTask2(this, 0));
    }

    @Override
    public final void onBackPressed() {
        // While the control panel is locked, back only raises the cancel flag.
        if (editorView != null && editorView.controlPanel.locked) {
            cancelled.set(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        cancelled.set(true);
        pendingResult.set(null);
        executor.shutdown();
        if (editorView != null) {
            editorView.spinner.hideSpinner();
            // The editor image is recycled before its reference is dropped, and the check avoids
            // recycling it twice.
            if (editorView.image != null && !editorView.image.isRecycled()) editorView.image.recycle();
            editorView.image = null;
        }
        // The source bitmap reference is dropped without being recycled, unlike the background
        // bitmap below.
        sourceBitmap = null;
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) backgroundBitmap.recycle();
        backgroundBitmap = null;
        backgroundSession = null;
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 4207 with RESULT_OK and a non-null URI is handled, and never while the
        // panel is locked.
        if (requestCode != 4207 || resultCode != RESULT_OK || data == null
                || data.getData() == null || editorView == null || editorView.controlPanel.locked) return;
        final Uri imageUri = data.getData();
        // replaceExisting is read now, so the queued import keeps this value even if the field
        // changes later.
        final boolean replaceCutoutPerson = replaceExisting;
        if (project != null && !destroyed) {
            editorView.showMessage(getString(2131689888), true);
            // The number is incremented before the task is built, so the task carries the newest
            // request number.
            final int session = ++requestSequence;
            executor.execute(new BackgroundImportTask(
                    this, imageUri, replaceCutoutPerson, session, 1));
        }
    }

    public final String getExtraOrEmpty(String name) {
        final String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    public final void publishLayer(BackgroundConfig nextConfig) {
        // Nothing is published until a source bitmap and a background session with a subject
        // exist.
        if (destroyed || sourceBitmap == null || backgroundSession == null
                || !backgroundSession.hasSubject || editorView.controlPanel.locked) return;
        // A background asset id that differs from lastBackgroundKey queues a load task instead of
        // a preview; an id that matches falls through and reuses backgroundBitmap.
        if (isBackgroundLayer(nextConfig)
                && !nextConfig.backgroundAssetId.equals(lastBackgroundKey)) {
            final int session = ++requestSequence;
            executor.execute(new CameraTask(this, nextConfig.backgroundAssetId, session, nextConfig, 10));
            return;
        }
        // Layers that are not background layers carry a null background bitmap.
        final Bitmap convertedBackground = isBackgroundLayer(nextConfig) ? backgroundBitmap : null;
        pendingResult.set(new LayerPreview(++resultSequence, nextConfig, convertedBackground));
        scheduleRenderPass();
    }

    public final void scheduleRenderPass() {
        // Only the caller that flips the flag from false to true queues a pass; otherwise the new
        // preview waits in pendingResult.
        if (!renderQueued.compareAndSet(false, true)) return;
        executor.execute(new CutoutTask2(this, 3));
    }

    public static boolean isBackgroundLayer(BackgroundConfig layer) {
        // A null id gives false; otherwise the id must be the literal prefix followed by exactly
        // 64 lowercase hex digits.
        return layer.backgroundAssetId != null
                && layer.backgroundAssetId.matches("background-[0-9a-f]{64}");
    }

    public static void performUndoRedo(ImageStudioCutoutActivity activity, boolean redo) {
        if (activity.project == null || activity.editorView.controlPanel.locked) return;
        // Redo calls saveIfChanged and undo calls saveIfDirty; when either returns false, nothing
        // else happens.
        final boolean changed = redo
                ? activity.project.saveIfChanged(System.currentTimeMillis())
                : activity.project.saveIfDirty(System.currentTimeMillis());
        if (!changed) return;
        activity.editorView.setPreview(
                activity.project.readBackgroundState(),
                activity.project.document.canUndo(),
                activity.project.document.canRedo());
        // The JSON task is queued before publishLayer runs, so on the single thread it executes
        // before any task that publishLayer queues.
        activity.executor.execute(new ActivityRunnable(activity, activity.project.document.toJson(), 1));
        activity.publishLayer(activity.project.readBackgroundState());
    }

    @Override
    public final void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(2130772012, 2130772018);
        }
    }
}
