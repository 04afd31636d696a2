/*
 * A Runnable that shows an export progress hint of count out of total on the output activity's
 * preview. It uses the export-all string when plural is set.
 */
package app.editor;

import com.mm.camera.R;
import com.mm.camera.editor.ImageStudioOutputActivity;

public final class ExportStatusMessage implements Runnable {
    public final int count;
    public final boolean plural;
    public final int total;
    public final ImageStudioOutputActivity activity;
    public ExportStatusMessage(ImageStudioOutputActivity activity, boolean plural, int count, int total) {
        this.activity = activity;
        this.plural = plural;
        this.count = count;
        this.total = total;
    }
    @Override
    public final void run() {
        ImageStudioOutputActivity imageStudioOutputActivity = this.activity;
        // The check happens when run() executes, so a runnable that runs after the activity is
        // gone changes nothing.
        if (imageStudioOutputActivity.destroyed) {
            return;
        }
        imageStudioOutputActivity.outputPreview.showHint(imageStudioOutputActivity.getString(this.plural ? R.string.image_studio_export_all_progress : R.string.image_studio_export_progress, Integer.valueOf(this.count), Integer.valueOf(this.total)), true);
    }
}
