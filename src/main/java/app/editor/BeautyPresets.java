/*
 * Holds the fixed parameter keys, preset ids and default values for portrait beauty editing, and
 * works out the effective value of each parameter for an EditSession. getValue reads the session's
 * "oneKey" selection: a chosen preset supplies the values it defines, and every other key falls
 * back to the session's stored value or the default. loadPreset parses a bundled JSON manifest
 * once and keeps the result in a volatile cache. The change checks (isCustomized, hasShapeChanged,
 * hasBodyChanged) compare values against defaultValues with a 0.000001 tolerance, and
 * buildParamArray flattens effective values into a float array.
 */
package app.editor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.strings.StringResources;

/**
 * Only static members are used, and none needs an instance; every list is made unmodifiable
 * through listOf.
 */
public abstract class BeautyPresets {
    /**
     * Skin keys in declaration order; skinParamsOrdered holds the same eleven keys with newWhiten
     * and quality moved to the end.
     */
    public static final List skinParams = listOf(
            "skin.whiten",
            "skin.newWhiten",
            "skin.ruddy",
            "skin.smooth",
            "skin.quality",
            "skin.sharpen",
            "skin.eyeBrighten",
            "skin.nasolabial",
            "skin.darkCircle",
            "skin.teeth",
            "skin.fleckFlaw"
    );

    /**
     * Shape keys in declaration order; shapeParamsOrdered holds the same keys with longNose moved
     * to the end, and that ordered list is the one the defaults block indexes into.
     */
    public static final List shapeParams = listOf(
            "shape.eyeStrength",
            "shape.smallHead",
            "shape.narrow",
            "shape.vFace",
            "shape.thinning",
            "shape.noseWing",
            "shape.smile",
            "shape.eyeHeight",
            "shape.eyeY",
            "shape.eyeSpace",
            "shape.canthus",
            "shape.eyeRotate",
            "shape.forehead",
            "shape.chin",
            "shape.noseSize",
            "shape.noseHeight",
            "shape.noseY",
            "shape.longNose",
            "shape.noseTip",
            "shape.noseBridge",
            "shape.browThickness",
            "shape.browLength",
            "shape.browLift",
            "shape.browDistance",
            "shape.browTilt",
            "shape.mouth",
            "shape.philtrum",
            "shape.lipFullness",
            "shape.mouthWidth"
    );

    public static final List makeupParams = listOf(
            "makeup.intensity",
            "makeup.lipstick",
            "makeup.blush",
            "makeup.eyebrow",
            "makeup.eyeshadow",
            "makeup.eyeliner",
            "makeup.eyelash",
            "makeup.contour",
            "makeup.highlight",
            "makeup.texture"
    );

    /**
     * These two keys get explicit defaults in the static block rather than through putAll.
     */
    public static final List skinToneParams = listOf(
            "skinTone.intensity",
            "skinTone.temperature"
    );

    public static final List skinDetailParams = listOf(
            "skinDetail.texture",
            "skinDetail.clarity",
            "skinDetail.highlight",
            "skinDetail.waterGlow",
            "skinDetail.matte"
    );

    /**
     * Twenty-one numbered body keys, body.0 through body.20, each with a default of 0.5.
     */
    public static final List bodyParams = listOf(
            "body.0",
            "body.1",
            "body.2",
            "body.3",
            "body.4",
            "body.5",
            "body.6",
            "body.7",
            "body.8",
            "body.9",
            "body.10",
            "body.11",
            "body.12",
            "body.13",
            "body.14",
            "body.15",
            "body.16",
            "body.17",
            "body.18",
            "body.19",
            "body.20"
    );

    /**
     * Category names; "oneKey", "makeup" and "skinTone" are also the selection keys read from
     * EditSession below.
     */
    public static final List categories = listOf(
            "oneKey",
            "skin",
            "shape",
            "makeup",
            "skinTone",
            "body",
            "skinDetail"
    );

