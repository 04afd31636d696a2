/*
 * Routes a button click on an item progress dialog by action code. Action 0 dismisses the dialog.
 * Any other value clears the dialog's done flag, refreshes its views, then queues a CameraTask of
 * kind 2 on the dialog's executor with a fresh ResourceBitmapLoader.
 */
package app.camera;

import android.view.View;

import app.camera.task.CameraTask;

public final class ActionClickListener implements View.OnClickListener {

    public final int action;
    public final ItemProgressDialog dialog;

    public ActionClickListener(ItemProgressDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 is special-cased; every other code falls through to the restart path below.
        switch (this.action) {
            case 0: {
                this.dialog.dismiss();
                return;
            }
            default:
                break;
        }
        final ItemProgressDialog dialog = this.dialog;
        // done is cleared before updateViews so the refreshed views show the task as running
        // again.
        dialog.done = false;
        dialog.updateViews();
        final ResourceBitmapLoader loader = new ResourceBitmapLoader(dialog.activity);
        dialog.executor.execute(new CameraTask(2, dialog, loader));
    }
}
