/*
 * Holds a label, a MIME type and an integer value. The first constructor clamps the value to
 * 320–16384, so 100 becomes 320, and the second turns 0 into 3.
 */
package app.camera;

public final class EncoderConfig {
    public final String label;
    public final String mimeType;
    public final int bitrate;

    public EncoderConfig(String label, String mimeType, int i) {
        this.label = label;
        this.mimeType = mimeType;
        this.bitrate = Math.max(320, Math.min(16384, i));
    }

    public EncoderConfig(int i, String label, String mimeType) {
        int i2 = i == 0 ? 3 : i;
        this.bitrate = i2;
        this.label = label;
        this.mimeType = mimeType;
    }
}
