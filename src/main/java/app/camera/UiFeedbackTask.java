/*
 * Runnable that, in mode 0, opens the privacy policy URL in a browser after requiring it to be
 * HTTPS. In any other mode it tries to launch an app market target and shows a long toast if none
 * launches.
 */
package app.camera;

import android.app.Activity;
import android.widget.Toast;

import com.mm.camera.R;

public final class UiFeedbackTask implements Runnable {
        public final Activity activity;
        public final int mode;

        public UiFeedbackTask(Activity activity, int mode) {
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        public final void run() {
            if (mode == 0) {
                MediaPublisher.openUrlInBrowser(R.string.privacy_policy,
                        activity,
                        MediaPublisher.requireHttpsUrl(activity.getString(R.string.privacy_policy_url)));
            } else if (!CameraMediaUtils.buildAppMarketTargets(activity).tryLaunch(activity)) {
                Toast.makeText(activity, R.string.market_error,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
