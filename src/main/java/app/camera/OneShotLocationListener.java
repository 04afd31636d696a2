/*
 * Location listener that reports to its LocationCapture at most once, tagged with providerId. It
 * reports either the first fix, or null when the provider is disabled first. Later fixes,
 * disables, enables and status events are ignored.
 */
package app.camera;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class OneShotLocationListener implements LocationListener {
    public final LocationCapture callback;
    public final int providerId;
    public boolean delivered;

    public OneShotLocationListener(LocationCapture locationCapture, int providerId) {
        this.callback = locationCapture;
        this.providerId = providerId;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (delivered) {
            return;
        }
        // Setting the flag before the callback keeps a re-entrant event raised during
        // onLocationFix from being reported twice.
        this.delivered = true;
        this.callback.onLocationFix(this.providerId, location);
    }

    @Override
    public final void onProviderDisabled(String input) {
        if (delivered) {
            return;
        }
        this.delivered = true;
        final LocationCapture callback2 = this.callback;
        final int id = this.providerId;
        callback2.onLocationFix(id, null);
    }

    @Override
    public final void onProviderEnabled(String input) {
    }

    @Override
    public final void onStatusChanged(String input, int n, Bundle input2) {
    }
}
