/*
 * Handles a dialog click by applying an output preset to the workspace options. When the preset
 * changes them, it commits the change as a new workspace stage and refreshes the editor's session,
 * history state and item count.
 */
package app.editor;

import android.content.DialogInterface;

import com.mm.camera.editor.ImageStudioActivity;


public final class WorkspaceApplyListener
        implements DialogInterface.OnClickListener {
    public final ImageStudioActivity activity;
    public final I1.t_2 options;
    public final boolean resize;

    public WorkspaceApplyListener(ImageStudioActivity imageStudioActivity, I1.t_2 options, boolean resize) {
        this.activity = imageStudioActivity;
        this.options = options;
        this.resize = resize;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        I1.t_2 options = this.options;
        boolean resize = this.resize;
        int initialIndex = ImageStudioActivity.INITIAL_INDEX;
        ImageStudioActivity activity = this.activity;
        try {
            I1.q_2 converted = ImageOps.applyOutputPreset(options, resize);
            // An unchanged result commits nothing; otherwise the stage is labelled resize or
            // formatConversion and records the options before and after as text.
            if (!options.equals(converted)) {
                WorkspaceSession session = (WorkspaceSession) ImageOps.commitCompactStage(activity.buildPreviewParams(activity.activeEntry, activity.workspaceFiles), "WORKSPACE", resize ? "resize" : "formatConversion", options.toString(), converted.toString()).payload;
                activity.session = session;
                activity.editorView.setSession(session);
                activity.editorView.setHistoryState(session.canUndo(), session.canRedo());
                activity.syncItemCount();
                return;
            }
        } catch (Exception e) {
            // Errors from the conversion or the commit are shown as a toast with the exception
            // message.
            activity.editorView.showToast(e.getMessage());
        }
    }
}
