/*
 * Builds a fixed, read-only map from a settings route to its ordered child routes. root lists five
 * selection routes and then five section names, and creator lists one sub-route. LinkedHashMap
 * keeps that insertion order.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SettingsRoutes {
    public static final Map settingsRoutes;

    static {
        Map mutableMap = new LinkedHashMap();
        List routePath = new ArrayList<>(Arrays.asList(new String[]{SettingsRoutes.selectionRoute("language"), SettingsRoutes.selectionRoute("latestPhotoPlacement"), SettingsRoutes.selectionRoute("manualSliderStyle"), SettingsRoutes.selectionRoute("videoFocusMode"), SettingsRoutes.selectionRoute("timestampFormat"), "preserve", "labs", "creator", "storage", "support"}));
        mutableMap.put("root", Collections.unmodifiableList(routePath));
        routePath = new ArrayList<>(Arrays.asList(new String[]{"creator.captureStyle"}));
        mutableMap.put("creator", Collections.unmodifiableList(routePath));
        settingsRoutes = Collections.unmodifiableMap(mutableMap);
    }

    public static String selectionRoute(String key) {
        // A key that is empty or only whitespace is rejected; a null key fails at trim. Example:
        // language gives selection:language. Because the static block calls this method, a bad key
        // there would stop the class from loading.
        if (key.trim().isEmpty()) {
            throw new IllegalArgumentException("Selection route requires a settings key");
        }
        return "selection:" + key;
    }
}
