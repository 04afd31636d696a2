/*
 * Reports whether location saving is ready. That needs location permission, the saveLocation
 * setting on, location enabled on the device, and MainActivity's locationResolved flag set.
 */
package app.camera;

import com.mm.camera.MainActivity;

import java.util.function.BooleanSupplier;

public final class SaveReadyCheck implements BooleanSupplier {
    public final MainActivity activity;

    public SaveReadyCheck(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean getAsBoolean() {
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        boolean hasPermission = CameraMediaUtils.hasLocationPermission(mainActivity);
        boolean enabled = mainActivity.settings.getBoolean("saveLocation");
        boolean ready = mainActivity.isLocationEnabled();
        boolean resolved = mainActivity.locationResolved;
        // All four checks run before they are combined, so each is queried even when an earlier
        // one is false.
        return hasPermission && enabled && ready && resolved;
    }
}
