/*
 * Runnable that reports a failed camera request. It shows the request's id as an error, closes the
 * camera and shows a text resource. Mode 0 also clears the active session before closing and uses
 * a different text.
 */
package app.camera;

public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final CameraBaseActivity fragment;
    public final LocationRequest pendingResult;

    public ActivityRunnable(CameraBaseActivity baseActivity, LocationRequest recorder, int mode) {
        this.mode = mode;
        fragment = baseActivity;
        pendingResult = recorder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case (0): {
                fragment.showError(
                        pendingResult.requestId);
                fragment.activeSession = null;
                fragment.closeCamera();
                // string resource
                fragment.showMessage(fragment.getText(2131689582));
                break;
            }

            // Any mode other than 0 takes this branch and leaves activeSession as it was.
            default: {
                fragment.showError(
                        pendingResult.requestId);
                fragment.closeCamera();
                // string resource
                fragment.showMessage(fragment.getText(2131689557));

                break;
            }

        }
    }
}
