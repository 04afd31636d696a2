package androidx.fragment.app;

/**
 * A routed editor selection (a quick-action route or a saved tool state): panelHeight is the panel
 * height the route was made for, then the module, the section, the routed tool or parameter and the
 * selected parameter.
 */
public final class RoutedSelection {
    public final int panelHeight;
    public final Object module;
    public final Object section;
    public final Object routedParameter;
    public final Object selectedParameter;

    public RoutedSelection(int panelHeight, Object module, Object section, Object routedParameter, Object selectedParameter) {
        this.panelHeight = panelHeight;
        this.module = module;
        this.section = section;
        this.routedParameter = routedParameter;
        this.selectedParameter = selectedParameter;
    }
}
