package app.landmarks;

/** One face landmark point in normalized image coordinates (0..1), with its index in its landmark entry. */
public final class FaceLandmark {
    public final int index;
    public float x;
    public float y;

    public FaceLandmark(int index) {
        this.index = index;
    }
}
