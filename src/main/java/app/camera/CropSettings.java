/*
 * Immutable crop configuration built from a target ratio, an orientation lock flag and an optional
 * output long side; both aspect flags are always true and the coefficient is always 1.0.
 */
package app.camera;

public final class CropSettings {
    public final double cropCoefficient;
    public final Double cropRatio;
    public final Double outputLongSide;
    public final boolean fixedAspect;
    public final boolean keepAspect;
    public final boolean lockOrientation;

    public CropSettings(
            final Double cropRatio,
            final boolean lockOrientation,
            final Double output) {
        
        this.cropRatio = ColorTools.requirePositive(cropRatio, "crop target ratio");
        this.cropCoefficient = 1.0;
        
        if (!Double.isFinite(cropCoefficient)) {
            throw new IllegalArgumentException("crop coefficient must be finite");
        }
        
        this.fixedAspect = true;
        this.keepAspect = true;
        this.lockOrientation = lockOrientation;
        // A null output long side stays null; a non-null one goes through
        // ColorTools.requirePositive like the ratio, then is boxed.
        this.outputLongSide = output == null ? null : Double.valueOf(ColorTools.requirePositive(output, "crop output long side"));
    }
}
