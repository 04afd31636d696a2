// Stand-in under the minified name the code uses for ZXing's HybridBinarizer (com.google.zxing:core 3.5.4, served).
package V1;

import com.google.zxing.common.HybridBinarizer;

public final class f {
    public final HybridBinarizer binarizer;

    public f(R1.i_2 source) {
        binarizer = new HybridBinarizer(source.source);
    }
}
