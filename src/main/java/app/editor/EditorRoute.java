package app.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Descriptor for one editor route: panels, options, required model capabilities and backend. */
public final class EditorRoute {
    public final String quickAction;
    public final int type;
    public final String primaryPanel;
    /** Null when the route has no secondary panel. */
    public final String secondaryPanel;
    /** Read-only options, in declared order. */
    public final Map<String, EffectSettings> options;
    public final List<EffectSettings> tools;
    public final int executionBackend;
    public final List<String> requiredCapabilities;
    public final int panelHeight;
    public final boolean fullScreen;
    public final int panelStyle;

    public EditorRoute(String quickAction,
            int type,
            String primaryPanel,
            String secondaryPanel,
            java.util.LinkedHashMap<String, EffectSettings> options,
            List<EffectSettings> tools,
            int panelHeight,
            boolean fullScreen) {
        IdentifierRules.require(quickAction, "route.quickAction");
        this.quickAction = quickAction;
        this.type = type;
        IdentifierRules.require(primaryPanel, "route.primary");
        this.primaryPanel = primaryPanel;
        if (secondaryPanel != null) {
            IdentifierRules.require(secondaryPanel, "route.secondary");
        }
        this.secondaryPanel = secondaryPanel;
        // options is copied, so later changes to the caller's map do not show and declared order
        // is kept. A null map throws.
        this.options = Collections.unmodifiableMap(new java.util.LinkedHashMap<>(options));
        // A null tools list becomes an empty one.
        this.tools = Collections.unmodifiableList(new ArrayList<>(
                tools == null ? Collections.<EffectSettings>emptyList() : tools));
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
        if (panelHeight < 0) {
            throw new IllegalArgumentException("Route panel height cannot be negative");
        }
        this.panelHeight = panelHeight;
        this.fullScreen = fullScreen;
        // cropRotate and photoColor use panel style 1, and every other action uses style 2.
        this.panelStyle = "cropRotate".equals(quickAction)
                        || "photoColor".equals(quickAction)
                ? 1 : 2;
        // type 1 forces backend 1 whatever the panel. Otherwise the primary panel decides, with
        // "cutout" and "background" sharing 3. Any other panel makes the constructor throw, so
        // every route built has a backend.
        if (type == 1) {
            executionBackend = 1;
        } else if ("layout".equals(primaryPanel)) {
            executionBackend =
                    2;
        } else if ("cutout".equals(primaryPanel)
                || "background".equals(primaryPanel)) {
            executionBackend =
                    3;
        } else if ("mask".equals(primaryPanel)) {
            executionBackend = 4;
        } else if ("text".equals(primaryPanel)) {
            executionBackend = 5;
        } else if ("enhance".equals(primaryPanel)) {
            executionBackend = 6;
        } else if ("output".equals(primaryPanel)) {
            executionBackend = 7;
        } else {
            throw new IllegalArgumentException(
                    "No Android execution backend for ".concat(primaryPanel)
            );
        }
    }
}
