/*
 * Immutable holder for one item's owner, title, visible, enabled and checked flags, and its order.
 */
package app.editor;

public final class ItemSpec {

    public final DesignLayers owner;
    public final String title;
    public final boolean visible;
    public final boolean enabled;
    public final boolean checked;
    public final int order;

    /**
     * The x and y arguments are accepted but not stored.
     */
    public ItemSpec(DesignLayers owner, String title, Double x, Double y,
                   boolean visible, boolean enabled, boolean checked, int order) {
        this.owner = owner;
        this.title = title;
        this.visible = visible;
        this.enabled = enabled;
        this.checked = checked;
        this.order = order;
    }
}
