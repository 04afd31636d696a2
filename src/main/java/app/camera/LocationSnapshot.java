/*
 * Copies a Location's fields into final values so they can later be rebuilt as a Location or
 * written as JSON; missing values are marked rather than copied: altitude by a flag, horizontal
 * accuracy as NaN, vertical accuracy as null.
 */
package app.camera;

import android.location.Location;
import android.os.Build;


public final class LocationSnapshot {
    public final double altitude;
    public final boolean hasAltitude;
    public final float horizontalAccuracy;
    public final double latitude;
    public final double longitude;
    public final String provider;
    public final long timestampMillis;
    public final Float verticalAccuracy;

    public LocationSnapshot(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        hasAltitude = location.hasAltitude() && Double.isFinite(location.getAltitude());
        altitude = hasAltitude ? location.getAltitude() : 0;
        horizontalAccuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
        // Vertical accuracy is only read on API 26 and later, where Location provides it.
        if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) {
            verticalAccuracy = location.getVerticalAccuracyMeters();
        } else {
            verticalAccuracy = null;
        }
        timestampMillis = location.getTime();
        provider = location.getProvider();
    }

    public final Location toLocation() {
        // A null provider falls back to a fixed name; vertical accuracy is not carried back.
        Location location = new Location(provider != null ? provider : "frozen_capture");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (hasAltitude) {
            location.setAltitude(altitude);
        }
        if (Float.isFinite(horizontalAccuracy)) {
            location.setAccuracy(horizontalAccuracy);
        }
        location.setTime(timestampMillis);
        return location;
    }

    public final I1.t_2 toJsonObject() {
        I1.t_2 json = new I1.t_2();
        json.addNumber("latitude", latitude);
        json.addNumber("longitude", longitude);
        // Altitude is always written, as 0 when none was recorded; the other optional fields are
        // left out when missing or not finite.
        json.addNumber("altitude", altitude);
        if (Float.isFinite(horizontalAccuracy)) {
            json.addNumber("horizontalAccuracy", horizontalAccuracy);
        }
        Float vertical = verticalAccuracy;
        if (vertical != null && Float.isFinite(vertical)) {
            json.addNumber("verticalAccuracy", vertical);
        }
        json.addNumber("timestampUnixMilliseconds", timestampMillis);
        if (provider != null) {
            json.addString("provider", provider);
        }
        return json;
    }
}
