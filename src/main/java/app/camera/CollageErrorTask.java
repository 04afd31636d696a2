/*
 * Reports a collage failure for the activity. Kind 0 shows one of two errors through showError,
 * picked from the exception message. Any other kind ends the busy state and shows a long toast
 * with an export message.
 */
package app.camera;

import android.widget.Toast;

import com.mm.camera.CameraCollageActivity;
import com.mm.camera.R;

public final class CollageErrorTask implements Runnable {
    public final int kind;
    public final CameraCollageActivity activity;
    public final Exception error;

    public CollageErrorTask(CameraCollageActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        Exception collageError = error;
        CameraCollageActivity collageActivity = activity;
        switch (kind) {
            // The match is on the exact message, so a null or any other message selects the second
            // resource id.
            case 0:
                collageActivity.showError(
                        "PERSON_NOT_DETECTED".equals(collageError.getMessage()) ? 2131689806 : 2131690026);
                return;
            default:
                // A destroyed activity gets neither the busy reset nor the toast.
                if (collageActivity.destroyed) {
                    return;
                }
                collageActivity.setBusy(null, false);
                // Only the exact text EXPORT_CANCELLED gives the cancelled notice; every other
                // message, null included, shows the save error.
                String message = "EXPORT_CANCELLED".equals(collageError.getMessage())
                        ? collageActivity.getString(R.string.snackbar_collage_export_cancelled)
                        : collageActivity.getString(R.string.error_collage_export_save);
                Toast.makeText(collageActivity, message, Toast.LENGTH_LONG).show();
        }
    }
}
