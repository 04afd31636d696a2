package app.camera;

/**
 * The exposure compensation index that brings the preview's measured brightness to mid grey
 * (PixelUtils.estimateExposure). An invalid estimate leaves the requested compensation in force.
 */
public final class ExposureEstimate {
    public static final ExposureEstimate NONE = new ExposureEstimate(false, 0);

    public final boolean valid;
    public final int compensation;

    public ExposureEstimate(boolean valid, int compensation) {
        this.valid = valid;
        this.compensation = compensation;
    }

    public boolean isValid() {
        return valid;
    }
}
