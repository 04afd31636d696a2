/*
 * Parses and validates a Reference RAW recipe from three parsed objects: general fields, raw
 * settings and accepted rules. It throws IOException on any rule it rejects. Values are read
 * through Fingerprints helpers and then hashed in three layers: a static hash of the develop
 * settings, a dynamic hash of the exposure and white-balance rules, and a final hash that adds the
 * identifiers. Any change to a field, its formatting or a tag line changes the resulting
 * fingerprint.
 */
package app.camera;


import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;

public final class RawRecipe {
    public final String recipeIdentifier;
    public final String projectCameraId;
    public final String backendCode;
    public final String pipelinePresetId;
    public final Double baselineExposure;
    public final double scaleFactor;
    public final Double boostAmount;
    public final Double boostShadowAmount;
    public final Double shadowBias;
    public final Double localToneMapAmount;
    public final Double sharpnessAmount;
    public final Double detailAmount;
    public final Double contrastAmount;
    public final Double luminanceNoiseReductionAmount;
    public final Double colorNoiseReductionAmount;
    public final Double moireReductionAmount;
    public final Double extendedDynamicRangeAmount;
    public final Boolean gamutMappingEnabled;
    public final Boolean lensCorrectionEnabled;
    public final Double fixedWhiteBalance;
    public final Double fixedTint;
    public final ExternalAction exposureMap;
    public final ExternalAction tempMapping;
    public final ExternalAction tempMappingFlash;
    public final ExternalAction tintMapping;
    public final ExternalAction tintMappingFlash;
    public final OutputSurfaceSet tempMappingBySceneEv;
    public final OutputSurfaceSet tintMappingBySceneEv;
    public final Double whitePlusBlackFlashEv;
    public final String decoderVersion;
    /**
     * This is only ever set to true, because every rejected input throws before the constructor
     * completes.
     */
    public final boolean valid;
    public final String fingerprint;

