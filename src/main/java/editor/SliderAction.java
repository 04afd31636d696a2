package editor;

import app.editor.EditorEventAdapter;

import studio.SeekValueHandler;

/**
 * The collage margin and spacing sliders, whose progress runs from 0 to 1000 of each value's
 * maximum (0.16 for the outer margin, 0.09 for spacing). Kinds 0 and 2 preview a drag, kinds 1
 * and 3 commit the final position to the history.
 */
public final class SliderAction implements SeekValueHandler {
    public final EditorEventAdapter callback;
    public final int kind;

    public SliderAction(EditorEventAdapter callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void accept(int progress) {
        double fraction = progress / 1000.0;
        switch (kind) {
            case 0:
                callback.setOuterMargin(fraction * 0.16, false);
                return;
            case 1:
                callback.setOuterMargin(fraction * 0.16, true);
                return;
            case 2:
                callback.setSpacing(fraction * 0.09, false);
                return;
            default:
                callback.setSpacing(fraction * 0.09, true);
        }
    }
}
