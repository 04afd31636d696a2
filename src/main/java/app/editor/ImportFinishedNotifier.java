package app.editor;

import android.util.Log;

import java.io.IOException;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

/**
 * The studio's small follow-up jobs, one per kind:
 * 0 drops the shared cutout cache after the activity is destroyed (background);
 * 1, 2, 3 end a failed import (batch, single photo, collage) on the main thread;
 * 4 is the scheduled render of scheduleRender;
 * 5 is the toolbox sheet's dismiss: with no project open the studio closes;
 * 6 is the final session save of closeProject (save executor).
 */
public final class ImportFinishedNotifier implements Runnable {
    public final ImageStudioActivity activity;
    public final int kind;
    /** Kind 6: the session as it was when the project closed, and its store. */
    public final WorkspaceSession session;
    public final ProjectStore store;

    public ImportFinishedNotifier(ImageStudioActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
        WorkspaceSession current = kind == 6 ? activity.session : null;
        this.session = current == null ? null : current.copy();
        this.store = kind == 6 ? activity.sessionStore : null;
    }

    @Override
    public void run() {
        ImageStudioActivity activity = this.activity;
        switch (kind) {
            case 0:
                CutoutEditorController.MEMORY_BUDGET.evictAll();
                return;
            case 1:
            case 2:
            case 3: {
                if (activity.destroyed) return;
                Toolbox box = activity.toolbox;
                if (box != null) {
                    box.setActive(false);
                    // studio_load_failed
                    box.showToast(activity.getString(2131690023), null);
                }
                return;
            }
            case 4: {
                if (activity.scheduledRender != this) return;
                activity.scheduledRender = null;
                StudioHistoryEntry entry = activity.activeEntry;
                CollageEditorView view = activity.editorView;
                if (activity.destroyed || entry == null || view == null || activity.renderTokenId != 0) return;
                StickerConfig edit = activity.pendingRenderLayer;
                if (edit == null && !activity.needsRender) return;
                boolean draft = activity.pendingRenderCrop;
                boolean sync = activity.pendingRenderStart;
                activity.pendingRenderLayer = null;
                activity.needsRender = false;
                activity.pendingRenderCrop = false;
                activity.pendingRenderStart = false;
                activity.startWorkspaceRender(entry, view, activity.renderEpoch,
                        edit == null ? null : edit.secondary, activity.activeControl, !draft, sync);
                return;
            }
            case 5:
                if (!activity.destroyed && activity.activeEntry == null && !activity.isFinishing()) {
                    activity.finish();
                }
                return;
            default: {
                if (session == null || store == null) return;
                try {
                    store.saveWorkspaceSession(session);
                } catch (IOException error) {
                    Log.w("MMImageStudio", "Final session save failed", error);
                }
            }
        }
    }
}
