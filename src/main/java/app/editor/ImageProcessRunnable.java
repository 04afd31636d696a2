/*
 * Runs one image export job off the UI thread and posts its outcome to the activity's main
 * handler. With useWorkspace set, it rebuilds the workspace JSON with the output photos, stores
 * that text in task.outputPath, and blocks on a FilterRenderTask submitted to the activity's save
 * executor. It then marks the task committed under the task's monitor, unless cancelled, and picks
 * one of four commit paths from the source and target documents. Each outcome, success or caught
 * failure, ends in a single CaptureTask posted with either the commit result or the error.
 */
package app.editor;

import app.camera.state.CaptureProfile;
import app.compat.ui.DisplayCutoutPatch;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageProcessRunnable implements Runnable {
    public final ImageStudioActivity activity;
    public final boolean useWorkspace;
    public final String workspacePath;
    public final String projectId;
    /**
     * Raw map whose keys are used as member names and whose values are parsed as JSON text in the
     * loop of run.
     */
    public final HashMap photoPaths;
    public final String outputName;
    public final ExportJob task;
    public final StudioHistoryEntry callback;
    public final WorkspaceSession options;
    public final int requestCode;
    public final com.mm.camera.editor.CollageEditorView resultHandler;

    public ImageProcessRunnable(ImageStudioActivity activity, boolean useWorkspace, String workspacePath, String projectId, HashMap photoPaths, String outputName, ExportJob task, StudioHistoryEntry callback, WorkspaceSession options, int requestCode, com.mm.camera.editor.CollageEditorView resultHandler) {
        this.activity = activity;
        this.useWorkspace = useWorkspace;
        this.workspacePath = workspacePath;
        this.projectId = projectId;
        this.photoPaths = photoPaths;
        this.outputName = outputName;
        this.task = task;
        this.callback = callback;
        this.options = options;
        this.requestCode = requestCode;
        this.resultHandler = resultHandler;
    }

    @Override
    public final void run() {
        ImageStudioActivity activity = this.activity;
        boolean useWorkspace = this.useWorkspace;
        String workspacePath = this.workspacePath;
        String projectId = this.projectId;
        HashMap photoPaths = this.photoPaths;
        String outputName = this.outputName;
        ExportJob task = this.task;
        StudioHistoryEntry callback = this.callback;
        WorkspaceSession options = this.options;
        int requestCode = this.requestCode;
        com.mm.camera.editor.CollageEditorView resultHandler = this.resultHandler;
        int initialIndex = ImageStudioActivity.INITIAL_INDEX;
        Exception error;
        DisplayCutoutPatch commit;
        I1.t_2 loadedWorkspace;
        DisplayCutoutPatch cutoutCommit;
        DisplayCutoutPatch result;
        try {
            if (useWorkspace) {
                String workspaceJson = workspacePath;
                // A null workspacePath falls back to the saved "WORKSPACE" entry for projectId; if
                // that is also null, the rebuild starts from a new empty object.
                if (workspaceJson == null) {
                    workspaceJson = activity.workspaceFiles.loadProject("WORKSPACE", projectId);
                }
                if (workspaceJson == null) {
                    loadedWorkspace = new I1.t_2();
                } else {
                    loadedWorkspace = w0.a_2.q(workspaceJson).asObject();
                }
                I1.t_2 workspace = loadedWorkspace;
                workspace.remove("OUTPUT_PHOTOS");
                // Each photo entry and then the target document are passed through
                // ImageOps.buildQuickAction with projectId before being added, so every output
                // member is built the same way.
                for (Map.Entry entry : (Set<Map.Entry>) photoPaths.entrySet()) {
                    workspace.add(ImageOps.buildQuickAction(w0.a_2.q((String) entry.getValue()).asObject(), projectId), (String) entry.getKey());
                }
                workspace.add(ImageOps.buildQuickAction(w0.a_2.q(task.target.document).asObject(), projectId), outputName);
                // outputPath gets the workspace text with DESIGN overlay layers intact, while the
                // copy handed to the save task has them stripped from its DESIGN state.
                task.outputPath = workspace.toString();
                I1.t_2 workspaceCopy = workspace.deepCopy();
                if (workspaceCopy.members.containsKey("DESIGN")) {
                    I1.t_2 design = workspaceCopy.getObject("DESIGN");
                    design.add(w0.a_2.q(ImageStudioActivity.stripOverlayLayers(design.get("state").toString())), "state");
                }
                String workspaceCopyJson = workspaceCopy.toString();
                ExecutorService executorService = activity.saveExecutor;
                FilterRenderTask saveTask = new FilterRenderTask(activity, workspaceCopyJson, task, callback, projectId, outputName, workspaceCopy);
                // Future.get blocks this thread until the save task ends; a failure inside it
                // arrives as an ExecutionException and reaches the Exception handler below.
                task.exporter = (PreviewBitmaps) executorService.submit(saveTask).get();
                // Cancellation is checked again after the save, so a job cancelled during it
                // throws here and never reaches the commit.
                if (task.cancelled.get()) {
                    throw new InterruptedIOException("\u5904\u7406\u5df2\u53d6\u6d88");
                }
            }
            // The commit below runs in both modes, also after the workspace export above.
            synchronized (task) {
                // The check and the committed flag are set while holding the task's monitor,
                // making them one step for any other code that locks the task; a null cancelled
                // flag counts as not cancelled.
                AtomicBoolean cancelled = task.cancelled;
                if (cancelled != null && cancelled.get()) {
                    throw new InterruptedIOException("\u5904\u7406\u5df2\u53d6\u6d88");
                }
                task.committed = true;
            }
            // This profile is the one handed to every commitCompactStage call below.
            CaptureProfile profile = new CaptureProfile(activity, task.transform, activity.workspaceFiles, options, callback);
            // When the layout mode differs between source and target, the saved workspace is
            // committed against itself merged with design state built from the target document.
            if (ImageStudioActivity.layoutModeChanged(task.source, task.target)) {
                String savedWorkspace = activity.workspaceFiles.loadProject("WORKSPACE", projectId);
                commit = ImageOps.commitCompactStage(profile, "WORKSPACE", projectId, savedWorkspace, ImageStudioActivity.mergeDesignState(savedWorkspace, ImageStudioWorkspace.buildStateJson(task.target.document, projectId)));
            } else if (task.useRelative) {
                String savedCollageWorkspace = activity.workspaceFiles.loadProject("WORKSPACE", projectId);
                I1.t_2 collageWorkspace = w0.a_2.q(savedCollageWorkspace).asObject();
                I1.t_2 collage = new I1.t_2();
                collage.addProperty("quickAction", projectId);
                collage.add(w0.a_2.q(task.target.document), "state");
                collageWorkspace.add(collage, "COLLAGE");
                if (collageWorkspace.members.containsKey("DESIGN")) {
                    I1.t_2 collageDesign = collageWorkspace.getObject("DESIGN");
                    // The DESIGN state is redrawn with the template looked up by the collage's
                    // templateIdentifier.
                    TemplateInfo templateInfo = CollageTemplates.findTemplateById(ImageStudioCollageProject.read(task.target.document).state().templateIdentifier);
                    collageDesign.add(w0.a_2.q(CollageBackground.applyTemplate(collageDesign.get("state").toString(), templateInfo)), "state");
                }
                com.mm.camera.editor.CollageProjectUtil.applyOutputPreset(collageWorkspace);
                commit = ImageOps.commitCompactStage(profile, "WORKSPACE", projectId, savedCollageWorkspace, collageWorkspace.toString());
            } else if (!MaskTools.BACKGROUND_TYPES.contains(task.target.secondary)) {
                commit = ImageOps.commitCompactStage(profile, outputName, projectId, task.source.document, task.target.document);
            } else {
                String savedMaskWorkspace = activity.workspaceFiles.loadProject("WORKSPACE", projectId);
                // For background types, an unchanged document with no CUTOUT member in the saved
                // workspace skips committing and yields a DisplayCutoutPatch built with false;
                // otherwise a cutout recipe is committed to the workspace.
                if (task.source.document.equals(task.target.document) && !w0.a_2.q(savedMaskWorkspace).asObject().members.containsKey("CUTOUT")) {
                    cutoutCommit = new DisplayCutoutPatch(options, false);
                } else {
                    cutoutCommit = ImageOps.commitCompactStage(profile, "WORKSPACE", projectId, savedMaskWorkspace, ImageOps.buildCutoutRecipe(savedMaskWorkspace, task.target.document, projectId));
                }
                commit = cutoutCommit;
            }
            result = commit;
            error = null;
        } catch (Exception e) {
            // Any Exception, including cancellation and save failures, removes the task's overlay
            // files and is passed on with a null result.
            ImageStudioActivity.deleteFiles(task.overlays);
            error = e;
            result = null;
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is caught separately and wrapped in an IOException with a fixed
            // message, keeping the original as its cause.
            error = new IOException("\u56fe\u7247\u5904\u7406\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u7f29\u5c0f\u5904\u7406\u533a\u57df\u540e\u91cd\u8bd5", e);
            result = null;
        }
        // Posting hands the outcome to the handler's thread; error is null after a successful
        // commit and result is null after any caught failure.
        activity.mainHandler.post(new app.camera.CaptureTask(activity, requestCode, callback, resultHandler, task, result, error));
    }
}
