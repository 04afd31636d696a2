// Stand-in under the minified name the code uses for ZXing's WriterException (com.google.zxing:core 3.5.4, served): a code could not be encoded.
package R1;

public final class o_2 extends Exception {
    public o_2(Throwable cause) {
        super(cause);
    }
}
