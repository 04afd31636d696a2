/*
 * Routes images from an ImageReader to one of two consumers chosen by kind, and target must match
 * that kind or the cast throws. Kind 0 feeds a pending RAW capture on a CameraController; any
 * other value feeds QR decoding in a QrScannerActivity. The RAW path either hands the image to the
 * controller or closes it. The QR path limits how often it decodes, packs the luminance plane, and
 * on a transfer payload marks the scanner finished and passes the payload to the UI thread.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import com.mm.camera.QrScannerActivity;

import java.nio.ByteBuffer;

public final class FrameCaptureListener implements ImageReader.OnImageAvailableListener {
    public final int kind;
    public final Object target;

    public FrameCaptureListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        switch (kind) {
            case 0: {
                CameraController controller = (CameraController) target;
                long nanoTime = System.nanoTime();
                // Both log events use this snapshot, while failRawCapture and onRawImageReady read
                // rawCaptureId again.
                long captureId = controller.rawCaptureId;
                controller.logRawCaptureEvent(captureId, nanoTime, "raw_callback");
                Image image;
                try {
                    image = imageReader.acquireLatestImage();
                    // No new image is available yet, so there is nothing to do.
                    if (image == null) {
                        return;
                    }
                } catch (RuntimeException e) {
                    // A failed acquire fails the current RAW capture so that it does not keep
                    // waiting.
                    controller.failRawCapture(controller.rawCaptureId, "raw_output_unavailable",
                            "Unable to acquire the required Reference RAW image", e);
                    return;
                }
                // Keep the image only while a RAW capture on this reader is still waiting for it
                if (imageReader == controller.rawImageReader && controller.awaitingRawImage
                        && !controller.rawCaptureAborted && controller.pendingRawImage == null) {
                    // The controller now owns the image, so it is not closed here.
                    controller.pendingRawImage = image;
                    controller.logRawCaptureEvent(captureId, System.nanoTime(), "raw_payload_ready");
                    controller.onRawImageReady(controller.rawCaptureId);
                } else {
                    // Images nobody is waiting for are closed at once, because an ImageReader can
                    // hold only a fixed number of acquired images.
                    BaseCameraSession.closeImage(image);
                }
                break;
            }
            default: {
                QrScannerActivity scanner = (QrScannerActivity) target;
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Decode at most every 250 ms and never two frames at once
                    if (!scanner.finished && elapsedRealtime - scanner.lastScanTime >= 250L
                            && scanner.frameInFlight.compareAndSet(false, true)) {
                        // Recorded before decoding, so the 250 ms gap is measured from the start
                        // of each decode.
                        scanner.lastScanTime = elapsedRealtime;
                        try {
                            Image.Plane plane = image.getPlanes()[0];
                            int width = image.getWidth();
                            int height = image.getHeight();
                            ByteBuffer buffer = plane.getBuffer();
                            int rowStride = plane.getRowStride();
                            int pixelStride = plane.getPixelStride();
                            // Copy the Y plane into a tightly packed luminance buffer
                            byte[] luminance = new byte[width * height];
                            int position = buffer.position();
                            for (int row = 0; row < height; row++) {
                                // The byte offset is position + row * rowStride + column *
                                // pixelStride; with width 4, rowStride 8, pixelStride 1 and
                                // position 0, row 1 column 2 reads byte 10 into luminance slot 6.
                                int rowStart = row * rowStride + position;
                                for (int column = 0; column < width; column++) {
                                    luminance[row * width + column] = buffer.get(column * pixelStride + rowStart);
                                }
                            }
                            String payload = QrScannerActivity.decodeQrCode(luminance, width, height);
                            // Other QR payloads are ignored and scanning continues. A match sets
                            // finished, which stops all further decoding.
                            if (payload != null && payload.startsWith("mmcam-transfer-v1:")) {
                                scanner.finished = true;
                                scanner.runOnUiThread(new TaskDispatcher(2, scanner, payload));
                            }
                        } finally {
                            // Runs in the finally block, so the image is closed and frameInFlight
                            // cleared even when decoding throws, and later frames are not blocked.
                            image.close();
                            scanner.frameInFlight.set(false);
                        }
                    } else {
                        // Frames turned away by the time limit or by the in-flight flag are closed
                        // right away.
                        image.close();
                    }
                }
                break;
            }
        }
    }
}
