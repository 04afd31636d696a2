/*
 * Holds RAW exposure values and rejects any whose scene EV100 is not finite. EV100 is log2(N²/t) −
 * log2(ISO/100); for example, f/2, 1/50 s and ISO 200 give log2 200 − 1 ≈ 6.64.
 */
package app.camera;

public final class ExposureSettings {
    public final double iso, exposureDuration, aperture;
    public final boolean enabled;
    public ExposureSettings(double i, double t, double a, Boolean on) {
        ColorTools.requirePositive(i, "RAW ISO");
        iso = i;
        ColorTools.requirePositive(t, "RAW exposure duration");
        exposureDuration = t;
        ColorTools.requirePositive(a, "RAW aperture");
        aperture = a;
        // enabled is unboxed from a Boolean, so a null argument throws NullPointerException.
        enabled = on;
        if (!Double.isFinite(computeSceneEv100())) throw new IllegalArgumentException("RAW SceneEV100 is invalid");
    }
    public double computeSceneEv100() {
        return (Math.log(aperture * aperture / exposureDuration) / Math.log(2d))
                - (Math.log(iso / 100d) / Math.log(2d));
    }
}
