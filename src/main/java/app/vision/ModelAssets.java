package app.vision;

/**
 * Paths of the four vision models once copied out of the app's assets.
 */
public final class ModelAssets {
    public final String faceDetectorModel;
    public final String faceLandmarksModel;
    public final String personSegmentationModel;
    public final String poseLandmarksModel;

    public ModelAssets(String faceDetectorModel, String faceLandmarksModel, String personSegmentationModel,
                       String poseLandmarksModel) {
        this.faceDetectorModel = faceDetectorModel;
        this.faceLandmarksModel = faceLandmarksModel;
        this.personSegmentationModel = personSegmentationModel;
        this.poseLandmarksModel = poseLandmarksModel;
    }
}
