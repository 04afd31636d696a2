package app.editor;

/**
 * Looping animation of a motion sticker from the sticker manifest: one cycle lasts duration
 * seconds; scale, vertical offset, rotation and opacity swing by their amplitudes, shifted by
 * phaseDegrees.
 */
public final class StickerMotion {
    public final double duration;
    public final double scaleAmplitude;
    public final double verticalAmplitude;
    public final double rotationDegrees;
    public final double opacityAmplitude;
    public final double phaseDegrees;

    public StickerMotion(double duration, double scaleAmplitude, double verticalAmplitude, double rotationDegrees,
            double opacityAmplitude, double phaseDegrees) {
        this.duration = duration;
        this.scaleAmplitude = scaleAmplitude;
        this.verticalAmplitude = verticalAmplitude;
        this.rotationDegrees = rotationDegrees;
        this.opacityAmplitude = opacityAmplitude;
        this.phaseDegrees = phaseDegrees;
    }
}
