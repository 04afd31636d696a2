/*
 * Keeps a fixed table of ActionBounds for six quick-control actions, built once in a static
 * initializer, and looks entries up by action.
 */
package app.camera;

import java.util.EnumMap;

public abstract class QuickControlLayouts {
    public static final EnumMap layouts;

    static {
        // EnumMap keyed by CameraOverlay. Any action not put here has no layout.
        EnumMap map = new EnumMap(CameraOverlay.class);
        map.put(CameraOverlay.SAVE_LOCATION, new ActionBounds(20.0f, 20.0f, 72.0f));
        map.put(CameraOverlay.LEVEL, new ActionBounds(104.0f, 20.0f, 72.0f));
        map.put(CameraOverlay.GRID, new ActionBounds(188.0f, 20.0f, 72.0f));
        map.put(CameraOverlay.ZOOM_MODE, new ActionBounds(20.0f, 98.0f, 164.0f));
        map.put(CameraOverlay.SETTINGS, new ActionBounds(196.0f, 98.0f, 64.0f));
        map.put(CameraOverlay.FILM_ROLL, new ActionBounds(20.0f, 176.0f, 240.0f));
        layouts = map;
    }

    public static ActionBounds getLayout(CameraOverlay action) {
        ActionBounds layout = (ActionBounds) layouts.get(action);
        // An action without an entry, including null, throws IllegalArgumentException instead of
        // returning null.
        if (layout == null) {
            throw new IllegalArgumentException("Unknown Quick Controls action " + action);
        }
        return layout;
    }
}
