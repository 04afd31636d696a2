package util;

/**
 * Small text helpers: builders started from a first part (and a separator), and the ordinal of the
 * small enums that the code keeps as 1-based int codes (0 means none).
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static int ordinal(int code) {
        if (code == 0) throw new NullPointerException("No value for this enum code");
        return code - 1;
    }

    public static int ordinalOf(int code) {
        return ordinal(code);
    }

    /** A builder holding first followed by separator, ready for the next part. */
    public static StringBuilder start(String first, String separator) {
        return new StringBuilder().append(first).append(separator);
    }

    public static StringBuilder begin(String first, String separator) {
        return start(first, separator);
    }

    public static StringBuilder of(String first, String separator) {
        return start(first, separator);
    }

    public static StringBuilder of(String first) {
        return new StringBuilder().append(first);
    }

    public static StringBuilder startWith(String first) {
        return of(first);
    }
}
