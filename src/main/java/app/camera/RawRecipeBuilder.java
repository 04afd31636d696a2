/*
 * Turns a RAW recipe, a merge range and a bundle of decode defaults, overrides and exposure
 * settings into one resolved setting per field, then writes a newline-separated key and
 * fingerprints it. The key holds, in order: a fixed header, the source fingerprint, an exposure
 * line, a decode-defaults line, a line of raw overrides, and one line per resolved setting. All of
 * this work happens in the constructor. It throws IllegalArgumentException for a non-finite
 * default baseline and IOException for an unsupported decoder version.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import java.io.IOException;
import java.util.Iterator;

/**
 * Resolves every RAW setting into an WorkflowHolder and hashes them, together with the source
 * fingerprint, exposure, decode defaults and overrides, into planHash. Any change to the key text,
 * field order or encoding changes every hash.
 */
public final class RawRecipeBuilder {
    public final String planHash;
    public final RawRecipe source;
    public final WorkflowHolder baselineExposure;
    public final WorkflowHolder exposure;
    public final WorkflowHolder neutralTemperature;
    public final WorkflowHolder neutralTint;
    public final WorkflowHolder temperatureOffset;
    public final WorkflowHolder tintOffset;
    public final WorkflowHolder boostAmount;
    public final WorkflowHolder boostShadowAmount;
    public final WorkflowHolder shadowBias;
    public final WorkflowHolder localToneMapAmount;
    public final WorkflowHolder sharpnessAmount;
    public final WorkflowHolder detailAmount;
    public final WorkflowHolder contrastAmount;
    public final WorkflowHolder luminanceNoiseReductionAmount;
    public final WorkflowHolder colorNoiseReductionAmount;
    public final WorkflowHolder moireReductionAmount;
    public final WorkflowHolder extendedDynamicRangeAmount;
    public final WorkflowHolder gamutMappingEnabled;
    public final WorkflowHolder lensCorrectionEnabled;
    public final WorkflowHolder scaleFactor;
    public final WorkflowHolder draftModeEnabled;
    public final WorkflowHolder decoderVersion;
    public final WorkflowHolder digitalCropScaleFactorCompensation;
    public final WorkflowHolder outputKind;
    public final WorkflowHolder orientation;

