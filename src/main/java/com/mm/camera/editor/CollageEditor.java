/*
 * Runs one collage editing session around an ImageStudioCollageView and a single-thread executor,
 * so queued CollageJob kinds 0, 2 and 1 run strictly in the order they were submitted. The
 * constructor recycles the incoming preview, builds the project store and view, shows the loading
 * label and queues kind 0. Undo and redo lead to publishState, which binds the view, passes the
 * project JSON to the listener and queues a state snapshot. Each newer snapshot replaces the
 * waiting one in pendingSave and sets the applied flag on the replaced and the running ones.
 */
package com.mm.camera.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.editor.CollageJob;
import app.editor.EditorSession2;
import app.editor.ProjectStore;
import app.editor.StudioCallbacks;
import app.editor.StudioHistoryEntry;

public final class CollageEditor implements EditorSession2 {
    public final Activity activity;
    public final ImageStudioCollageView view;
    public final StudioCallbacks listener;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ProjectStore projectStore;
    public ImageStudioCollageProject project;
    public ArrayList loadedEntries;
    public final StudioHistoryEntry session;

    public final AtomicReference<EditSnapshot> pendingSave = new AtomicReference<>();
    /**
     * Only the scheduleSave call that flips this from false to true queues a kind-2 job; while it
     * stays true, further calls queue nothing.
     */
    public final AtomicBoolean saveScheduled = new AtomicBoolean();
    public volatile EditSnapshot runningSave;

    /**
     * Raised by each snapshot and once more by release, so after release it is above every
     * snapshot number handed out earlier.
     */
    public int version;
    public boolean closed;

    public CollageEditor(Activity activity, StudioHistoryEntry session, Bitmap resultPreview, StudioCallbacks listener) {
        this.activity = activity;
        this.session = session;
        this.listener = listener;
        // The preview is recycled at once, so the caller must not draw it after constructing the
        // editor.
        if (resultPreview != null && !resultPreview.isRecycled()) resultPreview.recycle();

        projectStore = new ProjectStore(new File(activity.getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/Collage"), 2);

        view = new ImageStudioCollageView(activity, false);
        view.callbacks = new EditorCallbackAdapter(this);
        view.setLoading(activity.getString(2131689771), true);
        // Load the project in the background
        executor.execute(new CollageJob(this, 0));
    }

    // EditorSession2 interface
    @Override public View getView() { return view; }
    @Override public void release() {
        if (closed) return;
        closed = true;
        version++;
        cancelPendingSaves();
        view.reset();
        // The kind-1 job is queued before shutdown because shutdown makes the executor reject
        // later submissions; it still runs after jobs already queued.
        executor.execute(new CollageJob(this, 1));
        executor.shutdown();
    }
    @Override public void handleBack() { if (view.loading) cancelPendingSaves(); else notifyDone(); }

    public void cancelPendingSaves() {
        EditSnapshot pending = pendingSave.getAndSet(null);
        if (pending != null) pending.applied.set(true);
        EditSnapshot running = runningSave;
        if (running != null) running.applied.set(true);
    }

    public void notifyDone() { if (!closed && listener != null) listener.refresh(); }

    public void scheduleSave() {
        if (!saveScheduled.compareAndSet(false, true)) return;
        executor.execute(new CollageJob(this, 2));
    }

    public static void undoOrRedo(CollageEditor editor, boolean redo) {
        ImageStudioCollageProject project = editor.project;
        // Nothing happens before the project exists or while the view shows loading, and the state
        // is published only when undo or redo returns true.
        if (project != null && !editor.view.loading && (redo ? project.redo(System.currentTimeMillis()) : project.undo(System.currentTimeMillis()))) {
            editor.publishState();
        }
    }

    public void publishState() {
        ImageStudioCollageProject.State state = project.state();
        boolean canUndo = project.canUndo();
        boolean canRedo = project.canRedo();
        view.bindState(state, canUndo, canRedo);
        String projectJson = project.toJson();
        if (listener != null) listener.scheduleTask(projectJson);
        queueSnapshot(state);
    }

    public void queueSnapshot(ImageStudioCollageProject.State state) {
        // No snapshot is taken after release, before loadedEntries is set, or for a null state.
        if (closed || loadedEntries == null || state == null) return;
        // Pre-increment gives each snapshot a higher number than every earlier one.
        EditSnapshot snapshot = new EditSnapshot(++version, state.copy());
        EditSnapshot previous = pendingSave.getAndSet(snapshot);
        if (previous != null) previous.applied.set(true);
        EditSnapshot running = runningSave;
        if (running != null) running.applied.set(true);
        scheduleSave();
    }
}
