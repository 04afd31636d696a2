/*
 * Maps preset ids to ToggleState2 values. lookup returns restrictedFlag for eight beauty ids when
 * restricted presets are unsupported, the map entry for listed ids, and unrestrictedFlag for every
 * other id.
 */
package app.editor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FeatureFlags {
    public static final ToggleState2 unrestrictedFlag = new ToggleState2(true);
    public static final ToggleState2 restrictedFlag = new ToggleState2(false);
    public static final Map<String, ToggleState2> presetFlags;
    static {
        Map<String, ToggleState2> flags = new LinkedHashMap<>();
        for (String id : new String[]{"superResolution", "aiDenoise", "deblur", "oldPhotoRestore",
                "colorize", "inpaint", "reflectionReduction"}) {
            flags.put(id, new ToggleState2(false));
        }
        ToggleState2 cleanup = new ToggleState2(false);
        // shadowCleanup and documentCleanup map to one shared object rather than two separate
        // ones.
        flags.put("shadowCleanup", cleanup);
        flags.put("documentCleanup", cleanup);
        flags.put("moireReduction", new ToggleState2(false));
        // The map cannot be modified after static init, and LinkedHashMap keeps insertion order
        // for iteration.
        presetFlags = Collections.unmodifiableMap(flags);
    }

    public static ToggleState2 lookup(String presetId, boolean supportsRestrictedPresets) {
        if (!supportsRestrictedPresets && ("oneKeyBeauty".equals(presetId) || "skinSmoothing".equals(presetId)
                || "faceReshape".equals(presetId) || "facialRefine".equals(presetId)
                || "refinedMakeup".equals(presetId) || "skinToneAdjustment".equals(presetId)
                || "bodyReshape".equals(presetId) || "skinDetail".equals(presetId))) return restrictedFlag;
        // For example, skinSmoothing with false gives restrictedFlag; with true it is absent from
        // the map and gives unrestrictedFlag; deblur gives its own entry.
        ToggleState2 flag = presetFlags.get(presetId);
        return flag == null ? unrestrictedFlag : flag;
    }
}
