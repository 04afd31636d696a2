package app.camera.session;

import app.camera.PreviewHost;

/**
 * One camera open that waits for its GPU preview renderer: once EGL is set up, the renderer opens
 * the camera through manager for controller, if requestId is still current and the renderer in
 * renderers[0] was not replaced. listener receives the open's progress.
 */
public final class CameraOpenRequest extends PreviewHost {
    public final Object renderers;
    public final Object controller;
    public final long requestId;
    public final Object manager;
    public final Object listener;

    public CameraOpenRequest(Object controller, long requestId, Object renderers, Object manager, Object listener) {
        super(controller);
        this.controller = controller;
        this.requestId = requestId;
        this.renderers = renderers;
        this.manager = manager;
        this.listener = listener;
    }
}
