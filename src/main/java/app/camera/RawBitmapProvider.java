/*
 * Validates a RawRecipeBuilder in its constructor and keeps only the numeric settings it accepts,
 * plus a hex fingerprint computed by Diagnostics.sha256Hex over the whole recipe. Each setting
 * goes through a Diagnostics check in a fixed order, so the first failing check ends construction.
 * Settings checked only against zero, a ProcessingMode or a boolean are not stored. An unsupported
 * boost pair ends construction with an IOException.
 */
package app.camera;

import q2.Diagnostics;
import java.io.IOException;

public final class RawBitmapProvider {
    public final double baselineExposure;
    public final double exposure;
    public final double neutralTemperature;
    public final double neutralTint;
    public final double boostAmount;
    public final double boostShadowAmount;
    public final double sharpnessAmount;
    public final double colorNoiseReductionAmount;
    public final double moireReductionAmount;
    public final double scaleFactor;
    public final String fingerprint;

    public RawBitmapProvider(RawRecipeBuilder recipe) throws IOException {
        baselineExposure = Diagnostics.requireNumber(recipe.baselineExposure, "baselineExposure");
        exposure = Diagnostics.requireNumber(recipe.exposure, "exposure");
        neutralTemperature = Diagnostics.requireNumber(recipe.neutralTemperature, "neutralTemperature");
        neutralTint = Diagnostics.requireNumber(recipe.neutralTint, "neutralTint");
        // Temperature and tint offsets are checked against zero and not kept; only the neutral
        // temperature and tint values are stored.
        Diagnostics.requireZero(recipe.temperatureOffset, "temperatureOffset");
        Diagnostics.requireZero(recipe.tintOffset, "tintOffset");
        // The defaults passed are 1.0 for boost and 0.8999999761581421 for shadow; each result is
        // then given bounds 0.0 to 1.0 before the pair is checked together.
        boostAmount = Diagnostics.numberOrDefault(recipe.boostAmount, 1.0, "boostAmount");
        Diagnostics.requireRange(boostAmount, 0.0, 1.0, "boostAmount");
        boostShadowAmount = Diagnostics.numberOrDefault(recipe.boostShadowAmount, 0.8999999761581421, "boostShadowAmount");
        Diagnostics.requireRange(boostShadowAmount, 0.0, 1.0, "boostShadowAmount");
        // The pair must pass AccessoryKinds.isSupportedBoost as a combination, so two values that
        // each lie in range can still be refused.
        if (!AccessoryKinds.isSupportedBoost(boostAmount, boostShadowAmount)) {
            throw new IOException("Reference Camera2 RAW boost parameters are not audited");
        }
        Diagnostics.requireZero(recipe.shadowBias, "shadowBias");
        Diagnostics.requireZero(recipe.localToneMapAmount, "localToneMapAmount");
        sharpnessAmount = Diagnostics.requireNumber(recipe.sharpnessAmount, "sharpnessAmount");
        Diagnostics.requireRange(sharpnessAmount, 0.0, 1.0, "sharpnessAmount");
        Diagnostics.requireZero(recipe.detailAmount, "detailAmount");
        // Contrast, luminance noise reduction, lens correction and decoder version must all be in
        // the PRESERVE_DECODER_DEFAULT state.
        ProcessingMode preserve = ProcessingMode.PRESERVE_DECODER_DEFAULT;
        Diagnostics.requireState(recipe.contrastAmount, preserve, "contrastAmount");
        Diagnostics.requireState(recipe.luminanceNoiseReductionAmount, preserve, "luminanceNoiseReductionAmount");
        colorNoiseReductionAmount = Diagnostics.requireNumber(
                recipe.colorNoiseReductionAmount,
                "colorNoiseReductionAmount");
        Diagnostics.requireRange(colorNoiseReductionAmount, 0.0, 1.0, "colorNoiseReductionAmount");
        moireReductionAmount = Diagnostics.requireNumber(recipe.moireReductionAmount, "moireReductionAmount");
        Diagnostics.requireRange(moireReductionAmount, 0.0, 1.0, "moireReductionAmount");
        Diagnostics.requireZero(recipe.extendedDynamicRangeAmount, "extendedDynamicRangeAmount");
        Diagnostics.requireBoolean(recipe.gamutMappingEnabled, true, "gamutMappingEnabled");
        Diagnostics.requireState(recipe.lensCorrectionEnabled, preserve, "lensCorrectionEnabled");
        scaleFactor = Diagnostics.requireNumber(recipe.scaleFactor, "scaleFactor");
        // The lower bound passed for scaleFactor is 0.05 rather than 0.0.
        Diagnostics.requireRange(scaleFactor, 0.05, 1.0, "scaleFactor");
        Diagnostics.requireBoolean(recipe.draftModeEnabled, false, "draftModeEnabled");
        Diagnostics.requireState(recipe.decoderVersion, preserve, "decoderVersion");
        ProcessingMode notConsumed = ProcessingMode.CATALOG_FIELD_NOT_CONSUMED_BY_IOS;
        Diagnostics.requireState(recipe.digitalCropScaleFactorCompensation, notConsumed, "digitalCropScaleFactorCompensation");
        Diagnostics.requireState(recipe.outputKind, notConsumed, "outputKind");
        Diagnostics.requireState(recipe.orientation, notConsumed, "orientation");
        String material = Fingerprints.describe(recipe);
        // The fingerprint covers Fingerprints.describe of the entire recipe between two fixed tag
        // lines, so editing either tag string changes every fingerprint even for identical
        // recipes.
        fingerprint = Diagnostics.sha256Hex("recipe132-camera2-consumed-settings-v2\n" + material + "\nrecipe132-camera2-raw-operators-v6\n");
    }
}
