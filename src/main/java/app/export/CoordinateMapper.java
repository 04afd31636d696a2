package app.export;

/**
 * The states of a film roll frame, stored by name: 1 captured, 2 rendering, 3 rendered,
 * 4 skipped, 5 failed.
 */
public final class CoordinateMapper {
    private static final String[] NAMES = {"captured", "rendering", "rendered", "skipped", "failed"};

    private CoordinateMapper() {
    }

    /** The code of a stored frame state; an unknown name throws. */
    public static int parse(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i + 1;
        }
        throw new IllegalArgumentException("Unknown Film Roll frame state " + name);
    }

    public static String format(int code) {
        if (code < 1 || code > NAMES.length) throw new IllegalArgumentException("Unknown Film Roll frame state " + code);
        return NAMES[code - 1];
    }
}
