/*
 * Opens a design editor for one source image. onCreate checks the launch extras and closes the
 * screen when any is malformed; otherwise it builds a project store and an EditorView, wires the
 * view's listener and queues a background load. autoSave moves the loaded document through its
 * undo history, refreshes the view and queues the serialized JSON on the same single-thread
 * executor. The cancelled flag and destroyed field are shared with background work: back presses
 * set cancelled while the view is busy, and onDestroy sets both before shutting the executor down.
 */
package com.mm.camera.editor;

import com.mm.camera.R;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.TaskDispatcher;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;

import app.editor.DesignExportTask;
import app.editor.DesignCallback;
import app.editor.ImageStudioProject;
import app.editor.StudioProject;
import app.editor.ProjectStore;
import app.editor.EditorView;

public final class ImageStudioDesignActivity extends LocalizedActivity {
    /**
     * A single worker thread, so the load and every queued JSON task run one at a time in the
     * order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by back presses during busy work and by onDestroy; nothing in this class resets it to
     * false.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public File sourceFile;
    public String sourceSha256;
    public String projectId;
    public String quickAction;
    public String launchSource;
    public ProjectStore store;
    /**
     * Null until assigned; autoSave ignores calls while it is null.
     */
    public ImageStudioProject project;
    public EditorView workspace;
    public boolean destroyed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceFile = new File(extraOrEmpty("imageStudio.design.sourcePath"));
        sourceSha256 = extraOrEmpty("imageStudio.design.sourceSha256");
        projectId = extraOrEmpty("imageStudio.design.projectId");
        quickAction = extraOrEmpty("imageStudio.design.quickAction");
        launchSource = extraOrEmpty("imageStudio.design.launchSource");
        // Any failed condition rejects the launch. quickAction must be one of two names, the hash
        // 64 lowercase hex digits, and the id 1 to 512 letters, digits, dots, underscores or
        // hyphens. The source must be one of two callers and the path an existing regular file. A
        // missing extra reads as an empty string and fails its check.
        if ((!"textDesign".equals(quickAction)
                && !"stickersFrames".equals(quickAction))
                || !sourceSha256.matches("[0-9a-f]{64}")
                || !projectId.matches("[A-Za-z0-9._-]{1,512}")
                || (!"cameraToolbar".equals(launchSource)
                && !"mmLibrary".equals(launchSource))
                || !sourceFile.isFile()) {
            finish();
            return;
        }
        store = new ProjectStore(new File(getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/Design"), 5);
        workspace = new EditorView(this, quickAction, true);
        workspace.listener = new DesignCallback(this);
        CameraPhotoUtils.setContentViewFullscreen(this, workspace, true);
        // The loading message is shown before the load task is queued.
        workspace.setBusy(getString(R.string.is_design_loading), true);
        executor.execute(new DesignExportTask(this, 0));
    }

    // Steps the document history and, when it changed, refreshes the workspace and saves the document.
    public static void autoSave(ImageStudioDesignActivity activity, boolean redo) {
        ImageStudioProject project = activity.project;
        // Ignored before the project exists or while the workspace reports busy, so history does
        // not move under a running operation.
        if (project == null || activity.workspace.busy) return;
        StudioProject document = project.document;
        long now = System.currentTimeMillis();
        // True steps forward and false steps back; a false result means there was nothing to step,
        // so no refresh or save follows.
        boolean mutated = redo ? document.redo() : document.undo();
        if (!mutated) return;
        document.setUpdatedAt(ImageStudioProject.formatIsoTimestamp(now));
        activity.workspace.updateDesign(activity.project.readLayerState(),
                activity.project.document.canUndo(), activity.project.document.canRedo());
        String json = activity.project.document.toJson();
        // The document is serialized here on the UI thread, and the string is queued behind any
        // earlier work on the executor.
        activity.executor.execute(new TaskDispatcher(15, activity, json));
    }

    /**
     * Null extras become empty strings, so the checks in onCreate can call matches and equals
     * without null tests.
     */
    public final String extraOrEmpty(String name) {
        String value = getIntent().getStringExtra(name);
        return value != null ? value : "";
    }

    public static final int RESERVED;

    static {
        RESERVED = 0;
    }

    @Override
    public final void finish() {
        super.finish();
        // Below API 34 a custom close animation replaces the default transition.
        if (Build.VERSION.SDK_INT < 34) overridePendingTransition(R.anim.is_stage_back_in, R.anim.is_editor_close_out);
    }

    @Override
    public final void onBackPressed() {
        // While busy, back requests cancellation and the screen stays open.
        if (workspace != null && workspace.busy) {
            cancelled.set(true);
            return;
        }
        // An open catalog is closed before leaving the screen.
        if (workspace != null && workspace.catalogType != null) {
            workspace.catalogType = null;
            workspace.updateButtonStates();
            workspace.invalidate();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // The flag is set before shutdown, so tasks that poll it stop early, while tasks already
        // queued still run.
        destroyed = true;
        cancelled.set(true);
        executor.shutdown();
        // workspace is still null when onCreate finished early on a rejected launch.
        if (workspace != null) workspace.release();
        super.onDestroy();
    }
}
