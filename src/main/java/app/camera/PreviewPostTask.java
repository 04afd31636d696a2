package app.camera;

/** Camera-thread work of the preview controller; kind 10 closes the camera when the screen pauses. */
public final class PreviewPostTask implements Runnable {
    public final CameraController preview;
    public final int kind;

    public PreviewPostTask(CameraController preview, int kind) {
        this.preview = preview;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 10) {
            preview.closeCamera(false);
        }
    }
}
