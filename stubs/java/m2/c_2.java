// Stand-in under the minified name the code uses for ZXing's QR ErrorCorrectionLevel (com.google.zxing:core 3.5.4, served).
package m2;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public enum c_2 {
    M(ErrorCorrectionLevel.M);

    public final ErrorCorrectionLevel level;

    c_2(ErrorCorrectionLevel level) {
        this.level = level;
    }
}
