package app.camera.device;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the phone's DNG encoder, android.hardware.camera2.DngCreator (host runs only;
 * registered in robolectric.properties): Robolectric has none, its native writer writes nothing.
 * Here writeImage writes a RAW_SENSOR image as an uncompressed little-endian DNG 1.4: one 16-bit
 * CFA strip with the camera's 2x2 colour filter pattern, black and white level, colour matrix and
 * illuminant from its characteristics.
 */
@Implements(DngCreator.class)
public class InputDngShadow {
    private CameraCharacteristics characteristics;

    /**
     * Only the characteristics are kept; the capture result is checked for null and then ignored,
     * unlike the platform's DngCreator, which writes tags from it into the file.
     */
    @Implementation
    protected void __constructor__(CameraCharacteristics characteristics, CaptureResult metadata) {
        if (characteristics == null || metadata == null) {
            throw new IllegalArgumentException("Null argument to DngCreator constructor");
        }
        this.characteristics = characteristics;
    }

    @Implementation
    protected void writeImage(OutputStream dngOutput, Image pixels) throws IOException {
        // The image's format and size go unchecked, where the platform's writeImage throws
        // IllegalArgumentException for an invalid format or dimensions.
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        Image.Plane plane = pixels.getPlanes()[0];
        ByteBuffer source = plane.getBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        Integer arrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        // RGGB, GRBG, GBRG, BGGR as DNG colours (0 red, 1 green, 2 blue).
        byte[][] patterns = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};
        byte[] cfa = patterns[arrangement == null || arrangement < 0 || arrangement > 3 ? 0 : arrangement];
        BlackLevelPattern black = characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        Integer white = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        ColorSpaceTransform transform = characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
        Integer illuminant = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);

        int entries = 19;
        int ifdSize = 2 + entries * 12 + 4;
        int extra = 8 + ifdSize;
        int modelOffset = extra;
        byte[] model = "MM Camera\0".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int matrixOffset = modelOffset + model.length + (model.length & 1);
        int stripOffset = matrixOffset + 9 * 8;
        int stripBytes = width * height * 2;
        ByteBuffer out = ByteBuffer.allocate(stripOffset + stripBytes).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        out.putShort((short) entries);
        entry(out, 254, 4, 1, 0);
        entry(out, 256, 4, 1, width);
        entry(out, 257, 4, 1, height);
        entry(out, 258, 3, 1, 16);
        entry(out, 259, 3, 1, 1);
        entry(out, 262, 3, 1, 32803);
        entry(out, 273, 4, 1, stripOffset);
        entry(out, 277, 3, 1, 1);
        entry(out, 278, 4, 1, height);
        entry(out, 279, 4, 1, stripBytes);
        entry(out, 284, 3, 1, 1);
        entry(out, 33421, 3, 2, 2 | (2 << 16));
        entry(out, 33422, 1, 4, (cfa[0] & 0xff) | (cfa[1] & 0xff) << 8 | (cfa[2] & 0xff) << 16 | (cfa[3] & 0xff) << 24);
        entry(out, 50706, 1, 4, 1 | (4 << 8));
        entry(out, 50708, 2, model.length, modelOffset);
        // One black level, that of the top-left CFA position, stands for all four, where the
        // platform's writer records one per position of the pattern.
        entry(out, 50714, 4, 1, black == null ? 0 : black.getOffsetForIndex(0, 0));
        entry(out, 50717, 4, 1, white == null ? 65535 : white);
        entry(out, 50721, 10, 9, matrixOffset);
        entry(out, 50778, 3, 1, illuminant == null ? 21 : illuminant);
        out.putInt(0);
        out.put(model);
        out.position(matrixOffset);
        for (int i = 0; i < 9; i++) {
            // The camera's colour transform (XYZ to camera), 1/10000 steps; identity without one.
            int value = transform == null ? (i % 4 == 0 ? 10000 : 0)
                    : Math.round(transform.getElement(i % 3, i / 3).floatValue() * 10000f);
            out.putInt(value).putInt(10000);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.putShort(source.getShort(y * plane.getRowStride() + x * plane.getPixelStride()));
            }
        }
        dngOutput.write(out.array());
    }

    /** One IFD entry; a value of at most four bytes sits in the entry itself. */
    private static void entry(ByteBuffer out, int tag, int type, int count, int value) {
        out.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3 && count == 1) {
            out.putShort((short) value).putShort((short) 0);
        } else {
            out.putInt(value);
        }
    }
}
