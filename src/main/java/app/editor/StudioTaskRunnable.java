/*
 * Runs one step of the output-load and recipe-export flows, chosen by the action code. All shared
 * state travels in a QuickActionConfig whose fields are cast to their real types on use. Action 0
 * queues action 3 on the config's executor, and action 3 exports and publishes the recipe, then
 * posts 4 on success or 5 on failure to the config's handler. Action 1 loads the output source and
 * posts a UiTaskRunnable, or action 2 on any exception. The UI steps touch the output view only
 * while the config is not cancelled.
 */
package app.editor;

import com.mm.camera.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import app.camera.MediaPublisher;
import app.camera.UiTaskRunnable;
import app.device.QuickActionConfig;

import com.mm.camera.editor.CompositeRenderer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StudioTaskRunnable implements Runnable {
    public final int action;
    public final QuickActionConfig task;

    public StudioTaskRunnable(QuickActionConfig task, int action) {
        this.action = action;
        this.task = task;
    }

    public StudioTaskRunnable(QuickActionConfig task, ExportOptions options) {
        this.action = 0;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: this.scheduleExport(task); return;
            case 1: this.loadOutput(task); return;
            case 2: this.showLoadFailure(task); return;
            case 3: this.exportRecipe(task); return;
            case 4: this.onExportDone(task); return;
            // Every code other than 0 to 4 ends here, including the 5 posted after a failed
            // export.
            default: this.onExportFailed(task); return;
        }
    }

    private void scheduleExport(QuickActionConfig t) {
        ((ExecutorService) t.executor).execute(new StudioTaskRunnable(t, 3));
    }

    private void loadOutput(QuickActionConfig t) {
        Handler handler = (Handler) t.handler;
        Activity activity = (Activity) t.activity;
        StudioHistoryEntry entry = (StudioHistoryEntry) t.entry;
        Bitmap source = null;
        try {
            EditorSource editorSource = EditorSource.createPhoto(
                    activity, entry.sourcePath, null, entry.projectId);
            // A source whose hash no longer matches the recorded one drops into the catch, which
            // shows the output-unavailable message.
            if (!entry.sourceSha256.equals(editorSource.hash))
                throw new IOException("Output source hash changed");
            ExportOptions exportOptions = ((ProjectStore) t.store).loadOutputSettings(
                    editorSource.getScaledWidth(), editorSource.getScaledHeight(),
                    entry.projectId, entry.sourceSha256);
            Bitmap cached = (Bitmap) t.cachedBitmap;
            // A cached bitmap is used only once: clearing the slot passes ownership to this load,
            // and later loads decode again.
            if (cached != null) {
                t.cachedBitmap = null;
                source = cached;
            } else {
                Bitmap raw = editorSource.createPreview(activity, 1200);
                // The source's stored rotation is applied to the decoded preview through a matrix
                // before it is handed to the UI.
                float[] values = BoundsMath.orientationValues(
                        raw.getWidth(), raw.getHeight(), editorSource.rotation);
                Matrix matrix = new Matrix();
                matrix.setValues(values);
                source = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(),
                        raw.getHeight(), matrix, true);
                // createBitmap can return the same instance when no transform is needed, so raw is
                // recycled only when a new bitmap was made.
                if (source != raw) raw.recycle();
            }
            handler.post(new UiTaskRunnable(t, source, exportOptions, editorSource, 19));
        } catch (Exception error) {
            // Frees the oriented bitmap if it existed before the failure, since the UI step that
            // would have owned it is never posted.
            if (source != null && !source.isRecycled()) source.recycle();
            handler.post(new StudioTaskRunnable(t, 2));
        }
    }

    private void showLoadFailure(QuickActionConfig t) {
        if (!t.cancelled) {
            OutputPreviewView outputView = (OutputPreviewView) t.outputView;
            outputView.showHint(null, false);
            outputView.showMessage(((Activity) t.activity).getString(R.string.output_unavailable));
        }
    }

    private void exportRecipe(QuickActionConfig t) {
        Handler handler = (Handler) t.handler;
        Context context = (Activity) t.activity;
        try {
            // Exports into the app's files directory under the image-studio folder, then publishes
            // the result for the entry's project.
            MediaPublisher.publishImageStudioRecipe(context,
                    CompositeRenderer.exportComposite(context,
                            (StudioHistoryEntry) t.entry,
                            new File(context.getFilesDir(), "MMCameraLibrary/Local/image-studio"),
                            (AtomicBoolean) t.cancelFlag,
                            null,
                            null),
                    ((StudioHistoryEntry) t.entry).projectId);
            handler.post(new StudioTaskRunnable(t, 4));
        } catch (Exception e) {
            handler.post(new StudioTaskRunnable(t, 5));
        }
    }

    private void onExportDone(QuickActionConfig t) {
        if (!t.cancelled) {
            ((OutputPreviewView) t.outputView).showHint(null, false);
            if (!t.cancelled) {
                StudioCallbacks callbacks = (StudioCallbacks) t.callbacks;
                if (callbacks != null) callbacks.refresh();
            }
        }
    }

    private void onExportFailed(QuickActionConfig t) {
        if (!t.cancelled) {
            OutputPreviewView outputView = (OutputPreviewView) t.outputView;
            outputView.showHint(null, false);
            // A set cancel flag selects the render-canceled message; any other failure shows the
            // output-unavailable message.
            int message = ((AtomicBoolean) t.cancelFlag).get()
                    ? R.string.image_studio_render_canceled : R.string.output_unavailable;
            outputView.showMessage(((Activity) t.activity).getString(message));
        }
    }
}
