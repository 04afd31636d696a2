/*
 * Runs one collage-editor step chosen by the integer task code, so one Runnable type serves
 * several posts to the activity's mainHandler. Code 0 loads the collage project for
 * activity.projectId, decodes its source previews and posts them with the project to
 * StudioTaskRunner mode 1; on any exception it posts code 2 instead. Codes 1 and 2 show a
 * temporary message only while the activity is not destroyed, and every other code finishes the
 * activity.
 */
package app.editor;

import android.os.Handler;

import com.mm.camera.editor.CollageRenderer;
import com.mm.camera.editor.ImageStudioCollageActivity;
import com.mm.camera.editor.ImageStudioCollageProject;
import com.mm.camera.editor.ImageStudioCollageView;

import java.util.ArrayList;

public final class CollageTask
implements Runnable {
    public final ImageStudioCollageActivity activity;
    public final int task;

    public CollageTask(ImageStudioCollageActivity imageStudioCollageActivity, int task) {
        this.task = task;
        this.activity = imageStudioCollageActivity;
    }

    @Override
    public final void run() {
        ImageStudioCollageActivity activity = this.activity;
        // Code 2 is the failure path that code 0 schedules; unlike code 1, it checks editorView
        // for null and clears the loading state before showing its message.
        switch (this.task) {
            case 0: {
                Handler handler = activity.mainHandler;
                ArrayList previews = null;
                try {
                    ImageStudioCollageProject imageStudioCollageProject = activity.projectStore.loadCollageProject(activity.projectId);
                    previews = CollageRenderer.decodePreviews(1440, activity, imageStudioCollageProject.sources());
                    handler.post(new StudioTaskRunner(activity, previews, imageStudioCollageProject, 1));
                }
                catch (Exception exception) {
                    // previews is non-null only when decoding returned before the failure, so the
                    // bitmaps already decoded are recycled rather than left behind.
                    if (previews != null) {
                        CollageRenderer.recycleBitmaps(previews);
                    }
                    handler.post(new CollageTask(activity, 2));
                }
                return;
            }
            case 1: {
                if (!activity.destroyed) {
                    activity.editorView.showTemporaryMessage(activity.getString(2131689778));
                }
                return;
            }
            case 2: {
                if (!activity.destroyed) {
                    ImageStudioCollageView editorView = activity.editorView;
                    if (editorView != null) {
                        editorView.setLoading(null, false);
                        activity.editorView.showTemporaryMessage(activity.getString(2131689770));
                    }
                }
                return;
            }
            default: {
                activity.finish();
                return;
            }
        }
    }
}