    public RawRecipeBuilder(RawRecipe source, MergeRange mergeRange, LibraryMigration settings) throws IOException {
        this.source = source;
        // The bundle is unpacked by slot: store holds the decode defaults, state holds the
        // overrides, and context holds the exposure settings used in the key.
        RawDecodeSettings defaults = (RawDecodeSettings) settings.store;
        double defaultBaseline = defaults.baselineExposure;
        if (!Double.isFinite(defaultBaseline)) {
            throw new IllegalArgumentException("Camera2 RAW baseline exposure must be finite");
        }
        // The default baseline is raised to at least 1.0, but a baseline from the source replaces
        // it without the clamp: a default of 0.5 becomes 1.0, while a source value of -0.3 stays
        // -0.3.
        defaultBaseline = Math.max(1.0, defaultBaseline);
        if (source.baselineExposure != null) {
            defaultBaseline = source.baselineExposure;
        }
        LibraryMigration overrides = (LibraryMigration) settings.state;
        // Adding 0.0 turns a negative zero into positive zero.
        baselineExposure = WorkflowHolder.ofRawNumber(defaultBaseline + 0.0);
        exposure = WorkflowHolder.ofRawNumber(mergeRange.lower);
        // Overrides win over the merge range: context replaces the neutral temperature taken from
        // upper, and store replaces the neutral tint taken from ratio.
        neutralTemperature = WorkflowHolder.ofRawNumber(overrides.context == null
                ? mergeRange.upper : (Double) overrides.context);
        neutralTint = WorkflowHolder.ofRawNumber(overrides.store == null
                ? mergeRange.ratio : (Double) overrides.store);
        // Both offsets are always zero, so each adds a constant line to the key.
        temperatureOffset = WorkflowHolder.ofRawNumber(0.0);
        tintOffset = WorkflowHolder.ofRawNumber(0.0);
        boostAmount = Fingerprints.numberEntry(source.boostAmount);
        boostShadowAmount = Fingerprints.numberEntry(source.boostShadowAmount);
        shadowBias = Fingerprints.numberEntry(source.shadowBias);
        localToneMapAmount = Fingerprints.numberEntry(source.localToneMapAmount);
        // Each masked setting passes the decode defaults together with its own power-of-two bit,
        // from 1 through 32.
        sharpnessAmount = Fingerprints.maskedNumberEntry(source.sharpnessAmount, defaults, 1);
        detailAmount = Fingerprints.maskedNumberEntry(source.detailAmount, defaults, 2);
        // When a contrast override is present, it replaces the source contrast before masking.
        contrastAmount = Fingerprints.maskedNumberEntry(overrides.state == null
                ? source.contrastAmount : (Double) overrides.state, defaults, 4);
        luminanceNoiseReductionAmount = Fingerprints.maskedNumberEntry(source.luminanceNoiseReductionAmount, defaults, 8);
        colorNoiseReductionAmount = Fingerprints.maskedNumberEntry(source.colorNoiseReductionAmount, defaults, 16);
        moireReductionAmount = Fingerprints.maskedNumberEntry(source.moireReductionAmount, defaults, 32);
        extendedDynamicRangeAmount = Fingerprints.numberEntry(source.extendedDynamicRangeAmount);
        gamutMappingEnabled = source.gamutMappingEnabled == null
                ? new WorkflowHolder(ProcessingMode.PRESERVE_DECODER_DEFAULT, null, null, null)
                : new WorkflowHolder(ProcessingMode.SET, null, source.gamutMappingEnabled, null);
        // A set lens-correction flag is recorded only as PRESERVE_UNSUPPORTED with no value, so
        // true and false produce the same key line.
        lensCorrectionEnabled = source.lensCorrectionEnabled == null
                ? new WorkflowHolder(ProcessingMode.PRESERVE_DECODER_DEFAULT, null, null, null)
                : new WorkflowHolder(ProcessingMode.PRESERVE_UNSUPPORTED, null, null, null);
        // Capped at 1.0: a source scale of 1.5 is stored as 1.0, while 0.5 stays 0.5.
        scaleFactor = WorkflowHolder.ofRawNumber(Math.min(1.0, source.scaleFactor));
        // Draft mode is always SET to false, whatever the source holds.
        draftModeEnabled = new WorkflowHolder(ProcessingMode.SET, null, Boolean.FALSE, null);
        // A given decoder version must be in the defaults' supported list, or construction fails
        // with IOException.
        decoderVersion = source.decoderVersion == null
                ? new WorkflowHolder(ProcessingMode.PRESERVE_DECODER_DEFAULT, null, null, null)
                : new WorkflowHolder(ProcessingMode.SET, null, null,
                requireDecoderVersion(source.decoderVersion, defaults));
        // These three settings are fixed whatever the input, so they only add constant lines to
        // the key.
        digitalCropScaleFactorCompensation = new WorkflowHolder(ProcessingMode.CATALOG_FIELD_NOT_CONSUMED_BY_IOS, null, null, null);
        outputKind = new WorkflowHolder(ProcessingMode.CATALOG_FIELD_NOT_CONSUMED_BY_IOS, null, null, null);
        orientation = new WorkflowHolder(ProcessingMode.CATALOG_FIELD_NOT_CONSUMED_BY_IOS, null, null, null);
        StringBuilder key = new StringBuilder();
        key.append("recipe132-raw-applied-plan-v1\n");
        key.append(source.fingerprint).append('\n');
        key.append(hashExposure((ExposureSettings) settings.context)).append('\n');
        key.append(hashSettings(defaults)).append('\n');
        // Records the raw override values next to the resolved settings, because a resolved
        // temperature or tint looks the same whether it came from an override or from the merge
        // range.
        key.append("none:0:").append(Fingerprints.formatNumber(0.0)).append(':')
                .append(Fingerprints.formatNullable((Double) overrides.context)).append(':')
                .append(Fingerprints.formatNullable((Double) overrides.store)).append(':')
                .append(Fingerprints.formatNullable((Double) overrides.state)).append('\n');
        // The order here matches the fields and fixes the order of the entry lines in the key.
        WorkflowHolder[] settingsList = {
                baselineExposure, exposure, neutralTemperature, neutralTint, temperatureOffset, tintOffset, boostAmount,
                boostShadowAmount, shadowBias, localToneMapAmount, sharpnessAmount, detailAmount, contrastAmount, luminanceNoiseReductionAmount,
                colorNoiseReductionAmount, moireReductionAmount, extendedDynamicRangeAmount, gamutMappingEnabled, lensCorrectionEnabled,
                scaleFactor, draftModeEnabled, decoderVersion, digitalCropScaleFactorCompensation, outputKind, orientation
        };
        StringBuilder entries = new StringBuilder();
        for (WorkflowHolder entry : settingsList) {
            ProcessingMode mode = (ProcessingMode) entry.prefs;
            // Each entry line starts with the mode name, and only the first non-null of the
            // Double, Boolean and String slots is appended.
            Double doubleValue = (Double) entry.editor;
            Boolean boolValue = (Boolean) entry.context;
            String stringValue = (String) entry.key;
            String entryKey = mode.name();
            if (doubleValue != null) {
                // Numbers are encoded by their exact bit pattern in hex, so 1.0 becomes
                // 3ff0000000000000 and 0.0 differs from -0.0, which is why the baseline adds 0.0.
                entryKey += ":n:" + Long.toHexString(Double.doubleToLongBits(doubleValue));
            } else if (boolValue != null) {
                entryKey += boolValue ? ":b:1" : ":b:0";
            } else if (stringValue != null) {
                // The length prefix keeps values that contain colons or newlines unambiguous:
                // "a:b" becomes ":s:3:a:b".
                entryKey += ":s:" + stringValue.length() + ':' + stringValue;
            }
            entries.append(entryKey).append('\n');
        }
        key.append(entries);
        this.planHash = Fingerprints.computeFingerprint(key.toString());
    }

