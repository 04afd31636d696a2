// Stand-in under the minified name the code uses for ZXing's PlanarYUVLuminanceSource (com.google.zxing:core 3.5.4, served):
// the luminance plane of a camera frame, read from its top-left corner.
package R1;

import com.google.zxing.PlanarYUVLuminanceSource;

public final class i_2 {
    public final PlanarYUVLuminanceSource source;

    public i_2(byte[] yuvData, int dataWidth, int dataHeight, int width, int height) {
        source = new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, 0, 0, width, height, false);
    }
}
