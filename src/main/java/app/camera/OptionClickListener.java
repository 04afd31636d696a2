/*
 * A single click handler shared by three screens and chosen by mode: onboarding card selection,
 * brush effect selection, and text alignment. host and payload are stored with general types and
 * cast in onClick according to mode, so the objects passed must match the mode or the click throws
 * ClassCastException.
 */
package app.camera;

import android.view.KeyEvent;
import android.view.View;

import app.editor.BrushEffects;
import app.editor.BrushToolbar;
import app.editor.ChoiceState;
import app.editor.CompactValue;
import app.editor.TextStylePanel;

import com.mm.camera.MMOnboardingActivity;

public final class OptionClickListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback host;
    public final int index;
    public final Object payload;

    /**
     * type selects the branch: 0 needs an MMOnboardingActivity host with an AnimatedPreviewView
     * payload, 1 a BrushToolbar with a ChoiceState, and any other value a TextStylePanel host with
     * a String payload.
     */
    public OptionClickListener(KeyEvent.Callback host, int index, Object payload, int type) {
        mode = type;
        this.host = host;
        this.index = index;
        this.payload = payload;
    }

    public OptionClickListener(BrushToolbar toolbar, ChoiceState choice, int index) {
        mode = 1;
        host = toolbar;
        payload = choice;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                MMOnboardingActivity activity = (MMOnboardingActivity) host;
                activity.card = index;
                // The card index is stored on the activity before the preview is updated with the
                // matching card_ key, e.g. index 2 gives card_2.
                activity.updatePreview((AnimatedPreviewView) payload, "card_" + index);
                break;
            case 1:
                BrushToolbar toolbar = (BrushToolbar) host;
                ((ChoiceState) payload).selectedOption = BrushEffects.effectNames[index];
                toolbar.refresh();
                break;
            default:
                TextStylePanel panel = (TextStylePanel) host;
                // Indices 0 to 2 send the payload as an alignment value, 3 and above as a vertical
                // alignment; e.g. index 4 dispatches verticalAlignment.
                panel.dispatchStyleValue(index < 3 ? "alignment" : "verticalAlignment", CompactValue.ofOption(1, (String) payload));
                break;
        }
    }
}
