package app.editor;

import com.mm.camera.editor.PhotoEditorActivity;

import java.util.function.BooleanSupplier;

public final class UnsavedChangesCheck implements BooleanSupplier {
    public final int kind;
    public final PhotoEditorActivity activity;
    public final EditorState state;

    public UnsavedChangesCheck(PhotoEditorActivity activity, EditorState state, int revision) {
        this.kind = revision;
        this.activity = activity;
        this.state = state;
    }

    /**
     * True once the activity is destroyed or the state's sequence no longer matches the activity's
     * render sequence. Every kind evaluates the same expression, so kind has no effect on the
     * result.
     */
    @Override
    public boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
            {
                return this.activity.destroyed || this.state.sequence != this.activity.renderSequence;
            }
            case 1:
            {
                return this.activity.destroyed || this.state.sequence != this.activity.renderSequence;
            }
            case 2:
            {
                return this.activity.destroyed || this.state.sequence != this.activity.renderSequence;
            }
            default:
            {
                return this.activity.destroyed || this.state.sequence != this.activity.renderSequence;
            }
        }
    }
}
