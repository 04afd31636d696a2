package app.camera;

/** Location updates for geotagging; the session only holds it. */
public final class LocationTracker {
}
