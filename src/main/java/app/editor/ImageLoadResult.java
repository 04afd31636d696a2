package app.editor;

import app.camera.ViewTaskRunnable;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import java.io.IOException;

/**
 * Hands a finished image load to the activity on the thread that runs it. It applies only if it
 * still matches the current request.
 */
public final class ImageLoadResult implements Runnable {

    public final ImageStudioActivity activity;
    public final int requestId;
    public final StudioHistoryEntry request;
    public final WorkspaceSession result;
    public final boolean success;
    public final IOException error;

    public ImageLoadResult(ImageStudioActivity activity, int requestId, StudioHistoryEntry request,
                           WorkspaceSession result, boolean success, IOException error) {
        this.activity = activity;
        this.requestId = requestId;
        this.request = request;
        this.result = result;
        this.success = success;
        this.error = error;
    }

    @Override
    public void run() {
        // The notice is shown on success, and also on failure when an IOException is present.
        boolean showNotice = success || error != null;
        // Results of superseded requests are dropped.
        if (activity.destroyed || requestId != activity.renderGeneration
                || activity.activeEntry != request) {
            return;
        }
        // The hosted editor is kept so its view can be taken away after the new session is
        // installed; its panel target, key and cancel token are dropped with it.
        EditorSession2 previous = activity.workspaceSession;
        activity.workspaceSession = null;
        activity.exportInFlight = false;
        activity.pendingHistoryApplyTarget = null;
        activity.pendingPanelKey = null;
        activity.renderToken = null;
        activity.pendingTasks = 0;
        activity.exportFailed = false;
        activity.resumeAfterTasks = false;
        activity.pendingCallbacks.clear();
        // A null result keeps the session already in place.
        if (result != null) {
            activity.session = result;
        }
        CollageEditorView editor = activity.editorView;
        if (editor != null && activity.session != null) {
            editor.setSession(activity.session);
            editor.setHistoryState(activity.session.canUndo(), activity.session.canRedo());
        }
        try {
            // A failure to record the open time is ignored, so it never stops the result from
            // being applied.
            activity.projectStore.touchHistory(System.currentTimeMillis(), request.projectId);
        } catch (IOException ignored) {
        }
        // Cleanup runs after the hide when there is an editor and a hosted editor, and immediately
        // otherwise.
        ViewTaskRunnable cleanup = new ViewTaskRunnable(8, previous);
        if (editor != null && previous != null) {
            editor.hideViewAnimated(previous.getView(), cleanup);
        } else {
            cleanup.run();
        }
        activity.syncItemCount();
        if (showNotice && editor != null) {
            editor.showMessage(activity.getString(2131689653));
        }
    }

}
