package app.camera;

/**
 * A deletion the user is asked to confirm (storage settings): what it removes (target), its
 * request id (also its key), the dialog's message (its question, which the overlay shows as its
 * heading) and title (its sentence, the overlay's body), and the fingerprint of the contents it
 * was measured on, so a change before the confirmation is caught.
 */
public final class FeatureContour {
    public final int target;
    public final String id;
    public final String key;
    public final String title;
    public final String message;
    public final String fingerprint;

    public FeatureContour(int target, String id, String message, String title, String fingerprint) {
        this.target = target;
        this.id = id;
        this.key = id;
        this.title = title;
        this.message = message;
        this.fingerprint = fingerprint;
    }
}
