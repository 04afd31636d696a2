package app.camera;

/**
 * A deletion the user is asked to confirm (storage settings): what it removes (target), its
 * request id (also its key), the dialog's title and message, and the fingerprint of the contents
 * it was measured on, so a change before the confirmation is caught.
 */
public final class FeatureContour {
    public final int target;
    public final String id;
    public final String key;
    public final String title;
    public final String message;
    public final String fingerprint;

    public FeatureContour(int target, String id, String title, String message, String fingerprint) {
        this.target = target;
        this.id = id;
        this.key = id;
        this.title = title;
        this.message = message;
        this.fingerprint = fingerprint;
    }
}
