package app.camera;

/**
 * One row of the picker's anchor menu: a section header (kind 1) or a tappable action (kind 2).
 * The id is what the menu hands back to its ResultCallback when the row is chosen, such as
 * "grain=off", "30" or "favorite".
 */
public final class ActionEvent {
    public final int kind;

    public final String id;

    public final String label;

    public final String iconPath;

    /** Drawn with a check mark: the row is the current value. */
    public final boolean checked;

    public final boolean enabled;

    /** Drawn in the accent colour while enabled. */
    public final boolean highlighted;

    public ActionEvent(int kind, String id, String label, String iconPath, boolean checked, boolean enabled,
            boolean highlighted) {
        this.kind = kind;
        this.id = id;
        this.label = label;
        this.iconPath = iconPath;
        this.checked = checked;
        this.enabled = enabled;
        this.highlighted = highlighted;
    }

    /** An enabled action row. */
    public static ActionEvent create(String id, String label, String iconPath, boolean checked, boolean highlighted) {
        return new ActionEvent(2, id, label, iconPath, checked, true, highlighted);
    }
}
