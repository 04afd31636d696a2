package geotag;

/** Tags captures with the device location; the session base only holds it. */
public final class GeoTagger {
}
