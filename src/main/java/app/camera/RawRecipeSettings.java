package app.camera;

import java.io.IOException;

import q2.Diagnostics;

/**
 * The develop settings of one RAW recipe: the target white (temperature and tint), exposure, the
 * tone boost, colour, output scale and the detail operators (sharpness, colour noise and moire
 * reduction, each 0..1). colorProfile is the temperature the colour matrix is interpolated at.
 * fingerprint hashes every value, so a render fingerprint changes with any setting.
 */
public final class RawRecipeSettings {
    public final double neutralTemperature;
    public final double neutralTint;
    public final double baselineExposure;
    public final double exposure;
    public final double boostAmount;
    public final double boostShadowAmount;
    public final double contrast;
    public final double saturation;
    public final double colorProfile;
    public final double scale;
    public final double sharpness;
    public final double colorNoise;
    public final double moireReduction;
    public final String fingerprint;

    public RawRecipeSettings(double neutralTemperature, double neutralTint, double baselineExposure, double exposure,
                             double boostAmount, double boostShadowAmount, double contrast, double saturation,
                             double colorProfile, double scale, double sharpness, double colorNoise,
                             double moireReduction) throws IOException {
        this.neutralTemperature = neutralTemperature;
        this.neutralTint = neutralTint;
        this.baselineExposure = baselineExposure;
        this.exposure = exposure;
        this.boostAmount = boostAmount;
        this.boostShadowAmount = boostShadowAmount;
        this.contrast = contrast;
        this.saturation = saturation;
        this.colorProfile = colorProfile;
        this.scale = scale;
        this.sharpness = sharpness;
        this.colorNoise = colorNoise;
        this.moireReduction = moireReduction;
        StringBuilder key = new StringBuilder("recipe132-camera2-raw-settings-v1\n");
        for (double value : new double[] {neutralTemperature, neutralTint, baselineExposure, exposure, boostAmount,
                boostShadowAmount, contrast, saturation, colorProfile, scale, sharpness, colorNoise, moireReduction}) {
            key.append(Diagnostics.doubleToHex(value)).append('\n');
        }
        key.append(Diagnostics.recipeFingerprint).append('\n');
        this.fingerprint = Diagnostics.sha256Hex(key.toString());
    }
}
