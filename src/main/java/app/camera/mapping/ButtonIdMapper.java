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

    /** Switch key of a lock state code: the same 0-based position. */
    public static int mapCode(int code) {
        return ordinal(code);
    }
}
