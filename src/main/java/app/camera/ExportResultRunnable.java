package app.camera;

import android.app.Activity;
import android.widget.Toast;

/**
 * Kind 1: an ordered-stills video was published. The library listeners are told, a publication
 * warning, if any, is shown, and TaskDispatcher's kind 1 opens the video's detail screen from the
 * result's record.
 */
public final class ExportResultRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final PublishResult result;

    public ExportResultRunnable(int kind, Activity activity, PublishResult result) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        CameraEventBus.notifyListeners();
        if (result.warning != null && !activity.isFinishing()) {
            Toast.makeText(activity, result.warning, Toast.LENGTH_LONG).show();
        }
        new TaskDispatcher(kind, activity, result.record).run();
    }
}
