/*
 * Hosts the collage editor. It first checks the project id from the intent, then opens a project
 * store in the app's private files directory and shows a fullscreen collage view in its loading
 * state. Work is sent to one single-thread executor, which runs tasks one at a time in the order
 * they were queued. Main-thread code and the tasks it creates all receive this activity and its
 * project, editorView, cancelled and destroyed fields. Undo and redo rebind the view at once and
 * then queue a task that carries the project's JSON.
 */
package com.mm.camera.editor;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraPhotoUtils;
import app.camera.LocalizedActivity;

import app.editor.CollageTask;
import app.editor.ProjectLoadTask;
import app.editor.ProjectStore;

public final class ImageStudioCollageActivity extends LocalizedActivity {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Because there is only one thread, a task queued after another always runs after it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Atomic so that a flag set on the main thread is visible to the executor's thread.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public String projectId;
    public ProjectStore projectStore;
    public ImageStudioCollageProject project;
    public ImageStudioCollageView editorView;
    public boolean destroyed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra("imageStudio.collage.projectId");
        // Only 1 to 512 letters, digits, dots, underscores and hyphens are accepted. A null id, or
        // one such as "../x" that contains a slash, ends the activity before any setup.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            finish();
            return;
        }
        final File root = new File(getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/Collage");
        projectStore = new ProjectStore(root, 2);
        editorView = new ImageStudioCollageView(this, true);
        editorView.callbacks = new CollageEditorCallbacks(this);
        CameraPhotoUtils.setContentViewFullscreen(this, editorView, true);
        editorView.setLoading(getString(2131689771), true);
        executor.execute(new CollageTask(this, 0));
    }

    @Override
    public final void onBackPressed() {
        // While the view is loading, back only raises the cancel flag and the activity stays open.
        if (editorView != null && editorView.loading) {
            cancelled.set(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Cancellation is flagged before the executor shuts down and the view is reset; saves
        // already queued still run.
        destroyed = true;
        cancelled.set(true);
        executor.shutdown();
        if (editorView != null) editorView.reset();
        super.onDestroy();
    }

    public static void performUndoRedo(ImageStudioCollageActivity activity, boolean redo) {
        // Undo and redo are ignored before a project exists or while the view is loading.
        if (activity.project == null || activity.editorView.loading) return;
        final boolean changed = redo
                ? activity.project.redo(System.currentTimeMillis())
                : activity.project.undo(System.currentTimeMillis());
        // False means the history did not move, so neither the view rebind nor the task is needed.
        if (!changed) return;
        activity.editorView.bindState(
                activity.project.state(),
                activity.project.canUndo(),
                activity.project.canRedo());
        activity.executor.execute(new ProjectLoadTask(activity, activity.project.toJson(), 0));
    }

    @Override
    public final void finish() {
        super.finish();
        // The transition is overridden only on API levels below 34.
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(2130772012, 2130772018);
        }
    }
}
