package app.camera;

/** Header checks of encoded images. */
public final class JpegChecks {
    private JpegChecks() {
    }

    /** True when the bytes start with the JPEG start-of-image marker FF D8 FF. */
    public static boolean isJpeg(byte[] data) {
        return data != null && data.length >= 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF;
    }
}
