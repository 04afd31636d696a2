package app.editor;

/**
 * Normalises a detected face: the rectangle and confidence pass through
 * ImageStudioWorkspace.clamp, and a non-positive width or height throws. Eye and mouth landmarks
 * are stored ordered left to right by their x coordinate.
 */
public final class FaceBounds {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public final app.landmarks.FaceLandmark leftEye;
    public final app.landmarks.FaceLandmark rightEye;
    public final app.landmarks.FaceLandmark nose;
    public final app.landmarks.FaceLandmark leftMouth;
    public final app.landmarks.FaceLandmark rightMouth;

    public FaceBounds(float left, float top, float width, float height, float confidence,
                      app.landmarks.FaceLandmark leftEye, app.landmarks.FaceLandmark rightEye,
                      app.landmarks.FaceLandmark nose, app.landmarks.FaceLandmark leftMouth,
                      app.landmarks.FaceLandmark rightMouth) {
        this.left = ImageStudioWorkspace.clamp(left);
        this.top = ImageStudioWorkspace.clamp(top);

        // The size is checked after clamping, so a value that clamps to zero or below is rejected
        // as an empty rectangle.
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

        // The landmark with the smaller x becomes the left one, and ties keep the given order. A
        // null eye or mouth landmark throws on the x access.
        this.leftEye = leftEye.x <= rightEye.x ? leftEye : rightEye;
        this.rightEye = leftEye.x <= rightEye.x ? rightEye : leftEye;
        this.nose = nose;
        this.leftMouth = leftMouth.x <= rightMouth.x ? leftMouth : rightMouth;
        this.rightMouth = leftMouth.x <= rightMouth.x ? rightMouth : leftMouth;
    }
}
