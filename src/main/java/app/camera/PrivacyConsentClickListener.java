/*
 * Handles acceptance in the privacy consent dialog. A click first disables the four buttons and
 * hides the hideRunnable view, then writes accepted version 5 to preferences with a synchronous
 * commit. Only after that write succeeds does it dismiss the dialog, clear the activity's
 * privacyDialog and continue startup with the saved bundle. On failure the click leaves the dialog
 * open.
 */
package app.camera;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public final class PrivacyConsentClickListener
implements View.OnClickListener {
    public final AlertDialog dialog;
    public final CameraBaseActivity context;
    public final TextView repeatButton;
    public final UiContract holder;
    public final TextView previewButton;
    public final TextView editorButton;
    public final TextView tuningButton;
    public final TextView hideRunnable;

    public PrivacyConsentClickListener(TextView previewButton, TextView editorButton, TextView tuningButton, TextView repeatButton, TextView hideRunnable, CameraBaseActivity context, AlertDialog dialog, UiContract holder) {
        this.previewButton = previewButton;
        this.editorButton = editorButton;
        this.tuningButton = tuningButton;
        this.repeatButton = repeatButton;
        this.hideRunnable = hideRunnable;
        this.context = context;
        this.dialog = dialog;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        CameraBaseActivity cameraBaseActivity = this.context;
        AlertDialog alertDialog = this.dialog;
        UiContract holder = this.holder;
        // The buttons stay disabled through the write and are enabled again only on failure.
        this.previewButton.setEnabled(false);
        this.editorButton.setEnabled(false);
        this.tuningButton.setEnabled(false);
        this.repeatButton.setEnabled(false);
        this.hideRunnable.setVisibility(View.GONE);
        try {
            // commit returns false when the write fails. That result becomes an exception so the
            // catch below restores the dialog.
            if (!cameraBaseActivity.getSharedPreferences("mm-app-privacy-consent-v1", 0).edit().putInt("acceptedVersion", 5).commit()) {
                throw new IllegalStateException("Unable to persist privacy consent");
            }
            alertDialog.dismiss();
            // The holder's delegate is cast to CameraBaseActivity, so it must be that activity.
            CameraBaseActivity activity = (CameraBaseActivity) holder.delegate;
            activity.privacyDialog = null;
            activity.continueStartup(activity.savedBundle);
        }
        catch (RuntimeException runtimeException) {
            // Saving failed: show the message again and let the user retry.
            this.hideRunnable.setVisibility(View.VISIBLE);
            this.previewButton.setEnabled(true);
            this.editorButton.setEnabled(true);
            this.tuningButton.setEnabled(true);
            this.repeatButton.setEnabled(true);
        }
    }
}
