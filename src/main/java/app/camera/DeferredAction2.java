/*
 * Runs one deferred picker action chosen by type. Type 0 applies the sample dialog's chosen camera
 * variant to the picker activity. Type 1 dismisses the dialog with no follow-up. Any other type
 * dismisses the dialog and hands a new type 0 action to the dismissal, so the selection is tied to
 * the dialog closing.
 */
package app.camera;

import com.mm.camera.CameraPickerActivity;

public final class DeferredAction2 implements Runnable {
    public final int type;
    public final UiContract owner;

    public DeferredAction2(UiContract owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        UiContract owner;
        switch (this.type) {
            case 0: {
                CameraSampleDialog dialog = (CameraSampleDialog) this.owner.delegate;
                PickerListener listener = dialog.callback;
                // Without a listener nobody receives the selection, so nothing is applied.
                if (listener == null) {
                    return;
                }
                CameraOption selected = dialog.pickVariant(dialog.version);
                int i = CameraPickerActivity.REQUEST_CODE;
                CameraPickerActivity activity = listener.activity;
                // The selection is dropped when the activity can't show a dialog or no variant
                // matches the dialog's version.
                if (!activity.canShowDialog() || selected == null) {
                    return;
                }
                CameraModel actions = listener.model;
                boolean selectEnabled = actions.locked;
                // The flag combines the model's locked state, the option's enabled state and the
                // active entitlement, and it decides both branches below.
                boolean isEnabled = CameraPhotoUtils.isEnabledWhen(selectEnabled, selected.enabled, activity.entitlements.isEntitlementActive());
                // The lens is named by its option key, as selectCamera and the scene's lens lookups read it.
                String cameraName = selected.key;
                // When the flag is off, selectCamera must succeed, or the picker view is left
                // untouched.
                if (!isEnabled) {
                    if (!activity.selectCamera(actions.id, cameraName)) {
                        return;
                    }
                } else {
                    // When the flag is on, the shared cropper host and the trial overlay are each
                    // cleared under their own lock, but only when the matching activity field is
                    // non-null.
                    if (activity.selectionRepo != null) {
                        CacheHolder bitmapCropper = BitmapCropper.LOCK;
                        synchronized (bitmapCropper) {
                            bitmapCropper.host = null;
                        }
                    }
                    if (activity.recipeCache != null) {
                        Object trialRemover = RecipeOptions.TRIAL_LOCK;
                        synchronized (trialRemover) {
                            RecipeOptions.trialOverlay = null;
                        }
                    }
                }
                // The profile is selected first. The lens is then selected by name or by key
                // according to the same flag, and the top items are rebuilt.
                activity.pickerView.selectProfile(actions);
                if (!isEnabled) {
                    activity.pickerView.selectLens(cameraName);
                } else {
                    activity.pickerView.selectLensByKey(cameraName);
                }
                activity.pickerView.rebuildTopItems();
                return;
            }
            case 1: {
                UiContract dialog = this.owner;
                ((CameraSampleDialog) dialog.delegate).animateDismiss(null, 0.0f);
                return;
            }
        }
        // Reached only for types other than 0 and 1.
        owner = this.owner;
        DeferredAction2 deferredAction = new DeferredAction2(owner, 0);
        ((CameraSampleDialog) owner.delegate).animateDismiss(deferredAction, 0.0f);
    }
}
