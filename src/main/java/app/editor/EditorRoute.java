package app.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Descriptor for one editor route: panels, options, required model capabilities and backend. */
public final class EditorRoute {
    public final String quickAction;
    public final int workspace;
    public final String primary;
    /** Null when the route has no secondary panel. */
    public final String secondary;
    /** Read-only options, in declared order. */
    public final Map<String, String> initialState;
    public final List<String> focusedParameters;
    public final int backend;
    public final List<String> requiredCapabilities;
    public final int panelHeightDp;
    public final boolean opensSheet;
    public final int parity;

    public EditorRoute(String quickAction,
            int workspace,
            String primary,
            String secondary,
            java.util.LinkedHashMap<String, String> initialState,
            List<String> focusedParameters,
            int panelHeightDp,
            boolean opensSheet) {
        RouteRegistry.requireIdentifier(quickAction, "route.quickAction");
        this.quickAction = quickAction;
        this.workspace = workspace;
        RouteRegistry.requireIdentifier(primary, "route.primary");
        this.primary = primary;
        if (secondary != null) {
            RouteRegistry.requireIdentifier(secondary, "route.secondary");
        }
        this.secondary = secondary;
        // initialState is copied, so later changes to the caller's map do not show and declared order
        // is kept. A null map throws.
        this.initialState = Collections.unmodifiableMap(new java.util.LinkedHashMap<>(initialState));
        // A null focusedParameters list becomes an empty one.
        this.focusedParameters = Collections.unmodifiableList(new ArrayList<>(
                focusedParameters == null ? Collections.<String>emptyList() : focusedParameters));
        // Required capabilities follow quickAction and use the same names the model manifest
        // checks. For example, bodyReshape needs humanLandmarks and personMask, and unlisted
        // actions need none.
        if ("oneKeyBeauty".equals(quickAction)
                || "skinSmoothing".equals(quickAction)
                || "faceReshape".equals(quickAction)
                || "refinedMakeup".equals(quickAction)
                || "skinToneAdjustment".equals(quickAction)
                || "skinDetail".equals(quickAction)) {
            requiredCapabilities = Collections.singletonList("faceLandmarks");
        } else if ("facialRefine".equals(quickAction)) {
            requiredCapabilities = Collections.singletonList("faceLandmarks");
        } else if ("bodyReshape".equals(quickAction)) {
            requiredCapabilities = Collections.unmodifiableList(Arrays.asList(
                    "humanLandmarks",
                    "personMask"
            ));
        } else if ("backgroundColor".equals(quickAction)
                || "blurredBackground".equals(quickAction)) {
            requiredCapabilities = Collections.singletonList("personMask");
        } else {
            requiredCapabilities = Collections.emptyList();
        }
        // Zero is accepted; only negative heights are rejected.
        if (panelHeightDp < 0) {
            throw new IllegalArgumentException("Route panel height cannot be negative");
        }
        this.panelHeightDp = panelHeightDp;
        this.opensSheet = opensSheet;
        // cropRotate and photoColor use panel style 1, and every other action uses style 2.
        this.parity = "cropRotate".equals(quickAction)
                        || "photoColor".equals(quickAction)
                ? 1 : 2;
        // workspace 1 forces backend 1 whatever the panel. Otherwise the primary panel decides, with
        // "cutout" and "background" sharing 3. Any other panel makes the constructor throw, so
        // every route built has a backend.
        if (workspace == 1) {
            backend = 1;
        } else if ("layout".equals(primary)) {
            backend =
                    2;
        } else if ("cutout".equals(primary)
                || "background".equals(primary)) {
            backend =
                    3;
        } else if ("mask".equals(primary)) {
            backend = 4;
        } else if ("text".equals(primary)) {
            backend = 5;
        } else if ("enhance".equals(primary)) {
            backend = 6;
        } else if ("output".equals(primary)) {
            backend = 7;
        } else {
            throw new IllegalArgumentException(
                    "No Android execution backend for ".concat(primary)
            );
        }
    }
}
