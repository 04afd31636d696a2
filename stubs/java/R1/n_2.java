// Stand-in under the minified name the code uses for ZXing's ResultPoint (com.google.zxing:core 3.5.4, served); it is that class.
package R1;

import com.google.zxing.ResultPoint;

public final class n_2 extends ResultPoint {
    public n_2(float x, float y) {
        super(x, y);
    }
}
