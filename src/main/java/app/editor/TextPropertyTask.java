/*
 * Applies a deferred text property to a PosterTextPanel: kind 0 sets the font name, and any other
 * kind sets the alignment.
 */
package app.editor;

import com.mm.camera.editor.PosterTextPanel;

public final class TextPropertyTask implements Runnable {
    public final int kind;
    public final PosterTextPanel target;
    public final String value;

    public TextPropertyTask(PosterTextPanel panel, String value, int kind) {
        this.kind = kind;
        this.target = panel;
        this.value = value;
    }

    @Override
    public final void run() {
        PosterTextPanel panel = this.target;
        switch (this.kind) {
            case 0:
                panel.posterText.fontName = this.value;
                // Both branches refresh the panel's selections before committing, in the same
                // order for either property.
                panel.refreshSelections();
                panel.commitChanges();
                return;
            default:
                panel.posterText.alignment = this.value;
                panel.refreshSelections();
                panel.commitChanges();
        }
    }
}