    /**
     * Same entries as skinParams in a different order, so callers that build arrays from it get a
     * stable index per key.
     */
    public static final List skinParamsOrdered = listOf(
            "skin.whiten",
            "skin.ruddy",
            "skin.smooth",
            "skin.sharpen",
            "skin.eyeBrighten",
            "skin.nasolabial",
            "skin.darkCircle",
            "skin.teeth",
            "skin.fleckFlaw",
            "skin.newWhiten",
            "skin.quality"
    );

    /**
     * The first seven entries here are what the static block resets to 0, so reordering this list
     * changes which shape defaults are 0 and which are 0.5.
     */
    public static final List shapeParamsOrdered = listOf(
            "shape.eyeStrength",
            "shape.smallHead",
            "shape.narrow",
            "shape.vFace",
            "shape.thinning",
            "shape.noseWing",
            "shape.smile",
            "shape.eyeHeight",
            "shape.eyeY",
            "shape.eyeSpace",
            "shape.canthus",
            "shape.eyeRotate",
            "shape.forehead",
            "shape.chin",
            "shape.noseSize",
            "shape.noseHeight",
            "shape.noseY",
            "shape.noseTip",
            "shape.noseBridge",
            "shape.browThickness",
            "shape.browLength",
            "shape.browLift",
            "shape.browDistance",
            "shape.browTilt",
            "shape.mouth",
            "shape.philtrum",
            "shape.lipFullness",
            "shape.mouthWidth",
            "shape.longNose"
    );

    /**
     * Tone keys come first, then makeup keys; the order fixes their positions in any array built
     * from this list.
     */
    public static final List makeupAndToneParams = listOf(
            "skinTone.intensity",
            "skinTone.temperature",
            "makeup.intensity",
            "makeup.lipstick",
            "makeup.blush",
            "makeup.eyebrow",
            "makeup.eyeshadow",
            "makeup.eyeliner",
            "makeup.eyelash",
            "makeup.contour",
            "makeup.highlight",
            "makeup.texture"
    );

    /**
     * Only ids in this list, apart from "off", are kept when the preset manifest is parsed.
     */
    public static final List beautyPresetIds = listOf(
            "off",
            "natural",
            "cute",
            "goddess",
            "fair",
            "sweet",
            "texture",
            "hard",
            "maleNatural",
            "maleClean",
            "maleDefined",
            "maleOutdoor",
            "maleCamera"
    );

    /**
     * A position in this list is what getMakeupIndex returns, so "off" must stay at index 0 for
     * the "not selected" checks to hold.
     */
    public static final List makeupPresetIds = listOf(
            "off",
            "natural",
            "rose",
            "coral",
            "berry",
            "nude",
            "peach",
            "plum",
            "mocha",
            "sunset",
            "coolSmoke",
            "classicRed",
            "champagne",
            "teaRose",
            "apricot",
            "wine",
            "cocoaGlow",
            "moonlight",
            "copper",
            "cherryGloss",
            "softTaupe"
    );

    /**
     * As with makeup ids, index 0 is "off", and getSkinToneIndex relies on that.
     */
    public static final List skinTonePresetIds = listOf(
            "off",
            "natural",
            "fair",
            "pinkWhite",
            "ivory",
            "neutralBeige",
            "wheat",
            "honey",
            "olive",
            "bronze",
            "cocoa"
    );

    /**
     * Read-only map from every known parameter key to its default; its key set also decides which
     * keys are "known" and which manifest values are accepted.
     */
    public static final Map defaultValues;
    /**
     * Written once, under the class lock, after the manifest is read; volatile so other threads
     * see the fully built map without taking the lock.
     */
    public static volatile Map cachedPresets;

