/*
 * Opens a project from a history entry once control reaches it, first switching off the toolbox,
 * and does nothing if the activity has already been torn down.
 */
package app.editor;

import com.mm.camera.editor.ImageStudioActivity;

public final class DeferredPanelTask implements Runnable {
    public final int mode;
    public final ImageStudioActivity activity;
    public final StudioHistoryEntry target;

    public DeferredPanelTask(ImageStudioActivity activity, StudioHistoryEntry target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    // Every mode runs the same action.
    @Override
    public void run() {
        // The runnable may run after the activity is destroyed, so this check keeps openProject
        // from running on a dead activity.
        if (activity.destroyed) {
            return;
        }
        activity.toolbox.setActive(false);
        activity.openProject(target);
    }
}
