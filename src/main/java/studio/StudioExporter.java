package studio;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParser;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.MediaPublisher;
import app.camera.PublishResult;
import app.editor.ExportOptions;
import app.editor.ExportResult;
import app.editor.ImageOps;
import app.editor.ImageStudioWorkspace;
import app.editor.StudioHistoryEntry;

/**
 * The Image Studio hub's export (UiTaskRunnable 13, off the UI thread): renders the project at
 * full size, encodes it and publishes it as CompositeRenderer/MediaPublisher do for the other
 * studio screens. A project with output photos exports each photo from its own workspace, the
 * active one from the current workspace; the busy text of the view shows which photo runs.
 */
public final class StudioExporter {
    private StudioExporter() {
    }

    public static ExportSummary export(ImageStudioActivity activity, StudioHistoryEntry entry, ExportOptions options,
            AtomicBoolean cancelled, CollageEditorView view) throws IOException {
        I1.t_2 workspace = activity.loadWorkspaceJson();
        I1.t_2 photos = ImageOps.getOutputPhotosState(workspace);
        if (photos == null) {
            PublishResult result = MediaPublisher.publishImageStudioRecipe(activity,
                    render(activity, entry, options, cancelled), entry.projectId);
            return new ExportSummary(1, 1, 0, result.savedUri == null, 1);
        }
        // The active photo's stored workspace is brought up to date before every photo is read.
        ImageOps.syncActivePhoto(workspace);
        photos = ImageOps.getOutputPhotosState(workspace);
        ArrayList<I1.q_2> items = photos.getArray("items").values;
        int total = items.size();
        int exported = 0;
        int photosOnlyInLibrary = 0;
        for (int index = 0; index < total; index++) {
            CompositeRenderer.throwIfCancelled(cancelled);
            showProgress(activity, view, index + 1, total);
            I1.t_2 item = items.get(index).asObject();
            I1.t_2 photoWorkspace = item.getObject("workspace");
            StudioHistoryEntry photoEntry = ImageOps.buildCacheEntry(entry, item);
            // Each photo is encoded with its own OUTPUT stage; the project's settings stand in
            // for a photo without one.
            ExportOptions photoOptions = photoWorkspace.values.containsKey("OUTPUT")
                    ? ImageStudioWorkspace.parseExportSettings(photoWorkspace.getObject("OUTPUT").getObject("state").toString())
                    : options;
            PublishResult result;
            try {
                ExportResult rendered;
                // The photo's own workspace replaces the saved stages only around its render.
                CompositeRenderer.recipeOverride.set(JsonParser.parseString(photoWorkspace.toString()).getAsJsonObject());
                try {
                    rendered = render(activity, photoEntry, photoOptions, cancelled);
                } finally {
                    CompositeRenderer.recipeOverride.remove();
                }
                result = MediaPublisher.publishImageStudioRecipe(activity, rendered,
                        entry.projectId + "-" + item.get("id").asString());
            } catch (IOException | RuntimeException failure) {
                // A photo that fails is skipped and the others are still exported; a cancel ends
                // the whole export.
                CompositeRenderer.throwIfCancelled(cancelled);
                Log.w("ImageStudioExport", "Output photo skipped", failure);
                continue;
            }
            exported++;
            if (result.savedUri == null) photosOnlyInLibrary++;
        }
        return new ExportSummary(total, exported, total - exported, photosOnlyInLibrary > 0, total);
    }

    private static ExportResult render(Context context, StudioHistoryEntry entry, ExportOptions options,
            AtomicBoolean cancelled) throws IOException {
        return CompositeRenderer.exportComposite(context, entry, ((ImageStudioActivity) context).studioDirectory(),
                cancelled, options, null);
    }

    private static void showProgress(ImageStudioActivity activity, CollageEditorView view, int position, int total) {
        if (total < 2) return;
        String text = activity.getString(2131689974) + " " + position + "/" + total;
        activity.mainHandler.post(() -> {
            if (!activity.destroyed && activity.editorView == view) {
                view.busyText = text;
                view.invalidate();
            }
        });
    }
}
