package app.editor;

import com.mm.camera.editor.ImageStudioActivity;

/**
 * Main-thread hand-back of a studio job that failed. Kind 0: the stage preview a tool panel opens
 * with (CaptureTask mode 1) could not be rendered, so the panel open is rolled back. failPanelOpen
 * itself ignores a request that is no longer the latest.
 */
public final class ImageStudioTask implements Runnable {
    public final ImageStudioActivity activity;
    public final int request;
    public final int kind;

    public ImageStudioTask(ImageStudioActivity activity, int request, int kind) {
        this.activity = activity;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!activity.destroyed) {
            activity.failPanelOpen(request);
        }
    }
}
