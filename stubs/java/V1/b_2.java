// Stand-in under the minified name the code uses for ZXing's BitMatrix (com.google.zxing:core 3.5.4, served); it reads through to it.
package V1;

import com.google.zxing.common.BitMatrix;

public final class b_2 {
    public final BitMatrix matrix;

    public b_2(BitMatrix matrix) {
        this.matrix = matrix;
    }

    /** Whether the bit at column x, row y is set. */
    public boolean b(int x, int y) {
        return matrix.get(x, y);
    }
}
