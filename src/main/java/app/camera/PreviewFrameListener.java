/*
 * Coalesces SurfaceTexture frames onto the renderer's handler. Kind 0 posts one PreviewFrameTask
 * while pendingStart is clear and sets the flag. While the flag is set and recording is active,
 * extra frames are counted, and the session restarts once the count reaches 12. Other kinds gate
 * on frameReady in the same way. While frameReady is set, they post a PageSwitchRunnable with a
 * rising slot number to the callback handler.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;

public final class PreviewFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final int kind;
    public final GpuPreviewRenderer controller;

    public PreviewFrameListener(GpuPreviewRenderer gpuPreviewRenderer, int kind) {
        this.kind = kind;
        this.controller = gpuPreviewRenderer;
    }

    @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Handler handler;
        switch (this.kind) {
            case 0:
                GpuPreviewRenderer gpuPreviewRenderer = this.controller;
                // After release, or without a render handler, the frame is ignored.
                if (!gpuPreviewRenderer.released && (handler = gpuPreviewRenderer.renderHandler) != null) {
                    // Only a frame arriving while pendingStart is clear posts a task. Later frames
                    // are dropped, or counted when recording is active.
                    if (!gpuPreviewRenderer.pendingStart) {
                        gpuPreviewRenderer.pendingStart = true;
                        handler.post(new PreviewFrameTask(gpuPreviewRenderer, 1));
                        return;
                    } else if (gpuPreviewRenderer.recordingActive) {
                        int skipped = gpuPreviewRenderer.skippedFrames + 1;
                        gpuPreviewRenderer.skippedFrames = skipped;
                        // For example, with 11 earlier skips, the next frame makes 12 and triggers
                        // a restart with the reason preview_backpressure.
                        if (skipped >= 12) {
                            gpuPreviewRenderer.restartSession("preview_backpressure");
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                GpuPreviewRenderer gpuPreviewRenderer2 = this.controller;
                TextureListener textureListener;
                Handler handler2;
                // The frame is ignored after release, or when there is no recording callback or
                // render handler.
                if (gpuPreviewRenderer2.released || (textureListener = gpuPreviewRenderer2.recordingCallback) == null || (handler2 = gpuPreviewRenderer2.renderHandler) == null) {
                    return;
                }
                if (gpuPreviewRenderer2.frameReady) {
                    // Each frame that arrives while frameReady is set takes the next slot, one
                    // more than the stored slot.
                    int slot = gpuPreviewRenderer2.frameSlot + 1;
                    gpuPreviewRenderer2.frameSlot = slot;
                    SwitchActions.PageSwitchRunnable switchTask = new SwitchActions.PageSwitchRunnable(textureListener, slot, 6);
                    gpuPreviewRenderer2.callbackHandler.post(switchTask);
                    return;
                }
                gpuPreviewRenderer2.frameReady = true;
                handler2.post(new PreviewFrameTask(gpuPreviewRenderer2, 2));
                return;
        }
    }
}
