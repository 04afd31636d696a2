package app.editor;

public final class ClampedPair {
    public final double offsetX;
    public final double offsetY;

    /**
     * Both offsets pass through clampValue with bounds 0.0 and 1.0.
     */
    public ClampedPair(double ox, double oy) {
        this.offsetX = ImageStudioProject.clampValue(ox, 0.0, 1.0);
        this.offsetY = ImageStudioProject.clampValue(oy, 0.0, 1.0);
    }
}
