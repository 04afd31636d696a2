/*
 * Receives an entitlement CameraCatalog and, by kind, forwards it to one of three activity types,
 * moving each follow-up step onto that activity's UI thread. Kind 0 records the entitlement in the
 * camera settings store, kind 1 hands it to onboarding, and any other kind hands it to the Pro
 * screen. startTime travels along in every case.
 */
package app.camera;

import app.activation.EntitlementCallback;
import app.catalog.CameraCatalog;
import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.ProActivity;

public final class ResultCallback3 implements EntitlementCallback {
    public final int kind;
    public final LocalizedActivity target;
    public final long startTime;

    public ResultCallback3(LocalizedActivity target, long startTime, int kind) {
        this.kind = kind;
        this.target = target;
        this.startTime = startTime;
    }

    @Override
    public final void onResult(CameraCatalog catalog) {
        LocalizedActivity localizedActivity = target;
        switch (kind) {
            case 0:
                CameraBaseActivity cameraBase = (CameraBaseActivity) localizedActivity;
                // A null catalog skips the entitlement check but still posts the follow-up task.
                if (catalog != null) {
                    cameraBase.settingsStore.checkEntitlement(catalog.active, (Long) catalog.expiresAt, (String) catalog.productId, (String) catalog.token, startTime);
                }
                cameraBase.runOnUiThread(new ActionTask3(cameraBase, 3));
                return;
            case 1:
                MMOnboardingActivity onboarding = (MMOnboardingActivity) localizedActivity;
                onboarding.runOnUiThread(new LifecycleTask(onboarding, catalog, startTime, 2));
                return;
            default:
                ProActivity pro = (ProActivity) localizedActivity;
                // A finishing or destroyed Pro screen gets nothing posted, so no task runs against
                // an activity that is going away.
                if (!pro.isFinishing()) {
                    if (!pro.isDestroyed()) {
                        pro.runOnUiThread(new LifecycleTask(pro, catalog, startTime, 3));
                    }
                }
                return;
        }
    }
}
