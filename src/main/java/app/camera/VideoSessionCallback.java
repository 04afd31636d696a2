/*
 * Handles state changes of the capture session created for filtered video recording. Once
 * configured, it stores the session and request builder on the controller and starts a repeating
 * request whose frames go to RecordingStartCallback. If the controller no longer accepts this
 * recorder, the session is closed instead. Errors and configuration failures abort the recording
 * only while the controller still accepts this recorder. onClosed reports the controller's close
 * reason only for the session that is still current.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;



public final class VideoSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraController controller;
    public final FilteredRecorder recorder;
    public final OverlayState outputConfig;
    public final WorkflowHolder encoderHandle;
    public final ParamsSnapshot callbackHandler;
    public final CaptureRequest.Builder requestBuilder;

    public VideoSessionCallback(CameraController controller, FilteredRecorder recorder, RenderSlot renderSlot, CaptureRequest.Builder requestBuilder, OverlayState outputConfig, WorkflowHolder encoderHandle, ParamsSnapshot callbackHandler) {
        this.controller = controller;
        this.recorder = recorder;
        this.requestBuilder = requestBuilder;
        this.outputConfig = outputConfig;
        this.encoderHandle = encoderHandle;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public final void onConfigured(CameraCaptureSession captureSession) {
        // A session that finishes configuring after the device closed, or after recording stopped,
        // is closed rather than left running.
        if (controller.cameraDevice == null || !controller.canRecord(recorder, null)) {
            captureSession.close();
            return;
        }
        // The same session is stored as both preview and capture session, which lets onClosed
        // recognise it by comparing with previewSession.
        controller.previewSession = captureSession;
        controller.captureSession = captureSession;
        controller.requestBuilder = requestBuilder;
        try {
            // One-element array handed to the capture callback as a mutable flag.
            final boolean[] backgroundWork = new boolean[1];
            captureSession.setRepeatingRequest(requestBuilder.build(), new core.RecordingStartCallback(this, backgroundWork), controller.handler);
        } catch (CameraAccessException | IllegalStateException captureError) {
            // The recording may have been stopped meanwhile, so only one the controller still
            // accepts is reported and aborted.
            if (controller.canRecord(recorder, null)) {
                controller.host.reportError("Unable to begin camera video frames", captureError, false);
                controller.abortRecording(recorder, null);
            }
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession captureSession) {
        if (!controller.canRecord(recorder, null)) {
            captureSession.close();
        } else {
            controller.host.reportError("Unable to configure filtered video capture", null, false);
            controller.abortRecording(recorder, null);
        }
    }

    @Override
    public final void onClosed(CameraCaptureSession captureSession) {
        // Both checks must match, so a close from an older session or recorder does not end the
        // current recording.
        if (captureSession == controller.previewSession && recorder == controller.recorder) {
            controller.onVideoSessionClosed(recorder, controller.closeReason);
        }
    }
}
