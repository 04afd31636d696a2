/*
 * Handles the result of configuring a capture session for one camera open attempt, which is
 * identified by session id, device, surface and reader. onConfigured installs the session on the
 * controller and starts preview, but only while that attempt is still current. onConfigureFailed
 * closes the session and then picks one recovery: drop the depth capture and restart, drop an
 * unsupported raw preview reader and restart, retry the open, or report the rejection and show an
 * error. Both callbacks read and write controller state directly, including previewSession,
 * previewReader, videoMode, cameraName and configurator.
 */
package app.camera;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.view.Surface;

import com.mm.camera.MainActivity;

import app.camera.async.AssetSource;
import app.depth.DepthPlan;
import app.camera.ui.UiTask;

public final class CameraSessionCallback2 extends CameraCaptureSession.StateCallback {
    public final CameraDevice device;
    public final CameraController owner;
    public final long sessionId;
    public final Surface surface;
    public final ImageReader reader;
    public final boolean raw;
    public final ImageReader rawReader;
    public final Depth16Capture cameraSession;
    public final AssetSource config;

    public CameraSessionCallback2(CameraController owner, long sessionId,
            CameraDevice device, Surface surface, ImageReader reader,
            boolean raw, ImageReader rawReader, Depth16Capture cameraSession,
            AssetSource config) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.device = device;
        this.surface = surface;
        this.reader = reader;
        this.raw = raw;
        this.rawReader = rawReader;
        this.cameraSession = cameraSession;
        this.config = config;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        // The failed session is closed before the staleness check, so it is closed on every path,
        // including for superseded attempts.
        session.close();
        // A stale attempt returns here without touching controller state that now belongs to
        // another session.
        if (!this.owner.isCurrentSession(this.sessionId, this.device, this.surface, this.reader)) {
            return;
        }

        Depth16Capture capture = this.cameraSession;
        // This branch runs only while this attempt's depth capture is still the controller's
        // configurator. The capture is closed and cleared, and a failure plan is stored as
        // requestSender and posted to the UI thread. The session then restarts without depth.
        if (capture != null && this.owner.configurator == capture) {
            capture.close();
            BaseCameraSession camera = this.owner;
            camera.configurator = null;
            DepthPlan report = camera.requestSender = new DepthPlan(false, null, "d3d_session_configuration_failed", null, null);
            Activity activity = this.owner.activity;
            activity.runOnUiThread(new UiTask(4, activity, report));
            this.owner.restartSession();
            return;
        }

        if (this.raw) {
            BaseCameraSession camera = this.owner;
            ImageReader previewReader = camera.previewReader;
            // The raw reader stood in as the preview reader and this combination failed. The
            // reason is recorded in cameraName, and the reader is closed and cleared before
            // restarting. Clearing previewReader stops this check from matching the same reader
            // again.
            if (previewReader == this.rawReader) {
                camera.videoMode = false;
                camera.cameraName = "raw_jpeg_preview_combination_unsupported";
                if (previewReader != null) {
                    previewReader.close();
                    camera.previewReader = null;
                }

                camera.videoMode = false;
                this.owner.restartSession();
                return;
            }
        }

        // For any other failure, the controller decides from the id and config whether another
        // open attempt is allowed.
        if (this.owner.shouldRetryOpen(this.sessionId, this.config, "preview_session_configuration_failed", null)) {
            this.owner.retryOpen(this.sessionId);
            return;
        }
        // When no retry is allowed and reportOpenRejected returns false, the user gets a direct
        // error message.
        if (!this.owner.reportOpenRejected("preview_session_configuration_failed", null)) {
            ((MainActivity) this.owner.activity).showError("Unable to configure the camera preview");
        }
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        CameraController controller = this.owner;
        // A stale session is closed here because nothing else holds it.
        if (!controller.isCurrentSession(this.sessionId, this.device, this.surface, this.reader)) {
            session.close();
            return;
        }

        controller.previewSession = session;
        // The id is written under the controller's monitor, so threads that synchronize on the
        // controller see it.
        synchronized (controller) {
            controller.configuredSessionId = this.sessionId;
        }

        // Depth mode (videoMode) is on only when raw was requested and the raw reader became the
        // preview reader. In that case the cameraName failure reason is cleared.
        boolean depth16 = this.raw && controller.previewReader == this.rawReader;
        this.owner.videoMode = depth16;
        if (depth16) {
            this.owner.cameraName = null;
        }

        // While the controller is running, preview and controls start. Capture is prepared and a
        // UI task is posted only when stabilization is off and a session exists.
        if (!this.owner.isStopped()) {
            this.owner.startPreview();
            this.owner.updateControls();
            BaseCameraSession camera = this.owner;
            if (!camera.stabilization && camera.previewSession != null) {
                camera.prepareCapture();
                CameraBaseActivity activity = this.owner.activity;
                activity.runOnUiThread(new ActionTask3(activity, 4));
            }
        }
    }
}
