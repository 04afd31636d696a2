/*
 * Video session capture callback that passes each completed frame's result to the controller while
 * recording is allowed. On the first such frame it also starts the recorder's audio thread, builds
 * a metadata snapshot from the result and the session's settings, and hands an export task to the
 * UI thread. The shared one-element flag keeps this first-frame work to a single run.
 */
package core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import app.camera.CameraBaseActivity;
import app.camera.CameraCapabilities3;
import app.camera.CameraPhotoUtils;
import app.camera.CameraInfo;
import app.camera.OverlayState;
import app.camera.async.AssetSource;
import app.camera.CaptureMetadata;
import app.camera.ExportTask;
import app.camera.FilteredRecorder;
import app.camera.RecorderTask;
import app.camera.VideoSessionCallback;

public final class RecordingStartCallback extends CameraCaptureSession.CaptureCallback {
    public final VideoSessionCallback owner;
    /**
     * Element 0 turns true after the first allowed frame; an array lets the creator share and see
     * the flag.
     */
    public final boolean[] completedFlag;

    public RecordingStartCallback(VideoSessionCallback callback, boolean[] flags) {
        owner = callback;
        completedFlag = flags;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if (owner.controller.canRecord(owner.recorder, null)) {
            owner.controller.onCaptureResult(result);
            if (!completedFlag[0]) {
                completedFlag[0] = true;
                // Start audio capture once, on the first completed frame
                FilteredRecorder recorder = owner.recorder;
                synchronized (recorder) {
                    // Under the recorder's lock, a thread starts only if the recorder has audio,
                    // no thread exists yet, and the recorder is neither stopping nor stopped.
                    // Priority 6 is one above the normal 5.
                    if (recorder.hasAudio && recorder.audioThread == null && !recorder.stopping && !recorder.stopped.get()) {
                        recorder.draining = true;
                        (recorder.audioThread = new Thread(new RecorderTask(recorder, 1), "MMAudioCapture")).setPriority(6);
                        recorder.audioThread.start();
                    }
                }
                CameraCapabilities3 capabilities = owner.controller.capabilities;
                OverlayState settings = owner.outputConfig;
                CameraInfo info = owner.controller.cameraInfo;
                AssetSource location = owner.controller.assetSource;
                CaptureMetadata metadata = CameraPhotoUtils.buildFrameSnapshot(owner.encoderHandle, location, result, owner.callbackHandler, capabilities, settings, info, null);
                final CameraBaseActivity activity = owner.controller.activity;
                // The resumed state is read at this frame and passed in, so the export task sees
                // that value.
                final boolean resumed = activity.resumed;
                activity.runOnUiThread(new ExportTask(activity, resumed, metadata, 0));
            }
        }
    }
}
