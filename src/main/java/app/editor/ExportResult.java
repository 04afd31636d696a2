package app.editor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One encoded image ready to be shared or published. Callers read some values under a second
 * name: data/bytes/output, format/outputFormat, extension/fileExtension, colorSpace/colorProfile,
 * pipeline/encoder and sha256/checksum are the same values.
 */
public final class ExportResult {
    public final byte[] data;
    public final byte[] bytes;
    public final byte[] output;
    /** "jpeg", "png", "heic" or "webp". */
    public final String format;
    public final String outputFormat;
    public final String mimeType;
    public final String extension;
    public final String fileExtension;
    public final int width;
    public final int height;
    public final boolean hasAlpha;
    /** Set when the encoder changed more than the format, such as a perspective correction. */
    public final boolean progressive;
    public final String colorSpace;
    public final String colorProfile;
    /** Describes how the image was rendered and encoded. */
    public final String pipeline;
    public final String encoder;
    public final int byteCount;
    /** Lower-case hex SHA-256 of data. */
    public final String sha256;
    public final String checksum;
    /** Set once the image is published: the file's display name and its folder. */
    public String fileName;
    public String folderName;

    public ExportResult(byte[] data, String format, String mimeType, String extension, int width, int height,
            boolean hasAlpha, boolean progressive, String colorSpace, String pipeline) {
        if (data == null) throw new NullPointerException("data");
        this.data = data;
        this.bytes = data;
        this.output = data;
        this.format = format;
        this.outputFormat = format;
        this.mimeType = mimeType;
        this.extension = extension;
        this.fileExtension = extension;
        this.width = width;
        this.height = height;
        this.hasAlpha = hasAlpha;
        this.progressive = progressive;
        this.colorSpace = colorSpace;
        this.colorProfile = colorSpace;
        this.pipeline = pipeline;
        this.encoder = pipeline;
        this.byteCount = data.length;
        this.sha256 = sha256Hex(data);
        this.checksum = sha256;
    }

    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
