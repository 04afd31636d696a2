package app.camera;

/**
 * The states of a film roll: 1 active, 2 paused, 3 ready to develop, 4 developing, 5 developed,
 * 6 failed. The project document stores them by name.
 */
public final class StateCodes {
    private StateCodes() {
    }

    public static final class ListUtil {
        private static final String[] NAMES = {"active", "paused", "ready_to_develop", "developing", "developed",
                "failed"};

        private ListUtil() {
        }

        /** The code of a stored state name; an unknown name throws. */
        public static int parseState(String name) {
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(name)) return i + 1;
            }
            throw new IllegalArgumentException("Unknown Film Roll state " + name);
        }

        public static String stateName(int code) {
            if (code < 1 || code > NAMES.length) throw new IllegalArgumentException("Unknown Film Roll state " + code);
            return NAMES[code - 1];
        }

        /** Checks a frame's stored state (FilmRollProject.validateFrame): captured ... failed. */
        public static void validateState(String name) {
            app.export.CoordinateMapper.parse(name);
        }
    }
}
