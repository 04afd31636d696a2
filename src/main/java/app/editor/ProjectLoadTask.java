/*
 * Loads a collage project from projectPath and stores it in the activity's project store. Mode 0
 * stops after saving. Any other mode also exports a JPEG, publishes it with the activity's project
 * id, and posts the result. Outcomes return as Runnables posted through activity.mainHandler.
 */
package app.editor;

import android.os.Handler;

import app.camera.MediaPublisher;
import app.camera.PublishResult;
import app.camera.TaskDispatcher;
import com.mm.camera.editor.CollageRenderer;
import com.mm.camera.editor.ImageStudioCollageActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

public final class ProjectLoadTask implements Runnable {
    public final ImageStudioCollageActivity activity;
    public final String projectPath;
    public final int mode;
    public ProjectLoadTask(
            ImageStudioCollageActivity activity,
            String projectPath,
            int mode
    ) {
        super();
        this.activity = activity;
        this.projectPath = projectPath;
        this.mode = mode;
    }

    @Override
    public final void run() {
        ImageStudioCollageActivity activity = this.activity;
        String projectPath = this.projectPath;
        switch (mode) {
            // Load and save only. Success posts nothing, while any exception posts a CollageTask
            // with code 1.
            case 0: {
        try {
            ImageStudioCollageProject project = ImageStudioCollageProject.read(projectPath);
            activity.projectStore.saveCollageProject(project);
        } catch (Exception exception) {
            activity.mainHandler.post(new CollageTask(activity, 1));
        }
        return;
            }
        }
        // Every mode except 0 runs the full pipeline. activity.cancelled is passed to the export,
        // and an exception from any step posts only a TaskDispatcher carrying the error, not the
        // StudioTaskRunner.
        Handler handler = activity.mainHandler;
        try {
            ImageStudioCollageProject project = ImageStudioCollageProject.read(projectPath);
            activity.projectStore.saveCollageProject(project);
            ExportResult export = CollageRenderer.exportJpeg(activity, project, activity.cancelled);
            PublishResult result = MediaPublisher.publishImageStudioRecipe(
                    activity,
                    export,
                    activity.projectId
            );
            handler.post(
                    new StudioTaskRunner(
                            activity,
                            result,
                            export,
                            2
                    )
            );
        } catch (Exception error) {
            handler.post(
                    new TaskDispatcher(
                            10,
                            activity,
                            error
                    )
            );
        }
    }
}
