/*
 * Check-change handler shared by two containers, chosen by mode. Mode 0 treats the container as a
 * MoreSheetView and the target as a MoreControl. Any other mode treats them as a TextAssetsPanel
 * and a String name. In both cases the checked state is wrapped by CompactValue.toggleOf and
 * forwarded as an edit.
 */
package app.editor;

import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.mm.camera.editor.CollageEditorView;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final FrameLayout container;
    public final Object target;

    public CheckedListener(FrameLayout container, Object target, int mode) {
        this.mode = mode;
        this.container = container;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (this.mode) {
            case 0:
                MoreSheetView moreSheetView = (MoreSheetView) this.container;
                EditorActionHandler editorActionHandler = moreSheetView.host;
                if (editorActionHandler != null) {
                    MoreControl moreControl = (MoreControl) this.target;
                    CollageEditorView collageEditorView = editorActionHandler.editor;
                    // The edit key is resolved from the control's name by the editor itself. With
                    // no host attached, the change is dropped.
                    collageEditorView.notifyEdit(CollageEditorView.resolvePhotoKey(collageEditorView, moreControl.name), CompactValue.toggleOf(checked), true);
                    return;
                }
                return;
            default:
                TextAssetsPanel textAssetsPanel = (TextAssetsPanel) this.container;
                CompactValue checkboxValue = CompactValue.toggleOf(checked);
                String name = (String) this.target;
                textAssetsPanel.dispatchChange(name, checkboxValue, true);
                return;
        }
    }
}
