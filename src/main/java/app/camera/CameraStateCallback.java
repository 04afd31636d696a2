/*
 * Camera2 device callback tied to one controller and one session id. A newly opened device is kept
 * only if the controller still expects this session; otherwise it is parked in
 * controller.listenerSet and closed. Disconnects and errors on the current session try recovery
 * before any error is reported, while a stale session only releases its device. In onOpened and
 * onClosed, state is checked under the controller monitor, and the follow-up calls run after the
 * monitor is released.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;

import app.camera.async.AssetSource;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final CameraController controller;
    public final long sessionId;
    public final AssetSource request;

    public CameraStateCallback(CameraController cameraController, long sessionId, AssetSource assetSource) {
        this.controller = cameraController;
        this.sessionId = sessionId;
        this.request = assetSource;
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onOpened(CameraDevice cameraDevice) {
        boolean accepted;
        synchronized (this.controller) {
            CameraController cameraController = this.controller;
            cameraController.hasFlash = false;
            cameraController.onTimestamp(this.sessionId);
            CameraController cameraController2 = this.controller;
            // Accepts only when denoise is set, active is clear, sessionId equals focusStartTime
            // and no earlier rejected device is still waiting to close. For example, a callback
            // for session 4 arriving after focusStartTime moved to 5 is rejected.
            if (!cameraController2.denoise || cameraController2.active || this.sessionId != cameraController2.focusStartTime || !cameraController2.listenerSet.isEmpty()) {
                accepted = false;
            } else {
                accepted = true;
            }
            if (accepted) {
                this.controller.cameraDevice = cameraDevice;
            } else {
                // The rejected device stays in listenerSet until its own onClosed removes it.
                // Until then, later opens are rejected and onAllDevicesClosed cannot fire.
                this.controller.listenerSet.add(cameraDevice);
            }
        }
        if (!accepted) {
            cameraDevice.close();
        } else {
            this.controller.onDeviceOpened();
        }
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onDisconnected(CameraDevice cameraDevice) {
        boolean current = this.controller.isCurrentSession(this.sessionId);
        // Only the current session tries recovery. A stale session's device is still released
        // below, but its readiness and error state are left unchanged.
        boolean recovered = current ? this.controller.tryRecover(this.sessionId, this.request, "camera_disconnected_before_preview", null) : false;
        this.controller.releaseDevice(cameraDevice);
        if (current) {
            this.controller.setCameraReady(false);
        }
        if (current && !recovered) {
            this.controller.handleError("camera_disconnected", null);
        }
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onError(CameraDevice cameraDevice, int error) {
        boolean current = this.controller.isCurrentSession(this.sessionId);
        // Error 3 is CameraDevice.StateCallback.ERROR_CAMERA_DISABLED. It goes to onCameraDisabled
        // and skips both recovery and error reporting.
        if (current && error == 3) {
            this.controller.onCameraDisabled();
            this.controller.releaseDevice(cameraDevice);
            this.controller.setCameraReady(false);
            return;
        }
        boolean recovered = current && this.controller.tryRecover(this.sessionId, this.request, Messages.ShapeFactory.concat("camera_device_error_", error), null);
        this.controller.releaseDevice(cameraDevice);
        if (current) {
            this.controller.setCameraReady(false);
        }
        // handleError receives the coded reason, such as "camera_device_error_4". Only if it
        // returns false is "Camera device error 4" passed to reportError.
        if (current && !recovered && !this.controller.handleError("camera_device_error_" + error, null)) {
            this.controller.reportError("Camera device error " + error, null);
        }
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onClosed(CameraDevice cameraDevice) {
        boolean idle;
        synchronized (this.controller) {
            this.controller.listenerSet.remove(cameraDevice);
            CameraController cameraController = this.controller;
            // Clears the controller's device only when it is this one, so closing an older or
            // rejected device does not drop a newer open one.
            if (cameraController.cameraDevice == cameraDevice) {
                cameraController.cameraDevice = null;
            }
            CameraController cameraController2 = this.controller;
            if (!cameraController2.denoise || cameraController2.active || cameraController2.stabilization || cameraController2.tapToFocus || cameraController2.opticalStabilization || !cameraController2.listenerSet.isEmpty() || this.controller.hasFlash) {
                idle = false;
            } else {
                idle = true;
            }
        }
        if (idle) {
            this.controller.onAllDevicesClosed();
        }
    }
}
