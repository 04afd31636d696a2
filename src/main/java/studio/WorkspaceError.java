package studio;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

/**
 * Posted to the UI thread when a background workspace operation of the Image Studio fails
 * (UiTaskRunnable 14 and 18). Code 0: the operation was rejected before anything was stored.
 * Code 1: the workspace state was already stored when a later step failed, so the workspace is
 * rendered again from what is stored. Dropped when the view is no longer the open one.
 */
public final class WorkspaceError implements Runnable {
    public final CollageEditorView view;
    public final Exception failure;
    public final int code;

    public WorkspaceError(CollageEditorView view, Exception failure, int code) {
        this.view = view;
        this.failure = failure;
        this.code = code;
    }

    @Override
    public final void run() {
        ImageStudioActivity activity = view.host;
        if (activity == null || activity.destroyed || activity.editorView != view) return;
        view.setBusy(false);
        if (code == 1) {
            activity.reloadProject();
        }
        // The failure's own text is shown when it has one (such as the 12-photo limit), as the
        // activity does for its other workspace failures.
        String message = failure == null ? null : failure.getMessage();
        view.showMessage(message != null ? message : activity.getString(2131689653));
    }
}
