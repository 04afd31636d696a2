/*
 * Handles a tap on one option row of a sheet by turning the control's name and the chosen value
 * into an action on the collage editor. Each listener is bound to one control and one option
 * string. A click on a disabled row, or on a sheet without a handler, is ignored. Otherwise the
 * option is sent as a tagged edit. For category controls it instead becomes the editor's active
 * category or subcategory, and the open panel is rebuilt.
 */
package app.editor;

import android.view.View;

import com.mm.camera.editor.CollageEditorView;

public final class ItemClickListener implements View.OnClickListener {
    public final MoreSheetView host;
    public final MoreControl item;
    public final String value;
    public final boolean flag;

    public ItemClickListener(MoreSheetView moreSheetView, MoreControl moreControl, String value, boolean flag) {
        this.host = moreSheetView;
        this.item = moreControl;
        this.value = value;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        // With no handler there is nothing to route the tap to, and a disabled row must not react.
        if (host.host == null || !view.isEnabled()) {
            return;
        }
        int controlType = item.controlType;
        String option = value;
        boolean checked = flag;
        String key = item.name;
        boolean systemAction = item.systemPicker;
        // Control type 2 sends its option tagged with 1 or switches a category. Every other type
        // sends its option tagged with 6.
        if (controlType == 2) {
            EditorActionHandler handler = host.host;
            handler.getClass();
            int category = item.kind;
            CollageEditorView editor = handler.editor;
            // Only kind 2 controls change the editor's selection state. Other kinds become an
            // ordinary edit keyed by the resolved photo key.
            if (category != 2) {
                editor.notifyEdit(CollageEditorView.resolvePhotoKey(editor, key), CompactValue.ofOption(1, option), true);
                return;
            }
            editor.getClass();
            // Only these two keys are accepted as selection targets. Any other key shows a toast
            // and leaves the panel as it is.
            if ("layout.templateCategory".equals(key)) {
                editor.activeCategory = option;
            } else if ("workspace.styleScope".equals(key)) {
                editor.activeSubcategory = option;
            } else {
                editor.showToast(editor.getContext().getString(2131690154));
                return;
            }
            // Rebuild the open panel so it reflects the new selection.
            MoreSheetView moreSheetView = editor.effectPanel;
            // A rebuild needs both an open panel and its stored parameters. If either is null, the
            // selection is stored but nothing is redrawn.
            if (moreSheetView != null) {
                StickerConfig input = editor.backgroundParams;
                if (input != null) {
                    editor.buildPanel(moreSheetView, input);
                    return;
                }
                return;
            }
            return;
        }
        EditorActionHandler handler2 = host.host;
        handler2.getClass();
        CollageEditorView editor = handler2.editor;
        editor.notifyEdit(CollageEditorView.resolvePhotoKey(editor, key), CompactValue.ofOption(6, option), true);
    }
}
