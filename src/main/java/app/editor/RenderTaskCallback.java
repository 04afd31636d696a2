package app.editor;

import java.util.function.BooleanSupplier;

import com.mm.camera.editor.PhotoEditorActivity;

/**
 * Cancellation check of one preview render: true once the editor is destroyed or a newer render
 * has been requested, so the renderer stops early. Kinds 0 to 2 guard the main, geometry-base and
 * sticker-base renders, kind 3 the checks between them; all answer the same way.
 */
public final class RenderTaskCallback implements BooleanSupplier {
    public final PhotoEditorActivity activity;
    public final EditorState request;
    public final int kind;

    public RenderTaskCallback(PhotoEditorActivity activity, EditorState request, int kind) {
        this.activity = activity;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public boolean getAsBoolean() {
        return activity.destroyed || request.generation != activity.renderSequence;
    }
}
