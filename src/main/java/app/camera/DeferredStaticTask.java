package app.camera;

import app.editor.PhotoEditorView;

/**
 * Mode 0 reads a field of ExposureOverlay. Every other value falls to the default branch and reads
 * PhotoEditorView instead.
 */
public final class DeferredStaticTask implements Runnable {
    public final int mode;

    public DeferredStaticTask(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Each branch only reads a static field, which makes sure its class is initialized.
        switch (this.mode) {
            case 0:
                double[] shutterSpeeds = ExposureOverlay.SHUTTER_SPEEDS;
                return;
            default:
                int classInit = PhotoEditorView.BACKGROUND_COLOR;
                return;
        }
    }
}
