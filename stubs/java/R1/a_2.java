// Stand-in under the minified name the code uses for ZXing's BarcodeFormat (com.google.zxing:core 3.5.4, served).
package R1;

import com.google.zxing.BarcodeFormat;

public enum a_2 {
    QR_CODE(BarcodeFormat.QR_CODE);

    public final BarcodeFormat format;

    a_2(BarcodeFormat format) {
        this.format = format;
    }
}
