/*
 * Holds one immutable set of film-look render options and moves it between string option maps, the
 * native filter context and diagnostic records. create merges per-filter defaults with sanitized
 * caller overrides, derives the lock bits and light-leak value, then parses each entry into typed
 * fields. The with* methods return copies that change one part: control values, capture exposure
 * or timestamp. applyTo copies the fields, plus watermark values read from controlValues, into
 * MMFilterCore.FrameContextV2, and toBundle writes them as nested I1.t_2 records. Every copy goes
 * through the constructor, which clamps or normalizes the style, timestamp and null runtime
 * objects.
 */
package app.camera;

import com.mm.camera.filtercore.MMFilterCore;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class FilmFilterSettings {
    public final boolean borderEnabled;
    public final boolean borderlessEnabled;
    public final int scanLine;
    /**
     * Bit 0 locks white balance and bit 1 locks exposure, as create builds it, so the value runs
     * from 0 to 3 there.
     */
    public final int cineMLockOptions;
    public final boolean captureLocked;
    public final CaptureExposure captureRuntime;
    /**
     * Insertion-ordered, unmodifiable string options. From create this is the whole merged option
     * map; the with* methods add watermark and border keys to it.
     */
    public final Map controlValues;
    public final boolean grainEnabled;
    public final boolean halationEnabled;
    public final boolean logoEnabled;
    public final int optionMode;
    public final boolean perforationEnabled;
    public final int perforationType;
    public final BitmapCropper referenceDate;
    public final boolean randomAngleEnabled;
    /**
     * NaN means no timestamp is set.
     */
    public final double timestampEpochSeconds;
    /**
     * 0 means no timestamp; 1 to 6 are the style names that create maps.
     */
    public final int timestampStyle;
    public final int speed;
    public final int speedJitter;
    public final int maskType;
    public final int frameSpacing;
    public final int frameType;
    public final int backgroundType;
    public final int pattern;
    public final int lightLeakPercentage;

    public FilmFilterSettings(int optionMode, int maskType, int frameSpacing, int frameType, int backgroundType, int pattern, int perforationType, boolean logoEnabled, boolean borderEnabled, boolean borderlessEnabled, boolean grainEnabled, boolean perforationEnabled, boolean randomAngleEnabled, boolean halationEnabled, int lightLeakPercentage, int speed, int speedJitter, int scanLine, int cineMLockOptions, int timestampStyle, double timestampEpochSeconds, Map controlValues, CaptureExposure captureExposure, BitmapCropper bitmapCropper) {
        this.optionMode = optionMode;
        this.maskType = maskType;
        this.frameSpacing = frameSpacing;
        this.frameType = frameType;
        this.backgroundType = backgroundType;
        this.pattern = pattern;
        this.perforationType = perforationType;
        this.logoEnabled = logoEnabled;
        this.borderEnabled = borderEnabled;
        this.borderlessEnabled = borderlessEnabled;
        this.grainEnabled = grainEnabled;
        this.perforationEnabled = perforationEnabled;
        this.randomAngleEnabled = randomAngleEnabled;
        this.halationEnabled = halationEnabled;
        this.lightLeakPercentage = lightLeakPercentage;
        this.speed = speed;
        this.speedJitter = speedJitter;
        this.scanLine = scanLine;
        MediaExporter.validateLockMask(cineMLockOptions);
        this.cineMLockOptions = cineMLockOptions;
        // True when any lock bit is set, e.g. a mask of 2 (exposure only) gives true.
        this.captureLocked = cineMLockOptions != 0;
        // Clamps to 0..6, e.g. 9 becomes 6 and -1 becomes 0.
        this.timestampStyle = Math.max(0, Math.min(6, timestampStyle));
        // NaN, infinities and negative values all become NaN here, whereas withTimestamp throws
        // for the same inputs.
        this.timestampEpochSeconds = !Double.isFinite(timestampEpochSeconds) || timestampEpochSeconds < 0.0d ? Double.NaN : timestampEpochSeconds;
        // Copied, so later changes to the caller's map do not show through. The LinkedHashMap copy
        // constructor throws NullPointerException on null, so controlValues must not be null.
        this.controlValues = Collections.unmodifiableMap(new LinkedHashMap<>(controlValues));
        // Null runtime objects are replaced by shared defaults, so toBundle can read
        // captureRuntime without a null check.
        this.captureRuntime = captureExposure == null ? CaptureExposure.EMPTY : captureExposure;
        this.referenceDate = bitmapCropper == null ? BitmapCropper.DEFAULT : bitmapCropper;
    }

    /**
     * Writes the number only when it is present and finite, so null, NaN and infinities leave the
     * key absent from the record.
     */
    public static void putFiniteDouble(I1.t_2 diagnosticsRecord, String str, Double d) {
        if (d != null && Double.isFinite(d.doubleValue())) {
            diagnosticsRecord.putNumber(str, d.doubleValue());
        }
    }

    /**
     * Only the exact lowercase strings "on" and "off" count. A missing key, null, "ON" or any
     * other text returns defaultValue.
     */
    public static boolean getBooleanOption(LinkedHashMap defaults, String str, boolean defaultValue) {
        String str2 = (String) defaults.get(str);
        if ("on".equals(str2)) {
            return true;
        }
        if ("off".equals(str2)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * A null filterId is treated as the empty string, which matches none of the filter-specific
     * cases below.
     */
    public static FilmFilterSettings create(String filterId, Map map) {
        String filter;
        if (filterId == null) {
            filter = "";
        } else {
            filter = filterId;
        }
        // Defaults for every key read below except "frame_style", which falls back to 0 through
        // getIntOption. All values are strings, so defaults and overrides are parsed the same way.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("mode", "0");
        linkedHashMap.put("d3d_zoom_effect", "0");
        linkedHashMap.put("frame_mode", "0");
        linkedHashMap.put("mask_type", "0");
        linkedHashMap.put("frame_spacing", "0");
        linkedHashMap.put("frame_type", "0");
        linkedHashMap.put("background_type", "0");
        // Only the "mm_camera_135wide" filter defaults to pattern 2; the same choice is repeated
        // as the parse fallback at the constructor call.
        linkedHashMap.put("pattern", "mm_camera_135wide".equals(filter) ? "2" : "0");
        linkedHashMap.put("hole_type", "0");
        linkedHashMap.put("logo", "on");
        linkedHashMap.put("border", "on");
        linkedHashMap.put("borderless", "off");
        linkedHashMap.put("grain", "on");
        linkedHashMap.put("perforation", "on");
        linkedHashMap.put("random_angle", "on");
        linkedHashMap.put("halation", "on");
        linkedHashMap.put("speed", "mm_video_slide_story".equals(filter) ? "2" : "0");
        linkedHashMap.put("speed_jitter", "2");
        linkedHashMap.put("scan_line", "0");
        linkedHashMap.put("lock", "off");
        linkedHashMap.put("lock_white_balance", "off");
        linkedHashMap.put("lock_exposure", "off");
        linkedHashMap.put("light_leak_percentage", Integer.toString(defaultLightLeak(filter)));
        linkedHashMap.put("timestamp_style", "off");
        // Holds only the caller entries that RecipeOptions accepted, so the lock logic can tell an
        // explicit per-lock value from the default "off". An entry whose sanitized value is null
        // is dropped and its default stays.
        LinkedHashMap overrides = new LinkedHashMap();
        if (map != null) {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String sanitized = RecipeOptions.sanitizeValue(filter, (String) entry.getKey(), (String) entry.getValue());
                if (sanitized != null) {
                    overrides.put((String) entry.getKey(), sanitized);
                    linkedHashMap.put((String) entry.getKey(), sanitized);
                }
            }
        }
        // An explicit lock_white_balance or lock_exposure wins; otherwise each follows "lock".
        // Example: {"lock":"on","lock_exposure":"off"} gives white balance true and exposure
        // false, so the mask is 1 and "lock" stays "on".
        boolean lockAll = getBooleanOption(linkedHashMap, "lock", false);
        boolean lockWhiteBalance = overrides.containsKey("lock_white_balance") ? getBooleanOption(overrides, "lock_white_balance", lockAll) : lockAll;
        boolean lockExposure = overrides.containsKey("lock_exposure") ? getBooleanOption(overrides, "lock_exposure", lockAll) : lockAll;
        int whiteBalanceBit = 0;
        if (lockWhiteBalance) {
            whiteBalanceBit = 1;
        }
        // Bit 0 locks white balance, bit 1 locks exposure
        int lockMask = whiteBalanceBit | (lockExposure ? 2 : 0);
        // Rewrites the three lock keys so the stored map agrees with the mask the settings object
        // carries.
        linkedHashMap.put("lock", lockMask == 0 ? "off" : "on");
        linkedHashMap.put("lock_white_balance", lockWhiteBalance ? "on" : "off");
        linkedHashMap.put("lock_exposure", lockExposure ? "on" : "off");
        // A non-numeric value falls back to the filter default, and the map is rewritten with the
        // canonical integer string.
        int lightLeak = getIntOption(linkedHashMap, "light_leak_percentage", defaultLightLeak(filter));
        linkedHashMap.put("light_leak_percentage", Integer.toString(lightLeak));
        // The "mm_camera_m3d" filter takes its option mode from "d3d_zoom_effect", and
        // "mm_camera_mono_classic" takes its frame type from "frame_style". Border is forced off
        // when borderless is on: borderless "on" with border "on" gives borderEnabled false.
        // Timestamp names map to 1..6, and any other value, including the default "off", maps to
        // 0.
        return new FilmFilterSettings("mm_camera_m3d".equals(filter) ? getIntOption(linkedHashMap, "d3d_zoom_effect", 0) : getIntOption(linkedHashMap, "mode", 0), getIntOption(linkedHashMap, "mask_type", 0), getIntOption(linkedHashMap, "frame_spacing", 0), "mm_camera_mono_classic".equals(filter) ? getIntOption(linkedHashMap, "frame_style", 0) : getIntOption(linkedHashMap, "frame_type", 0), getIntOption(linkedHashMap, "background_type", 0), getIntOption(linkedHashMap, "pattern", "mm_camera_135wide".equals(filter) ? 2 : 0), getIntOption(linkedHashMap, "hole_type", 0), getBooleanOption(linkedHashMap, "logo", true), !getBooleanOption(linkedHashMap, "borderless", false) && getBooleanOption(linkedHashMap, "border", true), getBooleanOption(linkedHashMap, "borderless", false), getBooleanOption(linkedHashMap, "grain", true), getBooleanOption(linkedHashMap, "perforation", true), getBooleanOption(linkedHashMap, "random_angle", true), getBooleanOption(linkedHashMap, "halation", true), lightLeak, getIntOption(linkedHashMap, "speed", "mm_video_slide_story".equals(filter) ? 2 : 0), getIntOption(linkedHashMap, "speed_jitter", 2), getIntOption(linkedHashMap, "scan_line", 0), lockMask, "ccd".equals((String) linkedHashMap.get("timestamp_style")) ? 1 : "digital".equals((String) linkedHashMap.get("timestamp_style")) ? 2 : "lcd".equals((String) linkedHashMap.get("timestamp_style")) ? 3 : "vcr".equals((String) linkedHashMap.get("timestamp_style")) ? 4 : "cpm35".equals((String) linkedHashMap.get("timestamp_style")) ? 5 : "dcr".equals((String) linkedHashMap.get("timestamp_style")) ? 6 : 0, Double.NaN, linkedHashMap, CaptureExposure.EMPTY, BitmapCropper.DEFAULT);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, so a missing key returns
     * defaultValue. It does not trim, so " 5" also returns defaultValue. A non-String value throws
     * ClassCastException, which the RuntimeException catch also turns into the default.
     */
    public static int getIntOption(Map map, String str, int defaultValue) {
        try {
            return Integer.parseInt((String) map.get(str));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * "mm_camera_mclassic" always gets 0. Other filters get 10 only when RecipeOptions allows the
     * light-leak option for them, and 0 otherwise.
     */
    public static int defaultLightLeak(String str) {
        if ("mm_camera_mclassic".equals(str)) {
            return 0;
        }
        return RecipeOptions.isOptionAllowed(str, "light_leak_percentage") ? 10 : 0;
    }

    /**
     * Booleans become 1 or 0. optionMode also fills m3DZoomMode, and timestampEnabled is 1 exactly
     * when timestampStyle is non-zero.
     */
    public final void applyTo(MMFilterCore.FrameContextV2 frameContextV2) {
        frameContextV2.optionMode = this.optionMode;
        frameContextV2.maskType = this.maskType;
        frameContextV2.frameSpacing = this.frameSpacing;
        frameContextV2.frameType = this.frameType;
        frameContextV2.backgroundType = this.backgroundType;
        frameContextV2.pattern = this.pattern;
        frameContextV2.perforationType = this.perforationType;
        frameContextV2.logoEnabled = this.logoEnabled ? 1 : 0;
        frameContextV2.borderEnabled = this.borderEnabled ? 1 : 0;
        frameContextV2.borderlessEnabled = this.borderlessEnabled ? 1 : 0;
        frameContextV2.grainEnabled = this.grainEnabled ? 1 : 0;
        frameContextV2.perforationEnabled = this.perforationEnabled ? 1 : 0;
        frameContextV2.randomAngleEnabled = this.randomAngleEnabled ? 1 : 0;
        frameContextV2.halationEnabled = this.halationEnabled ? 1 : 0;
        frameContextV2.lightLeakPercentage = this.lightLeakPercentage;
        frameContextV2.speed = this.speed;
        frameContextV2.speedJitter = this.speedJitter;
        frameContextV2.scanLine = this.scanLine;
        frameContextV2.cineMLockEnabled = this.cineMLockOptions;
        frameContextV2.m3DZoomMode = this.optionMode;
        frameContextV2.timestampStyle = this.timestampStyle;
        frameContextV2.timestampEnabled = this.timestampStyle != 0 ? 1 : 0;
        // A missing or non-numeric format keeps the value the frame context already holds.
        frameContextV2.timestampFormat = getIntOption(this.controlValues, "watermark_format", frameContextV2.timestampFormat);
        // Stored opacity becomes transparency, e.g. opacity 80 gives 20. A missing opacity gives
        // 0, fully opaque.
        frameContextV2.timestampTransparencyPercent = 100 - getIntOption(this.controlValues, "watermark_opacity", 100);
        // withWatermark stores these from library strings; a value that is not an integer string
        // falls back to 0 here.
        frameContextV2.timestampPosition = getIntOption(this.controlValues, "watermark_position", 0);
        frameContextV2.timestampOrientation = getIntOption(this.controlValues, "watermark_orientation", 0);
    }

    /**
     * Returns a copy whose control values set both "recipe132_border" and "reference_border" to
     * "none"; every other field is unchanged.
     */
    public final FilmFilterSettings withReferenceBorder() {
        String lowerCase = "none".toLowerCase(Locale.ROOT);
        if ("none".equals(lowerCase) || "ghalf_w".equals(lowerCase) || "ghalf_b".equals(lowerCase)) {
            LinkedHashMap linkedHashMap = new LinkedHashMap(this.controlValues);
            linkedHashMap.put("recipe132_border", lowerCase);
            linkedHashMap.put("reference_border", lowerCase);
            return new FilmFilterSettings(this.optionMode, this.maskType, this.frameSpacing, this.frameType, this.backgroundType, this.pattern, this.perforationType, this.logoEnabled, this.borderEnabled, this.borderlessEnabled, this.grainEnabled, this.perforationEnabled, this.randomAngleEnabled, this.halationEnabled, this.lightLeakPercentage, this.speed, this.speedJitter, this.scanLine, this.cineMLockOptions, this.timestampStyle, this.timestampEpochSeconds, linkedHashMap, this.captureRuntime, this.referenceDate);
        }
        throw new IllegalArgumentException("Unsupported Reference border: none");
    }

    /**
     * Numbers are written as doubles and the lock state as both a flag and the raw mask. Runtime
     * values go into a nested "captureRuntimeValues" record, and control values are copied as
     * strings in map order.
     */
    public final I1.t_2 toBundle() {
        I1.t_2 record = new I1.t_2();
        record.putNumber("optionMode", (double) this.optionMode);
        record.putNumber("maskType", (double) this.maskType);
        record.putNumber("frameSpacing", (double) this.frameSpacing);
        record.putNumber("frameType", (double) this.frameType);
        record.putNumber("backgroundType", (double) this.backgroundType);
        record.putNumber("pattern", (double) this.pattern);
        record.putNumber("perforationType", (double) this.perforationType);
        record.putBoolean("logoEnabled", this.logoEnabled);
        record.putBoolean("borderEnabled", this.borderEnabled);
        record.putBoolean("borderlessEnabled", this.borderlessEnabled);
        record.putBoolean("grainEnabled", this.grainEnabled);
        record.putBoolean("perforationEnabled", this.perforationEnabled);
        record.putBoolean("randomAngleEnabled", this.randomAngleEnabled);
        record.putBoolean("halationEnabled", this.halationEnabled);
        record.putNumber("lightLeakPercentage", (double) this.lightLeakPercentage);
        record.putNumber("speed", (double) this.speed);
        record.putNumber("speedJitter", (double) this.speedJitter);
        record.putNumber("scanLine", (double) this.scanLine);
        record.putBoolean("captureLocked", this.captureLocked);
        record.putNumber("cineMCaptureLockOptions", (double) this.cineMLockOptions);
        record.putNumber("timestampStyle", (double) this.timestampStyle);
        I1.t_2 runtimeRecord = new I1.t_2();
        CaptureExposure exposure = this.captureRuntime;
        putFiniteDouble(runtimeRecord, "sceneEV100", exposure.evValue);
        putFiniteDouble(runtimeRecord, "iso", exposure.iso);
        putFiniteDouble(runtimeRecord, "exposureDurationSeconds", exposure.exposureTime);
        putFiniteDouble(runtimeRecord, "aperture", exposure.aperture);
        putFiniteDouble(runtimeRecord, "whiteBalanceKelvin", exposure.colorTemperature);
        Boolean bool = exposure.flashFired;
        if (bool != null) {
            // flashFired is written only when known, so an absent key means unknown rather than
            // false.
            runtimeRecord.putBoolean("flashFired", bool.booleanValue());
        }
        record.putRecord(runtimeRecord, "captureRuntimeValues");
        I1.t_2 referenceRecord = new I1.t_2();
        // This record always reports frozen as false.
        referenceRecord.putBoolean("frozen", Boolean.FALSE);
        record.putRecord(referenceRecord, "referenceDateRuntime");
        I1.t_2 controlRecord = new I1.t_2();
        Iterator it = this.controlValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            controlRecord.putString((String) entry.getKey(), (String) entry.getValue());
        }
        record.putRecord(controlRecord, "controlValues");
        return record;
    }

    /**
     * A null argument becomes CaptureExposure.EMPTY through the constructor.
     */
    public final FilmFilterSettings withCaptureRuntime(CaptureExposure captureExposure) {
        return new FilmFilterSettings(this.optionMode, this.maskType, this.frameSpacing, this.frameType, this.backgroundType, this.pattern, this.perforationType, this.logoEnabled, this.borderEnabled, this.borderlessEnabled, this.grainEnabled, this.perforationEnabled, this.randomAngleEnabled, this.halationEnabled, this.lightLeakPercentage, this.speed, this.speedJitter, this.scanLine, this.cineMLockOptions, this.timestampStyle, this.timestampEpochSeconds, this.controlValues, captureExposure, this.referenceDate);
    }

    /**
     * Writes the four watermark keys that applyTo reads back. The opacity is truncated by the int
     * cast, e.g. 75.9 becomes "75", which applyTo turns into transparency 25.
     */
    public final FilmFilterSettings withWatermark(LibraryMigration library) {
        LinkedHashMap linkedHashMap = new LinkedHashMap(this.controlValues);
        linkedHashMap.put("watermark_format", Integer.toString(library.timestampFormatIndex()));
        linkedHashMap.put("watermark_opacity", Integer.toString((int) library.getNumber("timestampOpacity")));
        linkedHashMap.put("watermark_position", library.getString("timestampPosition"));
        linkedHashMap.put("watermark_orientation", library.getString("timestampOrientation"));
        return new FilmFilterSettings(this.optionMode, this.maskType, this.frameSpacing, this.frameType, this.backgroundType, this.pattern, this.perforationType, this.logoEnabled, this.borderEnabled, this.borderlessEnabled, this.grainEnabled, this.perforationEnabled, this.randomAngleEnabled, this.halationEnabled, this.lightLeakPercentage, this.speed, this.speedJitter, this.scanLine, this.cineMLockOptions, this.timestampStyle, this.timestampEpochSeconds, linkedHashMap, this.captureRuntime, this.referenceDate);
    }

    /**
     * Unlike the constructor, this rejects NaN, infinities and negative values instead of storing
     * NaN.
     */
    public final FilmFilterSettings withTimestamp(double d) {
        if (!Double.isFinite(d) || d < 0.0d) {
            throw new IllegalArgumentException("Watermark timestamp is invalid");
        }
        return new FilmFilterSettings(this.optionMode, this.maskType, this.frameSpacing, this.frameType, this.backgroundType, this.pattern, this.perforationType, this.logoEnabled, this.borderEnabled, this.borderlessEnabled, this.grainEnabled, this.perforationEnabled, this.randomAngleEnabled, this.halationEnabled, this.lightLeakPercentage, this.speed, this.speedJitter, this.scanLine, this.cineMLockOptions, this.timestampStyle, d, this.controlValues, this.captureRuntime, this.referenceDate);
    }
}
