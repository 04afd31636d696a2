/*
 * Handles clicks for the collage editor, with the action code chosen at construction. Code 0 opens
 * a border-colour picker for the selected shape layer, and any other code removes the editor's
 * overlay layout.
 */
package app.editor;

import android.view.View;

import com.mm.camera.editor.CollageEditorView;

import app.camera.filter.ImageFilterHandler;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final CollageEditorView owner;

    public ActionClickListener2(CollageEditorView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                CollageEditorView editorView = this.owner;
                Layer selectedElement = editorView.getSelectedElement();
                // Action 0 does nothing unless a layer is selected, its kind is "shape" and it is
                // unlocked.
                if (selectedElement != null && "shape".equals(selectedElement.kind) && !selectedElement.isLocked) {
                    // Single-element holder shared by the picker callback and the update task
                    int[] color = {selectedElement.borderColor};
                    EditorUpdateTask2 updateTask = new EditorUpdateTask2(editorView, selectedElement.layerId, color, 0);
                    ColorPickerView colorPickerView = new ColorPickerView(editorView.getContext(), color[0], new ImageFilterHandler(12, color, updateTask));
                    MoreSheetView moreSheetView = new MoreSheetView(editorView.getContext());
                    moreSheetView.showContent(colorPickerView, updateTask);
                    // The panel is stored as activePanel before showPanel runs.
                    editorView.activePanel = moreSheetView;
                    editorView.showPanel(moreSheetView, true, false);
                    break;
                }
                break;
            default:
                this.owner.removeOverlayLayout();
                break;
        }
    }
}
