/*
 * Runs one of three editor actions against the listener of a CompactPanelView, chosen by the kind
 * given at construction, so the action can be posted and run later. Kind 0 reports that the
 * brush-color option is opened. Kind 1 removes layout spacing and then reports it as 0.0. Any
 * other kind requests restoring the original background.
 */
package app.editor;

public final class PanelActionTask implements Runnable {
    public final int kind;
    public final CompactPanelView owner;

    public PanelActionTask(CompactPanelView view, int kind) {
        this.kind = kind;
        this.owner = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                EditListener listener = this.owner.listener;
                // Each branch reads the listener when it runs, so a view without a listener at
                // that moment makes the task do nothing.
                if (listener != null) {
                    listener.onOptionChosen("ui.brush.color", "open");
                }
                return;
            }
            case 1: {
                CompactPanelView view = this.owner;
                EditListener listener = view.listener;
                if (listener != null) {
                    listener.onRemove("layout.spacing");
                    view.listener.onValueChanged("layout.spacing", 0.0, true);
                }
                return;
            }
            // Every kind other than 0 and 1 ends up here, so an unknown kind also triggers the
            // restore.
            default: {
                EditListener listener = this.owner.listener;
                if (listener != null) {
                    listener.onOptionChosen("background.actions", "restoreOriginal");
                }
                return;
            }
        }
    }
}
