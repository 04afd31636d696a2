/*
 * Maps an action number to one ProActivity call. 0 calls dismissError, 1 calls dismissLegal, 2
 * calls dismissSuccess, 3 calls processPendingPurchase, and any other value calls
 * checkPendingSuccess. The task holds only the activity and the action number.
 */
package app.camera;

import android.view.animation.PathInterpolator;

import com.mm.camera.ProActivity;

/** Runs the {@link ProActivity} action selected by {@code action}. */
public final class ProActivityTask implements Runnable {
  public final int action;
  public final ProActivity activity;

  public ProActivityTask(ProActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    ProActivity activity = this.activity;
    switch (action) {
      case 0:
        {
          PathInterpolator INT = ProActivity.OVERLAY_INTERPOLATOR;
          activity.dismissError();
          return;
        }
      case 1:
        {
          PathInterpolator INT = ProActivity.OVERLAY_INTERPOLATOR;
          activity.dismissLegal();
          return;
        }
      case 2:
        {
          PathInterpolator INT = ProActivity.OVERLAY_INTERPOLATOR;
          activity.dismissSuccess();
          return;
        }
      case 3:
        {
          PathInterpolator INT = ProActivity.OVERLAY_INTERPOLATOR;
          activity.processPendingPurchase();
          return;
        }
      // Any action outside 0 to 3 lands here, not only 4.
      default:
        {
          PathInterpolator INT = ProActivity.OVERLAY_INTERPOLATOR;
          activity.checkPendingSuccess();
          return;
        }
    }
  }
}
