/*
 * Returns the name of the first recipe field whose options differ from the preset's base settings,
 * or null when every checked field matches. missing_options and unmapped_recipe cover null options
 * and an unknown preset. Some fields are compared on FrameContextV2 values produced by applying
 * options and base through FilterPresets.applyPreset, others directly on the settings objects. The
 * check order decides which name is returned when several fields differ.
 */
package app.camera;

import com.mm.camera.filtercore.MMFilterCore;

/**
 * Finds the first recipe field whose options differ from the preset's defaults.
 */
public abstract class RecipeDiffChecker {

    public static String findFirstMismatch(String presetId,
                                           FilmFilterSettings options) {
        if (options == null) {
            return "missing_options";
        }
        FilmFilterSettings base = FilterPresets.findPreset(presetId);
        if (base == null) {
            return "unmapped_recipe";
        }

        // Both contexts are filled by the same applyPreset call, so they differ only where options
        // change the derived values.
        MMFilterCore.FrameContextV2 actual = new MMFilterCore.FrameContextV2();
        FilterPresets.applyPreset(presetId, options, actual);
        MMFilterCore.FrameContextV2 expected = new MMFilterCore.FrameContextV2();
        FilterPresets.applyPreset(presetId, base, expected);
        boolean instant = FilterPresets.isInstantPreset(presetId);
        boolean kv80 = "kv80".equals(presetId) ||
                presetId.startsWith("kv80_");

        String mismatch;
        int frameType = options.frameType;
        int background = options.backgroundType;
        // Non-instant presets compare derived values, then the raw frame, background, pattern and
        // perforation settings, against the base.
        if (!instant) {
            if ((mismatch = compareInt("optionMode", actual.optionMode,
                    expected.optionMode)) != null) {
                return mismatch;
            }
            if ((mismatch = compareInt("maskType", actual.maskType,
                    expected.maskType)) != null) {
                return mismatch;
            }
            if ((mismatch = compareInt("logoEnabled", actual.logoEnabled,
                    expected.logoEnabled)) != null) {
                return mismatch;
            }
            // kv80 presets, matched by the exact id or the kv80_ prefix, skip the random-angle
            // check.
            if (!kv80 && (mismatch = compareInt("randomAngleEnabled",
                    actual.randomAngleEnabled,
                    expected.randomAngleEnabled)) != null) {
                return mismatch;
            }
            if ((mismatch = compareInt("frameType", frameType,
                    base.frameType)) != null) {
                return mismatch;
            }
            if ((mismatch = compareInt("backgroundType", background,
                    base.backgroundType)) != null) {
                return mismatch;
            }
            if ((mismatch = compareInt("pattern", options.pattern,
                    base.pattern)) != null) {
                return mismatch;
            }
            if ((mismatch = compareInt("perforationType",
                    options.perforationType,
                    base.perforationType)) != null) {
                return mismatch;
            }
        } else {
            // Instant presets compare the derived context with the options' own frameType and
            // backgroundType, not with the base, so this catches a context that does not reflect
            // the options' frame and background.
            if (actual.optionMode != frameType) {
                return "projectedFrameType";
            }
            if (actual.maskType != background) {
                return "projectedBackgroundType";
            }
            // A background of 2 is always reported, whatever the base holds.
            if (background == 2) {
                return "transparentBackgroundAlpha";
            }
            // randomAngleEnabled is compared as 1 or 0 against logoEnabled.
            if (actual.logoEnabled != (options.randomAngleEnabled ? 1 : 0)) {
                return "projectedRandomAngle";
            }
        }
        // dclassic and ct2f skip the frame spacing check here and the light leak check below; ofm_
        // presets skip the grain check.
        if (!"dclassic".equals(presetId) && !"ct2f".equals(presetId) &&
                (mismatch = compareInt("frameSpacing", actual.frameSpacing,
                        expected.frameSpacing)) != null) {
            return mismatch;
        }
        if (!presetId.startsWith("ofm_")) {
            if ((mismatch = compareInt("grainEnabled", actual.grainEnabled,
                    expected.grainEnabled)) != null) {
                return mismatch;
            }
        }
        if ((mismatch = compareInt("halationEnabled", actual.halationEnabled,
                expected.halationEnabled)) != null) {
            return mismatch;
        }
        if (!"dclassic".equals(presetId) && !"ct2f".equals(presetId) &&
                (mismatch = compareInt("lightLeakPercentage",
                        options.lightLeakPercentage,
                        base.lightLeakPercentage)) != null) {
            return mismatch;
        }
        // For example, options equal to the base except for speed pass every earlier check and
        // return speed here.
        if ((mismatch = compareInt("speed", options.speed,
                base.speed)) != null) {
            return mismatch;
        }
        if ((mismatch = compareInt("speedJitter", options.speedJitter,
                base.speedJitter)) != null) {
            return mismatch;
        }
        if ((mismatch = compareInt("scanLine", options.scanLine,
                base.scanLine)) != null) {
            return mismatch;
        }
        if ((mismatch = compareInt("cineMCaptureLockOptions",
                options.cineMLockOptions,
                base.cineMLockOptions)) != null) {
            return mismatch;
        }
        // The result of the last check is returned as it is, null when the zoom modes match.
        return compareInt("m3DZoomMode", actual.m3DZoomMode,
                expected.m3DZoomMode);
    }

    /**
     * Returns the field name on a mismatch and null when the values are equal, which lets callers
     * chain checks with != null.
     */
    private static String compareInt(String field,
                                     int actual,
                                     int expected) {
        return actual == expected ? null : field;
    }

    private static String compareBoolean(String field,
                                         boolean actual,
                                         boolean expected) {
        return actual == expected ? null : field;
    }
}
