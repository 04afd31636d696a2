/*
 * Runs on a CollageEditorView after an operation fails: it unlocks the editor and shows the
 * exception's message as a toast, and mode 0 also cancels pending work and refreshes the controls.
 */
package app.editor;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

public final class ActivityUpdateTask implements Runnable
{
    public final int mode;
    public final CollageEditorView activity;
    public final Exception error;

    public ActivityUpdateTask(CollageEditorView activity, Exception error, int mode)
    {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run()
    {
        Throwable error = this.error;
        CollageEditorView activity = this.activity;
        // Mode 0 does the full cleanup, and any other mode only unlocks and shows the message.
        // error must be non-null, because both branches call getMessage on it.
        switch(this.mode)
        {
        case 0:
            int initialIndex = ImageStudioActivity.INITIAL_INDEX;
            activity.setLocked(false);
            activity.cancelPendingWork();
            activity.updateControlVisibility();
            activity.invalidate();
            activity.showToast(error.getMessage());
            break;
        default:
            int initialIndex0 = ImageStudioActivity.INITIAL_INDEX;
            activity.setLocked(false);
            activity.showToast(error.getMessage());
            break;
        }
    }
}
