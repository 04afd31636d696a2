/*
 * Runs in two phases as one immutable Runnable: the instance built by the public constructor
 * resolves the tap edit off the main thread, then posts a copy of itself with delivering set that
 * carries the resulting patch or failure. The posted copy checks that the same activity entry and
 * editor view are still open, clears the busy state, and either shows a message or hands the patch
 * to applyChange.
 */
package studio;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import app.editor.CompactValue;
import app.editor.StickerConfig;
import app.editor.StudioHistoryEntry;
import commit.CompactStateCommitResult;

/**
 * A privacy-mask selection commit (ImageStudioActivity.handlePrivacyMask). The selection is
 * resolved on renderExecutor; the prepared patch then goes through applyChange on the main thread.
 */
public final class PrivacySelectionTask implements Runnable {
    public final ImageStudioActivity activity;
    public final StickerConfig source;
    public final String control;
    public final CompactValue value;
    public final StudioHistoryEntry entry;
    public final CollageEditorView view;
    public final String panel;
    public final String secondary;
    public final String focus;
    /**
     * False for the resolving run; true for the posted copy, which alone has patch and error set.
     */
    public final boolean delivering;
    public final CompactStateCommitResult patch;
    public final Exception error;

    public PrivacySelectionTask(ImageStudioActivity activity, StickerConfig source, String control, CompactValue value,
            StudioHistoryEntry entry, CollageEditorView view, String panel, String secondary, String focus) {
        this(activity, source, control, value, entry, view, panel, secondary, focus, false, null, null);
    }

    /**
     * Used only to build the delivering copy, so patch and error never change after construction.
     */
    private PrivacySelectionTask(ImageStudioActivity activity, StickerConfig source, String control, CompactValue value,
            StudioHistoryEntry entry, CollageEditorView view, String panel, String secondary, String focus,
            boolean delivering, CompactStateCommitResult patch, Exception error) {
        this.activity = activity;
        this.source = source;
        this.control = control;
        this.value = value;
        this.entry = entry;
        this.view = view;
        this.panel = panel;
        this.secondary = secondary;
        this.focus = focus;
        this.delivering = delivering;
        this.patch = patch;
        this.error = error;
    }

    @Override
    public void run() {
        if (!delivering) {
            CompactStateCommitResult resolved = null;
            Exception failure = null;
            // A RuntimeException becomes the carried error instead of escaping the executor, so
            // the main-thread run can still clear the busy state.
            try {
                resolved = activity.resolveTapEdit(source, control, value);
            } catch (RuntimeException e) {
                failure = e;
            }
            // Posted whether or not resolution succeeded; the delivering run decides what to show.
            activity.mainHandler.post(new PrivacySelectionTask(activity, source, control, value, entry, view, panel,
                    secondary, focus, true, resolved, failure));
            return;
        }
        // A result for a project or view that has since been replaced is dropped.
        if (activity.destroyed || activity.activeEntry != entry || activity.editorView != view) {
            return;
        }
        view.setBusy(false);
        // A null patch with no error, or an error without a message, shows the fallback string
        // resource.
        if (error != null || patch == null) {
            view.showMessage(error != null && error.getMessage() != null
                    ? error.getMessage() : activity.getString(2131690023));
            return;
        }
        activity.applyChange(panel, secondary, focus, control, value, true, patch);
    }
}
