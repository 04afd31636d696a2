package app.editor;

/**
 * Face box plus landmarks. Eyes and mouth corners are stored ordered left to right by x.
 */
public final class FaceBounds {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public final Landmarks.FaceLandmark leftEye;
    public final Landmarks.FaceLandmark rightEye;
    public final Landmarks.FaceLandmark nose;
    public final Landmarks.FaceLandmark leftMouth;
    public final Landmarks.FaceLandmark rightMouth;

    public FaceBounds(float left, float top, float width, float height, float confidence,
                      Landmarks.FaceLandmark leftEye, Landmarks.FaceLandmark rightEye,
                      Landmarks.FaceLandmark nose, Landmarks.FaceLandmark leftMouth,
                      Landmarks.FaceLandmark rightMouth) {
        this.left = ImageStudioWorkspace.clamp(left);
        this.top = ImageStudioWorkspace.clamp(top);

        // Width and height are checked after clamping. A value that clamps to zero or below
        // throws.
        width = ImageStudioWorkspace.clamp(width);
        if (width <= 0.0f) {
            throw new IllegalArgumentException("Empty face rectangle");
        }
        this.width = width;
        height = ImageStudioWorkspace.clamp(height);
        if (height <= 0.0f) {
            throw new IllegalArgumentException("Empty face rectangle");
        }
        this.height = height;
        ImageStudioWorkspace.clamp(confidence);

        // If two x values are equal, the argument given as left stays left. A null landmark throws
        // here.
        this.leftEye = leftEye.x <= rightEye.x ? leftEye : rightEye;
        this.rightEye = leftEye.x <= rightEye.x ? rightEye : leftEye;
        this.nose = nose;
        this.leftMouth = leftMouth.x <= rightMouth.x ? leftMouth : rightMouth;
        this.rightMouth = leftMouth.x <= rightMouth.x ? rightMouth : leftMouth;
    }
}
