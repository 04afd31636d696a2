package app.camera.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import app.camera.CameraController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the camera sensor (no device camera on the host): it hands the camera screen a
 * still frame made from an input image file. The file (system property "mm.camera.input", or
 * the path given) is decoded, centre-cropped to the aspect of the size the controller asked
 * for, scaled to it, turned by the JPEG orientation the request carries, and encoded as the
 * JPEG a camera2 still capture delivers. Robolectric's camera2 shadows open the device and
 * configure the session but deliver no image, so a run hands the frame to
 * CameraController.deliverStill, the point where a camera JPEG enters the capture pipeline.
 */
public final class InputFrameSource {
    public static final String PROPERTY = "mm.camera.input";

    private InputFrameSource() {
    }

    /** The configured input file, or null when none is set. */
    public static File configuredInput() {
        String path = System.getProperty(PROPERTY);
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /** A JPEG frame of width x height made from the input image, turned by rotationDegrees. */
    public static byte[] frame(File input, int width, int height, int rotationDegrees) throws IOException {
        Bitmap source = BitmapFactory.decodeFile(input.getAbsolutePath());
        if (source == null) {
            throw new IOException("Camera input image cannot be decoded: " + input);
        }
        float targetAspect = width / (float) height;
        int cropWidth = source.getWidth();
        int cropHeight = source.getHeight();
        if (cropWidth / (float) cropHeight > targetAspect) {
            cropWidth = Math.max(1, Math.round(cropHeight * targetAspect));
        } else {
            cropHeight = Math.max(1, Math.round(cropWidth / targetAspect));
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2, (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
        Bitmap turned = scaled;
        if (rotationDegrees % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            turned = Bitmap.createBitmap(scaled, 0, 0, width, height, matrix, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        turned.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Takes the still the controller is waiting for: a frame of its still size from the input,
     * turned as its capture request asks, delivered as the camera would.
     */
    public static void deliverStill(CameraController controller, File input) throws IOException {
        int width = controller.previewSize == null ? 1920 : controller.previewSize.getWidth();
        int height = controller.previewSize == null ? 1440 : controller.previewSize.getHeight();
        int rotation = (controller.sensorOrientation + controller.deviceRotation + 360) % 360;
        controller.deliverStill(frame(input, width, height, rotation), System.nanoTime());
    }
}
