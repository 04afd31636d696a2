package app.camera;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** The rounded outline (for shadow and clipping) of a control panel; radius in dp. */
public final class PanelOutlineProvider extends ViewOutlineProvider {
    public final View panel;
    public final int radiusDp;

    public PanelOutlineProvider(View panel, int radiusDp) {
        this.panel = panel;
        this.radiusDp = radiusDp;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        float radius = radiusDp * view.getResources().getDisplayMetrics().density;
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
