/*
 * Applies a prepared selection result on the main thread only if the activity still shows the
 * state it was prepared for. It checks in order that the activity is alive and on the same history
 * entry, that the same editor is active, then unlocks the editor and checks that the selection is
 * unchanged. A carried error is logged and shown as a toast; otherwise the stored texts, label,
 * options and callback go to applyChange.
 */
package app.editor;

import android.util.Log;

import commit.CompactStateCommitResult;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

public final class PresetSelectionTask implements Runnable {
    public final StudioHistoryEntry editorState;
    public final StickerConfig selection;
    public final ImageStudioActivity activity;
    public final CollageEditorView editor;
    public final String detailText;
    public final CompactValue options;
    public final String titleText;
    public final String messageText;
    public final String label;
    public final Throwable error;
    public final CompactStateCommitResult callback;

    public PresetSelectionTask(ImageStudioActivity activity,
                               StudioHistoryEntry editorState,
                               CollageEditorView editor,
                               StickerConfig selection,
                               Throwable error,
                               String titleText,
                               String messageText,
                               String detailText,
                               String label,
                               CompactValue options,
                               CompactStateCommitResult displayCutoutPatch) {
        this.activity = activity;
        this.editorState = editorState;
        this.editor = editor;
        this.selection = selection;
        this.error = error;
        this.titleText = titleText;
        this.messageText = messageText;
        this.detailText = detailText;
        this.label = label;
        this.options = options;
        this.callback = displayCutoutPatch;
    }

    @Override
    public final void run() {
        if (activity.destroyed || activity.activeEntry != editorState) return;
        if (activity.editorView != editor) return;
        // Unlocking comes before the selection check, so a stale selection still unlocks the
        // editor, while the earlier returns leave it locked.
        editor.setLocked(false);
        if (activity.currentLayer != selection) return;
        if (error != null) {
            Log.e("MMImageStudio", "Selection preparation failed", error);
            // OutOfMemoryError gets a fixed message; other errors show their own message, or a
            // string resource when that message is null.
            String msg = error instanceof OutOfMemoryError
                    ? "图片处理内存不足，请缩小处理区域后重试"
                    : (error.getMessage() != null ? error.getMessage() : activity.getString(2131690154));
            editor.showToast(msg);
            return;
        }
        activity.applyChange(titleText, messageText, detailText, label, options, true, callback);
    }
}
