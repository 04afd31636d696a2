package studio;

import android.util.Log;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.camera.CaptureTask;
import app.compat.ui.DisplayCutoutPatch;
import app.editor.ExportJob;
import app.editor.ImageOps;
import app.editor.ImageStudioWorkspace;
import app.editor.ProjectStore;
import app.editor.StudioHistoryEntry;
import app.editor.WorkspaceSession;
import json.JsonText;

/**
 * Commits one dispatched compact edit (ImageStudioActivity.dispatchExport) on renderExecutor: the
 * job's target state is written to its backend and recorded in the session history, with the
 * session saved before and after as the pending-edit marker. The outcome goes back to the
 * activity through CaptureTask on the main thread.
 */
public final class HistoryApplyTask implements Runnable {
    public final ImageStudioActivity activity;
    public final boolean privacy;
    public final String state;
    public final String tool;
    public final HashMap values;
    public final String backend;
    public final ExportJob job;
    public final StudioHistoryEntry entry;
    public final WorkspaceSession snapshot;
    public final int token;
    public final CollageEditorView view;
    public final ImageStudioWorkspace files;
    public final ProjectStore store;

    public HistoryApplyTask(ImageStudioActivity activity, boolean privacy, String state, String tool, HashMap values,
            String backend, ExportJob job, StudioHistoryEntry entry, WorkspaceSession snapshot, int token,
            CollageEditorView view) {
        this.activity = activity;
        this.privacy = privacy;
        this.state = state;
        this.tool = tool;
        this.values = values;
        this.backend = backend;
        this.job = job;
        this.entry = entry;
        this.snapshot = snapshot;
        this.token = token;
        this.view = view;
        // Read on the main thread, where the task is built.
        this.files = activity.workspaceFiles;
        this.store = activity.sessionStore;
    }

    @Override
    public void run() {
        DisplayCutoutPatch result = null;
        Exception error = null;
        try {
            String after = job.target.document;
            String before = files.loadProject(backend, tool);
            // An edit left open for another backend (a tool's panel) is closed with its stored
            // state first, so this change is recorded under its own backend.
            if (snapshot.pendingEdit != null && !backend.equals(snapshot.pendingEdit.id)) {
                snapshot.commitEdit(files.loadProject(snapshot.pendingEdit.id, snapshot.pendingEdit.name));
            }
            if (snapshot.pendingEdit == null) {
                snapshot.beginEdit(backend, tool, before);
            }
            store.saveWorkspaceSession(snapshot);
            // A privacy job has its own cancel flag; once committed, a tool reset no longer
            // cancels it.
            synchronized (job) {
                if (job.cancelled != null && job.cancelled.get()) {
                    throw new IOException("Image Studio edit was cancelled");
                }
                job.committed = true;
            }
            files.saveProject(backend, tool, after);
            boolean changed = snapshot.commitEdit(after);
            store.saveWorkspaceSession(snapshot);
            job.outputPath = projectedWorkspace(after);
            result = new DisplayCutoutPatch(snapshot, changed);
        } catch (IOException | RuntimeException e) {
            Log.w("MMImageStudio", "Compact commit failed: " + backend, e);
            error = e;
        }
        activity.mainHandler.post(new CaptureTask(activity, token, entry, view, job, result, error));
    }

    /** The cached workspace with every cached panel projection and the committed state. */
    public final String projectedWorkspace(String after) {
        I1.t_2 workspace = state == null ? new I1.t_2() : JsonText.parse(state).asObject();
        for (Map.Entry panel : (Iterable<Map.Entry>) values.entrySet()) {
            workspace.put(ImageOps.buildQuickAction(JsonText.parse((String) panel.getValue()).asObject(), tool),
                    (String) panel.getKey());
        }
        workspace.put(ImageOps.buildQuickAction(JsonText.parse(after).asObject(), tool), backend);
        return workspace.toString();
    }
}
