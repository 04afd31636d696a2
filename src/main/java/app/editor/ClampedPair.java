package app.editor;

public final class ClampedPair {
    public final double offsetX;
    public final double offsetY;

    /**
     * Both offsets pass through clampUnitValue with bounds 0.0 and 1.0.
     */
    public ClampedPair(double ox, double oy) {
        this.offsetX = ImageStudioProject.clampUnitValue(ox, 0.0, 1.0);
        this.offsetY = ImageStudioProject.clampUnitValue(oy, 0.0, 1.0);
    }
}
