/*
 * Runs one step of a GPU camera preview pipeline, chosen by action code. Code 4 sets up EGL and
 * then posts code 0, which checks that the pending open request is still current and calls
 * CameraManager.openCamera. Codes 1 and 2 each consume one SurfaceTexture frame and render it to
 * the preview or the recording EGL surface. Code 3 releases the renderer, and any other code
 * restores the source texture's buffer size. Results and failures leave through callbackHandler
 * posts rather than return values, and a preview failure sets released so later preview frames
 * skip drawing.
 */
package app.camera;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import app.camera.async.AssetSource;
import app.camera.session.CameraOpenRequest;

import java.io.IOException;

public final class PreviewFrameTask implements Runnable {
    /**
     * Command code; values above 4 and negative values all take the default branch.
     */
    public final int action;
    public final GpuPreviewRenderer renderer;

    public PreviewFrameTask(GpuPreviewRenderer renderer, int action) {
        this.action = action;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                GpuPreviewRenderer owner = this.renderer;
                {
                    CameraOpenRequest openRequest = owner.callback;
                    Surface surface = owner.previewSurface;
                    // The first renderer in the request's array is the preview tied to this open
                    // request.
                    GpuPreviewRenderer preview = ((GpuPreviewRenderer[]) openRequest.renderers)[0];
                    CameraController controller = (CameraController) openRequest.controller;
                    boolean succeeded = false;
                    long requestId = openRequest.requestId;
                    // The request is checked under the controller lock; if it has been superseded,
                    // the preview is closed and the request abandoned without opening the camera.
                    synchronized (controller) {
                        succeeded = controller.isCurrentRequest(requestId, preview);
                    }
                    if (!succeeded) {
                        preview.close();
                        ((CameraController) openRequest.controller).abandonRequest(openRequest.requestId);
                    } else {
                        PreviewRequest request;
                        CameraController controller2 = (CameraController) openRequest.controller;
                        // The preview surface is stored before settings are applied; exposure
                        // settings and timestamp are read together under the lock so they come
                        // from the same update, and applyPreviewRequest runs outside it.
                        controller2.previewSurface = surface;
                        long timestamp;
                        synchronized (controller2) {
                            controller2 = (CameraController) openRequest.controller;
                            request = controller2.exposureSettings;
                            timestamp = controller2.timestamp;
                        }
                        controller2.applyPreviewRequest(request, timestamp);
                        try {
                            boolean isCurrent = false;
                            // Controller state can change between the two locked sections, so
                            // currency is checked again; opening is set under the same lock as the
                            // check, otherwise finishOpen ends the request.
                            synchronized ((CameraController) openRequest.controller) {
                                controller = (CameraController) openRequest.controller;
                                isCurrent = controller.isCurrentRequest(openRequest.requestId, preview);
                                if (!isCurrent) {
                                    ((CameraController) openRequest.controller).finishOpen(openRequest.requestId);
                                } else {
                                    ((CameraController) openRequest.controller).opening = true;
                                }
                            }
                            if (isCurrent) {
                                ((CameraManager) openRequest.manager).openCamera(
                                        ((CameraController) openRequest.controller).cameraId,
                                        new CameraStateCallback(
                                                (CameraController) openRequest.controller,
                                                openRequest.requestId,
                                                (AssetSource) openRequest.listener),
                                        ((CameraController) openRequest.controller).handler);
                            } else {
                                preview.close();
                            }
                        } catch (CameraAccessException | SecurityException e) {
                            // On rejection, opening is cleared and finishOpen called under the
                            // lock before deciding. The decision order is: a stale request is
                            // ignored, then retry if shouldRetryOpen allows, close on a fatal
                            // error, and otherwise failOpen only when reportOpenRejected returns
                            // false.
                            synchronized ((CameraController) openRequest.controller) {
                                ((CameraController) openRequest.controller).opening = false;
                                ((CameraController) openRequest.controller).finishOpen(openRequest.requestId);
                            }
                            if (!((CameraController) openRequest.controller).isStillCurrent(openRequest.requestId)) {
                            } else if (((CameraController) openRequest.controller).shouldRetryOpen(openRequest.requestId, (AssetSource) openRequest.listener, "open_camera_rejected", e)) {
                                ((CameraController) openRequest.controller).retryOpen(openRequest.requestId);
                            } else if (CameraController.isFatalOpenError(e)) {
                                ((CameraController) openRequest.controller).closeCamera();
                            } else {
                                if (((CameraController) openRequest.controller).reportOpenRejected("open_camera_rejected", e)) {
                                    return;
                                }
                                ((CameraController) openRequest.controller).failOpen("Unable to open the camera", e);
                            }
                        }
                    }
                }
                break;
            case 1:
                GpuPreviewRenderer owner2 = this.renderer;
                {
                    Handler handler = owner2.callbackHandler;
                    float[] matrix = owner2.texMatrix;
                    // pendingStart is cleared even when the checks below skip drawing.
                    owner2.pendingStart = false;
                    // Drawing needs an unreleased renderer, a preview texture and a real EGL
                    // surface.
                    if (!owner2.released && owner2.previewTexture != null && owner2.eglSurface != EGL14.EGL_NO_SURFACE) {
                        long frameStart = System.nanoTime();
                        try {
                            // updateTexImage runs before the pause throttle, so a pending frame is
                            // consumed even when it is not drawn.
                            owner2.previewTexture.updateTexImage();
                            // While paused, frames closer than ~1/15 s to the last drawn one are skipped.
                            if (!owner2.paused || owner2.startTimestamp <= 0 || frameStart - owner2.startTimestamp >= 66666667) {
                                if (owner2.paused) {
                                    owner2.startTimestamp = frameStart;
                                }
                                owner2.previewTexture.getTransformMatrix(matrix);
                                // Geometry is logged only on the first drawn frame while
                                // starLensCache is false.
                                if (!owner2.starLensCache) {
                                    owner2.starLensCache = true;
                                    Log.i("MMPreviewGeometry",
                                            "camera_surface input=" + owner2.previewWidth + "x" + owner2.previewHeight + " egl_output=" + owner2.outputWidth + "x" + owner2.outputHeight + " producer_matrix=" + GpuPreviewRenderer.formatMatrix(matrix));
                                }
                                long frameTimestamp = owner2.previewTexture.getTimestamp();
                                // The first frame's timestamp becomes the origin for the shader
                                // time, clamped at 0; origin 2.0e9 ns and frame 2.5e9 ns give 0.5
                                // seconds.
                                if (owner2.starLensTime < 0) {
                                    owner2.starLensTime = frameTimestamp;
                                }
                                double seconds = Math.max(0, frameTimestamp - owner2.starLensTime)
                                        / 1000000000.0;

                                owner2.renderFrame(
                                        owner2.eglSurface,
                                        owner2.previewTextureId,
                                        owner2.texMatrix,
                                        owner2.outputWidth,
                                        owner2.outputHeight,
                                        owner2.quadBuffer,
                                        "GPU preview frame",
                                        seconds);
                                // A failed swap throws into the catch below, which stops further
                                // preview drawing.
                                if (!EGL14.eglSwapBuffers(owner2.eglDisplay, owner2.eglSurface)) {
                                    throw GpuPreviewRenderer.eglError("GPU preview swap");
                                }

                                String sessionId = owner2.sessionId;
                                // Prewarm is posted once per new lastSampleTime; lastEncodeTime is
                                // updated first, so frames repeating the same sample post nothing.
                                if (sessionId != null && owner2.lastSampleTime >= 0 && owner2.lastEncodeTime != owner2.lastSampleTime) {
                                    owner2.lastEncodeTime = owner2.lastSampleTime;
                                    handler.post(new PreviewPrewarmTask(owner2, sessionId, owner2.lastSampleTime, 1));
                                }
                                if (owner2.recordingActive) {
                                    // Cost is measured from frameStart, so it covers texture
                                    // update, draw and swap. A frame over 50 ms raises frameCount,
                                    // and the 12th counted slow frame restarts the session; a fast
                                    // frame lowers both counters, never below 0.
                                    if (System.nanoTime() - frameStart > 50000000L) {
                                        owner2.frameCount++;
                                        if (owner2.frameCount >= 12) {
                                            owner2.restartSession("sustained_frame_cost");
                                        }
                                    } else {
                                        owner2.frameCount = Math.max(0, owner2.frameCount - 1);
                                        owner2.skippedFrames = Math.max(0, owner2.skippedFrames - 1);
                                    }
                                }
                            }
                        } catch (RuntimeException | IOException failure) {
                            // Setting released stops later frames from drawing; the failure
                            // reaches the callback handler through ActionRunnable code 12.
                            owner2.released = true;
                            handler.post(new ActionRunnable(12, owner2, failure));
                        }
                    }
                }
                break;
            case 2:
                GpuPreviewRenderer owner3 = this.renderer;
                {
                    float[] matrix = owner3.projectionMatrix;
                    Handler handler = owner3.callbackHandler;
                    // frameReady is cleared before any check, even when no recording frame is
                    // drawn.
                    owner3.frameReady = false;
                    TextureListener listener = owner3.recordingCallback;
                    if (!owner3.released && listener != null) {
                        // Without a recording texture, surface or vertex buffer, the frame is left
                        // unconsumed and nothing is posted.
                        if (owner3.recordingTexture == null || owner3.recordingEglSurface == EGL14.EGL_NO_SURFACE || owner3.vertexBuffer == null) {
                        } else {
                            try {
                                owner3.recordingTexture.updateTexImage();
                                owner3.recordingTexture.getTransformMatrix(matrix);
                                if (!owner3.needsReset) {
                                    owner3.needsReset = true;
                                    Log.i("MMPreviewGeometry",
                                            "recording_surface egl_output=" + owner3.recordingWidth + "x" + owner3.recordingHeight + " producer_matrix=" + GpuPreviewRenderer.formatMatrix(matrix));
                                }
                                long frameTimestamp = owner3.recordingTexture.getTimestamp();
                                if (owner3.recordStartNanos < 0) {
                                    owner3.recordStartNanos = frameTimestamp;
                                }
                                // Presentation times must strictly increase.
                                long presentationTime = Math.max(0, frameTimestamp - owner3.recordStartNanos);
                                // Example: with lastRecordNanos 33,000,000 and a computed time of
                                // 33,000,000, the frame gets 33,000,001.
                                if (presentationTime <= owner3.lastRecordNanos) {
                                    presentationTime = owner3.lastRecordNanos + 1;
                                }
                                owner3.lastRecordNanos = presentationTime;
                                owner3.renderFrame(
                                        owner3.recordingEglSurface,
                                        owner3.recordingTextureId,
                                        owner3.projectionMatrix,
                                        owner3.recordingWidth,
                                        owner3.recordingHeight,
                                        owner3.vertexBuffer,
                                        "GPU recording frame",
                                        presentationTime / 1000000000.0);
                                Bitmap bitmap = null;
                                // The cover bitmap is read after drawing and before the swap, once
                                // only: stopRequested blocks later captures, and a negative
                                // baseTimestamp disables capture.
                                if (!owner3.stopRequested
                                        && owner3.baseTimestamp >= 0
                                        && presentationTime >= owner3.baseTimestamp) {
                                    bitmap = owner3.readCoverBitmap();
                                    owner3.stopRequested = true;
                                }
                                // The presentation time is attached to the recording surface
                                // before the swap that submits the frame.
                                if (!EGLExt.eglPresentationTimeANDROID(owner3.eglDisplay, owner3.recordingEglSurface, presentationTime)) {
                                    throw GpuPreviewRenderer.eglError("GPU recording timestamp");
                                }
                                if (!EGL14.eglSwapBuffers(owner3.eglDisplay, owner3.recordingEglSurface)) {
                                    throw GpuPreviewRenderer.eglError("GPU recording swap");
                                }

                                long timestampCopy = presentationTime;
                                // The cover bitmap is posted before the per-frame callback, and
                                // both carry the same presentation time.
                                if (bitmap != null) {
                                    handler.post(new ActionRunnable(listener, bitmap, timestampCopy));
                                }
                                handler.post(new DeferredTask2(listener, timestampCopy, 1));
                            } catch (RuntimeException | IOException failure) {
                                // On failure, recording resources are released and the listener
                                // receives ActionRunnable code 13.
                                owner3.releaseRecording();
                                handler.post(new ActionRunnable(13, listener, failure));
                            }
                        }
                    }
                }
                break;
            case 3:
                renderer.releaseRenderer();
                break;
            case 4:
                GpuPreviewRenderer owner5 = this.renderer;
                {
                    Handler handler = owner5.callbackHandler;
                    try {
                        // Camera opening (code 0) is posted only after EGL setup succeeds; an
                        // Exception or an OutOfMemoryError both release the renderer and post
                        // PreviewFailureTask code 0.
                        owner5.initEgl();
                        handler.post(new PreviewFrameTask(owner5, 0));
                    } catch (Exception e) {
                        owner5.releaseRenderer();
                        handler.post(new PreviewFailureTask(owner5, e, 0));
                    } catch (OutOfMemoryError e) {
                        owner5.releaseRenderer();
                        handler.post(new PreviewFailureTask(owner5, e, 0));
                    }
                }
                break;
            default:
                GpuPreviewRenderer owner6 = this.renderer;
                // The expected buffer size is restored only while the renderer is alive and has an
                // EGL surface; a failure is only logged.
                if (owner6.released || owner6.eglSurface == EGL14.EGL_NO_SURFACE) {
                } else {
                    try {
                        owner6.sourceTexture.setDefaultBufferSize(
                                owner6.expectedWidth,
                                owner6.expectedHeight);
                    } catch (RuntimeException e) {
                        Log.w("MMPreviewLifecycle", "Unable to restore preview buffer dimensions", e);
                    }
                }
                break;
        }
    }

}
