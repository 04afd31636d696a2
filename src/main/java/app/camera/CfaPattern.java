/*
 * Four 2×2 sensor color filter layouts. Each maps a pixel's column and row to a color index: 0
 * lands where the name puts R, 2 where it puts B, and 1 on both G sites.
 */
package app.camera;

public enum CfaPattern {
    RGGB,
    GRBG,
    GBRG,
    BGGR;

    public final int sensorColorAt(int column, int row) {
        // The low bits of row and column pick a cell from 0 to 3. For column 3 and row 2 this
        // gives (0<<1)|1 = 1, which RGGB maps to 1. Because & 1 gives the parity, negative
        // coordinates work too.
        int position = ((row & 1) << 1) | (column & 1);
        switch (this) {
            case RGGB:
                return position == 0 ? 0
                        : position == 3 ? 2 : 1;
            case GRBG:
                return position == 1 ? 0
                        : position == 2 ? 2 : 1;
            case GBRG:
                return position == 2 ? 0
                        : position == 1 ? 2 : 1;
            case BGGR:
                return position == 3 ? 0
                        : position == 0 ? 2 : 1;
            default:
                throw new AssertionError(this);
        }
    }
}
