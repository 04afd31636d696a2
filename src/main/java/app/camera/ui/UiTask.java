package app.camera.ui;

import android.app.Activity;

import app.camera.CameraBaseActivity;
import app.camera.DepthSupport;
import app.depth.DepthPlan;

/**
 * A camera-session result shown on the UI thread, chosen by kind. Kind 4 is the depth (M3D)
 * support a session reported: the screen stops checking for a depth source, keeps the result and
 * enables or explains the shutter from it.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object payload;

    public UiTask(int kind, Activity activity, Object payload) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                CameraBaseActivity host = (CameraBaseActivity) activity;
                DepthPlan report = (DepthPlan) payload;
                if (host.isFinishing() || host.isDestroyed() || report == null) {
                    return;
                }
                host.depthSupport = new DepthSupport(report.supported, report.reason);
                host.checkingDepthSource = false;
                host.updateCaptureButton();
                return;
            }
            default:
                throw new IllegalStateException("Unknown camera UI task " + kind);
        }
    }
}
