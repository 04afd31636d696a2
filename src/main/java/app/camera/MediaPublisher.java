package app.camera;

/**
 * The name under which many screens call the static media helpers of ColorTools (live photo
 * pairs, publishing to MediaStore, index clamping, ...). It adds nothing: each
 * MediaPublisher.x(...) is ColorTools.x(...).
 */
public abstract class MediaPublisher extends ColorTools {
    private MediaPublisher() {
    }
}
