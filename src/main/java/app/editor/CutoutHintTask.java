/*
 * Shows a delayed hint on the cutout screen, but only if the activity is not destroyed and its
 * requestSequence still equals the token captured at creation. A hint from a superseded request is
 * therefore dropped.
 */
package app.editor;

import com.mm.camera.R;
import com.mm.camera.editor.ImageStudioCutoutActivity;

public final class CutoutHintTask implements Runnable {
    public final int mode; // 0=long-press hint, otherwise manual-editing hint
    public final ImageStudioCutoutActivity activity;
    public final int token;

    public CutoutHintTask(ImageStudioCutoutActivity activity, int token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public void run() {
        if (mode == 0) {
            if (!activity.destroyed && token == activity.requestSequence) {
                activity.editorView.flashMessage(activity.getString(R.string.image_studio_cutout_long_press_hint_single));
            }
        } else if (!activity.destroyed && token == activity.requestSequence) {
            // Clears any current message before flashing the manual-editing hint.
            activity.editorView.showMessage(null, false);
            activity.editorView.flashMessage(activity.getString(R.string.image_studio_cutout_manual_editing_hint));
        }
    }
}
