// Stand-in under the minified name the code uses for ZXing's MultiFormatReader (com.google.zxing:core 3.5.4, served); it hands on to it.
package R1;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;

import java.util.Map;

public final class g_2 {
    final MultiFormatReader reader = new MultiFormatReader();

    /** Resets the reader between images. */
    public void b() {
        reader.reset();
    }

    /** Decodes one image; throws h_2 when it holds no code. */
    public Decoded c(b_2 image, Map<d_2, ?> hints) throws h_2 {
        try {
            return new Decoded(reader.decode(image.bitmap, d_2.toZxing(hints)).getText());
        } catch (NotFoundException e) {
            throw new h_2();
        }
    }

    /** A decode result: a is the decoded text. */
    public static final class Decoded {
        public final String a;

        Decoded(String text) {
            a = text;
        }
    }
}
