package app.editor;

import com.mm.camera.editor.ImageStudioCutoutActivity;

/** Cutout activity step, chosen by {@link #kind}. */
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final ImageStudioCutoutActivity activity;
    public final String message;

    public ActivityRunnable(ImageStudioCutoutActivity activity, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        ImageStudioCutoutActivity a = activity;
        String message = this.message;
        // kind 0 reports a failed cutout. Any other kind saves the project text held in message.
        switch (kind) {
            case 0:
                // A destroyed activity is left untouched.
                if (!a.destroyed) {
                    a.editorView.showMessage(null, false);
                    // "CANCELLED" and "PERSON_NOT_DETECTED" each pick their own string, and any
                    // other message falls back to a general one.
                    int id = "CANCELLED".equals(message)
                            ? 2131689965 : "PERSON_NOT_DETECTED".equals(message)
                            ? 2131689806
                            : 2131689800;
                    a.editorView.flashMessage(a.getString(id));
                    // Republishes the layer from the current background state after the failure.
                    a.publishLayer(a.project.readBackgroundState());
                }
                return;
            default:
                // Reopen the project document from the text and hand it to the store;
                // report a failure on the main thread if that does not work.
                try {
                    a.projectStore.saveCutoutProject(
                            ImageStudioProject.openProjectDocument(message)
                    );
                } catch (Exception ignored) {
                    a.mainHandler.post(new CutoutTask2(a, 1));
                }
        }
    }
}
