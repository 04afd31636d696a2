/*
 * Dispatches a numbered collage action against the view held by editor.target. Each case checks
 * the view's loading flag and its callbacks first. The two state edits work on a copy of
 * view.state, which reaches the view only through onStateCommitted.
 */
package app.editor;

import com.mm.camera.editor.ImageStudioCollageProject;
import com.mm.camera.editor.ImageStudioCollageView;

/**
 * Runs one collage editor action on the collage view, skipping it while the view is loading.
 */
public final class EditorActionTask2 implements Runnable {
    // The view's buttons: 0=close (layer change end), 1=swap photos, 2=toggle page numbers,
    // 3=cancel (layer change start), 4=undo (edit start), 5=redo (edit end), otherwise save
    // (selection cleared)
    public final int action;
    public final EditorEventAdapter editor;

    public EditorActionTask2(EditorEventAdapter editor, int action) {
        this.action = action;
        this.editor = editor;
    }

    @Override
    public void run() {
        // Assumes the adapter's target is the collage view; any other type throws
        // ClassCastException.
        ImageStudioCollageView view = (ImageStudioCollageView) editor.target;
        switch (action) {
            case 0:
                if (!view.loading && view.callbacks != null) view.callbacks.onLayerChangeEnd();
                break;
            case 1:
                if (view.state != null && view.state.layers.size() >= 2 && view.callbacks != null && !view.loading) {
                    ImageStudioCollageProject.State updated = view.state.copy();
                    int selected = updated.selectedLayer;
                    // Swaps photos with the next layer, wrapping at the end: with three layers and
                    // layer 2 selected, replacement is (2 + 1) % 3 = 0, so layers 2 and 0 exchange
                    // sourceIndex. The two-layer minimum keeps replacement different from
                    // selected.
                    int replacement = (selected + 1) % updated.layers.size();
                    int photo = updated.layers.get(selected).sourceIndex;
                    updated.layers.get(selected).sourceIndex = updated.layers.get(replacement).sourceIndex;
                    updated.layers.get(replacement).sourceIndex = photo;
                    view.callbacks.onStateCommitted(updated);
                }
                break;
            case 2:
                if (view.state != null && view.callbacks != null && !view.loading) {
                    TemplateInfo template = CollageTemplates.findTemplateById(view.state.templateIdentifier);
                    // Page numbers toggle only for a template whose mode is longStitch; an unknown
                    // template id gives null and nothing happens.
                    if (template != null && "longStitch".equals(template.mode)) {
                        ImageStudioCollageProject.State updated = view.state.copy();
                        updated.showsPageNumbers = !updated.showsPageNumbers;
                        view.callbacks.onStateCommitted(updated);
                    }
                }
                break;
            case 3:
                // Unlike the other cases, this one fires only while loading is true.
                if (view.loading && view.callbacks != null) view.callbacks.onLayerChangeStart();
                break;
            case 4:
                if (!view.loading && view.callbacks != null) view.callbacks.onEditStart();
                break;
            case 5:
                if (!view.loading && view.callbacks != null) view.callbacks.onEditEnd();
                break;
            default:
                if (!view.loading && view.callbacks != null) view.callbacks.onSelectionCleared();
                break;
        }
    }
}
