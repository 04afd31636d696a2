package support;

/** Small string helpers. */
public final class TextOps {
    private TextOps() {
    }

    /** Drops fromEnd characters at the end and fromStart at the start; too many gives "". */
    public static String cut(int fromEnd, int fromStart, String value) {
        int end = value.length() - Math.max(0, fromEnd);
        int start = Math.max(0, fromStart);
        return start >= end ? "" : value.substring(start, end);
    }
}
