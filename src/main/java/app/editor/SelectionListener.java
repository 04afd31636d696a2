/*
 * Keeps a TextStylePanel in step with the selected style category. It stores the event's category
 * on the panel, then rebinds the panel's current state if it has one.
 */
package app.editor;

import app.editor.StyleChangeEvent;
import app.editor.StyleChangeListener;

public final class SelectionListener implements StyleChangeListener {
    public final TextStylePanel editor;

    public SelectionListener(TextStylePanel panel) {
        this.editor = panel;
    }

    @Override
    public void onSelectionChanged(StyleChangeEvent event) {
        this.editor.category = event.category;
        if (this.editor.state != null) {
            this.editor.bindState(this.editor.state);
        }
    }
}
