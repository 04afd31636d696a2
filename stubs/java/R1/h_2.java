// Stand-in under the minified name the code uses for ZXing's NotFoundException (com.google.zxing:core 3.5.4, served): no code in the image.
package R1;

public final class h_2 extends Exception {
    public h_2() {
        super("No barcode found");
    }
}