    private static String requireDecoderVersion(String value, RawDecodeSettings defaults)
            throws IOException {
        // Membership is checked before the identifier format, so an unsupported version fails with
        // IOException whatever its format.
        if (defaults.supportedDecoderVersions.contains(value)) {
            Fingerprints.requireIdentifier(value, "RAW setting");
            return value;
        }
        throw new IOException("Required Reference RAW decoder version is unsupported");
    }

    private static String hashExposure(ExposureSettings settings) {
        // The value returned by computeSceneEv100 is hashed as well, so any change in what it
        // returns changes the key.
        return Fingerprints.formatNumber(settings.iso) + ':' + Fingerprints.formatNumber(settings.exposureDuration)
                + ':' + Fingerprints.formatNumber(settings.aperture) + ':'
                + (settings.enabled ? '1' : '0') + ':'
                + Fingerprints.formatNumber(settings.computeSceneEv100());
    }

    private static String hashSettings(RawDecodeSettings settings) {
        StringBuilder hash = new StringBuilder();
        // Strings carry a length prefix, as in the setting entries, so decoderId and
        // decoderVersion cannot run into the fields next to them.
        hash.append(Fingerprints.formatNumber(settings.initialTemperature)).append(':')
                .append(Fingerprints.formatNumber(settings.initialTint)).append(':')
                .append(Fingerprints.formatNumber(settings.baselineExposure)).append(':')
                .append(settings.nativeWidth).append('x').append(settings.nativeHeight).append(':')
                .append(settings.orientation).append(':').append(settings.enabled ? '1' : '0').append(':')
                .append(settings.decoderId.length()).append(':').append(settings.decoderId).append(':')
                .append(settings.decoderVersion.length()).append(':').append(settings.decoderVersion).append(':')
                .append(settings.schemaVersion).append(':').append(settings.defaultFingerprint).append(':')
                .append(settings.payloadFingerprint);
        // Supported versions are appended in the collection's iteration order, so that order is
        // part of the hash.
        Iterator<String> versions = settings.supportedDecoderVersions.iterator();
        while (versions.hasNext()) {
            String version = versions.next();
            hash.append(':').append(version.length()).append(':').append(version);
        }
        return hash.toString();
    }
}
