/*
 * Stores each completed capture's result on the preview controller, sets the controller's request
 * builder back to an idle autofocus trigger and then calls its onClosed. Both switch branches run
 * the same three steps, so every variant value behaves alike.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public final class AfTriggerCallback extends CameraCaptureSession.CaptureCallback {
    public final Camera2Preview controller;
    public final int variant;

    public AfTriggerCallback(Camera2Preview controller, int variant) {
        super();
        this.variant = variant;
        this.controller = controller;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        switch (variant) {
            case 0: {
                controller.lastResult = result;
                // Setting the trigger back to idle keeps later requests built from this shared
                // builder from carrying the one-shot autofocus trigger again.
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                controller.onClosed();
                break;
            }
            default: {
                controller.lastResult = result;
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                controller.onClosed();
                break;
            }
        }
    }
}
