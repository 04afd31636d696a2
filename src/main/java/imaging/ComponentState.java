package imaging;

/**
 * One plane or frame of pixels: its buffer (or byte array copy), size and strides. A filtered
 * RGBA frame fills buffer/width/height/rowStride; a YUV plane copy fills data/length/rowStride/
 * pixelStride.
 */
public final class ComponentState {
    public final int kind;
    public Object buffer;
    public Object data = new byte[0];
    public int length;
    public int width;
    public int height;
    public int rowStride;
    public int pixelStride;

    public ComponentState() {
        this(0);
    }

    public ComponentState(int kind) {
        this.kind = kind;
    }
}
