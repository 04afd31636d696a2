package app.camera;

import app.camera.core.WorkflowHolder;

/**
 * The GPU recording in progress, as the renderer sees it: the controller and recorder it feeds,
 * and the camera-side settings the recording was started with. Failures and frames that had to
 * be skipped go to the recorder.
 */
public final class TextureListener {
    public CameraController controller;
    public FilteredRecorder recorder;
    public GpuPreviewRenderer renderer;
    public VideoMode videoMode;
    public OverlayState controls;
    /** The lens-accessory receipt, the source id and the lock parameters of the recording's session. */
    public WorkflowHolder actionHandlers;
    public int streamIndex;
    public ParamsSnapshot lockParams;

    public TextureListener() {
    }

    /** A recording frame failed; the recording fails with it. */
    public void fail(String message, Throwable error) {
        FilteredRecorder target = recorder;
        if (target != null) {
            target.fail(message, error);
        }
    }

    /** A camera frame arrived while the previous one was still rendering: count it as backpressure. */
    public void onFrameSkipped(int slot) {
        FilteredRecorder target = recorder;
        if (target != null) {
            synchronized (target) {
                target.backpressureFrames++;
            }
        }
    }
}
