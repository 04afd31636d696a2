/*
 * Posts two counts to one of two screens. Mode 0 passes them to the studio toolbox counter while
 * the toolbox is active. Any other mode returns them as the output screen's OK result and closes
 * that screen. The target is cast by mode, so the constructor must receive the activity type that
 * matches the mode.
 */
package app.editor;

import android.content.Intent;

import app.camera.LocalizedActivity;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioOutputActivity;

public final class ExportResultTask implements Runnable {
    public final LocalizedActivity target;
    public final int mode;
    public final int firstValue;
    public final int secondValue;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ExportResultTask exportResultTask = this;
                // Skips the update when the activity is destroyed, has no toolbox, or the toolbox
                // is inactive, so a late post never touches a closed panel.
                if (((ImageStudioActivity)exportResultTask.target).destroyed || ((ImageStudioActivity)exportResultTask.target).toolbox == null || !((ImageStudioActivity)exportResultTask.target).toolbox.active) return;
                ((ImageStudioActivity)exportResultTask.target).toolbox.updateCounter(exportResultTask.firstValue, exportResultTask.secondValue);
                return;
            }
        }
        ExportResultTask exportResultTask = this;
        // A destroyed output screen is left alone. Otherwise setResult(-1), which is RESULT_OK,
        // sends firstValue as the exported count and secondValue as the count of system copy
        // failures.
        if (((ImageStudioOutputActivity)exportResultTask.target).destroyed) return;
        ((ImageStudioOutputActivity)exportResultTask.target).setResult(-1, new Intent().putExtra("imageStudio.output.exportedCount", exportResultTask.firstValue).putExtra("imageStudio.output.systemCopyFailures", exportResultTask.secondValue));
        ((ImageStudioOutputActivity)exportResultTask.target).finish();
    }

    /**
     * The mode is the last argument, after the two values.
     */
    public ExportResultTask(LocalizedActivity imageStudioActivity, int n, int n2, int n3) {
        this.mode = n3;
        this.target = imageStudioActivity;
        this.firstValue = n;
        this.secondValue = n2;
    }
}
