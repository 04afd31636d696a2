package app.camera;

import android.view.View;

/** A control that closes its panel (ClickActionListener kind 4 collapses it). */
public final class PanelHolder {
    public final View panel;

    public PanelHolder(View panel) {
        this.panel = panel;
    }
}
