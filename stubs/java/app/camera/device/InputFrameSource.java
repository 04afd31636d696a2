package app.camera.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.camera.CameraController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the camera sensor (no device camera on the host): it hands the camera screen a
 * frame made from an input image file. The file (system property "mm.camera.input", or the path
 * given) is decoded, centre-cropped to the aspect of the size the camera output asks for and
 * scaled to it; a still shows its request's zoom (crop region), exposure compensation and white
 * balance (a preset AWB mode set for light of K kelvin scales the scene's red by sqrt(K / 5500) and
 * its blue by the inverse: a tungsten preset turns it blue, shade orange; auto leaves it), is
 * turned by the JPEG orientation its request carries and encoded as
 * the JPEG a camera2 still capture delivers, a YUV_420_888 frame (the QR scanner's) gets the
 * input's BT.601 luminance and chroma planes. Under Robolectric the capture-session and image
 * stand-ins (stubs/robolectric) put these frames into the app's ImageReaders; deliverStill hands
 * a still straight to CameraController where no session runs.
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

    /** JPEG orientation (degrees) of the last still request, as CaptureRequest.JPEG_ORIENTATION gave it. */
    public static volatile int jpegOrientation;

    /**
     * The zoom and exposure of the last still request: its crop region as fractions of the
     * sensor's active array (left, top, width, height; the whole sensor when it names none), its
     * exposure compensation in EV and its CONTROL_AWB_MODE (auto when it names none).
     */
    public static volatile float[] stillCrop = {0f, 0f, 1f, 1f};
    public static volatile float stillExposureEv;
    public static volatile int stillAwbMode = 1;

    /** Takes the still request's crop region (in activeArray's coordinates, or null), compensation and AWB mode. */
    public static void stillControls(android.graphics.Rect crop, android.graphics.Rect activeArray, float exposureEv, Integer awbMode) {
        stillCrop = crop == null || activeArray == null || activeArray.isEmpty() ? new float[] {0f, 0f, 1f, 1f}
                : new float[] {(crop.left - activeArray.left) / (float) activeArray.width(),
                        (crop.top - activeArray.top) / (float) activeArray.height(),
                        crop.width() / (float) activeArray.width(), crop.height() / (float) activeArray.height()};
        stillExposureEv = exposureEv;
        stillAwbMode = awbMode == null ? 1 : awbMode;
    }

    /** The input image centre-cropped to the aspect of width x height and scaled to that size. */
    public static Bitmap fitted(File input, int width, int height) throws IOException {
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
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    /**
     * A JPEG still of width x height made from the input image as the last still request asks: the
     * sensor's crop region scaled up to the whole frame (zoom), every pixel's light scaled by 2^EV
     * of its exposure compensation and its red and blue by the AWB mode's gains, then turned by
     * rotationDegrees.
     */
    public static byte[] frame(File input, int width, int height, int rotationDegrees) throws IOException {
        Bitmap sensor = fitted(input, width, height);
        float[] crop = stillCrop;
        int left = Math.round(crop[0] * width);
        int top = Math.round(crop[1] * height);
        int cropWidth = Math.max(1, Math.min(width - left, Math.round(crop[2] * width)));
        int cropHeight = Math.max(1, Math.min(height - top, Math.round(crop[3] * height)));
        if (cropWidth != width || cropHeight != height) {
            sensor = Bitmap.createScaledBitmap(Bitmap.createBitmap(sensor, left, top, cropWidth, cropHeight), width, height, true);
        }
        Bitmap turned = turn(exposed(sensor, stillExposureEv, stillAwbMode), rotationDegrees);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        turned.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * The bitmap with each channel's linear light (sRGB decoded) scaled by 2^ev, red and blue also
     * by the gains of AWB mode awbMode, clipped at white.
     */
    static Bitmap exposed(Bitmap source, float ev, int awbMode) {
        // The colour temperature each preset AWB mode is set for (the app's table); none for auto.
        Double kelvin = app.camera.CameraMediaUtils.presetKelvin(awbMode);
        double red = kelvin == null ? 1.0 : Math.sqrt(kelvin / 5500.0);
        if (ev == 0f && red == 1.0) {
            return source;
        }
        double[] gains = {red, 1.0, 1.0 / red};
        int[][] levels = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 256; i++) {
                double value = i / 255.0;
                double linear = (value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4)) * Math.pow(2.0, ev) * gains[c];
                linear = Math.min(1.0, linear);
                double encoded = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
                levels[c][i] = clamp((int) Math.round(encoded * 255.0));
            }
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            pixels[i] = (color & 0xff000000) | levels[0][(color >> 16) & 0xff] << 16 | levels[1][(color >> 8) & 0xff] << 8 | levels[2][color & 0xff];
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The bitmap turned clockwise by a quarter-turn multiple, pixel by pixel (the host's drawing of
     * a rotated bitmap leaves it transparent).
     */
    static Bitmap turn(Bitmap source, int rotationDegrees) {
        int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
        if (turns == 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int outWidth = turns == 2 ? width : height;
        int outHeight = turns == 2 ? height : width;
        int[] turned = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx = turns == 1 ? height - 1 - y : turns == 2 ? width - 1 - x : y;
                int ty = turns == 1 ? x : turns == 2 ? height - 1 - y : width - 1 - x;
                turned[ty * outWidth + tx] = pixels[y * width + x];
            }
        }
        return Bitmap.createBitmap(turned, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * A YUV_420_888 frame of width x height from the input: the Y plane (width x height) and the
     * U and V planes ((width + 1) / 2 x (height + 1) / 2, each the mean of its 2x2 block), all
     * tightly packed with a pixel stride of 1 (full-range BT.601, as camera frames are).
     */
    public static byte[][] yuv420(File input, int width, int height) throws IOException {
        int[] argb = new int[width * height];
        fitted(input, width, height).getPixels(argb, 0, width, 0, 0, width, height);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * chromaHeight];
        byte[] v = new byte[chromaWidth * chromaHeight];
        for (int row = 0; row < chromaHeight; row++) {
            for (int column = 0; column < chromaWidth; column++) {
                int sumU = 0;
                int sumV = 0;
                int count = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int py = row * 2 + dy;
                        int px = column * 2 + dx;
                        if (py >= height || px >= width) {
                            continue;
                        }
                        int color = argb[py * width + px];
                        int r = (color >> 16) & 0xff;
                        int g = (color >> 8) & 0xff;
                        int b = color & 0xff;
                        y[py * width + px] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                        sumU += Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128f);
                        sumV += Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128f);
                        count++;
                    }
                }
                u[row * chromaWidth + column] = (byte) clamp(sumU / count);
                v[row * chromaWidth + column] = (byte) clamp(sumV / count);
            }
        }
        return new byte[][]{y, u, v};
    }

    /** Black and white level of the stand-in sensor's 10-bit RAW samples. */
    public static final int RAW_BLACK = 64;
    public static final int RAW_WHITE = 1023;

    /**
     * A RAW_SENSOR frame of width x height from the input: one 16-bit little-endian sample per
     * pixel in an RGGB Bayer mosaic (red at even rows and columns, blue at odd ones), the input's
     * channel at that site spread linearly (sRGB decoded) between RAW_BLACK and RAW_WHITE.
     */
    public static byte[] rawSensor(File input, int width, int height) throws IOException {
        int[] argb = new int[width * height];
        fitted(input, width, height).getPixels(argb, 0, width, 0, 0, width, height);
        byte[] plane = new byte[width * height * 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int shift = (y & 1) == 0 ? ((x & 1) == 0 ? 16 : 8) : ((x & 1) == 0 ? 8 : 0);
                double value = ((argb[y * width + x] >> shift) & 0xff) / 255.0;
                double linear = value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
                int sample = RAW_BLACK + (int) Math.round(linear * (RAW_WHITE - RAW_BLACK));
                plane[(y * width + x) * 2] = (byte) sample;
                plane[(y * width + x) * 2 + 1] = (byte) (sample >> 8);
            }
        }
        return plane;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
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
