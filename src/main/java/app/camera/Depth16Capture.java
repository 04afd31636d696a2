/*
 * Runs one synchronized Camera2 still capture that writes a JPEG and a DEPTH16 depth image
 * together, then turns them into a WorkflowHolder for the UI contract. startCapture drains stale
 * frames from both ImageReaders, adds their surfaces to the caller's request and submits it. Frame
 * groups reaching onDepthFrame are decoded, and buildResultMetadata adds a diagnostics record.
 * Each capture gets a fresh id from the sequence counter, and onDepthFrame and failCapture act
 * only while capturing is set and their id still matches sequence, so close or a newer capture
 * turns late callbacks into no-ops.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Depth16Capture implements AutoCloseable {
    public final String cameraId;
    public final Handler handler;
    public final UiContract callback;
    /**
     * Receives the JPEG frames at jpegSize; the DEPTH16 frames go to secondaryReader at depthSize.
     */
    public final ImageReader depthReader;
    public final ImageReader secondaryReader;
    /**
     * Id of the latest capture, bumped by startCapture and by close and compared with each
     * callback's id to drop stale work.
     */
    public long sequence;
    /**
     * Set when startCapture submits and cleared when the result is delivered, the capture fails or
     * close runs; while set, a second startCapture is refused.
     */
    public boolean capturing;
    /**
     * Created fresh for each capture and closed whenever capturing ends.
     */
    public FramePairer pendingFrames;
    public boolean closed;
    /**
     * Raw orientation and mirror flag of the current capture, read by onDepthFrame when decoding
     * the depth image.
     */
    public int orientation;
    public boolean mirrored;

    public Depth16Capture(String cameraId, app.depth.DepthPlan captureConfig, Handler handler, UiContract callback) {
        // Only a supported plan with the camera2_depth16 backend and both sizes set is accepted; a
        // null captureConfig throws NullPointerException instead.
        if (cameraId == null || !captureConfig.supported || !"camera2_depth16".equals(captureConfig.backend) || captureConfig.depthSize == null || captureConfig.jpegSize == null || handler == null) {
            throw new IllegalArgumentException("Camera2 M3D capture configuration is invalid");
        }
        this.cameraId = cameraId;
        this.handler = handler;
        this.callback = callback;
        // Each reader holds at most two images at once.
        this.depthReader = ImageReader.newInstance(captureConfig.jpegSize.width, captureConfig.jpegSize.height, ImageFormat.JPEG, 2);
        this.secondaryReader = ImageReader.newInstance(captureConfig.depthSize.width, captureConfig.depthSize.height, ImageFormat.DEPTH16, 2);
        this.depthReader.setOnImageAvailableListener(new ImageReaderListener(this, 0), handler);
        this.secondaryReader.setOnImageAvailableListener(new ImageReaderListener(this, 1), handler);
    }

    /**
     * CaptureResult.get returns null for keys the device did not report, so such keys are left out
     * of the record rather than stored as null.
     */
    public static void setIfNotNull(I1.t_2 diagnosticsRecord, String key, Number number) {
        if (number != null) {
            diagnosticsRecord.put(key, number);
        }
    }

    public static byte[] readJpeg(Image image) throws IOException {
        // Requires a single-plane image in format 256, the value of ImageFormat.JPEG.
        if (image == null || image.getFormat() != 256 || image.getPlanes() == null || image.getPlanes().length != 1) {
            throw new IOException("M3D synchronized photo is not JPEG");
        }
        // A duplicate reads the bytes without moving the plane buffer's own position.
        ByteBuffer duplicate = image.getPlanes()[0].getBuffer().duplicate();
        byte[] jpegBytes = new byte[duplicate.remaining()];
        duplicate.get(jpegBytes);
        int length = jpegBytes.length;
        // A complete JPEG starts with the SOI marker (FF D8) and ends with the EOI marker (FF D9)
        if (length < 4 || (jpegBytes[0] & 255) != 255 || (jpegBytes[1] & 255) != 216 || (jpegBytes[length - 2] & 255) != 255 || (jpegBytes[length - 1] & 255) != 217) {
            throw new IOException("M3D synchronized JPEG is truncated");
        }
        return jpegBytes;
    }

    public final synchronized void startCapture(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder, int orientation, boolean mirrored) throws IOException {
        if (this.closed || cameraCaptureSession == null) {
            throw new IOException("M3D Camera2 backend is unavailable");
        }
        if (this.capturing) {
            throw new IOException("A M3D capture is already active");
        }
        // Normalizes into 0..359 so negative turns pass: -90 gives (-90 + 360) % 360 = 270 and is
        // accepted, while 45 is rejected. The raw value, not the normalized one, is stored below.
        int positiveModulo = (orientation % 360 + 360) % 360;
        if (positiveModulo != 0 && positiveModulo != 90 && positiveModulo != 180 && positiveModulo != 270) {
            throw new IOException("M3D depth orientation must be a quarter-turn");
        }
        // State is claimed before draining and submitting, so a submit failure below can be
        // matched by failCapture against this requestId.
        this.capturing = true;
        long requestId = this.sequence + 1;
        this.sequence = requestId;
        this.orientation = orientation;
        this.mirrored = mirrored;
        this.pendingFrames = new FramePairer();
        // Drop frames left over in both readers before the new request
        while (true) {
            Image image = null;
            try {
                // acquireNextImage returns null once the reader is empty; an IllegalStateException
                // also ends the loop because image stays null.
                image = this.depthReader.acquireNextImage();
            } catch (IllegalStateException ignored) {
            }
            if (image == null) {
                break;
            }
            image.close();
        }
        while (true) {
            Image image = null;
            try {
                image = this.secondaryReader.acquireNextImage();
            } catch (IllegalStateException ignored) {
            }
            if (image == null) {
                break;
            }
            image.close();
        }
        // Both reader surfaces must already be outputs of the session, as returned by
        // getOutputSurfaces.
        builder.addTarget(this.depthReader.getSurface());
        builder.addTarget(this.secondaryReader.getSurface());
        // Value 2 is CONTROL_CAPTURE_INTENT_STILL_CAPTURE.
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
        try {
            cameraCaptureSession.capture(builder.build(), new CaptureListener(this, requestId, 1), this.handler);
        } catch (RuntimeException | CameraAccessException exception) {
            // failCapture runs first, so capturing is reset and the controller notified before the
            // caller sees the IOException.
            failCapture("d3d_camera2_submit_failed", exception.getMessage(), requestId);
            throw new IOException("Unable to submit synchronized M3D capture", exception);
        }
        // Schedules DeferredTask2 for this requestId 5000 ms later on the capture handler.
        this.handler.postDelayed(new DeferredTask2(this, requestId, 2), 5000L);
    }

    @Override
    public final synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Bumping sequence makes every outstanding callback id stale, so a frame or failure
        // arriving after close is ignored.
        this.sequence++;
        this.capturing = false;
        FramePairer framePairer = this.pendingFrames;
        if (framePairer != null) {
            framePairer.close();
        }
        this.pendingFrames = null;
        this.depthReader.close();
        this.secondaryReader.close();
    }

    public final void onDepthFrame(long requestId, ResourceGroup resourceGroup) {
        // try-with-resources closes the frame group on every path, including the stale-request
        // returns.
        try (ResourceGroup frames = resourceGroup) {
            synchronized (this) {
                // This first check skips decoding for a capture that is no longer current.
                if (!this.capturing || requestId != this.sequence) {
                    return;
                }
            }
            byte[] jpegBytes = readJpeg((Image) frames.imageA);
            EncoderSession depthMap = EncoderSession.fromDepth16((Image) frames.imageB, this.orientation, this.mirrored);
            I1.t_2 metadata = buildResultMetadata((TotalCaptureResult) frames.imageC, depthMap, frames.id);
            // Checked again under the lock because close, failCapture or a new startCapture may
            // have run while decoding outside it; only a still-current capture clears state and
            // delivers.
            synchronized (this) {
                if (!this.capturing || requestId != this.sequence) {
                    return;
                }
                this.capturing = false;
                FramePairer framePairer = this.pendingFrames;
                if (framePairer != null) {
                    framePairer.close();
                }
                this.pendingFrames = null;
            }
            // The callback runs outside the lock.
            this.callback.onCaptureResult(new WorkflowHolder(jpegBytes, depthMap, metadata, (TotalCaptureResult) frames.imageC));
        } catch (IOException | RuntimeException e) {
            // Decode or metadata errors end the current capture through failCapture; for a stale
            // id this does nothing.
            failCapture("d3d_camera2_payload_invalid", e.getMessage(), requestId);
        }
    }

    public final synchronized void failCapture(String errorCode, String detail, long requestId) {
        // Only the current capture can fail, so repeated or late calls for an old id are ignored
        // and the host sees at most one failure per capture.
        if (this.capturing && requestId == this.sequence) {
            this.capturing = false;
            FramePairer framePairer = this.pendingFrames;
            if (framePairer != null) {
                framePairer.close();
            }
            this.pendingFrames = null;
            String message = detail == null ? "" : detail;
            // The callback's delegate is cast to CameraController; its pending capture and result
            // are cleared and controls refreshed before the host gets the error code and a
            // non-null message.
            CameraController controller = (CameraController) this.callback.delegate;
            controller.pendingCapture = null;
            controller.captureResult = null;
            controller.updateControls();
            controller.host.onDepthCaptureFailed(errorCode, message);
        }
    }

    public final I1.t_2 buildResultMetadata(TotalCaptureResult totalCaptureResult, EncoderSession encoderSession, long sensorTimestamp) {
        I1.t_2 diagnosticsRecord = new I1.t_2();
        diagnosticsRecord.put("schemaVersion", 1);
        diagnosticsRecord.putString("cameraId", this.cameraId);
        // sensorTimestamp is the id of the frame group that onDepthFrame passes in.
        diagnosticsRecord.put("sensorTimestampNs", sensorTimestamp);
        diagnosticsRecord.put("frameNumber", totalCaptureResult.getFrameNumber());
        diagnosticsRecord.putString("depthSource", "camera2_depth16");
        diagnosticsRecord.putString("depthPixelFormat", "DEPTH16");
        diagnosticsRecord.put("depthWidth", encoderSession.width);
        diagnosticsRecord.put("depthHeight", encoderSession.height);
        diagnosticsRecord.put("depthRotationDegrees", encoderSession.rotationDegrees);
        diagnosticsRecord.putBoolean("depthMirrored", encoderSession.mirrored);
        diagnosticsRecord.put("depthValidPixelCount", encoderSession.validPixelCount);
        diagnosticsRecord.put("depthInvalidPixelCount", encoderSession.invalidPixelCount);
        diagnosticsRecord.put("minimumRawDisparity", encoderSession.minimumRawDisparity);
        diagnosticsRecord.put("maximumRawDisparity", encoderSession.maximumRawDisparity);
        setIfNotNull(diagnosticsRecord, "aeState", totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE));
        setIfNotNull(diagnosticsRecord, "afState", totalCaptureResult.get(CaptureResult.CONTROL_AF_STATE));
        setIfNotNull(diagnosticsRecord, "awbState", totalCaptureResult.get(CaptureResult.CONTROL_AWB_STATE));
        setIfNotNull(diagnosticsRecord, "exposureTimeNs", totalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));
        setIfNotNull(diagnosticsRecord, "sensitivityIso", totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY));
        setIfNotNull(diagnosticsRecord, "focalLengthMm", totalCaptureResult.get(CaptureResult.LENS_FOCAL_LENGTH));
        setIfNotNull(diagnosticsRecord, "focusDistanceDiopters", totalCaptureResult.get(CaptureResult.LENS_FOCUS_DISTANCE));
        Rect rect = totalCaptureResult.get(CaptureResult.SCALER_CROP_REGION);
        if (rect != null) {
            // Stored as left,top,right,bottom text, e.g. 0,0,4000,3000.
            diagnosticsRecord.putString("cropRegion", rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
        }
        Object tag = totalCaptureResult.getRequest().getTag();
        if (tag != null) {
            diagnosticsRecord.putString("requestTag", String.valueOf(tag));
        }
        return diagnosticsRecord;
    }

    /**
     * The list holds the JPEG reader's surface first, then the depth reader's.
     */
    public final List getOutputSurfaces() {
        if (this.closed) {
            throw new IllegalStateException("M3D Camera2 backend is closed");
        }
        return Collections.unmodifiableList(Arrays.asList(this.depthReader.getSurface(), this.secondaryReader.getSurface()));
    }
}
