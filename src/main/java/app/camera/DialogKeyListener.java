/*
 * Routes the Back key of several dialog types to each dialog's animated dismissal, with mode
 * choosing the class this.dialog is cast to. Modes 0 through 5 each name one class, and any other
 * mode is treated as a TrialPreviewDialog. The dialog argument of onKey is ignored in favor of the
 * stored one. A mode that does not match the stored dialog's class throws ClassCastException.
 */
package app.camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final int mode;
    public final Dialog dialog;

    public DialogKeyListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                CameraPickerDialog picker = (CameraPickerDialog) this.dialog;
                // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP. Consuming the release runs
                // the animated dismissal instead of the dialog's own back handling, while the
                // press and all other keys return false and pass through.
                if (keyCode == 4 && event.getAction() == 1) {
                    picker.animateDismiss();
                    return true;
                }
                return false;
            case 1:
                PickerDialog pickerDialog = (PickerDialog) this.dialog;
                if (keyCode == 4 && event.getAction() == 1) {
                    pickerDialog.animatedDismiss();
                    return true;
                }
                return false;
            case 2:
                OptionSheetDialog bottomSheet = (OptionSheetDialog) this.dialog;
                if (keyCode == 4 && event.getAction() == 1) {
                    bottomSheet.animateOut(bottomSheet.cancelAction);
                    return true;
                }
                return false;
            case 3:
                CameraSampleDialog sample = (CameraSampleDialog) this.dialog;
                if (keyCode == 4 && event.getAction() == 1) {
                    sample.animateDismiss(null, 0.0f);
                    return true;
                }
                return false;
            case 4:
                RawPickerDialog raw = (RawPickerDialog) this.dialog;
                if (keyCode == 4 && event.getAction() == 1) {
                    raw.dismissAnimated(null);
                    return true;
                }
                return false;
            case 5:
                SettingsSheet settings = (SettingsSheet) this.dialog;
                if (keyCode == 4 && event.getAction() == 1) {
                    settings.animateDismiss();
                    return true;
                }
                return false;
            default:
                TrialPreviewDialog preview = (TrialPreviewDialog) this.dialog;
                if (keyCode == 4 && event.getAction() == 1) {
                    preview.dismissAnimated(false);
                    return true;
                }
                return false;
        }
    }
}
