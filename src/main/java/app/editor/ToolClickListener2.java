/*
 * Handles taps on two collage tools. Mode 0 opens the image picker limited to the slots left under
 * a cap of 12. Any other mode builds the output-photos state from the workspace JSON and asks for
 * confirmation before WorkspaceApplyListener applies it. Both paths do nothing unless the button
 * is enabled, its callback and the editor's listener exist, and the activity has a loaded project,
 * is not destroyed and has an editor view. Failures appear as the exception message in the editor
 * view.
 */
package app.editor;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;

import launch.LaunchRequest;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

public final class ToolClickListener2 implements View.OnClickListener {
    public final int mode;
    public final ThumbnailStrip button;

    public ToolClickListener2(ThumbnailStrip button, int mode) {
        this.mode = mode;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        if (!button.isEnabled() || button.callback == null) {
            return;
        }
        CollageEditorView editor = button.callback.editor;
        StudioCallbacks listener = editor.editListener;
        if (listener == null) {
            return;
        }
        ImageStudioActivity activity = listener.activity;
        if (mode != 0) {
            // The confirm path also waits while a panel is busy or a delayed task is pending.
            if (activity.loadedProject == null || activity.destroyed
                    || activity.panelBusy || activity.delayedTask != null
                    || activity.editorView == null) {
                return;
            }
            try {
                I1.t_2 project = activity.loadWorkspaceJson();
                I1.t_2 collage = ImageOps.getOutputPhotosState(project);
                // A null collage state shows no dialog.
                if (collage != null) {
                    // The active tool picks which of two message strings the dialog uses, and the
                    // choice is passed on to WorkspaceApplyListener.
                    boolean outputSize = "outputSize".equals(activity.editorView.activeTool);
                    // The number shown is one less than the number of items in the collage state.
                    int count = collage.getArray("items").elements.size() - 1;
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(outputSize ? 2131689953 : 2131689954,
                                    Integer.valueOf(count)))
                            .setNegativeButton(2131689551, null)
                            .setPositiveButton(2131689968,
                                    new WorkspaceApplyListener(activity, project, outputSize))
                            .show();
                }
            } catch (Exception e) {
                activity.editorView.showMessage(
                        e.getMessage());
            }
            return;
        }
        if (activity.loadedProject == null || activity.destroyed
                || activity.editorView == null) {
            return;
        }
        try {
            SystemClock.uptimeMillis();
            CollageEditorView targetEditor = activity.editorView;
            int currentCount = targetEditor.activeIndex;
            // activeIndex is treated as the number of photos already placed. Example: 9 leaves 12
            // - 9 = 3 picks; 12 or more shows a message instead.
            if (currentCount >= 12) {
                targetEditor.showMessage(activity.getString(2131689978));
                return;
            }
            // The result arrives in the activity's onActivityResult under request code 4612.
            activity.startActivityForResult(
                    ImageOps.createPickImagesIntent(
                            activity,
                            new LaunchRequest(1,
                                    12 - currentCount)),
                    4612);
            SystemClock.uptimeMillis();
        } catch (Exception e) {
            activity.editorView.showMessage(
                    e.getMessage());
        }
    }
}
