/*
 * Defers a location action on MainActivity for the request id carried by the LocationRequest. Mode
 * 0 handles the request; any other mode finishes it, refreshes the location state and shows a
 * message from a string resource.
 */
package app.camera;

import com.mm.camera.MainActivity;

public final class ActivityRunnable2 implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final LocationRequest payload;

    public ActivityRunnable2(MainActivity mainActivity, LocationRequest locationRequest, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.payload = locationRequest;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // getClass() here only forces a NullPointerException when the activity is null,
                // before any work is done.
                mainActivity.getClass();
                mainActivity.handleLocationRequest(this.payload.requestId);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.getClass();
                mainActivity2.finishLocationRequest(this.payload.requestId);
                mainActivity2.updateLocationState();
                mainActivity2.showMessage(mainActivity2.getText(2131689557));
                return;
        }
    }
}
