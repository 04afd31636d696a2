package app.editor;

import java.util.List;

import androidx.fragment.app.RoutedSelection;

/** Photo editor helpers around the quick-action routes of RouteRegistry. */
public final class EditorUtils {
    private EditorUtils() {
    }

    /**
     * The photo editor selection a quick action opens: its panel height, module, section, the
     * routed tool and the selected parameter. An unknown action, or one that opens another
     * workspace, throws IllegalArgumentException.
     */
    public static RoutedSelection parseQuickAction(String quickAction) {
        EditorRoute route = (EditorRoute) RouteRegistry.quickActions.get(quickAction);
        if (route == null) {
            throw new IllegalArgumentException("Unknown quick action: " + quickAction);
        }
        if (route.workspace != 1 || route.secondary == null) {
            throw new IllegalArgumentException("Quick action does not open the photo editor: " + quickAction);
        }
        String module = route.primary;
        String section = route.secondary;
        List sectionParameters = BoundsMath.parametersFor(module, section);
        // A preset route names its selection in the initial state; otherwise the section's first
        // parameter is the selection.
        Object selectionKind = route.initialState.get("selectionKind");
        String tool = route.focusedParameters.isEmpty() ? null : photoParameter(route.focusedParameters.get(0));
        String selected;
        if (selectionKind != null) {
            selected = String.valueOf(selectionKind);
        } else if (tool != null && sectionParameters.contains(tool)) {
            selected = tool;
        } else if (!sectionParameters.isEmpty()) {
            selected = (String) sectionParameters.get(0);
        } else {
            throw new IllegalArgumentException("Quick action has no photo editor tool: " + quickAction);
        }
        return new RoutedSelection(route.panelHeightDp, module, section, tool == null ? selected : tool, selected);
    }

    /** Route parameters name adjustments as "color.brightness"; the editor names them "brightness". */
    public static String photoParameter(String routeParameter) {
        return routeParameter.startsWith("color.") ? routeParameter.substring(6) : routeParameter;
    }
}
