/*
 * Runnable with three actions on an EditorPage, picked by mode: hiding the message view, opening a
 * color dialog for the solid or gradient color, and toggling advanced mode while the gradient
 * background is selected.
 */
package app.editor;

import android.graphics.Color;
import android.view.View;

import app.camera.FeedbackTask4;

public final class GradientController implements Runnable {
    public final EditorPage editor;
    public final int mode;

    public GradientController(EditorPage instance, int mode) {
        this.mode = mode;
        this.editor = instance;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.editor.messageView.setVisibility(View.GONE);
                return;
            case 1: {
                EditorPage instance = this.editor;
                if (!instance.canEdit()) return;
                // The gradient channels are used only when advanced mode is on and the mode is
                // gradient; otherwise the solid color channels are used.
                boolean isGradient = instance.advancedMode && instance.isMode("gradient");
                double rVal = isGradient ? instance.state.gradientRed : instance.state.red;
                double gVal = isGradient ? instance.state.gradientGreen : instance.state.green;
                double bVal = isGradient ? instance.state.gradientBlue : instance.state.blue;
                double aVal = isGradient ? instance.state.gradientAlpha : instance.state.alpha;
                // Each channel passes through clampChannel before Color.argb, which takes alpha
                // first.
                final int initialColor = Color.argb(
                    EditorPage.clampChannel(aVal),
                    EditorPage.clampChannel(rVal),
                    EditorPage.clampChannel(gVal),
                    EditorPage.clampChannel(bVal)
                );
                // The dialog title, like the channels, follows isGradient.
                final int titleRes = isGradient ? 2131689935 : 2131689929;
                ColorPanels.showColorDialog(
                    instance.getContext(),
                    titleRes,
                    initialColor,
                    new FeedbackTask4(instance, isGradient)
                );
                break;
            }
            default: {
                final EditorPage instance = this.editor;
                if(!instance.canEdit() || !instance.isMode("gradient")) {
                    return;
                }

                // XOR with true flips advancedMode, and refresh then runs so the page reflects the
                // new value.
                instance.advancedMode ^= true;
                instance.refresh();
            }
        }

    }
}
