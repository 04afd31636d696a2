/*
 * Click handler for one option view in the compact panel. It reports the option's value to the
 * panel's listener under a key chosen by kind: ui.cutout.tool for 1, background.gradientColors for
 * 0, and collage.backgroundImage for any other kind. It does nothing when the panel has no
 * listener.
 */
package app.editor;

import android.view.View;

public final class ToolOptionClickListener implements View.OnClickListener {

    public final int kind;
    public final CompactPanelView host;
    public final String value;

    public ToolOptionClickListener(CompactPanelView host, String value, int kind) {
        this.kind = kind;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        EditListener panelListener;

        switch (kind) {
            case 1 -> {
                // The listener is read at click time, so a listener set on the panel after this
                // handler was built is still used.
                panelListener = host.listener;
                if (panelListener != null) {
                    panelListener.onOptionChosen("ui.cutout.tool", value);
                }
            }
            case 0 -> {
                panelListener = host.listener;
                if (panelListener != null) {
                    panelListener.onOptionChosen("background.gradientColors", value);
                }
            }
            default -> {
                panelListener = host.listener;
                if (panelListener != null) {
                    panelListener.onOptionChosen("collage.backgroundImage", value);
                }
            }
        }
    }
}
