/*
 * Handles clicks on a CompactPanelView's tool buttons, where the index fixed at construction picks
 * the option key and action string sent to the panel's current EditListener.
 */
package app.editor;

import android.view.View;

public final class ToolClickListener implements View.OnClickListener {

    public final int index;
    public final CompactPanelView owner;

    public ToolClickListener(CompactPanelView owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so a replaced owner.listener takes effect for
        // existing buttons and a null listener ignores the click. Indexes 0 to 3 send the texture
        // colour, text content, background upload and colour gamut options, and any other index
        // sends the colour sample.
        switch (index) {
            case 0: {
                EditListener l = owner.listener;
                if (l != null) l.onOptionChosen("collage.textureEditor", "color");
                break;
            }
            case 1: {
                EditListener l = owner.listener;
                if (l != null) l.onOptionChosen("text.contentEditor", "open");
                break;
            }
            case 2: {
                EditListener l = owner.listener;
                if (l != null) l.onOptionChosen("collage.backgroundImage", "upload");
                break;
            }
            case 3: {
                EditListener l = owner.listener;
                if (l != null) l.onOptionChosen("collage.colorEditor", "gamut");
                break;
            }
            default: {
                EditListener l = owner.listener;
                if (l != null) l.onOptionChosen("collage.colorEditor", "sample");
                break;
            }
        }
    }

}
