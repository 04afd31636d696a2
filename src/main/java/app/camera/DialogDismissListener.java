package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * Kind 0 rejects the privacy consent: the dialog closes and its activity finishes, as the camera
 * cannot be used without consent.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final Object owner;

    public DialogDismissListener(int kind, AlertDialog dialog, Object owner) {
        this.kind = kind;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        if (kind == 0) {
            Activity activity = dialog.getOwnerActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
