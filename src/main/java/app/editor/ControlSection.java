package app.editor;

import java.util.List;

/** One titled section of the More panel: its title string, whether it is shown open, and its controls. */
public final class ControlSection {
    public final int titleRes;
    public final boolean expanded;
    public final List<MoreControl> controls;

    public ControlSection(int titleRes, boolean expanded, List<MoreControl> controls) {
        this.titleRes = titleRes;
        this.expanded = expanded;
        this.controls = controls;
    }
}
