/*
 * Runs one of several collage editor tasks, chosen by mode, against the shared CollageEditor. Mode
 * 0 loads the saved collage project, decodes its source previews, stores them on the editor and
 * posts the result to the main handler. Mode 1 recycles and drops those previews. Mode 2 drains
 * the editor's pending save slot, renders each snapshot at a capped size and posts the bitmap to
 * the main handler. Any other mode, including the 3 posted when loading fails, shows a
 * render-failure message unless the editor is closed.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;

import com.mm.camera.R;
import com.mm.camera.editor.CollageEditor;
import com.mm.camera.editor.CollageRenderer;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.EditSnapshot;
import com.mm.camera.editor.ImageStudioCollageProject;
import com.mm.camera.editor.ImageStudioCollageView;

import java.io.File;
import java.util.ArrayList;

import app.camera.TaskDispatcher;

public final class CollageJob implements Runnable {
    public final int mode;
    public final CollageEditor owner;

    public CollageJob(CollageEditor owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                CollageEditor owner = this.owner;
                Handler handler = owner.mainHandler;
                ArrayList previews = null;
                try {
                    ImageStudioCollageProject project = owner.projectStore.loadCollageProject(owner.session.projectId);
                    previews = CollageRenderer.decodePreviews(1440, owner.activity, project.sources());
                    // Stored before the post so the catch below can tell previews the editor
                    // already owns from ones only this task holds.
                    owner.loadedEntries = previews;
                    handler.post(new StudioTaskRunner(owner, project, previews, 11));
                } catch (Exception e) {
                    // Previews already stored in owner.loadedEntries are left alone, so bitmaps the
                    // owner still holds are not recycled here.
                    if (previews != null && previews != owner.loadedEntries) {
                        CollageRenderer.recycleBitmaps(previews);
                    }
                    // Mode 3 lands in the default branch, which reports the failure on the view.
                    handler.post(new CollageJob(owner, 3));
                }
                return;
            case 1:
                CollageEditor owner2 = this.owner;
                ArrayList previews2 = owner2.loadedEntries;
                if (previews2 != null) {
                    // Recycles the previews loaded by mode 0, then nulls the field so nothing
                    // reaches the recycled bitmaps through it.
                    CollageRenderer.recycleBitmaps(previews2);
                }
                owner2.loadedEntries = null;
                return;
            case 2:
                CollageEditor owner3 = this.owner;
                try {
                    // Leaves only by return or a thrown error, so control never falls into the
                    // default branch from here.
                    while (true) {
                        if (owner3.closed) {
                            return;
                        }
                        // Taking and clearing the slot in one step means only the snapshot present
                        // now is rendered; one replaced in the slot before this point is skipped.
                        EditSnapshot andSet = (EditSnapshot) owner3.pendingSave.getAndSet(null);
                        if (andSet == null) {
                            return;
                        }
                        // Cleared below only if no other code has replaced it meanwhile.
                        owner3.runningSave = andSet;
                        try {
                            // The bitmap to recycle if a later step fails.
                            Bitmap renderPreview = null;
                            try {
                                ImageStudioCollageProject.State state = andSet.state;
                                // Scale the canvas so that its longer side is at most 1440 px.
                                double min = Math.min(1.0d, 1440.0d / ((double) Math.max(1, Math.max(state.canvasWidth, state.canvasHeight))));
                                // For a 2880 x 1920 canvas the factor is 1440 / 2880 = 0.5, giving
                                // 1440 x 960; a 1000 x 800 canvas keeps factor 1.0. The inner max
                                // with 1 avoids dividing by zero, and these keep each side at
                                // least 1 px.
                                int max = Math.max(1, (int) Math.round(((double) andSet.state.canvasWidth) * min));
                                int max2 = Math.max(1, (int) Math.round(((double) andSet.state.canvasHeight) * min));
                                renderPreview = CollageRenderer.renderPreview(null, owner3.loadedEntries, owner3.project.sources(), andSet.state, max, max2, andSet.applied);
                                Bitmap renderFromStage = CompositeRenderer.renderFromStage(owner3.activity, owner3.session, new File(owner3.activity.getFilesDir(), "MMCameraLibrary/Local/image-studio"), "COLLAGE", renderPreview, andSet.applied);
                                // From here a failure recycles the staged result instead of the
                                // raw preview.
                                renderPreview = renderFromStage;
                                owner3.mainHandler.post(new StudioTaskRunner(owner3, andSet, renderFromStage, 12));
                            } catch (Exception e) {
                                if (renderPreview != null && !renderPreview.isRecycled()) {
                                    renderPreview.recycle();
                                }
                                // The fallback task is posted only while the snapshot's applied
                                // flag is still false.
                                if (!andSet.applied.get()) {
                                    owner3.mainHandler.post(new TaskDispatcher(23, owner3, andSet));
                                }
                            }
                        } catch (Throwable th) {
                            // Clears the marker only if it still points at this snapshot, then
                            // rethrows; the finally block still runs.
                            if (owner3.runningSave == andSet) {
                                owner3.runningSave = null;
                            }
                            throw th;
                        }
                        if (owner3.runningSave == andSet) {
                            owner3.runningSave = null;
                        }
                    }
                } finally {
                    // Cleared before the recheck so a snapshot set after the loop's last look gets
                    // a save scheduled instead of waiting in the slot.
                    owner3.saveScheduled.set(false);
                    if (!owner3.closed && owner3.pendingSave.get() != null) {
                        owner3.scheduleSave();
                    }
                }
            default:
                CollageEditor owner4 = this.owner;
                if (!owner4.closed) {
                    ImageStudioCollageView imageStudioCollageView = owner4.view;
                    imageStudioCollageView.setLoading(null, false);
                    imageStudioCollageView.showTemporaryMessage(owner4.activity.getString(R.string.imageStudioRenderFailed));
                    return;
                }
                return;
        }
    }
}
