package app.camera;

import com.mm.camera.MainActivity;

/**
 * The settle step of a quick-control drag, posted 80 ms after each change; only the one posted last
 * (its token still the activity's current one) runs. Kind 0: exposure (SeekBarDispatcher) commits
 * the current compensation as the user's and shows it on the exposure readout. Kind 1: white
 * balance (WhiteBalanceSlider) saves the custom temperature and tint written to the settings and
 * applies them to the camera.
 */
public final class ExposureUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int token;
    public final int kind;

    public ExposureUpdateTask(MainActivity activity, int token, int kind) {
        this.activity = activity;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (kind == 0) {
            if (token == activity.exposureUpdateToken && activity.cameraSession != null) {
                float value = activity.currentExposure();
                activity.setExposure(value, true);
                // The exposure readout (exposureIndicator, drawn by the overlay) shows it.
                activity.viewfinder.setExposureValue(activity.getCameraId(), value);
            }
        } else if (token == activity.whiteBalanceUpdateToken && activity.cameraController != null) {
            activity.applySettingChanges();
        }
    }
}
