package app.camera;

/**
 * The sensor's colour filter arrangement, in Camera2's SENSOR_INFO_COLOR_FILTER_ARRANGEMENT order.
 * Only the four 2x2 Bayer layouts can be developed; colorAt gives the colour (0 red, 1 green,
 * 2 blue) at a sensor position.
 */
public enum BayerPattern {
    RGGB(0, 1, 1, 2),
    GRBG(1, 0, 2, 1),
    GBRG(1, 2, 0, 1),
    BGGR(2, 1, 1, 0),
    RGB(-1, -1, -1, -1),
    MONO(-1, -1, -1, -1),
    NIR(-1, -1, -1, -1);

    private final int[] colors;

    BayerPattern(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        this.colors = new int[] {topLeft, topRight, bottomLeft, bottomRight};
    }

    /** The Camera2 arrangement value, or null for an unknown one. */
    public static BayerPattern fromCamera2(int arrangement) {
        BayerPattern[] values = values();
        return arrangement >= 0 && arrangement < values.length ? values[arrangement] : null;
    }

    public int colorAt(int x, int y) {
        return colors[((y & 1) << 1) | (x & 1)];
    }
}