    static {
        // A LinkedHashMap keeps insertion order; re-putting an existing key later only changes its
        // value, not its position.
        Map values = new LinkedHashMap();
        putAll(values, skinParams, 0.0D);
        putAll(values, shapeParams, 0.5D);

        // The first seven shape parameters start at 0 instead of 0.5.
        for (int i = 0; i < 7; i++) {
            // For example shape.eyeStrength, shape.vFace and shape.smile become 0, while
            // shape.eyeHeight, the eighth entry, keeps 0.5.
            values.put(shapeParamsOrdered.get(i), 0.0D);
        }

        putAll(values, skinDetailParams, 0.0D);
        putAll(values, bodyParams, 0.5D);
        // Tone and makeup keys are not bulk-filled, so every key in makeupParams and
        // skinToneParams must be listed here or it would have no default.
        values.put("skinTone.intensity", 0.6D);
        values.put("skinTone.temperature", 0.5D);
        values.put("makeup.intensity", 0.5D);
        values.put("makeup.lipstick", 0.65D);
        values.put("makeup.blush", 0.45D);
        values.put("makeup.eyebrow", 0.42D);
        values.put("makeup.eyeshadow", 0.38D);
        values.put("makeup.eyeliner", 0.48D);
        values.put("makeup.eyelash", 0.42D);
        values.put("makeup.contour", 0.34D);
        values.put("makeup.highlight", 0.3D);
        values.put("makeup.texture", 0.55D);
        // Wrapped as read-only after filling, so no caller can change a default at run time.
        defaultValues = Collections.unmodifiableMap(values);
    }

