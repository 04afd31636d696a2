// Stand-in under the minified name the code uses for ZXing's BinaryBitmap (com.google.zxing:core 3.5.4, served).
package R1;

import com.google.zxing.BinaryBitmap;

public final class b_2 {
    public final BinaryBitmap bitmap;

    public b_2(V1.f binarizer) {
        bitmap = new BinaryBitmap(binarizer.binarizer);
    }
}
