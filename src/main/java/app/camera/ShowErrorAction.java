package app.camera;

import com.mm.camera.R;

/**
 * Runs on the UI thread when an M3D export fails: the progress line is cleared, the failure is
 * shown and the shutter state is refreshed.
 */
public final class ShowErrorAction implements Runnable {
    public final int kind;
    public final CameraBaseActivity activity;
    public final LocationRequest request;

    public ShowErrorAction(CameraBaseActivity activity, LocationRequest request, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        CameraBaseActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (activity.statusText != null) {
            activity.statusText.setText("");
        }
        activity.showMessage(activity.getText(R.string.export_failed));
        activity.updateCaptureButton();
    }
}
