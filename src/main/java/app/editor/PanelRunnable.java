/*
 * Runs one deferred step on an OutputSettingsView: kind 0 hides the message view, kind 1 finishes
 * hiding the settings panel, and any other kind calls hidePanel.
 */
package app.editor;

import android.view.View;

/** Deferred panel UI step, chosen by {@link #kind}. */
public final class PanelRunnable implements Runnable {
    public final int kind;
    public final OutputSettingsView panel;

    public PanelRunnable(OutputSettingsView panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                panel.messageView.setVisibility(View.GONE);
                return;
            case 1:
                // Besides hiding the panel, kind 1 marks it as not shown, resets its translation
                // and drops focus from both size inputs.
                panel.panelShown = false;
                panel.settingsPanel.setVisibility(View.GONE);
                panel.settingsPanel.setTranslationY(0.0F);
                panel.widthInput.clearFocus();
                panel.heightInput.clearFocus();
                return;
            default:
                panel.hidePanel();
                return;
        }
    }
}
