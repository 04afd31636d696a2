package callbacks;

import app.editor.BottomMenuCallback;
import app.editor.ChoiceState;
import com.mm.camera.editor.CollageEditorView;

/**
 * The brush colour sheet's callback (kind 18, opened by the "ui.brush.color" action): a picked
 * colour goes into the shared one-element slot, and done stores it as the brush choice's colour,
 * closes the sheet and refreshes the bottom bar so the swatch shows it. Done applies once.
 */
public final class SliderRow implements BottomMenuCallback {
    public final CollageEditorView editor;
    public final int[] color;
    public final ChoiceState choice;
    public final int kind;
    public boolean finished;

    public SliderRow(CollageEditorView editor, int[] color, ChoiceState choice, int kind, boolean finished) {
        this.editor = editor;
        this.color = color;
        this.choice = choice;
        this.kind = kind;
        this.finished = finished;
    }

    @Override
    public void onItemSelected(int picked) {
        color[0] = picked;
    }

    @Override
    public void onBack() {
        if (finished) return;
        finished = true;
        // The swatch shows the choice's colour only once one has been set (locked).
        choice.mode = color[0];
        choice.locked = true;
        editor.closePanel();
        editor.bottomBar2.refresh();
    }
}
