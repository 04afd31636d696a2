package app.portrait;

public final class PoseResult {

    public final int count;
    public final float[] keypoints;
    public final float[] scores;

    /**
     * Argument order is keypoints, scores, then count, unlike FaceResult.
     */
    public PoseResult(float[] keypoints, float[] scores, int count) {
        this.count = count;
        this.keypoints = keypoints;
        this.scores = scores;
    }
}
