/*
 * Forwards a purchase result to the activity's handlePurchaseResult together with the stored
 * CaptureResult2, and picks the boolean flag it passes from the mode given to the constructor.
 */
package app.camera;

import purchase.CaptureResult2;

import com.mm.camera.ProActivity;

public final class ActivityCallback implements ResultListener {
    public final ProActivity activity;
    public final int mode;

    public final CaptureResult2 source;
    public ActivityCallback(ProActivity activity, CaptureResult2 source, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.source =
                source;
    }

    @Override
    public void onResult(PurchaseResult result) {
        CaptureResult2 replay = source;

        ProActivity controller = activity;
        // Mode 0 passes false; every other value, negatives included, passes true.
        switch (mode) {
        case 0:
            controller.handlePurchaseResult(result, false, replay);
            return;
        default:
            controller.handlePurchaseResult(result, true, replay);
            return;
        }
    }
}
