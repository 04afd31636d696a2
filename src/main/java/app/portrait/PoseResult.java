package app.portrait;

public final class PoseResult {

    public final int count;
    public final float[] bounds;
    public final float[] keypoints;

    /**
     * bounds holds 5 values per body (box and confidence), keypoints 14 x 3 per body
     * (PortraitUtils.validateBodyResult); argument order is bounds, keypoints, then count.
     */
    public PoseResult(float[] bounds, float[] keypoints, int count) {
        this.count = count;
        this.bounds = bounds;
        this.keypoints = keypoints;
    }
}
