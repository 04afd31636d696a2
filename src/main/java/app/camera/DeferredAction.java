/*
 * Runs one of five deferred actions chosen by kind, passing flag to each. The target is cast to
 * the type that kind expects, so a mismatched pair fails with ClassCastException when run is
 * called. The actions are: feedback thread loading, benefit page stepping, scene finishing, trial
 * dialog dismissal, and a permission-view update for any other kind.
 */
package app.camera;

import android.view.KeyEvent;
import android.view.animation.PathInterpolator;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.ProActivity;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final KeyEvent.Callback target;
    public final boolean flag;

    public DeferredAction(KeyEvent.Callback activity, boolean flag, int kind) {
        this.kind = kind;
        this.target = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        boolean z = this.flag;
        KeyEvent.Callback callback = this.target;
        switch (this.kind) {
            case 0:
                int i = FeedbackActivity.NONE_CODE;
                ((FeedbackActivity) callback).loadThreads(z);
                return;
            case 1:
                ProBenefitsDialog benefitsDialog = (ProBenefitsDialog) callback;
                // There are four pages, and the index wraps. A true flag steps back one page (+3
                // mod 4), so page 0 goes to 3. A false flag steps forward, so page 3 goes to 0.
                benefitsDialog.goToPage((benefitsDialog.currentPage + (z ? 3 : 1)) % 4, true);
                return;
            case 2:
                ProSceneView sceneView = (ProSceneView) callback;
                // Only a false flag finishes the host activity with its result.
                if (!z) {
                    PathInterpolator pathInterpolator = ProActivity.OVERLAY_INTERPOLATOR;
                    ((ProActivity) sceneView.pendingState.host).finishWithResult();
                    return;
                } else {
                    sceneView.getClass();
                    return;
                }
            case 3:
                TrialPreviewDialog.dismissAndNotify((TrialPreviewDialog) callback, z);
                return;
            default:
                MainActivity a = (MainActivity) callback;
                CameraPermissionView permissionView = a.permissionView;
                // The update is skipped when there is no permission view or the activity is
                // finishing or destroyed. Otherwise the view is marked as needing settings,
                // records the microphone denial from the flag, and refreshes with its current
                // rationale and banner state.
                if (permissionView == null || a.isFinishing() || a.isDestroyed()) {
                    return;
                }
                permissionView.needsSettings = true;
                permissionView.microphoneDenied = z;
                permissionView.updateState(permissionView.showRationale, permissionView.microphoneBanner);
                return;
        }
    }
}
