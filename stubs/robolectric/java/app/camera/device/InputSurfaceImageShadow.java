package app.camera.device;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/**
 * Stand-in for the image buffers of a camera frame (host runs only; registered in
 * robolectric.properties): Robolectric's reader images have a size but no planes. Here a frame's
 * planes are made from the input image (system property mm.camera.input) at the reader's size:
 * the still JPEG for a JPEG reader, the Y, U and V planes for a YUV_420_888 reader (what the QR
 * scanner decodes), a Bayer RAW_SENSOR plane for a RAW reader. Without an input file a YUV or JPEG frame is mid-grey.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class InputSurfaceImageShadow extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) {
        return createPlanes();
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat) {
        return createPlanes();
    }

    private Object createPlanes() {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        int width = reader.getWidth();
        int height = reader.getHeight();
        File input = InputFrameSource.configuredInput();
        byte[][] planes;
        int[] rowStrides;
        int pixelStride = 1;
        if (reader.getImageFormat() == ImageFormat.JPEG) {
            byte[] jpeg;
            if (input != null) {
                try {
                    jpeg = InputFrameSource.frame(input, width, height, InputFrameSource.jpegOrientation);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                jpeg = greyJpeg(width, height, InputFrameSource.jpegOrientation);
            }
            planes = new byte[][]{jpeg};
            rowStrides = new int[]{0};
            pixelStride = 0;
        } else if (reader.getImageFormat() == ImageFormat.RAW_SENSOR) {
            try {
                planes = new byte[][]{input == null ? new byte[width * height * 2] : InputFrameSource.rawSensor(input, width, height)};
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            rowStrides = new int[]{width * 2};
            pixelStride = 2;
        } else {
            int chromaWidth = (width + 1) / 2;
            if (input != null) {
                try {
                    planes = InputFrameSource.yuv420(input, width, height);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                int chromaSize = chromaWidth * ((height + 1) / 2);
                planes = new byte[][]{grey(width * height), grey(chromaSize), grey(chromaSize)};
            }
            rowStrides = new int[]{width, chromaWidth, chromaWidth};
        }
        try {
            Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> constructor = planeType.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            constructor.setAccessible(true);
            Object result = Array.newInstance(planeType, planes.length);
            for (int i = 0; i < planes.length; i++) {
                Array.set(result, i, constructor.newInstance(image, rowStrides[i], pixelStride, ByteBuffer.wrap(planes[i])));
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mid-grey JPEG still of width x height, turned by rotationDegrees as a still of the input is. */
    private static byte[] greyJpeg(int width, int height, int rotationDegrees) {
        boolean quarter = rotationDegrees % 180 != 0;
        Bitmap grey = Bitmap.createBitmap(quarter ? height : width, quarter ? width : height, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xff808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static byte[] grey(int size) {
        byte[] plane = new byte[size];
        java.util.Arrays.fill(plane, (byte) 128);
        return plane;
    }
}
