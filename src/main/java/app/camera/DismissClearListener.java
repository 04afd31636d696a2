/*
 * When a dialog is dismissed, clears the field of the owning activity that still holds that same
 * dialog, picked by kind. Kinds 0 to 3 cast owner to CameraPickerActivity and target cameraDialog,
 * infoDialog, settingsDialog and loaderTask. Kind 4 targets ImageDetailActivity.dialog. Any other
 * kind targets ProActivity.dialog and also updates that activity's operation count and view. A
 * kind that does not match the owner's real class throws ClassCastException at the cast.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.ProActivity;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final LocalizedActivity owner;
    public final Dialog dialog;

    public DismissClearListener(LocalizedActivity owner, Dialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                CameraPickerActivity cameraPickerActivity = (CameraPickerActivity) owner;
                // The identity check matters when a newer dialog is already stored in the field
                // while this older one finishes dismissing; the newer one is left in place.
                if (cameraPickerActivity.cameraDialog == this.dialog) {
                    cameraPickerActivity.cameraDialog = null;
                }
                return;
            case 1:
                CameraPickerActivity cameraPickerActivity2 = (CameraPickerActivity) owner;
                if (cameraPickerActivity2.infoDialog == this.dialog) {
                    cameraPickerActivity2.infoDialog = null;
                }
                return;
            case 2:
                CameraPickerActivity cameraPickerActivity3 = (CameraPickerActivity) owner;
                if (cameraPickerActivity3.settingsDialog == this.dialog) {
                    cameraPickerActivity3.settingsDialog = null;
                }
                return;
            case 3:
                CameraPickerActivity cameraPickerActivity4 = (CameraPickerActivity) owner;
                if (cameraPickerActivity4.loaderTask == this.dialog) {
                    cameraPickerActivity4.loaderTask = null;
                }
                return;
            case 4:
                ImageDetailActivity imageDetailActivity = (ImageDetailActivity) owner;
                if (imageDetailActivity.dialog == (AlertDialog) this.dialog) {
                    imageDetailActivity.dialog = null;
                    return;
                }
                return;
            default:
                ProActivity proActivity = (ProActivity) owner;
                if (this.dialog == proActivity.dialog) {
                    proActivity.dialog = null;
                }
                // The count floors at zero, so an extra dismiss leaves 0 as 0 rather than -1.
                // updateViewState then refreshes the screen from the new count.
                proActivity.activeOperations = Math.max(0, proActivity.activeOperations - 1);
                proActivity.updateViewState();
                return;
        }
    }
}
