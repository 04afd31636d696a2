package app.editor;

/**
 * One face landmark in screen coordinates with the detector's confidence for it (FineFaceSet keeps
 * them per region, low-confidence points included).
 */
public final class LandmarkPoint {
    public final float x;
    public final float y;
    public final float confidence;

    public LandmarkPoint(float x, float y, float confidence) {
        this.x = x;
        this.y = y;
        this.confidence = confidence;
    }
}
