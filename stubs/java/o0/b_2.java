// Stand-in under the minified name the code uses for ZXing's QRCodeWriter (com.google.zxing:core 3.5.4, served).
package o0;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

public final class b_2 {
    /** Side of the square code image, in pixels (the caller renders a 900 x 900 bitmap). */
    static final int SIZE = 900;

    private b_2() {
    }

    /** Encodes contents as a QR code of SIZE x SIZE cells. */
    public static V1.b_2 g(String contents, Map<R1.e_2, ?> hints) throws R1.o_2 {
        try {
            return new V1.b_2(new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, SIZE, SIZE, R1.e_2.toZxing(hints)));
        } catch (WriterException | IllegalArgumentException e) {
            throw new R1.o_2(e);
        }
    }
}
