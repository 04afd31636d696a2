package app.camera;

import android.location.Location;

/** Location updates for geotagging: the session holds it, and a capture reads the last fix. */
public final class LocationTracker {
    public volatile Location last;

    public Location lastLocation() {
        return last;
    }
}
