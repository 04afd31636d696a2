/*
 * Runs the enhancement workspace. It owns a view, a loaded project, and one background worker
 * thread that executes EnhanceTask. Edits from the view, and undo or redo, update the project
 * document, refresh the view's undo and redo state, pass the project JSON to
 * callback.scheduleTask, and then request a new render. Render requests go through pendingResult
 * and the scheduled flag, so at most one render task waits in the queue. While the overlay is
 * visible, every edit path ignores input, and release shuts the worker down and recycles the
 * source bitmap.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EnhancementController implements RenderResult {
    public final Activity activity;
    public final StudioHistoryEntry owner;
    public final String projectName;
    public final EnhancementWorkspaceView view;
    public final StudioCallbacks callback;
    public final ProjectStore projectStore;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Holds only the newest EnhanceRequest; a newer request overwrites an older one that has not
     * been picked up.
     */
    public final AtomicReference pendingResult = new AtomicReference<>();
    /**
     * True from the moment a render task is queued; while it stays true, scheduleRender queues
     * nothing more.
     */
    public final AtomicBoolean scheduled = new AtomicBoolean();
    public Bitmap sourceBitmap;
    public Bitmap previewImage;
    public ImageStudioProject project;
    public boolean released;
    /**
     * Touched only by postResult, and incremented before use, so the first request is numbered 1.
     */
    public int requestId;

    public EnhancementController(Activity activity, StudioHistoryEntry owner, String projectName, Bitmap sourceBitmap, StudioCallbacks callback) {
        this.activity = activity;
        this.owner = owner;
        this.projectName = projectName;
        this.sourceBitmap = sourceBitmap;
        this.callback = callback;
        projectStore = new ProjectStore(new File(
                        activity.getFilesDir(),
                        "MMCameraLibrary/Local/image-studio"
                                + "/Projects/Enhancement"),
                6);
        view = new EnhancementWorkspaceView(activity, projectName);
        view.listener = new EditorEventAdapter(4, this);
        view.setOverlayMessage(
                activity.getString(2131689860), true);
        worker.execute(new EnhanceTask(this, 2));
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Does nothing until project is set and the overlay is gone.
     */
    public void applyStep(EnhancementChain state) {
        if (project == null || view.overlayVisible) {
            return;
        }
        try {
            // A false result skips the view refresh and the save, and only re-renders the
            // requested state.
            if (!project.updateEnhancements(
                    state, System.currentTimeMillis())) {
                postResult(state);
                return;
            }
            view.setState(project.readEnhancements(),
                    project.document.canUndo(),
                    project.document.canRedo());
            final String projectJson = project.document.toJson();
            if (callback != null) {
                callback.scheduleTask(projectJson);
            }
            postResult(project.readEnhancements());
        } catch (RuntimeException exception) {
            // After release, the failure is swallowed without showing a hint.
            if (!released) {
                view.showHint(activity.getString(2131689863));
            }
        }
    }

    @Override
    public void requestClose() {
        // While the overlay is up, closing only raises the cancel flag; callback.refresh is not
        // called on this path.
        if (view.overlayVisible) {
            cancelled.set(true);
            return;
        }
        notifyCancel();
    }

    @Override
    public void release() {
        // Repeated calls do nothing. shutdown lets already queued tasks finish but rejects new
        // ones, so a later scheduleRender would throw unless released is checked first.
        if (released) {
            return;
        }
        released = true;
        cancelled.set(true);
        pendingResult.set(null);
        view.clearBitmaps();
        previewImage = null;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
        worker.shutdown();
    }

    public static void commitEdit(EnhancementController controller, boolean redo) {
        final ImageStudioProject project = controller.project;
        if (project == null || controller.view.overlayVisible) {
            return;
        }
        final StudioProject document = project.document;
        final long now = System.currentTimeMillis();
        // A false result means there was nothing to undo or redo; the view, the save and the
        // render are all left alone.
        final boolean modified = redo
                ? document.redo() : document.undo();
        if (modified) {
            document.setUpdatedAt(
                    ImageStudioProject.formatIsoTimestamp(now));
            controller.view.setState(controller.project.readEnhancements(),
                    controller.project.document.canUndo(),
                    controller.project.document.canRedo());
            final String projectJson = controller.project.document.toJson();
            if (controller.callback != null) {
                controller.callback.scheduleTask(projectJson);
            }
            controller.postResult(controller.project.readEnhancements());
        }
    }

    public void scheduleRender() {
        // Only the call that switches the flag from false to true queues a task, so a burst of
        // requests queues one task.
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }
        worker.execute(new EnhanceTask(this, 0));
    }

    public void postResult(EnhancementChain state) {
        // Renders need a preview image; before previewImage is set, requests are dropped rather
        // than queued.
        if (released || previewImage == null || state == null
                || view.overlayVisible) {
            return;
        }
        view.loadingIndicator.scheduleShow();
        // Example: two quick edits store requests 1 and 2 in turn, so if the task has not run yet,
        // only request 2 is left to render.
        pendingResult.set(new EnhanceRequest(++requestId, state));
        scheduleRender();
    }

    public void notifyCancel() {
        if (!released && callback != null) {
            callback.refresh();
        }
    }
}
