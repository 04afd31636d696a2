/*
 * Runs one of three camera picker dialog actions, chosen by mode: finish through the dismiss
 * listener, animate dismissal, or settle the sheet back into place.
 */
package app.camera;

import app.input.CallbackDispatcher;
import com.mm.camera.CameraPickerActivity;

public final class PickerTask implements Runnable {

    public final CameraPickerDialog owner;
    public final int mode;

    public PickerTask(CameraPickerDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
        // With a dismiss listener set, its picker target rebuilds dynamic items before saving and
        // returning the result. Without one, nothing happens.
        case 0: {
            CallbackDispatcher listener = owner.onDismiss;
            if (listener != null) {
                CameraPickerActivity target = (CameraPickerActivity) listener.target;
                target.pickerView.rebuildDynamicItems();
                target.saveAndReturnResult();
            }
            return;
        }
        case 1:
            owner.animateDismiss();
            return;
        // Any mode other than 0 or 1 slides the sheet back to translationY 0 over 320 ms.
        default:
            owner.sheet.animate()
                    .translationY(0f)
                    .setDuration(320)
                    .setInterpolator(CameraPickerDialog.settleInterpolator)
                    .start();
            return;
        }
    }
}
