package app.camera;

import com.mm.camera.editor.ImageStudioOutputActivity;

import app.editor.ActionRunnable;
import app.editor.ExportOptions;

/**
 * Background export of the output screen (kind 3): runs the batch export with the chosen
 * settings and, when it fails, posts the failure to the screen. share tells whether the files
 * go to the share sheet or are published to media.
 */
public final class ExportTask implements Runnable {
    public final Object target;
    public final Object options;
    public final Object extra;
    public final int kind;

    public ExportTask(ImageStudioOutputActivity activity, ExportOptions options, boolean share, int kind) {
        this.target = activity;
        this.options = options;
        this.extra = share;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 3) throw new IllegalStateException("Unknown export task " + kind);
        ImageStudioOutputActivity activity = (ImageStudioOutputActivity) target;
        try {
            activity.runExport((ExportOptions) options, (Boolean) extra);
        } catch (Exception failure) {
            activity.handler.post(new ActionRunnable(3, activity, failure));
        }
    }
}
