package app.camera.mapping;

/**
 * The overlay keeps its button ids and lock states as 1-based codes (0 stands for none). These
 * helpers turn a code into the 0-based position that the switches compare against.
 */
public final class ButtonIdMapper {
    private ButtonIdMapper() {
    }

    /** Position of a 1-based code; the first value (1) maps to 0. */
    public static int ordinal(int code) {
        return code - 1;
    }

    /** Position of a 1-based code (the same as ordinal). */
    public static int toIndex(int code) {
        return ordinal(code);
    }

    /** The codes of a group of count values: 1..count. */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int[] getCodes(int count) {
        return values(count);
    }

    /**
     * Switch key of a lock state code (ExposureUpdater: 2 AE and AF, 3 AF only, 4 AE only, 5 none)
     * in the order CameraOverlayView.getLockStateText lists their labels: AE/AF, AE only, AF only,
     * unavailable.
     */
    public static int mapCode(int code) {
        return code == 3 ? 3 : code == 4 ? 2 : ordinal(code);
    }
}