    public RawRecipe(String recipeIdentifier, I1.t_2 fields, I1.t_2 rawSettings,
              I1.t_2 accepted) throws IOException {
        // A blank identifier is rejected before any other field is read.
        Fingerprints.requireNonBlank(recipeIdentifier, "Reference RAW recipe identifier");
        this.recipeIdentifier = recipeIdentifier;
        projectCameraId = Fingerprints.getString(fields, "projectCameraID");
        backendCode = Fingerprints.getString(fields, "activeInternalBackendCode");
        pipelinePresetId = Fingerprints.getString(fields, "pipelinePresetID");
        baselineExposure = Fingerprints.getDouble(rawSettings, "baselineExposure");
        boostAmount = Fingerprints.getDouble(rawSettings, "boostAmount");
        boostShadowAmount = Fingerprints.getDouble(rawSettings, "boostShadowAmount");
        shadowBias = Fingerprints.getDouble(rawSettings, "shadowBias");
        localToneMapAmount = Fingerprints.getDouble(rawSettings, "localToneMapAmount");
        sharpnessAmount = Fingerprints.getDouble(rawSettings, "sharpnessAmount");
        detailAmount = Fingerprints.getDouble(rawSettings, "detailAmount");
        contrastAmount = Fingerprints.getDouble(rawSettings, "contrastAmount");
        luminanceNoiseReductionAmount = Fingerprints.getDouble(rawSettings, "luminanceNoiseReductionAmount");
        colorNoiseReductionAmount = Fingerprints.getDouble(rawSettings, "colorNoiseReductionAmount");
        moireReductionAmount = Fingerprints.getDouble(rawSettings, "moireReductionAmount");
        extendedDynamicRangeAmount = Fingerprints.getDouble(rawSettings, "extendedDynamicRangeAmount");
        gamutMappingEnabled = Fingerprints.getBoolean(rawSettings, "isGamutMappingEnabled");
        lensCorrectionEnabled = Fingerprints.getBoolean(rawSettings, "isLensCorrectionEnabled");
        // The decoder version is optional. Only the part after the last dot is kept and checked,
        // so engine.version7DNG is stored as version7DNG, while a value without a dot is checked
        // whole.
        String fullDecoderVersion = Fingerprints.getOptionalString(rawSettings, "decoderVersion");
        if (fullDecoderVersion == null) {
            decoderVersion = null;
        } else {
            int separator = fullDecoderVersion.lastIndexOf('.');
            decoderVersion = separator < 0 ? fullDecoderVersion : fullDecoderVersion.substring(separator + 1);
            HashSet<String> allowed = new HashSet<>();
            Collections.addAll(allowed,
                    "version6", "version6DNG", "version7", "version7DNG",
                    "version8", "version8DNG", "version9", "version9DNG", "none");
            // The error message shows the full original value, not the trimmed suffix.
            if (!allowed.contains(decoderVersion)) {
                throw new IOException("Unknown Reference RAW decoder version: " + fullDecoderVersion);
            }
        }
        // The accepted rawDevelopScaleFactor takes priority. The raw settings scaleFactor is used
        // only when it is null, and missing both is an error.
        Double scale = Fingerprints.getDouble(accepted, "rawDevelopScaleFactor");
        Double legacyScale = Fingerprints.getDouble(rawSettings, "scaleFactor");
        if (scale == null) {
            scale = legacyScale;
        }
        if (scale == null) {
            throw new IOException("Reference RAW scale factor is missing");
        }
        scaleFactor = scale;
        // The chosen scale must lie in the 0.05 to 1 range enforced by Fingerprints.checkRange.
        Fingerprints.checkRange(scaleFactor, 0.05D, 1D, "Reference RAW scale factor");
        exposureMap = Fingerprints.parseExternalAction(accepted.get("whitePlusBlackMinusMap"));
        // The exposure map must have at least one route.
        if (exposureMap.routes.isEmpty()) {
            throw new IOException("Reference RAW exposure map must not be empty");
        }
        whitePlusBlackFlashEv = Fingerprints.getDouble(accepted, "whitePlusBlackFlashEV");
        // The temperature and tint rules all come from the required rawAutoAdjust object, each
        // with a general, a scene-EV and a flash variant.
        I1.t_2 autoAdjust = Fingerprints.requireObject(
                accepted, "rawAutoAdjust", "Reference RAW auto-adjust rules");
        tempMapping = Fingerprints.parseExternalAction(autoAdjust.get("rawTempMapping"));
        tempMappingBySceneEv = Fingerprints.parseOutputSurfaceSet(autoAdjust.get("rawTempMappingBySceneEV"));
        tempMappingFlash = Fingerprints.parseExternalAction(autoAdjust.get("rawTempMappingFlash"));
        tintMapping = Fingerprints.parseExternalAction(autoAdjust.get("rawTintMapping"));
        tintMappingBySceneEv = Fingerprints.parseOutputSurfaceSet(autoAdjust.get("rawTintMappingBySceneEV"));
        tintMappingFlash = Fingerprints.parseExternalAction(autoAdjust.get("rawTintMappingFlash"));
        fixedWhiteBalance = Fingerprints.getDouble(accepted, "fixedWhiteBalance");
        fixedTint = Fingerprints.getDouble(accepted, "fixedTint");
        String balanceMode = Fingerprints.getString(accepted, "whiteBalanceMode");
        // The mode is matched by suffix, so any value ending in filmAuto or digitAuto is accepted.
        // The full string still goes into the dynamic fingerprint.
        if (!balanceMode.endsWith("filmAuto") && !balanceMode.endsWith("digitAuto")) {
            throw new IOException("Unknown Reference RAW white-balance mode: " + balanceMode);
        }
        valid = true;

        // Each value takes one line after the tag. Nullable numbers go through formatNullable,
        // nullable booleans become none, 1 or 0, and a missing decoder version becomes none, so
        // null and false hash differently.
        String staticFingerprint = Fingerprints.computeFingerprint("recipe132-raw-static-v1\n"
                + Fingerprints.formatNullable(baselineExposure) + "\n"
                + Fingerprints.formatNullable(boostAmount) + "\n"
                + Fingerprints.formatNullable(boostShadowAmount) + "\n"
                + Fingerprints.formatNullable(shadowBias) + "\n"
                + Fingerprints.formatNullable(localToneMapAmount) + "\n"
                + Fingerprints.formatNullable(sharpnessAmount) + "\n"
                + Fingerprints.formatNullable(detailAmount) + "\n"
                + Fingerprints.formatNullable(contrastAmount) + "\n"
                + Fingerprints.formatNullable(luminanceNoiseReductionAmount) + "\n"
                + Fingerprints.formatNullable(colorNoiseReductionAmount) + "\n"
                + Fingerprints.formatNullable(moireReductionAmount) + "\n"
                + Fingerprints.formatNullable(extendedDynamicRangeAmount) + "\n"
                + (gamutMappingEnabled == null ? "none" : gamutMappingEnabled ? "1" : "0") + "\n"
                + (lensCorrectionEnabled == null ? "none" : lensCorrectionEnabled ? "1" : "0") + "\n"
                + Fingerprints.formatNumber(scaleFactor) + "\n"
                + (decoderVersion == null ? "none" : decoderVersion) + "\n");
        // Covers the white-balance mode, a fixed initial-raw-neutral line, the exposure map and
        // flash EV, every temperature and tint mapping through its cache key or surface
        // description, and the fixed balance and tint.
        String dynamicFingerprint = Fingerprints.computeFingerprint("recipe132-raw-dynamic-v2\n"
                + balanceMode + "\n"
                + "initial-raw-neutral\n"
                + exposureMap.cacheKey() + "\n"
                + Fingerprints.formatNullable(whitePlusBlackFlashEv) + "\n"
                + tempMapping.cacheKey() + "\n"
                + tempMappingBySceneEv.describeSurfaces() + "\n"
                + tempMappingFlash.cacheKey() + "\n"
                + tintMapping.cacheKey() + "\n"
                + tintMappingBySceneEv.describeSurfaces() + "\n"
                + tintMappingFlash.cacheKey() + "\n"
                + Fingerprints.formatNullable(fixedWhiteBalance) + "\n"
                + Fingerprints.formatNullable(fixedTint) + "\n");
        // The outer hash embeds both inner hashes along with the recipe, camera, backend and
        // preset identifiers. Two recipes with equal settings but different identifiers therefore
        // hash different input.
        fingerprint = Fingerprints.computeFingerprint("recipe132-raw-rule-v3\n"
                + recipeIdentifier + "\n"
                + projectCameraId + "\n"
                + backendCode + "\n"
                + pipelinePresetId + "\n"
                + staticFingerprint + "\n"
                + dynamicFingerprint + "\n");
    }
}
