package app.camera;

import java.util.ArrayList;

import app.compat.ui.DisplayCutoutPatch;
import app.editor.WorkspaceSession;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

/**
 * Main-thread end of a studio job that committed a workspace edit. Kind 11: photos added to the
 * output batch (StudioTask 2). Its failure twin is ImageStudioActivity.onImportFailed.
 */
public final class StudioPostTask implements Runnable {
    public final ImageStudioActivity activity;
    public final CollageEditorView view;
    public final DisplayCutoutPatch edit;
    public final ArrayList items;
    public final int kind;

    public StudioPostTask(ImageStudioActivity activity, CollageEditorView view, DisplayCutoutPatch edit, ArrayList items, int kind) {
        this.activity = activity;
        this.view = view;
        this.edit = edit;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ImageStudioActivity activity = this.activity;
        CollageEditorView view = this.view;
        // A result for a closed studio or a replaced editor is dropped; the replaced editor is no
        // longer shown, so it keeps its busy state.
        if (activity.destroyed || activity.editorView != view) {
            return;
        }
        view.setBusy(false);
        // The committed session replaces the activity's, as other workspace commits do, and the
        // strip is rebuilt from the stored batch, which now holds the new items.
        WorkspaceSession session = (WorkspaceSession) edit.payload;
        activity.session = session;
        view.setSession(session);
        view.setHistoryState(session.canUndo(), session.canRedo());
        activity.syncItemCount();
    }
}
