package app.editor;

import com.mm.camera.editor.ImageStudioOutputActivity;

/**
 * The two action buttons of an OutputSettingsView. A size still typed in the fields is applied
 * first, then kind 0 (export now) starts the export through the preview's callback (onSave), and
 * kind 1 (share or save to files) starts the output screen's export in share mode. Nothing runs
 * while no callback is set.
 */
public final class ExportClickAction implements Runnable {
    public final OutputSettingsView view;
    public final EditorEventAdapter host;
    public final int kind;

    public ExportClickAction(OutputSettingsView view, EditorEventAdapter host, int kind) {
        this.view = view;
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void run() {
        EditorEventAdapter callback = ((OutputPreviewView) host.target).callback;
        if (callback == null) return;
        view.applySizeInput();
        // Only the output screen (the adapter's fallback kind) shares; a quick action exports.
        if (kind != 0 && callback.target instanceof ImageStudioOutputActivity) {
            ImageStudioOutputActivity.startExport((ImageStudioOutputActivity) callback.target, true);
        } else {
            callback.onSave();
        }
    }
}