    /**
     * The list is a read-only view over the varargs array, so its size and order match the
     * arguments exactly.
     */
    public static List listOf(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * Gives every key the same value; a key that is already present is overwritten.
     */
    private static void putAll(Map target, List keys, double value) {
        for (Object key : keys) {
            target.put(key, value);
        }
    }

    /**
     * Unknown keys give 0.0 instead of failing, unlike the direct casts in isParamChanged and
     * hasShapeChanged.
     */
    public static double getDefaultValue(String key) {
        Double value = (Double) defaultValues.get(key);
        return value == null ? 0.0D : value.doubleValue();
    }

    /**
     * Resolves one parameter in three steps: the active one-key preset's value, then the session's
     * own value, then the default.
     */
    public static double getValue(Context context, EditSession state, String key) {
        String selectedPreset = state.getSelection("oneKey", "off");
        // Skipping the load for "off" means no manifest access happens until a preset is actually
        // chosen.
        if (!"off".equals(selectedPreset)) {
            Map presets = loadPreset(context, selectedPreset);
            // A preset overrides only the keys it defines; with the built-in fallback, "natural"
            // returns 0.6 for skin.whiten no matter what the session holds, but skin.teeth still
            // comes from the session.
            if (presets != null && presets.containsKey(key)) {
                return ((Double) presets.get(key)).doubleValue();
            }
        }

        // The default is passed as the fallback, so an untouched key reads as its default, for
        // example 0.65 for makeup.lipstick.
        return state.getValueOr(getDefaultValue(key), key);
    }

    /**
     * Gives the position of the selected makeup preset in makeupPresetIds, with 0 meaning "off".
     */
    public static int getMakeupIndex(EditSession state) {
        String selectedPreset = state.getSelection("makeup", "off");
        // indexOf returns -1 for an unknown id, which max turns into 0, so an unrecognised
        // selection is treated as "off".
        return Math.max(0, makeupPresetIds.indexOf(selectedPreset));
    }

    public static int getSkinToneIndex(EditSession state) {
        String selectedPreset = state.getSelection("skinTone", "off");
        return Math.max(0, skinTonePresetIds.indexOf(selectedPreset));
    }

    /**
     * Reports whether any non-shape, non-body beauty setting differs from its neutral state,
     * returning at the first hit.
     */
    public static boolean isCustomized(Context context, EditSession state) {
        // Any selected one-key preset counts as customised, even if its values happen to match the
        // defaults.
        if (!"off".equals(state.getSelection("oneKey", "off"))) {
            return true;
        }

        // A chosen makeup style only counts when its intensity is above 0.000001, so a style with
        // intensity 0 is treated as unchanged.
        if (getMakeupIndex(state) != 0 && getValue(context, state, "makeup.intensity") > 0.000001D) {
            return true;
        }

        if (getSkinToneIndex(state) != 0 && getValue(context, state, "skinTone.intensity") > 0.000001D) {
            return true;
        }

        // These loops use isParamChanged, which reads the session's stored values and ignores the
        // one-key preset; the preset case is already handled by the first check.
        for (Object key : skinParams) {
            if (isParamChanged(state, (String) key)) {
                return true;
            }
        }

        for (Object key : makeupParams) {
            if (isParamChanged(state, (String) key)) {
                return true;
            }
        }

        for (Object key : skinToneParams) {
            if (isParamChanged(state, (String) key)) {
                return true;
            }
        }

        for (Object key : skinDetailParams) {
            if (isParamChanged(state, (String) key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the other checks, this one goes through getValue, so shape values supplied by an
     * active one-key preset count as changes.
     */
    public static boolean hasShapeChanged(Context context, EditSession state) {
        for (Object key : shapeParamsOrdered) {
            String paramKey = (String) key;
            double value = getValue(context, state, paramKey);
            // Every key in shapeParamsOrdered has a default, so this unboxing always finds a
            // value.
            double defaultValue = ((Double) defaultValues.get(paramKey)).doubleValue();
            if (Math.abs(value - defaultValue) > 0.000001D) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the session's stored body values are compared; body keys are never taken from the
     * one-key preset here.
     */
    public static boolean hasBodyChanged(EditSession state) {
        for (Object key : bodyParams) {
            if (isParamChanged(state, (String) key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The key must be in defaultValues, because unboxing a missing default throws
     * NullPointerException; a stored 0.5000005 against a default of 0.5 differs by 0.0000005 and
     * counts as unchanged.
     */
    public static boolean isParamChanged(EditSession state, String key) {
        double defaultValue = ((Double) defaultValues.get(key)).doubleValue();
        return Math.abs(state.getValueOr(defaultValue, key) - defaultValue) > 0.000001D;
    }

    /**
     * True for the three preset-group keys and for any parameter key that has a default.
     */
    public static boolean isPresetKey(String key) {
        return "portraitBeautyPreset".equals(key)
                || "portraitMakeupPreset".equals(key)
                || "portraitSkinTonePreset".equals(key)
                || toKnownKey(key) != null;
    }

    /**
     * Maps a group key or a prefixed parameter key to its category, and returns null for null or
     * unmatched keys.
     */
    public static String categoryOf(String key) {
        if ("portraitBeautyPreset".equals(key)) {
            return "oneKey";
        }
        // The prefixes include the dot, so "skinTone." and "skinDetail." keys never match "skin."
        // and the order of these checks does not change the result.
        if ("portraitMakeupPreset".equals(key) || key != null && key.startsWith("makeup.")) {
            return "makeup";
        }
        if ("portraitSkinTonePreset".equals(key) || key != null && key.startsWith("skinTone.")) {
            return "skinTone";
        }
        if (key != null && key.startsWith("skinDetail.")) {
            return "skinDetail";
        }
        if (key != null && key.startsWith("body.")) {
            return "body";
        }
        if (key != null && key.startsWith("shape.")) {
            return "shape";
        }
        if (key != null && key.startsWith("skin.")) {
            return "skin";
        }
        return null;
    }

    /**
     * Returns the key itself when it is known and null otherwise, so the result doubles as a
     * membership test.
     */
    public static String toKnownKey(String key) {
        return defaultValues.containsKey(key) ? key : null;
    }

    /**
     * Builds the label for a preset value: a fixed label when one exists, passed through
     * StringResources.localize, otherwise a spaced form of the id.
     */
    public static String getDisplayName(Context context, String presetGroup, String value) {
        String label;
        // "fair" appears in both the beauty and the skin tone lists; in the skin tone group it
        // gets its own label rather than the shared one.
        if ("portraitSkinTonePreset".equals(presetGroup) && "fair".equals(value)) {
            label = "\u767d\u7699";
        } else {
            label = getLocalizedLabel(value);
        }

        // value must be non-null here, since replaceAll is called on it when no label is found.
        if (label == null) {
            // Puts a space between a lowercase letter and the uppercase letter after it, so
            // "warmGlow" becomes "warm Glow" while "ABc" is left as is.
            return value.replaceAll("([a-z])([A-Z])", "$1 $2");
        }

        // Only the fixed labels are localised; the spaced fallback is returned untouched.
        return StringResources.localize(context, label);
    }

    /**
     * Returns the fixed label for a known id from any of the three id lists, or null for null or
     * unknown ids.
     */
    public static String getLocalizedLabel(String value) {
        if (value == null) {
            return null;
        }

        // Matching ids from the makeup, beauty and skin tone lists share one switch, so an id that
        // appears in more than one list gets the same label everywhere.
        switch (value) {
            case "off":
                return "\u5173\u95ed";
            case "natural":
                return "\u81ea\u7136";
            case "rose":
                return "\u73ab\u7470";
            case "coral":
                return "\u73ca\u745a";
            case "berry":
                return "\u8393\u679c";
            case "nude":
                return "\u88f8\u5986";
            case "peach":
                return "\u871c\u6843";
            case "plum":
                return "\u6885\u5b50";
            case "mocha":
                return "\u6469\u5361";
            case "sunset":
                return "\u665a\u971e";
            case "coolSmoke":
                return "\u51b7\u70df";
            case "classicRed":
                return "\u6b63\u7ea2";
            case "teaRose":
                return "\u8336\u73ab";
            case "apricot":
                return "\u674f\u6843";
            case "wine":
                return "\u9152\u7ea2";
            case "champagne":
                return "\u9999\u69df";
            case "cocoaGlow":
                return "\u53ef\u53ef\u5149";
            case "moonlight":
                return "\u6708\u5149";
            case "copper":
                return "\u8d64\u94dc";
            case "cherryGloss":
                return "\u6a31\u6843\u91c9";
            case "softTaupe":
                return "\u67d4\u7070\u68d5";
            case "cute":
                return "\u53ef\u7231";
            case "goddess":
                return "\u5973\u795e";
            case "fair":
                return "\u767d\u51c0";
            case "sweet":
                return "\u751c\u7f8e";
            case "texture":
                return "\u8d28\u611f";
            case "hard":
                return "\u786c\u6d3e";
            case "maleNatural":
                return "\u7537\u751f\u81ea\u7136";
            case "maleClean":
                return "\u6e05\u723d";
            case "maleDefined":
                return "\u8f6e\u5ed3";
            case "maleOutdoor":
                return "\u6237\u5916";
            case "maleCamera":
                return "\u4e0a\u955c";
            case "pinkWhite":
                return "\u7c89\u767d";
            case "ivory":
                return "\u51b7\u74f7";
            case "neutralBeige":
                return "\u4e2d\u6027\u7c73\u8272";
            case "wheat":
                return "\u5c0f\u9ea6\u8272";
            case "honey":
                return "\u871c\u7cd6";
            case "olive":
                return "\u6a44\u6984";
            case "bronze":
                return "\u53e4\u94dc";
            case "cocoa":
                return "\u53ef\u53ef";
            default:
                return null;
        }
    }

    /**
     * Puts the effective value of each listed key first, in list order, then appends the extra
     * floats; with three keys and two extras the result has five slots and the extras fill
     * positions 3 and 4.
     */
    public static float[] buildParamArray(Context context, EditSession state, List keys, float... values) {
        float[] array = new float[keys.size() + values.length];
        for (int i = 0; i < keys.size(); i++) {
            array[i] = (float) getValue(context, state, (String) keys.get(i));
        }

        // The extras are copied unchanged; they are not clamped or looked up.
        System.arraycopy(values, 0, array, keys.size(), values.length);
        return array;
    }

    /**
     * The checks short-circuit left to right, so the shape and body checks run only when the
     * earlier ones report no change.
     */
    public static boolean hasAnyChange(Context context, EditSession state) {
        return isCustomized(context, state) || hasShapeChanged(context, state) || hasBodyChanged(state);
    }

    /**
     * Returns the value map of a named one-key preset, or null for null, "off" or unknown names;
     * the manifest is read at most once.
     */
    public static Map loadPreset(Context context, String presetName) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        // context is checked first, so a null context throws even when presetName is "off".
        if (presetName == null || "off".equals(presetName)) {
            return null;
        }

        // Double-checked locking: the unlocked read is the fast path, and the locked re-read stops
        // two threads from both parsing the manifest.
        Map presets = cachedPresets;
        if (presets == null) {
            synchronized (BeautyPresets.class) {
                presets = cachedPresets;
                if (presets == null) {
                    presets = new LinkedHashMap();

                    try (InputStream input = context.getAssets()
                            .open("CCDCamera/Resources/PhotoEffects/beauty_preset_manifest.json");
                         InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                        I1.t_2 root = w0.a_2.p(reader).h();
                        // Any schemaVersion other than 1 raises IOException, which sends the whole
                        // load to the fallback below.
                        int version = root.q("schemaVersion").f();
                        if (version != 1) {
                            throw new IOException("Unsupported beauty preset manifest");
                        }

                        for (Object element : root.r("presets").a) {
                            I1.t_2 presetObject = ((I1.q_2) element).h();
                            String id = presetObject.q("id").k();
                            // Ids outside beautyPresetIds are skipped, as is "off"; if an id
                            // appears twice, the later entry replaces the earlier one.
                            if (!beautyPresetIds.contains(id) || "off".equals(id)) {
                                continue;
                            }

                            Map values = new LinkedHashMap();
                            I1.t_2 valuesObject = presetObject.s("values");
                            for (Object item : valuesObject.a.entrySet()) {
                                Map.Entry entry = (Map.Entry) item;
                                String key = (String) entry.getKey();
                                // Keys without a default are dropped, so a preset can only set
                                // parameters that getValue and the change checks know about.
                                if (defaultValues.containsKey(key)) {
                                    double value = ((I1.q_2) entry.getValue()).d();
                                    // Values are clamped to 0 to 1, so 1.3 becomes 1.0 and -0.2
                                    // becomes 0.0.
                                    values.put(key, Double.valueOf(Math.max(0.0D, Math.min(1.0D, value))));
                                }
                            }

                            // Each preset map is made read-only before it is shared through the
                            // cache.
                            presets.put(id, Collections.unmodifiableMap(values));
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // Fall back to a built-in "natural" preset when the manifest cannot be read.
                        presets.clear();
                        // clear() above throws away presets parsed before the failure, so the
                        // cache never mixes manifest entries with this single fallback preset.
                        Map fallback = new LinkedHashMap();
                        fallback.put("skin.whiten", 0.6D);
                        fallback.put("skin.ruddy", 0.6D);
                        fallback.put("skin.smooth", 0.7D);
                        fallback.put("skin.sharpen", 0.2D);
                        fallback.put("shape.eyeStrength", 0.2D);
                        fallback.put("shape.thinning", 0.2D);
                        presets.put("natural", Collections.unmodifiableMap(fallback));
                    }

                    // The result is cached even after a failure, so a broken manifest is not
                    // re-read and the fallback lasts for the life of the process.
                    cachedPresets = Collections.unmodifiableMap(presets);
                }
            }
        }

        // Names that passed the early checks but are not in the cache, including every name except
        // "natural" after a fallback, return null.
        return (Map) presets.get(presetName);
    }
}
