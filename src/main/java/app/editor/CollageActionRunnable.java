/*
 * Applies the outcome of a poster text dialog to the collage view and then closes the dialog. Kind
 * 0 puts a copy of the state held by the edit result back on the view and canvas. Any other kind
 * copies the panel's poster text into the view and reports the committed state to the listeners.
 * Both paths copy before handing data over, so the view receives its own objects rather than the
 * panel's.
 */
package app.editor;

import com.mm.camera.editor.CollageChangeListener;
import com.mm.camera.editor.ImageStudioCollageProject;
import com.mm.camera.editor.ImageStudioCollageView;
import com.mm.camera.editor.PosterTextPanel;
import com.mm.camera.editor.TextEditResult;

public final class CollageActionRunnable implements Runnable {
    public final int kind;
    public final PosterTextPanel editor;

    public CollageActionRunnable(PosterTextPanel panel, int kind) {
        this.kind = kind;
        this.editor = panel;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TextEditResult result = editor.controller;
                // Kind 0 updates the view and canvas but does not call onStateCommitted.
                ImageStudioCollageProject.State replacement = result.state.copy();
                ImageStudioCollageView controller = result.controller;
                controller.state = replacement;
                controller.canvasView.setContent(controller.cachedItems, controller.pendingItems, replacement);
                result.dialog.dismiss();
                break;
            default:
                PosterTextPanel owner = editor;
                ImageStudioCollageProject.PosterText replacementText = owner.posterText.copy();
                TextEditResult host = owner.controller;
                ImageStudioCollageView view = host.controller;
                ImageStudioCollageView.replacePosterText(view, replacementText);
                CollageChangeListener callbacks = view.callbacks;
                if (callbacks != null) {
                    // Listeners get a separate copy, not the view's own state object.
                    callbacks.onStateCommitted(view.state.copy());
                }
                host.dialog.dismiss();
                break;
        }
    }
}
