/*
 * Groups filter keys into named, read-only sets that keep their listed order, and maps a single
 * filter key to the border styles it offers.
 */
package app.camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class CameraFilters {
    public static final Set instantFilters = collageFilters("mm_camera_instant_c", "mm_camera_instant_mono", "mm_camera_instant_sq", "mm_camera_mono_classic", "mm_camera_135n", "mm_camera_mslide", "mm_camera_m67", "mm_camera_135wide", "mm_camera_k88", "mm_camera_oldfilm", "mm_camera_k80");
    public static final Set ofmFilters = collageFilters("ofm_03g", "ofm_19p", "ofm_19p2", "ofm_19m", "ofm_22m", "ofm_07ff");
    public static final Set kv88Filters = collageFilters("kv88");
    public static final Set kv80Filters = collageFilters("kv80", "kv80_19p", "kv80_19p2", "kv80_19m", "kv80_22m", "kv80_07ff", "kv80_kg200");
    public static final Set sclassicFilters = collageFilters("sclassic_1201", "sclassic_1202", "sclassic_1203");
    public static final Set s67Filters = collageFilters("s67", "s67_sclassic1201", "s67_400tx");

    /**
     * LinkedHashSet keeps the argument order for iteration and drops duplicate keys; the
     * unmodifiable wrapper makes any add or remove throw UnsupportedOperationException.
     */
    public static Set collageFilters(String... keys) {
        return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(keys)));
    }

    /**
     * Returns a new array on each call. A null or unlisted key gets both "frame" and "borderless";
     * for example, "mm_camera_k80" yields only "border".
     */
    public static String[] getBorderStyles(String filterKey) {
        if ("mm_camera_mslide".equals(filterKey)) {
            return new String[]{"frame"};
        }
        if ("mm_camera_k88".equals(filterKey) || "mm_camera_oldfilm".equals(filterKey) || "mm_camera_k80".equals(filterKey)) {
            return new String[]{"border"};
        }
        if ("mm_camera_135wide".equals(filterKey)) {
            return new String[]{"borderless"};
        }
        return new String[]{"frame", "borderless"};
    }
}
