/*
 * Gathers callers waiting for a location fix and gives them all one result. Each request belongs
 * to the current generation, and onLocationFix ignores fixes while inactive or from another
 * generation. deliver always calls cancelPending first: that clears active, bumps generation,
 * removes the timeout from the main-looper handler, cancels signals and unregisters listeners. It
 * then passes the fix, or null, and a status string to every waiting holder.
 */
package app.camera;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mm.camera.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class LocationCapture {
    public final MainActivity activity;
    public final LocationManager locationManager;
    public final SaveReadyCheck condition;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final app.sheet.DispatchRunnable timeoutTask = new app.sheet.DispatchRunnable(20, this);
    public final ArrayList<FixHolder> pendingCallbacks = new ArrayList<>();
    public final ArrayList<CancellationSignal> cancellationSignals = new ArrayList<>();
    public final ArrayList<LocationListener> locationListeners = new ArrayList<>();
    public boolean active;
    /**
     * Every cancel increments this value, so fixes tagged with an earlier value fail the check in
     * onLocationFix.
     */
    public int generation;
    /**
     * Counts the stale fixes still allowed before giving up. For example, with 2 left, the first
     * stale fix leaves 1, and the second reaches 0 and delivers "no_recent_fix".
     */
    public int retriesLeft;

    public LocationCapture(MainActivity activity, LocationManager locationManager, SaveReadyCheck condition) {
        this.activity = activity;
        this.locationManager = locationManager;
        this.condition = condition;
    }

    public final void deliver(LocationSnapshot fix, String notice) {
        // Cancelling first means fixes that arrive while callbacks run are ignored. The list is
        // copied and cleared before iterating, so holders added during updateResult stay pending
        // for a later request.
        cancelPending();
        ArrayList<FixHolder> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        Iterator<FixHolder> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            FixHolder holder = iterator.next();
            holder.updateResult(fix, notice);
        }
        // A status is logged only when at least one holder was waiting.
        if (!callbacks.isEmpty()) {
            Log.i("MMGlobalSettings", "capture_location status=".concat(notice));
        }
    }

    public final void onLocationFix(int gen, Location loc) {
        // Fixes from a cancelled or superseded request are ignored.
        if (!active || generation != gen) {
            return;
        }
        // If the save check fails, waiters receive null with the "location_cancelled" status, even
        // when the fix would have been usable.
        if (!condition.getAsBoolean()) {
            deliver(null, "location_cancelled");
        } else if (CameraPhotoUtils.isFreshLocation(loc, System.currentTimeMillis())) {
            deliver(new LocationSnapshot(loc), "applied");
        } else {
            int i = retriesLeft - 1;
            retriesLeft = i;
            if (i <= 0) {
                deliver(null, "no_recent_fix");
            }
        }
    }

    public final void cancelPending() {
        active = false;
        generation++;
        handler.removeCallbacks(timeoutTask);
        Iterator<CancellationSignal> iterator = cancellationSignals.iterator();
        while (iterator.hasNext()) {
            CancellationSignal signal = iterator.next();
            // Exceptions from a single cancel or removeUpdates call are swallowed, so the rest
            // still run and both lists are always cleared.
            try {
                signal.cancel();
            } catch (RuntimeException ignored) {
            }
        }
        cancellationSignals.clear();
        Iterator<LocationListener> iterator2 = locationListeners.iterator();
        while (iterator2.hasNext()) {
            LocationListener listener = iterator2.next();
            try {
                locationManager.removeUpdates(listener);
            } catch (RuntimeException ignored2) {
            }
        }
        locationListeners.clear();
    }
}
