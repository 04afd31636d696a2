/*
 * Runnable that performs one of three picker-activity actions chosen by an int code: 0 shows the
 * accessory dialog, 1 saves the result and finishes at most once, and any other code saves the
 * result and rebuilds the picker's top items while the activity stays open.
 */
package app.camera;

import com.mm.camera.CameraPickerActivity;

public final class CameraPickerTask implements Runnable {
    public final int action;
    public final CameraPickerActivity activity;

    public CameraPickerTask(final CameraPickerActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final int debugFlag = CameraPickerActivity.REQUEST_CODE;
        switch (action) {
            case 0: {
                activity.showAccessoryDialog();
                return;
            }
            case 1: {
                final CameraPickerActivity activityRef = activity;
                // finishRequested is set before saving, so a second posted finish task does
                // nothing instead of saving and finishing again.
                if (!activityRef.finishRequested) {
                    activityRef.finishRequested = true;
                    activityRef.saveAndReturnResult();
                    activityRef.finish();
                    activityRef.overridePendingTransition(2130772011, 2130772010);
                }
                return;
            }
            default: {
                final CameraPickerActivity activityRef = activity;
                activityRef.saveAndReturnResult();
                activityRef.pickerView.rebuildTopItems();
                return;
            }
        }
    }
}
